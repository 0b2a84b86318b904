package com.bradafen.wicket.el.comp.border;

import com.bradafen.wicket.el.ELConfig;

import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.model.IModel;

/**
 * a {@link Border} whose concrete class is checked by {@link ELConfig}
 * when it is constructed.
 */
public class ELBorder extends Border {

	public ELBorder(String id) {
		super(id);
		// Both constructors run this check; any added constructor needs it as well.
		ELConfig.checkConcreteClass(getClass());
	}

	public ELBorder(String id, IModel<?> model) {
		super(id, model);
		ELConfig.checkConcreteClass(getClass());
	}

}
