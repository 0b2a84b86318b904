package com.bradafen.wicket.el.context;

import com.bradafen.wicket.el.comp.page.ELWebPage;
import com.bradafen.wicket.el.comp.panel.ELPanel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
 * "a" is defined by page, session, application and global, "b" from the session outwards, "c" from
 * the application outwards and "d" only globally (see LayerResolutionTest).
 */
public class LayerPage extends ELWebPage {

	public static class TitlePanel extends ELPanel {
		public TitlePanel(String id) {
			super(id);
		}

		public String getTitle() {
			return "panel title";
		}
	}

	public LayerPage() {
		add(new TitlePanel("panel"));
		mapELVariable("pageVar", "P");
	}

	public String getTitle() {
		return "page title";
	}

	public String getPageOnly() {
		return "page only";
	}

	public String getA() {
		return "P";
	}

	public List<String> getNames() {
		return Arrays.asList("Ann", "Bob");
	}

	public Map<String, Integer> getPrices() {
		return Collections.singletonMap("tea", 2);
	}

	public String[] getArr() {
		return new String[] { "first" };
	}

	public String greet(String name) {
		return "Hi " + name;
	}

	public IModel<String> getNameModel() {
		return Model.of("Cy");
	}
}
