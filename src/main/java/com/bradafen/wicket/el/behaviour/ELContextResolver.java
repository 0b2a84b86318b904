package com.bradafen.wicket.el.behaviour;

import org.apache.wicket.Component;

/**
 * The default {@link IELContextResolver}. No elcontext keeps the resolver's own context, "parent"
 * takes the context of the nearest {@link IELCapable} ancestor and any other value is a
 * {@link PathResolver} path from the component.
 */
public class ELContextResolver implements IELContextResolver {

	/**
	 * One shared instance; it holds no fields.
	 */
	private static ELContextResolver instance = new ELContextResolver();

	public static ELContextResolver get() {
		return instance;
	}

	@Override
	public IELContextProvider getELContextProvider(ExpressionResolver resolver, Component component, String elcontext) {
		if (elcontext == null) {
			return resolver;
		}
		// "parent" is PathResolver's "..parent", which starts at the component's parent. A path that
		// cannot be followed throws from PathResolver with the failing section.
		String path = "parent".equals(elcontext) ? "..parent" : elcontext;
		Component target = PathResolver.resolve(component, path);

		IELContextProvider provider;
		if (target instanceof IELContextProvider) {
			provider = (IELContextProvider) target;
		} else if (target instanceof IELCapable) {
			provider = ((IELCapable) target).getELBehaviour().getResolver();
		} else {
			return null;
		}
		// A path back to the resolver's own component (".") gives the resolver itself, so it builds
		// its own context instead of asking itself for it.
		if (provider.getResolver() == resolver) {
			return resolver;
		}
		return provider;
	}
}
