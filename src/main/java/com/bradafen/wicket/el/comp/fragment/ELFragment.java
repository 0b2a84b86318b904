package com.bradafen.wicket.el.comp.fragment;

import com.bradafen.wicket.el.ELConfig;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;

/**
 * This class is a basic Fragment but performs
 * a check that the class is ELAware.
 */
public class ELFragment extends Fragment {
	public ELFragment(String id, String markupId, MarkupContainer markupProvider) {
		super(id, markupId, markupProvider);
		// Checked in both constructors with getClass(), so ELConfig validates the concrete
		// subclass rather than ELFragment itself.
		ELConfig.checkConcreteClass(getClass());
	}

	public ELFragment(String id, String markupId,
			MarkupContainer markupProvider, IModel<?> model) {
		super(id, markupId, markupProvider, model);
		ELConfig.checkConcreteClass(getClass());
	}
}
