/*
 * Evaluates EL expressions from a Wicket component's markup, writes values back through them, and
 * coerces values to the types they report. Each resolver builds its ELContext lazily. The context
 * chains resolvers bound to a base object onto the context of the next provider up (container,
 * page, session, application, then a shared global resolver). It also adds component variables,
 * per-class cached standard variables and locally mapped variables and functions. mapELVariable
 * and mapELFunction clear the context so the next getELContext rebuilds it, while live mapping
 * writes into the context already built. resolveTokenisedString walks parse matches and replaces
 * each with evaluated, escaped or empty text.
 */
package com.bradafen.wicket.el.behaviour;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.EmptyStringReturn;
import com.bradafen.wicket.el.EventRegistry;
import com.bradafen.wicket.el.StaticFunctionMapper;
import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;
import com.bradafen.wicket.el.behaviour.exception.ELParseException;
import com.bradafen.wicket.el.behaviour.exception.WELException;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.parse.ELParser;
import com.bradafen.wicket.el.behaviour.parse.Expression;
import com.bradafen.wicket.el.behaviour.parse.NoParseParser;
import com.bradafen.wicket.el.juel.CachingCompositeELResolver;
import com.bradafen.wicket.el.juel.ContextLayer;
import com.bradafen.wicket.el.juel.ELFunctionMapper;
import com.bradafen.wicket.el.juel.ELVariableMapper;
import com.bradafen.wicket.el.juel.MethodELResolver;
import com.bradafen.wicket.el.juel.ModelAwareProxyELResolver;
import com.bradafen.wicket.el.juel.ModelUnwrappingTypeConverter;
import com.bradafen.wicket.el.juel.NonThrowingBeanELResolver;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.ObjectValueExpression;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import org.apache.commons.lang.NullArgumentException;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.IMarkupFragment;
import org.apache.wicket.markup.repeater.AbstractRepeater;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.string.Strings;

/**
 * The context fields are transient, so after deserialisation they are null and getELContext
 * rebuilds them from the local mappings, which are serialised.
 */
public class ExpressionResolver implements Serializable, IELContextProvider {

	private static final long serialVersionUID = 1L;
	public static final String EVAL_OFF_MARKER1 = "/off";
	public static final String EVAL_OFF_MARKER2 = "--";
	public static final String EVAL_ON_MARKER1 = "++";
	public static final String EVAL_ON_MARKER2 = "/on";
	/**
	 * One factory for every resolver; every createValueExpression and coercion in this class goes
	 * through it, configured from ELConfig properties.
	 */
	private static ExpressionFactoryImpl ef = new ExpressionFactoryImpl(
			ELConfig.getProperties(), new ModelUnwrappingTypeConverter());
	/**
	 * Built on first use by getELStandardFunctionMappings and reset by clearCaches; it is added
	 * only to contexts of the GLOBAL layer.
	 */
	private static Map<String, Method> GLOBAL_FUNCTIONS;
	/**
	 * Keyed by getELMappingsKey, so resolvers of the same component class share one map; a
	 * synchronized map because the field is static.
	 */
	private static Map<Object, Map<String, ValueExpression>> VARIABLE_MAPPING_CACHE = Collections.synchronizedMap(new HashMap<Object, Map<String, ValueExpression>>());
	/**
	 * Base object of the global resolver, whose properties its expressions resolve against.
	 */
	public static Map GLOBAL_CONTEXT_PROPERTIES = new LinkedHashMap();
	/**
	 * Static initialisers run in text order, so this must stay after GLOBAL_CONTEXT_PROPERTIES and
	 * ef; moved earlier, the constructor would receive a null base object.
	 */
	private static IELContextProvider GLOBAL_CONTEXT = new ExpressionResolver();
	/**
	 * Shared by every context built here; each context wraps them with its own base object model.
	 */
	private static NonThrowingBeanELResolver BEAN_RESOLVER = new NonThrowingBeanELResolver();
	private static MapELResolver MAP_RESOLVER = new MapELResolver();
	private static ArrayELResolver ARRAY_RESOLVER = new ArrayELResolver();
	private static ListELResolver LIST_RESOLVER = new ListELResolver();
	/**
	 * The context's resolvers receive this model rather than its value, and the "base" variable
	 * reads through it, so setELBaseObject needs no context rebuild.
	 */
	private final IModel elBaseObject = new ObjectModel<Object>();
	private Map<String, Method> localFunctionMappings = new HashMap<String, Method>();
	private Map<String, ValueExpression> localVariableMappings = new HashMap<String, ValueExpression>();
	/**
	 * Consulted in buildELContext to resolve a non-page component's elcontext attribute;
	 * replaceable through setContextResolver.
	 */
	private IELContextResolver contextResolver = ELContextResolver.get();
	private transient ELContext context;
	/**
	 * Set only while a temporary context from switchELContext is active.
	 */
	private transient ELContext originalContext;

	private Object elMappingsKey;
	private ELBehaviour<?> behaviour;
	private Component component;
	private ContextLayer contextLayer;
	/**
	 * Set when the elcontext attribute redirects to another provider; getChainedLayers then starts
	 * from this layer instead of contextLayer.
	 */
	private ContextLayer resolvedContextLayer;

	/**
	 * Counts evaluations per "tagToken,index" key for expressions with an execution limit; created
	 * on the first limited expression.
	 */
	private Map<String, Integer> executions;

	public Map<StaticFunctionMapper.FunctionCategory, Map<String, StaticFunctionMapper.FunctionEntry>> getFunctionCategories() {
		return StaticFunctionMapper.categories;
	}

	/**
	 * The layer follows the component type: a Page gives PAGE, an IMarkupProvidingModifier gives
	 * CONTAINER, anything else COMPONENT. setELBaseObject comes last because unwrapping an
	 * ObjectValueExpression builds the context, which needs component and contextLayer set.
	 */
	ExpressionResolver(ELBehaviour<?> behaviour, Object elBaseObject) {
		this.behaviour = behaviour;
		component = behaviour.getComponent();

		if (component instanceof Page) {
			contextLayer = ContextLayer.PAGE;
		} else if (component instanceof IMarkupProvidingModifier) {
			contextLayer = ContextLayer.CONTAINER;
		} else {
			contextLayer = ContextLayer.COMPONENT;
		}
		setELBaseObject(elBaseObject);
	}

	/**
	 * Leaves behaviour and component null, so buildELContext skips the markup lookup and maps
	 * "this" to the resolver itself.
	 */
	public ExpressionResolver(ContextLayer contextLayer, Class<?> ownerClass,
			Object elBaseObject) {
		contextLayer.accept(ownerClass);

		this.contextLayer = contextLayer;
		setELBaseObject(elBaseObject);
	}

	/**
	 * Used once for the static GLOBAL_CONTEXT; the GLOBAL layer has no parent provider, so its
	 * context ends every chain.
	 */
	private ExpressionResolver() {
		this(ContextLayer.GLOBAL, ExpressionResolver.class,
				GLOBAL_CONTEXT_PROPERTIES);
	}

	public String resolveExpression(ELParseMatch match) {
		return resolveExpression(match, String.class);
	}

	/**
	 * Evaluates the match's expressions in order, mapping each result as the variable "return" for
	 * the next. With two expressions, the first is evaluated as Object and the second as
	 * expectedType, unless an expression declares its own return type, which wins. The last value
	 * is returned.
	 */
	public <T> T resolveExpression(ELParseMatch match, Class<? extends T> expectedType) {
		Object value = null;
		Expression expression = null;
		Expression expressions[] = match.getExpressions();

		try {

			for (int i = 0; i < expressions.length; i++) {
				Class type = Object.class;
				expression = expressions[i];
				ELContext context = getELContext();

				if (expression.getExecutions() > 0) {
					if (executions == null) {
						executions = new HashMap<String, Integer>();
					}
					// The tag token plus the index keeps a separate count for each expression of
					// each tag.
					String key = match.getWicketSafeTagToken() + ',' + i;
					Integer execs = executions.get(key);

					if (execs == null) {
						execs = 0;
					}
					// Example with a limit of 1: the first call raises the count from 0 to 1 and
					// evaluates; later calls find 1 >= 1 and yield "" without evaluating. If this
					// is the last expression, the method returns "".
					if (execs >= expression.getExecutions()) {
						value = "";
						this.mapELVariableLive("return", value);
						continue;
					}

					executions.put(key, ++execs);
				}

				if (i == expressions.length - 1) {
					type = expectedType;
				}
				if (expression.getReturnType() != null) {
					type = expression.getReturnType();
				}
				ValueExpression ve = createValueExpression(context,
						expression.getExpression(), type);
				value = ve.getValue(context);

				// The wrapped object becomes "return"; as the last expression it outputs "",
				// otherwise it is passed on as the value.
				if (value instanceof EmptyStringReturn) {
					Object returned = ((EmptyStringReturn) value)
							.getReturnedObject();
					this.mapELVariableLive("return", returned);

					if (i == expressions.length - 1) {
						value = "";
					} else {
						value = returned;
					}
				} else {
					this.mapELVariableLive("return", value);
				}
			}

			// The cast is unchecked under erasure, so a type mismatch surfaces only where the
			// caller uses the result.
			return (T) value;
		} catch (Throwable e) {
			// Any Throwable, Errors included, is wrapped, naming the expression that was being
			// evaluated when it failed.
			throw newException(e, expression.getExpression(), match, true);
		}
	}

	/**
	 * Only the first expression is used; the write goes through the context's resolvers via
	 * setValue.
	 */
	public void setValueByExpression(ELParseMatch match, Object value) {
		String expression = match.getFirstExpression().getExpression();
		ELContext context = getELContext();
		ValueExpression ve = createValueExpression(context, expression);

		try {
			ve.setValue(context, value);
		} catch (Throwable e) {
			throw newException(e, expression, match, false);
		}
	}

	/**
	 * Converts the value to the type the expression's target reports; a null type is reported as a
	 * set failure.
	 */
	public Object checkCoerce(ELParseMatch match, Object value) {
		String expression = match.getFirstExpression().getExpression();
		ELContext context = getELContext();
		ValueExpression ve = createValueExpression(context, expression);

		Class type = ve.getType(context);

		if (type == null) {
			Throwable t = new WELException(
					"Expression "
							+ expression
							+ " cannot be resolved to a type for value coercion.");
			throw newException(t, expression, match, false);
		}

		return ef.coerceToType(value, type);
	}

	public <T> T coerce(Object value, Class<T> type) {
		return (T) ef.coerceToType(value, type);
	}

	/**
	 * When the expression reports no type, it is evaluated as Object and its runtime class used,
	 * so a null value gives null. That evaluation counts toward execution limits and updates
	 * "return".
	 */
	public Class checkType(ELParseMatch match) {
		ELContext context = getELContext();
		ValueExpression ve = createValueExpression(context, match
				.getFirstExpression().getExpression());

		Class type = ve.getType(context);

		if (type == null) {
			Object value = resolveExpression(match, Object.class);

			type = value == null ? null : value.getClass();
		}
		return type;
	}

	/**
	 * Builds the message from the cause class and text and appends the event trace when tracing is
	 * on. It then attaches component, behaviour, match, layer chain and markup parent.
	 */
	private ELParseException newException(Throwable cause, String expression,
			ELParseMatch match, boolean isGet) {
		String message = "Failed to " + (isGet ? "get" : "set")
				+ " value for expression: " + expression + "\nCause: "
				+ cause.getClass() + ": " + cause.getMessage();

		if (ELConfig.isTraceEvents()) {
			message += "\n" + EventRegistry.toDebugString();
		}
		ELParseException e = new ELParseException(message, cause);

		// set extended details
		e.setComponent(component);
		e.setEl(behaviour);
		e.setElContextOwner(component);
		e.setExpression(match);
		e.setChainedLayers(getChainedLayers());
		e.setMarkupParent(behaviour == null ? null : behaviour.getMarkupParent());

		// Fallback search starts at the component if it is a container, otherwise at its parent.
		if (e.getMarkupParent() == null && component != null) {
			e.setMarkupParent(ELBehaviour
					.findMarkupParent((MarkupContainer) (component instanceof MarkupContainer ? component
							: component.getParent())));
		}
		return e;
	}

	private ValueExpression createValueExpression(ELContext context,
			String expression) {
		return ef.createValueExpression(context, expression, String.class);
	}

	private ValueExpression createValueExpression(ELContext context,
			String expression, Class type) {
		return ef.createValueExpression(context, expression, type);
	}

	public Object getELBaseObject() {
		return elBaseObject.getObject();
	}

	/**
	 * An ObjectValueExpression is unwrapped by evaluating it against this resolver's context,
	 * which builds that context if not yet built.
	 */
	public void setELBaseObject(Object elBaseObject) {
		if (elBaseObject instanceof ObjectValueExpression) {
			elBaseObject = ((ObjectValueExpression) elBaseObject)
					.getValue(getELContext());
		}
		this.elBaseObject.setObject(elBaseObject);
	}

	protected Map<String, Method> getELStandardFunctionMappings() {
		if (GLOBAL_FUNCTIONS == null) {
			GLOBAL_FUNCTIONS = buildStandardFunctionMappings();
		}
		return GLOBAL_FUNCTIONS;
	}

	/**
	 * Resolvers without a component all use the null key, which a HashMap allows, so they share
	 * one entry.
	 */
	protected Map<String, ValueExpression> getELStandardVariableMappings() {
		Map<String, ValueExpression> map = VARIABLE_MAPPING_CACHE
				.get(getELMappingsKey());

		if (map == null) {
			map = buildStandardVariableMappings();
			VARIABLE_MAPPING_CACHE.put(getELMappingsKey(), map);
		}
		return map;
	}

	/**
	 * Anonymous classes are resolved to their enclosing class so that the
	 * cached mappings are shared between instances of the enclosing class.
	 */
	Object getELMappingsKey() {

		if (elMappingsKey == null) {

			if (component == null) {
				return null;
			}
			Class<?> c;
			// Climbs enclosing classes while they are anonymous, e.g. MyPage$1$1 to MyPage$1 to
			// MyPage, so all get the MyPage key.
			for (c = component.getClass(); c != null && c.isAnonymousClass(); c = c
					.getEnclosingClass()) {
			}

			elMappingsKey = c;
		}
		return elMappingsKey;
	}

	@Override
	public ELContext getELContext() {
		if (context == null) {
			context = buildELContext();
		}
		return context;
	}

	public void switchELContext(ELContext tempContext) {
		// Only the first switch since the last restore records the original. After nested
		// switches, restoreELContext returns to the built context, not to an intermediate one. A
		// restore drops the record, so the next switch records the context current then. If no
		// switch is recorded, restore clears the context so that it is rebuilt.
		if (originalContext == null) {
			originalContext = getELContext();
		}
		context = tempContext;
	}

	public void restoreELContext() {
		context = originalContext;
		originalContext = null;
	}

	private ELContext buildELContext() {

		EventRegistry.registerEvent(this, component, "buildELContext",
				contextLayer.name());
		IMarkupFragment fragment;

		// For non-page components, the elcontext attribute of the component's first markup tag may
		// name another provider. In that case that provider's context is used as is and nothing of
		// this resolver is added.
		if (component != null && !(component instanceof Page)) {
			if ((fragment = component.getMarkup()) == null) {
				fragment = component.getMarkup();
			}

			// The first element of the component's markup is taken as its own tag.
			ComponentTag tag = (ComponentTag) fragment.get(0);

			// An id mismatch throws only for a repeater whose tag id also differs from its
			// parent's id; other components continue.
			if (!tag.getId().equals(component.getId())) {
				if (component instanceof AbstractRepeater) {
					if (!tag.getId().equals(component.getParent().getId())) {
						throw new IllegalStateException();
					}
				}
			}
			String elcontext = AutoPopulator.getAttribute(tag, AutoPopulator.ATTRIB_KEY_ELCONTEXT);
			IELContextProvider provider = contextResolver
					.getELContextProvider(this, component, elcontext);

			if (provider == null) {
				throw new IllegalArgumentException(
						"elcontext attribute specified but it could not be resolved: "
								+ elcontext);
			}

			if (provider != this) {
				resolvedContextLayer = provider.getContextLayer();
				return provider.getELContext();
			}
		}

		// Resolvers are added in this order: map, list, array, method, bean, and last the parent
		// context's resolver.
		final ELVariableMapper variableMapper = new ELVariableMapper();
		final ELFunctionMapper functionMapper = new ELFunctionMapper();
		final CachingCompositeELResolver compositeELResolver = new CachingCompositeELResolver();

		compositeELResolver.add(new ModelAwareProxyELResolver(MAP_RESOLVER,
				elBaseObject));
		compositeELResolver.add(new ModelAwareProxyELResolver(LIST_RESOLVER,
				elBaseObject));
		compositeELResolver.add(new ModelAwareProxyELResolver(ARRAY_RESOLVER,
				elBaseObject));
		compositeELResolver
				.add(new MethodELResolver(null, elBaseObject));
		compositeELResolver
				.add(new ModelAwareProxyELResolver(BEAN_RESOLVER, elBaseObject));
		// A provider that exists but yields no context is rejected rather than treated as having
		// no parent.
		IELContextProvider provider = getParentContextProvider();
		ELContext parentContext = provider == null ? null : provider.getELContext();

		if (parentContext == null && provider != null) {
			throw new NullArgumentException("parentContext");
		}

		if (parentContext != null) {
			variableMapper.setParent(parentContext.getVariableMapper());
			// The cast holds for parent contexts built by this method, whose function mapper is an
			// ELFunctionMapper.
			functionMapper.setParent((ELFunctionMapper) parentContext
					.getFunctionMapper());
			compositeELResolver.add(parentContext.getELResolver());
		}

		final ELContext context = new ELContext() {

			@Override
			public ELResolver getELResolver() {
				return compositeELResolver;
			}

			@Override
			public FunctionMapper getFunctionMapper() {
				return functionMapper;
			}

			@Override
			public VariableMapper getVariableMapper() {
				return variableMapper;
			}

			@Override
			public String toString() {
				return "ELContext:" + ExpressionResolver.this.toString();
			}
		};

		// Without a component, "this" is the resolver itself; otherwise the component typed by its
		// runtime class, plus "base", "parent", "page" and "model" whose values come from
		// anonymous models' getters.
		if (component == null) {
			mapELVariable("this", ef.createValueExpression(this, getClass()));
		} else {
			mapELVariable("this",
					ef.createValueExpression(component, component.getClass()));

			// mapELVariable clears the context field here, but getELContext assigns the built
			// context after this method returns, so no second build happens.
			mapELVariable("base", ef.createValueExpression(new ObjectModel() {

				@Override
				public Object getObject() {
					return ExpressionResolver.this.getELBaseObject();
				}
			}, Object.class));
			mapELVariable("parent", ef.createValueExpression(new Model() {

				@Override
				public Serializable getObject() {
					return PathResolver
							.findMarkupProvidingContainer(ExpressionResolver.this.component);
				}

			}, Serializable.class));
			mapELVariable("page", ef.createValueExpression(new Model<Page>() {

				@Override
				public Page getObject() {
					return ExpressionResolver.this.component.getPage();
				}
			}, Page.class));

			// a Model so the component's current default model object is read
			// on each evaluation
			if (!localVariableMappings.containsKey("model")) {

				mapELVariable("model", new Model<Serializable>() {

					@Override
					public Serializable getObject() {
						return (Serializable) ExpressionResolver.this.component
								.getDefaultModelObject();
					}
				});
			}
		}
		// Local functions first, standard functions only at GLOBAL, then standard variables; local
		// variables are copied in last.
		addMappings(context, localFunctionMappings);

		if (contextLayer == ContextLayer.GLOBAL) {
			addMappings(context, getELStandardFunctionMappings());
		}
		addMappings(context, getELStandardVariableMappings());
		variableMapper.getLocalExpressions().putAll(localVariableMappings);
		return context;
	}

	/**
	 * Example: a COMPONENT resolver whose container, page, session and application are not
	 * providers gives [COMPONENT, GLOBAL]. If the start layer is not found up the chain, the list
	 * holds only that layer.
	 */
	private List<ContextLayer> getChainedLayers() {
		List<ContextLayer> layers = new ArrayList<ContextLayer>(5);

		ContextLayer startLayer = resolvedContextLayer == null ? contextLayer
				: resolvedContextLayer;
		layers.add(startLayer);

		IELContextProvider contextProvider = getContextProvider(startLayer);

		if (contextProvider != null) {
			contextProvider = contextProvider.getParentContextProvider();
		}

		while (contextProvider != null) {
			layers.add(contextProvider.getContextLayer());
			contextProvider = contextProvider.getParentContextProvider();
		}
		return layers;
	}

	IELContextProvider getContextProvider(ContextLayer layer) {
		// Starts with this resolver, then walks parents; null when no provider has the layer.
		IELContextProvider contextProvider = this;

		while (contextProvider != null) {
			if (contextProvider.getContextLayer() == layer) {
				return contextProvider;
			}
			contextProvider = contextProvider.getParentContextProvider();
		}
		return null;
	}

	@Override
	public IELContextProvider getParentContextProvider() {
		// each layer falls through to the next outer layer until a provider is found
		switch (contextLayer) {
		case COMPONENT:
			MarkupContainer container = PathResolver
					.findMarkupProvidingContainer(component);

			if (container instanceof IELContextProvider) {
				return (IELContextProvider) container;
			}
		case CONTAINER:

			Page page = component.getPage();

			if (page instanceof IELContextProvider) {
				return (IELContextProvider) page;
			}
		case PAGE:
			Session session = Session.get();

			if (session instanceof IELContextProvider) {
				return (IELContextProvider) session;
			}
		case SESSION:
			Application app = Application.get();

			if (app instanceof IELContextProvider) {
				return (IELContextProvider) app;
			}
			break;
		case APPLICATION:
			break;
		case GLOBAL:
			return null;
		}
		return GLOBAL_CONTEXT;
	}

	@Override
	public ContextLayer getContextLayer() {
		return contextLayer;
	}

	@SuppressWarnings("unused")
	private void addVariableMappings(ELVariableMapper mapper,
			Map<String, ValueExpression> map) {
		mapper.getLocalExpressions().putAll(map);
	}

	/**
	 * A Method becomes a function, a ValueExpression a variable; other values are ignored.
	 */
	private void addMappings(ELContext context, Map<String, ?> map) {
		ELFunctionMapper functionMapper = (ELFunctionMapper) context
				.getFunctionMapper();

		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object val = entry.getValue();

			if (val instanceof Method) {
				functionMapper.addFunction(entry.getKey(), (Method) val);
			} else if (val instanceof ValueExpression) {
				context.getVariableMapper().setVariable(entry.getKey(),
						(ValueExpression) val);
			}
		}
	}

	private Map<String, Method> buildStandardFunctionMappings() {
		return StaticFunctionMapper.buildStandardFunctionMappings();
	}

	/**
	 * Called while building a context, so Application.get and Session.get must work at that time.
	 * "app" and "application" hold the same object; "session" and "sess" read Session.get at
	 * evaluation, typed by the session class seen at build.
	 */
	private Map<String, ValueExpression> buildStandardVariableMappings() {
		Map<String, ValueExpression> map = new HashMap<String, ValueExpression>();
		final Class<? extends Application> appClass = Application.get()
				.getClass();
		final Class<? extends Session> sessionClass = Session.get().getClass();

		map.put("app", ef.createValueExpression(Application.get(), appClass));
		map.put("application",
				ef.createValueExpression(Application.get(), appClass));
		map.put("session", ef.createValueExpression(new Model<Session>() {

			@Override
			public Session getObject() {
				return Session.get();
			}
		}, sessionClass));
		map.put("sess", ef.createValueExpression(new Model<Session>() {

			@Override
			public Session getObject() {
				return Session.get();
			}
		}, sessionClass));
		map.put("page", ef.createValueExpression(new Model<Page>() {

			@Override
			public Page getObject() {
				return ExpressionResolver.this.component.getPage();
			}
		}, Page.class));

		map.put("parent", ef
				.createValueExpression(new Model<Component>() {

					@Override
					public Component getObject() {
						return ExpressionResolver.this.component.getParent();
					}
				}, MarkupContainer.class));

		// Resolves to the first GLOBAL-layer provider up this resolver's chain.
		map.put("global", ef.createValueExpression(
				new Model<IELContextProvider>() {

					@Override
					public IELContextProvider getObject() {
						return ExpressionResolver.this
								.getContextProvider(ContextLayer.GLOBAL);
					}
				}, IELContextProvider.class));

		return map;
	}

	/**
	 * A ValueExpression is mapped as it is. Otherwise the value's type is its runtime class, or
	 * Object when the value is null. Clearing the
	 * context makes the next getELContext rebuild it with this variable.
	 */
	public void mapELVariable(String key, Object object) {
		localVariableMappings.put(
				key,
				object instanceof ValueExpression ? (ValueExpression) object : ef.createValueExpression(object, object == null ? Object.class
						: object.getClass()));
		context = null;
	}

	/**
	 * Writes into the context already built and records the variable locally so a rebuild keeps
	 * it. It does not build the context itself; resolveExpression calls getELContext before using
	 * it.
	 */
	public void mapELVariableLive(String key, Object object) {
		Class c = object == null ? Object.class : object.getClass();

		ValueExpression expression = ef.createValueExpression(object, c);
		context.getVariableMapper().setVariable(key, expression);
		localVariableMappings.put(key, expression);
	}

	/**
	 * map a variable during runtime in the outermost context of the provider chain
	 * @param key
	 * @param object
	 */	
	public void mapGlobalELVariableLive(String key, Object object) {
		ELContext context = getELContext();
		IELContextProvider provider=this;
		
		// Stops at the provider whose parent is null, normally the global resolver. The variable
		// goes into no local map, so a rebuilt context lacks it.
		while((provider=provider.getParentContextProvider()) != null){
			context = provider.getELContext();
		}

		ValueExpression expression = ef.createValueExpression(object, object == null ? Object.class : object.getClass());
		context.getVariableMapper().setVariable(key, expression);
	}

	public void mapELVariables(Map<String, Object> map) {

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			this.mapELVariable(entry.getKey(), entry.getValue());
		}
		context = null;
	}

	/**
	 * getMethod finds public methods only, inherited ones included. On lookup failure the stack
	 * trace is printed, no mapping is added and the context is kept.
	 */
	public void mapELFunction(String key, Class<?> clazz, String methodName,
			Class<?>... parameterTypes) {
		try {
			localFunctionMappings.put(key,
					clazz.getMethod(methodName, parameterTypes));
			context = null;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static tallies updated by resolveTokenisedString: escaped matches count as unresolved,
	 * evaluated ones as resolved.
	 */
	public static int unresolvedExpressions = 0;
	public static int resolvedExpressions = 0;

	public String resolveTokenisedString(String markup, ELParseMatchList matches, boolean evalOn,
			boolean isRoot) {
		return resolveTokenisedString(null, markup, matches, evalOn, isRoot);
	}

	/**
	 * Without a builder, one is sized at 1.2 times the markup length. Checks run in order:
	 * escaped, claimed at root, no output, eval.
	 */
	public String resolveTokenisedString(StringBuilder sb, String markup,
			ELParseMatchList matches, boolean evalOn, boolean isRoot) {
		ELParser parser = new NoParseParser(markup, matches);
		ELParseMatch match;

		if (sb == null) {
			sb = new StringBuilder((int) (markup.length() * 1.2f));
		}

		while ((match = parser.find(evalOn)) != null) {
			if (match.isEscaped()) {
				// The first character of the full expression is dropped before the escape modifier
				// runs.
				String replacement = ELConfig.getEscapedExpressionModifier()
						.modifyExpression(
								match.getFullExpression().substring(1));
				parser.appendReplacement(sb, replacement);
				unresolvedExpressions++;
			} else if (match.isClaimed() && isRoot) {
				// At the root a claimed match keeps its full expression, passed through the escape
				// modifier.
				String replacement = ELConfig.getEscapedExpressionModifier()
						.modifyExpression(match.getFullExpression());
				parser.appendReplacement(sb, replacement);
			} else if (match.isNoOutput()) {
				parser.appendReplacement(sb, "");
			} else if (match.isEval()) {
				boolean markupEscape = match.isMarkupEscape();		
				
				resolvedExpressions++;
				String value = resolveExpression(match);

				if (markupEscape) {
					// Escapes markup characters, spaces included, without converting to unicode
					// escapes.
					value = Strings.escapeMarkup(value, true, false).toString();
				}
				parser.appendReplacement(sb, value);
			} 
		}
		// Appends the markup after the last match.
		parser.appendTail(sb);		
		
		return sb.toString();
	}

	public ELBehaviour getELBehaviour() {
		return behaviour;
	}

	public void setContextResolver(IELContextResolver contextResolver) {
		this.contextResolver = contextResolver;
	}

	@Override
	public String toString() {
		if (component == null) {
			return "ExpressionResolver: null";
		}
		return "ExpressionResolver:"
				+ component.getClass().getSimpleName() + "["
				+ component.getPath() + "]";
	}

	/**
	 * Next access rebuilds the standard mappings; contexts already built keep the entries they
	 * were given.
	 */
	public static void clearCaches() {
		GLOBAL_FUNCTIONS = null;
		VARIABLE_MAPPING_CACHE.clear();
	}

	/**
	 * Static access through the global singleton.
	 */
	public static Map<StaticFunctionMapper.FunctionCategory, Map<String, StaticFunctionMapper.FunctionEntry>> _getFunctionCategories() {
		return ((ExpressionResolver) GLOBAL_CONTEXT).getFunctionCategories();
	}

	@Override
	public ExpressionResolver getResolver() {
		return this;
	}

	/**
	 * Checks the container itself, then each ancestor; null when none is IELCapable.
	 */
	public static ExpressionResolver find(MarkupContainer container) {
		if (container instanceof IELCapable) {
			return ((IELCapable) container).getELBehaviour().getResolver();
		}

		while ((container = container.getParent()) != null) {
			if (container instanceof IELCapable) {
				return ((IELCapable) container).getELBehaviour().getResolver();
			}
		}
		return null;
	}
}
