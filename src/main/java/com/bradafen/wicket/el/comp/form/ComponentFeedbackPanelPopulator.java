package com.bradafen.wicket.el.comp.form;

import com.bradafen.wicket.el.behaviour.auto.AutoPopulator;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupElement;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.panel.ComponentFeedbackPanel;
import org.apache.wicket.markup.html.panel.FeedbackPanel;

/**
 * <p>
 * Auto populator which generates a component feedback panel for the '{@value ElementPopulator#wicketprefix}:feedback' tag
 * - it looks backwards in the markup stream for 1st component tag it finds and bases
 * the feedback on that component.
 * 
 * <br/>It will also generate a general feedback panel with tags of the following - 
 * '{@value ElementPopulator#wicketprefix}:feedbackall' .
 * </p>
 * <p>
 * in the example below the first example uses the component feedback, the last uses the FeedBackPanel
 * 
 * <pre>
 * &lt;table&gt;
 * 	&lt;tr&gt;
 * 
 * 		&lt;td&gt;
 * 			&lt;input type="text" wicket:id="input1" /&gt;
 * 		&lt;/td&gt;
 * 		&lt;td&gt;
 * 			&lt;wicket:feedback id="fb1"&gt;&lt;/wicket:feedback&gt;
 * 		&lt;/td&gt;
 * 	&lt;/tr&gt;
 * 	&lt;tr&gt;
 * 		&lt;td&gt;
 * 			&lt;wicket:feedbackall id="fball"&gt;
 * 		&lt;/td&gt;
 * &lt;/table&gt;
 * </pre>
 * </p>
 */
public class ComponentFeedbackPanelPopulator extends AutoPopulator {
	
	/**
	 * the default constructor, looks for eltypes of 'feedback' and 'feedbackall'
	 */
	public ComponentFeedbackPanelPopulator() {
		super("feedback" , "feedbackall");
	}
	
	
	protected ComponentFeedbackPanelPopulator(String ... eltypes) {
		super(eltypes);
	}


	@Override
	public Component buildComponent(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex) {
		FormComponent component = previousFormComponent(parent, stream, markupIndex);
		Component panel = null;
		String type= getAttribute(tag, ATTRIB_KEY_ELTYPE);		
		// The eltype match is case-insensitive, and feedbackall gets a general panel whatever
		// component comes before it.
		if (type!=null && type.equalsIgnoreCase("feedbackall") ) {
			panel=new FeedbackPanel(tag.getId());
		} else if (component!=null) {
			panel= new ComponentFeedbackPanel(tag.getId(), component);
		}
		// Null when the tag is not feedbackall and no preceding form component was found, so no
		// panel is built for it.
		return panel;
	}
	
	private FormComponent previousFormComponent(MarkupContainer parent, MarkupStream stream, int markupIndex) { 
		// A tag at the start of the stream has nothing before it to attach to.
		if (markupIndex==0) return null;
		markupIndex--;
		MarkupElement elem= stream.get(markupIndex);
		ComponentTag tag=null;
		boolean passedClose=false;
		while(markupIndex>=0) {
			if (elem instanceof ComponentTag) {
				tag=(ComponentTag) elem;
				// Close tags are skipped, so the match is the nearest opening or self-closing
				// component tag before this feedback tag.
				if (tag.isOpen() || tag.isOpenClose() ) {
					// The component is looked up by id in the parent only.
					Component component = parent.get(tag.getId());
					// Only that first tag counts: if its component is not a FormComponent, the
					// search stops instead of looking further back.
					if (component instanceof FormComponent ) {
						return (FormComponent) component;
					} else {
						return null;
					}					
				}
			}
			markupIndex--;
			elem= markupIndex<0 ? null : stream.get(markupIndex);			
		}
		return null;
	}


	@Override
	public boolean accept(MarkupContainer parent, ComponentTag tag, MarkupStream stream, int markupIndex) {
		return super.accept(parent, tag, stream, markupIndex);
	}
	
}
