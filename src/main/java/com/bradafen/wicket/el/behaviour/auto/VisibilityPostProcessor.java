/*
 * Makes a component's visibility follow the expression in its elvisible or data-elvisible
 * attribute. postProcess parses the attribute and takes the first match. Depending on the type the
 * resolver reports, it uses an IModel result directly or wraps a boolean-typed expression in
 * ExpressionReadBooleanModel, which resolves anew on each read. Any other type, or no match at
 * all, throws IllegalArgumentException. The model is handed to a VisibleBehavior that sets
 * visibilityAllowed from it each time the behaviour's onConfigure runs, with null read as visible.
 */
package com.bradafen.wicket.el.behaviour.auto;

import com.bradafen.wicket.el.behaviour.ELBehaviour;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatchList;
import com.bradafen.wicket.el.behaviour.parse.ELTokenAwareParser;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class VisibilityPostProcessor implements IPostProcessor
{

    /**
     * Non-static inner class, so each instance also holds its enclosing VisibilityPostProcessor.
     * getObject resolves the match anew, so a value stored through setObject is never returned.
     */
    public final class ExpressionReadBooleanModel extends Model<Boolean>
    {
        private final ELParseMatch match;
        private final ExpressionResolver resolver;

        public ExpressionReadBooleanModel(ELParseMatch match, ExpressionResolver resolver)
        {
            this.match = match;
            this.resolver = resolver;
        }

        @Override 
        public Boolean getObject() 
        {
            return resolver.resolveExpression(match, Boolean.class);
        }
    }

    @Override
    public void postProcess(Component comp, ComponentTag tag,
        MarkupStream markupStream, int tagIndex)
    {
        String visible = AutoPopulator.getAttribute(tag,DefaultAutoPopulator.ATTRIB_KEY_ELVISIBLE);
        // Tags without the attribute get no behaviour.
        if(visible == null) return;

        IModel<Boolean> visibleModel = null;

        MarkupContainer parent = comp.getParent();

        ELBehaviour el = AutoPopulator.findELBehaviour(parent);
        ExpressionResolver resolver = el.getResolver();

        //expressions are parsed against the base markup of the parent's markup parent
        ELParseMatchList matches = ELTokenAwareParser.parseMatches(visible,ELBehaviour.findMarkupParent(parent).getBaseMarkup(true).getMatches());
        
        if (!matches.isEmpty())
        {
            // Only the first match decides visibility; any further matches are ignored.
            ELParseMatch match = matches.get(0);
            
            Class<?> type = resolver.checkType(match);
            if (IModel.class.isAssignableFrom(type))
            {
                // The cast is unchecked; the model's value is first read as a Boolean in
                // VisibleBehavior.onConfigure.
                visibleModel = (IModel<Boolean>)resolver.resolveExpression(match, type);
            }
            else if (Boolean.class == type || boolean.class == type)
            {
                visibleModel = new ExpressionReadBooleanModel(match,resolver);
            }
            else
            {
                throw new IllegalArgumentException("Expression: "+match.getFullExpression()+" does not resolve to a boolean type");
            }
        }
        
        
        
        if (visibleModel==null)
        {
            throw new IllegalArgumentException("Expression: "+visible+" does not resolve to a boolean type");
        }
        final Behavior visibleBehavior = new VisibleBehavior(visibleModel, comp);
        comp.add(visibleBehavior);
        // Applied immediately so visibility is set from the start, before the component's first
        // configure pass.
        visibleBehavior.onConfigure(comp);

    }


    public static final class VisibleBehavior extends Behavior
    {

        private IModel<Boolean> visibleModel;

        public VisibleBehavior(IModel<Boolean> visible, Component component)
        {
            this.visibleModel = visible;
        }

        public void onConfigure(Component component) {
            Boolean visible = visibleModel.getObject();
            // A null value leaves the component allowed to be visible.
            if(visible == null) visible = true;
            component.setVisibilityAllowed(visible.booleanValue());
        }
    }
}
