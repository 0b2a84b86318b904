/*
 * Base class for auto-populators that leaves buildComponent to subclasses and accepts every tag
 * unless accept is overridden. Its static helpers serve populators and post-processors alike. They
 * read EL attributes in plain or data- prefixed form, match tag names and eltype values, and walk
 * up the component tree to the nearest IELCapable for its ELBehaviour and resolver. They also
 * parse expressions against the markup parent's base markup, remove EL attributes from rendered
 * tags, mark auto-created components, and copy the default provider's populators and
 * post-processors into an AutoPopulateBehaviour.
 */
package com.bradafen.wicket.el.behaviour.auto;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.IELCapable;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.parse.ELTokenAwareParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.repeater.AbstractRepeater;
import org.apache.wicket.util.value.IValueMap;

/**
 * Defines some utility functions for IAutoPopulator implementations, plus various
 * attribute definitions etc. used in Wicket EL components.
 * 
 * `accept` defaults to returning true.
 * 
 * @see IAutoPopulator
 */
public abstract class DefaultAutoPopulator implements IAutoPopulator{

    /**
     * Prepended to a key to form its HTML5 variant, e.g. elmodel becomes data-elmodel; both key
     * sets below hold both forms of each key.
     */
    protected static final String HTML5_ATTR_PREFIX = "data-";

    public static final String ATTRIB_KEY_ELAUTOCREATED = "elAutoCreated";
    public static final String ATTRIB_KEY_ELNOAUTO = "elnoauto";
    public static final String ATTRIB_KEY_ELTYPE = "eltype";
    public static final String ATTRIB_KEY_ELVISIBLE = "elvisible";
    public static final String ATTRIB_KEY_ELCONTEXT = "elcontext";
    public static final String ATTRIB_KEY_ELPARAMS = "elparams";
    public static final String ATTRIB_KEY_ELAJAX = "elajax";
    public static final String ATTRIB_KEY_ELAJAXTARGET = "elajaxtarget";
    public static final String ATTRIB_KEY_ELTARGET = "eltarget";
    public static final String ATTRIB_KEY_MODEL = "elmodel";
    public static final String ATTRIB_KEY_LIST = "ellist";
    public static final String ATTRIB_KEY_MAP = "elmap";
    public static final String ATTRIB_KEY_FORMAT = "elformat";
    public static final String ATTR_KEY_STATE_MODEL = "elstatemodel";

    /**
     * The six keys elmodel, ellist, elmap, elstatemodel, elformat and elparams plus their data-
     * forms, 12 entries, read-only once the static block has run.
     */
    public static final Set<String> EL_ATTR_KEYS;
    /**
     * Keys stripELAttributes removes: eltype, elnoauto, elAutoCreated, elcontext, elvisible and
     * elajax with their data- forms, plus all of EL_ATTR_KEYS, 24 entries in total.
     */
    public static final Set<String> ALL_ATTR_KEYS;

    static
    {
        Set<String> elKeys = new HashSet<>(Arrays.asList(new String[]{ATTRIB_KEY_MODEL, ATTRIB_KEY_LIST, ATTRIB_KEY_MAP,ATTR_KEY_STATE_MODEL,ATTRIB_KEY_FORMAT,ATTRIB_KEY_ELPARAMS}));
        // Iterates over a copy because adding to a HashSet while iterating over it would throw
        // ConcurrentModificationException.
        for (String key : new HashSet<>(elKeys))
        {
            elKeys.add(HTML5_ATTR_PREFIX+key);
        }
        
        Set<String> allKeys = new HashSet<>(Arrays.asList(new String[]{ATTRIB_KEY_ELTYPE,ATTRIB_KEY_ELNOAUTO,ATTRIB_KEY_ELAUTOCREATED,ATTRIB_KEY_ELCONTEXT,ATTRIB_KEY_ELVISIBLE,ATTRIB_KEY_ELAJAX}));
        for (String key : new HashSet<>(allKeys))
        {
            allKeys.add(HTML5_ATTR_PREFIX+key);
        }
        allKeys.addAll(elKeys);
        EL_ATTR_KEYS = Collections.unmodifiableSet(elKeys);
        ALL_ATTR_KEYS = Collections.unmodifiableSet(allKeys);
    }

    //override and specify different criteria...
    @Override
    public boolean accept(MarkupContainer parent, ComponentTag tag,
        MarkupStream stream, int markupIndex)
    {
        return true;
    }
    
    /**
     * Parses elString against the matches of the base markup of the markup parent found from
     * parent, the same source VisibilityPostProcessor parses against.
     */
    public static ELParseMatchList parseMatches(String elString, MarkupContainer parent)
    {
        return ELTokenAwareParser.parseMatches(elString,ELBehaviour.findMarkupParent(parent).getBaseMarkup(true).getMatches());
    }
    
    protected static ExpressionResolver findResolver(MarkupContainer container)
    {
        return findELBehaviour(container).getResolver();
    }

    /**
     * Walks up from container itself through its parents and returns the ELBehaviour of the first
     * IELCapable met; a null container or a tree without one ends in IllegalStateException, as
     * does findResolver, which relies on this method.
     */
    protected static ELBehaviour findELBehaviour(MarkupContainer container)
    {
        while (container != null)
        {
            if (container instanceof IELCapable)
            {
                return ((IELCapable)container).getELBehaviour();
            }
            container = container.getParent();
            
        }
        throw new IllegalStateException("Cannot find IELCapable in component heirarchy.");
    }

    public static void stripELAttributes(Component component, IValueMap attributes)
    {
        // With stripping turned off in ELConfig this returns before adding any modifier, so the
        // tag renders its EL attributes as written.
        if (!ELConfig.isStripELAttributes()) return;
        // the rows of a list view in another's row would evaluate the shown expressions in their own row
        boolean replace = ELConfig.isShowELAttributes() && !(component instanceof ListItem && component.findParent(ListItem.class) != null);
        for (String key : attributes.keySet())
        {
            // Lower-cased so "elModel" or "ELMODEL" still match the lower-case key sets; the
            // value is read and removed under the name as written.
            String name = key;
            key = key.toLowerCase();
            if (ALL_ATTR_KEYS.contains(key))
            {
                String value = attributes.getString(name);
                // Changes are queued as AttributeModifier behaviours on the component rather than
                // made to the map, so they take effect when the tag is rendered.
                component.add(AttributeModifier.remove(name));
                if (replace)
                {
                    // Shown attributes always carry the data- prefix: ELMODEL is removed and
                    // re-added as data-elmodel with the same value, while data-elmodel keeps its
                    // name.
                    if (!key.startsWith(HTML5_ATTR_PREFIX))
                    {
                        key = HTML5_ATTR_PREFIX+key;
                    }
                    component.add(AttributeModifier.replace(key, value));
                }
            }
        }
    }

    
    /**
     * Adds an attribute to the passed component indicating it was automatically created by autopopulation.
     * 
     * By default, will be added only if {@link ELConfig#isMarkAutoAddedComponentsWithAttribute()} is true 
     * and {@link ELConfig#isWicketDevelopmentMode()} is true.
     */
    static void addAutoTag(Component component)
    {
        // Both flags must be set; otherwise the component is left untouched.
        if (ELConfig.isMarkAutoAddedComponentsWithAttribute() && ELConfig.isWicketDevelopmentMode())
        {
            Class clz = component.getClass();
            String value = clz.getName();
            // Keeps only the part after the last dot, so a nested or anonymous class keeps its $
            // suffix, e.g. Outer$1.
            value = value.substring(value.lastIndexOf('.')+1);
            if (clz.isAnonymousClass())
            {
                // Climbs past nested anonymous classes to the first named superclass, giving
                // values like Outer$1[super:Label].
                while (clz.isAnonymousClass())
                {
                    clz = clz.getSuperclass();
                }
                String concreteType = clz.getName();
                concreteType = concreteType.substring(concreteType.lastIndexOf('.')+1);
                value += "[super:"+concreteType+"]";
            }
            // For a repeater the attribute goes on each child it holds at this moment rather than
            // on the repeater itself; children added later are not marked.
            if (component instanceof AbstractRepeater)
            {
                AbstractRepeater repeater = ((AbstractRepeater)component);
                for (int i=0;i<repeater.size();i++)
                {
                    repeater.get(i).add(AttributeModifier.replace(HTML5_ATTR_PREFIX+ATTRIB_KEY_ELAUTOCREATED,value));
                }
            }
            else
            {
                component.add(AttributeModifier.replace(HTML5_ATTR_PREFIX+ATTRIB_KEY_ELAUTOCREATED,value));
            }
        }
    }

    
    
	/**
	 * Returns the value of the attribute with key 'key' OR it's HTML5
	 * equivalent (i.e. key prefixed by {@code HTML5_ATTR_PREFIX}) unless both are
	 * present. In that case only 'key' will be respected.
	 */
	public static String getAttribute(ComponentTag tag, String key)
	{
		String result = tag.getAttribute(key);

		if (result == null)
		{
			result = tag.getAttribute(HTML5_ATTR_PREFIX + key);
		}

		return result;
    }

    /**
     * Compares ignoring case, a namespaced tag by its full name such as wicket:container; returns
     * false when no names are given.
     */
    public static boolean hasTagName(ComponentTag tag, String... names)
    {
        // A tag with namespace wicket and name container yields wicket:container; without a
        // namespace only the bare name is compared.
        String tagName = tag.getNamespace() == null ? tag.getName() : tag.getNamespace() + ":" + tag.getName();
        for (String name : names)
        {
            if (name.equalsIgnoreCase(tagName))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads eltype (or data-eltype, per getAttribute) and matches it case-insensitively against
     * eltypes; returns false when the attribute is absent or no types are passed.
     */
    public static boolean hasType(ComponentTag tag, String... eltypes)
    {
        String eltype = getAttribute(tag,ATTRIB_KEY_ELTYPE);
        if (eltype == null)
        {
            return false;
        }
        for (String type : eltypes)
        {
            if (eltype.equalsIgnoreCase(type))
            {
                return true;
            }
        }
        return false;
    }
    
    public static IPopulatorProvider getDefaultPopulators()
    {
        return AutoPopulateBehaviour.getDefaultPopulatorProvider();
    }

    /**
     * Registers every default populator, then every default post-processor, in the order the
     * provider's collections iterate.
     */
    public static void registerDefaultPopulators(AutoPopulateBehaviour auto)
    {
        for (IAutoPopulator p : getDefaultPopulators().getPopulators())
        {
            auto.registerAutoPopulator(p);
        }
        for (IPostProcessor p : getDefaultPopulators().getPostProcessors())
        {
            auto.registerPostProcessor(p);
        }
        
    }

    
}
