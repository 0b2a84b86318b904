package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EventRegistry;
import com.bradafen.wicket.el.PathTracker;
import com.bradafen.wicket.el.behaviour.auto.AutoWicketIds;
import com.bradafen.wicket.el.behaviour.auto.IAutoPopulatingContainer;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.parse.ELParser;
import com.bradafen.wicket.el.behaviour.parse.ELTokenAwareParser;
import com.bradafen.wicket.el.behaviour.parse.HTMLAwareELParser;
import com.bradafen.wicket.el.behaviour.state.RenderState;
import com.bradafen.wicket.el.behaviour.state.RequestState;

import java.io.Serializable;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ModifiableMarkup;
import org.apache.wicket.protocol.http.BufferedWebResponse;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.http.WebResponse;
import org.apache.wicket.response.StringResponse;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

/**
 * Does the EL work of one component: it builds the base markup that the component's markup
 * modifier caches, holds the component's {@link ExpressionResolver}, and on render turns the tokens
 * that the component writes back into the values of their expressions.
 */
public class ELBehaviour<T extends Component> implements IELCapable, Serializable {

	private static final long serialVersionUID = 1L;

	private final T component;

	private final ExpressionResolver resolver;

	public ELBehaviour(T component) {
		this.component = component;
		// the base object is the component itself
		resolver = new ExpressionResolver(this, component);
	}

	public T getComponent() {
		return component;
	}

	public ExpressionResolver getResolver() {
		return resolver;
	}

	/**
	 * The nearest IMarkupModifier, the container itself first.
	 * 
	 * @return the markup modifier, or null if there is none
	 */
	public static IMarkupModifier findMarkupParent(MarkupContainer container) {
		while (container != null && !(container instanceof IMarkupModifier)) {
			container = container.getParent();
		}
		return (IMarkupModifier) container;
	}

	/**
	 * A markup provider holds its own expressions; any other component's are held by the nearest
	 * markup modifier above it.
	 * 
	 * @return the markup modifier whose base markup holds this component's expressions
	 */
	public IMarkupModifier getMarkupParent() {
		if (component instanceof IMarkupProvidingModifier) {
			return (IMarkupModifier) component;
		}
		return findMarkupParent(component.getParent());
	}

	@Override
	public MarkupModifiableBehaviour<?> getMarkupModifier() {
		return component instanceof IELCapable ? ((IELCapable) component).getMarkupModifier() : null;
	}

	@Override
	public ELBehaviour<?> getELBehaviour() {
		return this;
	}

	public BaseMarkup getBaseMarkup(boolean createIfNotExists) {
		MarkupModifiableBehaviour<?> modifier = getMarkupModifier();
		return modifier == null ? null : modifier.getBaseMarkup(createIfNotExists);
	}

	/**
	 * A markup provider parses the raw markup of its class into wicket-safe text and matches; a
	 * receiving component finds the tokens of its markup in the base markup of its markup parent
	 * and claims them.
	 */
	public BaseMarkup buildBaseMarkup(String raw, Class containerClass) {
		if (!(component instanceof IMarkupProvidingModifier)) {
			ELParseMatchList matches = ELTokenAwareParser.parseMatches(raw, getMarkupParent().getBaseMarkup(true), true);
			return new BaseMarkup(raw, raw, matches);
		}
		BaseMarkup baseMarkup = tokenise(raw, containerClass);
		if (component instanceof IAutoPopulatingContainer && !ELConfig.isDisableAutoComponentPopulate()) {
			// the added wicket:ids change the raw markup, which is then tokenised again
			baseMarkup = AutoWicketIds.get().getAutoWicketIdMarkup(baseMarkup, component, containerClass);
			baseMarkup = tokenise(baseMarkup.raw(), containerClass);
		}
		return baseMarkup;
	}

	/**
	 * Replaces each expression by its wicket-safe token. Between an off marker (${/off} or $--) and
	 * an on marker (${/on} or $++) expressions are left as written, and the markers print nothing.
	 */
	private BaseMarkup tokenise(String raw, Class containerClass) {
		ELParser parser = new HTMLAwareELParser(raw, component, containerClass);
		StringBuilder sb = new StringBuilder((int) (raw.length() * 1.2f));
		boolean evalOn = true;
		ELParseMatch match;
		while ((match = parser.find(evalOn)) != null) {
			String inner = match.getInnerExpression();
			String replacement = match.getWicketSafeTag();
			if (ExpressionResolver.EVAL_OFF_MARKER1.equals(inner) || ExpressionResolver.EVAL_OFF_MARKER2.equals(inner)) {
				evalOn = false;
				match.setNoOutput(true);
			} else if (ExpressionResolver.EVAL_ON_MARKER1.equals(inner) || ExpressionResolver.EVAL_ON_MARKER2.equals(inner)) {
				evalOn = true;
				match.setNoOutput(true);
			} else if (!evalOn) {
				match.setEval(false);
				replacement = raw.substring(match.getStart(), match.getEnd() + 1);
			}
			parser.appendReplacement(sb, replacement, match);
		}
		parser.appendTail(sb);
		return new BaseMarkup(raw, sb.toString(), parser.getMatches());
	}

	/**
	 * Claims the tokens of this component's markup in the base markup of its markup parent.
	 */
	public void claimTokens(BaseMarkup parentBaseMarkup) {
		ELTokenAwareParser.parseMatches(ModifiableMarkup.toRawMarkupString(component.getMarkup()), parentBaseMarkup, true);
	}

	/**
	 * Called once the children exist: the EL children below this markup provider build their base
	 * markup or claim their tokens.
	 */
	public void callChildMarkups() {
		if (component instanceof MarkupContainer) {
			((MarkupContainer) component).visitChildren(new IVisitor<Component, Void>() {
				@Override
				public void component(Component child, IVisit<Void> visit) {
					if (child instanceof IMarkupProvidingModifier) {
						visit.dontGoDeeper();
					} else {
						callMarkup(child);
					}
				}
			});
		}
	}

	private static void callMarkup(Component child) {
		if (child instanceof IMarkupReceivingModifier) {
			((IMarkupReceivingModifier) child).getBaseMarkup(true);
		} else if (child instanceof IELMarkupChild) {
			IMarkupModifier parent = findMarkupParent(child.getParent());
			if (parent != null) {
				((IELMarkupChild) child).claimTokens(parent.getBaseMarkup(true));
			}
		}
	}

	public void onInitialize() {
		onInitialize(false);
	}

	/**
	 * @param markupChild
	 *            whether the component's markup lies in its markup parent's, so that it builds its
	 *            base markup or claims its tokens now
	 */
	public void onInitialize(boolean markupChild) {
		EventRegistry.registerEvent(this, component, "onInitialize", String.valueOf(markupChild));
		if (markupChild) {
			callMarkup(component);
		}
	}

	public void onBeforeRender() {
		EventRegistry.registerEvent(this, component, "onBeforeRender", "");
	}

	/**
	 * Renders the component into a buffer with a new render state current, then writes the buffer
	 * with the tokens of its markup provider's base markup resolved. Children have resolved theirs
	 * already; tokens of another markup, such as those of the tag of a panel in its parent's
	 * markup, are left for that markup's provider.
	 * 
	 * @param markupComponent
	 *            the component whose markup is written: the component itself, or a list item's list
	 *            view
	 */
	public void onRender(Component markupComponent, SuperOnRender superOnRender) {
		EventRegistry.registerEvent(this, component, "onRender", "");
		BaseMarkup baseMarkup = getProviderBaseMarkup();
		RequestState requestState = RequestState.get();
		RenderState state = requestState.newRenderState();
		RequestCycle cycle = RequestCycle.get();
		Response response = cycle.getResponse();
		try {
			IMarkupModifier markupParent = getMarkupParent();
			state.setResolver(resolver);
			state.setComponentPathInParent(markupParent == null ? "" : PathTracker.getPathInParent(markupComponent, (MarkupContainer) markupParent));
			state.setComponentMatches(baseMarkup == null ? null : baseMarkup.getMatches());
			// a web response is buffered with its headers, as a WebPage sets its content type
			Response buffer = response instanceof WebResponse ? new BufferedWebResponse((WebResponse) response) : new StringResponse();
			cycle.setResponse(buffer);
			superOnRender.superOnRender();
			cycle.setResponse(response);
			String text = buffer instanceof BufferedWebResponse ? String.valueOf(((BufferedWebResponse) buffer).getText()) : buffer.toString();
			if (baseMarkup != null && baseMarkup.hasMatches()) {
				ELParseMatchList matches = findMatches(text, baseMarkup);
				text = resolver.resolveTokenisedString(state.getStringBuilderProvider().get((int) (text.length() * 1.2f)),
						text, matches, state.isEvalOn(), state.isComponentRoot());
			}
			if (buffer instanceof BufferedWebResponse) {
				((BufferedWebResponse) buffer).setText(text);
				((BufferedWebResponse) buffer).writeTo((WebResponse) response);
			} else {
				response.write(text);
			}
		} finally {
			cycle.setResponse(response);
			requestState.popRenderState();
		}
	}

	/**
	 * The tokens of a receiving component are those of the markup provider around it, and only its
	 * base markup indexes them by their tokens.
	 * 
	 * @return the base markup of the nearest markup provider, this component first
	 */
	private BaseMarkup getProviderBaseMarkup() {
		IMarkupModifier parent = getMarkupParent();
		while (parent != null && !(parent instanceof IMarkupProvidingModifier)) {
			parent = findMarkupParent(((Component) parent).getParent());
		}
		return parent == null ? null : parent.getBaseMarkup(true);
	}

	/**
	 * @return the matches of the base markup's tokens in the text, positioned in it
	 */
	private static ELParseMatchList findMatches(String text, BaseMarkup baseMarkup) {
		ELParser parser = new ELTokenAwareParser(text, baseMarkup, false) {
			@Override
			protected boolean checkHtmlState() {
				// rendered text is not markup: a '>' outside a tag is text there
				return c == '>' && tagStart == -1 || super.checkHtmlState();
			}

			@Override
			public ELParseMatch find(boolean evalOn) {
				ELParseMatch match;
				// an unknown token ends the parent's search, so it is stepped over here
				while ((match = super.find(evalOn)) == null && pos < len) {
				}
				return match;
			}
		};
		StringBuilder sb = new StringBuilder(text.length());
		ELParseMatch match;
		while ((match = parser.find(true)) != null) {
			parser.appendReplacement(sb, match.getWicketSafeTag(), match);
		}
		return parser.getMatches();
	}

	public void onRemove() {
		EventRegistry.registerEvent(this, component, "onRemove", "");
	}

	@Override
	public Object getELBaseObject() {
		return resolver.getELBaseObject();
	}

	@Override
	public void setELBaseObject(Object elBaseObject) {
		resolver.setELBaseObject(elBaseObject);
	}

	@Override
	public void mapELVariable(String key, Object object) {
		resolver.mapELVariable(key, object);
	}

	@Override
	public void mapELVariables(Map<String, Object> map) {
		resolver.mapELVariables(map);
	}

	@Override
	public void mapELFunction(String key, Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		resolver.mapELFunction(key, clazz, methodName, parameterTypes);
	}

	/**
	 * ELBehaviour keeps no per-thread state: the render states live in the request cycle.
	 */
	public static void trimCaches() {
	}

	/**
	 * @see #trimCaches()
	 */
	public static void clearCaches(Thread thread) {
	}

}
