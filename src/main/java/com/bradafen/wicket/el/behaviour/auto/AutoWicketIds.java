package com.bradafen.wicket.el.behaviour.auto;

import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.parse.ELParseMatch;
import com.bradafen.wicket.el.behaviour.parse.ELParser;
import com.bradafen.wicket.el.behaviour.parse.ELTokenAwareParser;
import com.bradafen.wicket.el.behaviour.parse.HTMLAwareELParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.wicket.Component;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Inserts generated wicket:id attributes into markup elements that carry auto populate attributes.
 */
public class AutoWicketIds {
	private static final String NOAUTO = "elnoauto";
	private static final String NOAUTO_HTML5 = "data-elnoauto";
	private static final AutoWicketIds instance = new AutoWicketIds();
	private AutoWicketIds() {
		
	}
	
	public static AutoWicketIds get() {
		return instance;
	}
	
	/**
	 * EL markup is replaced by tokens before Jsoup parsing so the expressions survive parsing.
	 * They are restored in step 3.
	 */
	public BaseMarkup getAutoWicketIdMarkup(BaseMarkup baseMarkup, Component component, Class containerClass) {
		//step 1: protect the el markup
		baseMarkup.raw(); //apply tokens which may be expression or element tags.
		String tokenisedMarkup = baseMarkup.safe();
		//step 2: find all auto attributes
		// case is kept, as the tag-name token's welSTToken attribute is found by its case
		Document doc = Jsoup.parse(tokenisedMarkup, "", Parser.htmlParser().settings(ParseSettings.preserveCase));
		Elements elems = doc.select("*");
		// The next counter for each eltype or tag name. The counters start again for each markup,
		// so markup built again, as in development mode, gets the same ids as its components.
		Map<String,Long> ids = new HashMap<String, Long>();
		int inserted = 0;
		for(Element elem: elems) {
			Attributes attribs = elem.attributes();		
			// Elements that already carry a wicket:id, elnoauto or data-elnoauto attribute are
			// left untouched.
			if(attribs.hasKey("wicket:id") || attribs.hasKey(NOAUTO) || attribs.hasKey(NOAUTO_HTML5)) {
				//already has a wicket:id or auto ids are disabled for this element.
				continue;
			}
			for(String key:AutoPopulator.ALL_ATTR_KEYS) {
				String value = getAttribute(attribs,key);
				if(value != null) {
					//Found: build wicket:id attrib.
					String id = buildWicketId(elem, attribs, ids);
					attribs.put("wicket:id", id);
					inserted ++;
					// one id an element, however many auto attributes it carries
					break;
				}
			}
			
		}
		//step 3: generate new markup
		Document.OutputSettings settings = doc.outputSettings();
		// Without pretty printing or outline, the output keeps the layout of the source markup.
		settings.prettyPrint(false);
		settings.escapeMode(Entities.EscapeMode.xhtml);
		// closes empty tags such as <input/>, which Wicket would otherwise take as open tags
		settings.syntax(Document.OutputSettings.Syntax.xml);
		settings.outline(false);
		String newMarkup = doc.outerHtml();
		// Capacity is 20% above the Jsoup output, since restored expressions can be longer than
		// their tokens. For example, 1000 characters gives 1200.
		StringBuilder sb = new StringBuilder((int)(newMarkup.length() * 1.2));
		ELParser parser = new ELTokenAwareParser(newMarkup,baseMarkup,false);
		ELParseMatch match = null;
		while((match = parser.find(true)) != null) {
			//Now populate the new markup.
			parser.appendReplacement(sb, match.getOriginalExpresion(),match);
		}
		parser.appendTail(sb);
		
		//step 4 run tags through HTMLAwareELParser to complete:
		String modifiedMarkup = sb.toString();
		sb.setLength(0);
		parser = new HTMLAwareELParser(modifiedMarkup,component,containerClass);
		match = null;
		while((match = parser.find(true)) != null) {
			//Now populate the new markup.
			parser.appendReplacement(sb, match.getWicketSafeTag(),match);
		}
		parser.appendTail(sb);
		
		
		// Carries both the markup before step 4 and the final wicket-safe markup.
		return new BaseMarkup(modifiedMarkup,sb.toString(),parser.getMatches());
	}

	/**
	 * Builds "aid_" plus the eltype, or the tag name when there is none, plus "_" and a counter.
	 * For example, two divs give "aid_div_0" and "aid_div_1".
	 */
	private String buildWicketId(Element elem, Attributes attribs, Map<String,Long> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("aid_");
		String value = getEitherAttribute(attribs, DefaultAutoPopulator.ATTRIB_KEY_ELTYPE);
		String key;
		if(value != null) {
			key = value;
		} else {
			// a wicket:id may hold no ':', as in wicket:container
			key = elem.tagName().replace(':', '_');
		}
		sb.append(key).append("_");
		sb.append(uidFor(key, ids));
		return sb.toString();
	}

	private static String getAttribute(Attributes attribs, String key) {
		if(attribs.hasKey(key)) {
			return attribs.get(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Falls back to the form of the key with the "data-" prefix added or removed.
	 */
	private static String getEitherAttribute(Attributes attribs, String key) {
		if(attribs.hasKey(key)) {
			return attribs.get(key);
		} else {
			if(key.startsWith(DefaultAutoPopulator.HTML5_ATTR_PREFIX)) {
				key = key.substring(DefaultAutoPopulator.HTML5_ATTR_PREFIX.length());
				return getAttribute(attribs,key);
			} else {
				key = DefaultAutoPopulator.HTML5_ATTR_PREFIX + key;
				return getAttribute(attribs, key);
			}
		}
	}
	
	private static Long uidFor(String attributeKey, Map<String,Long> ids) {
		// Stripping "data-" makes "data-x" and "x" share one counter. Each counter starts at 0.
		if(attributeKey.startsWith(DefaultAutoPopulator.HTML5_ATTR_PREFIX)) {
			attributeKey = attributeKey.substring(DefaultAutoPopulator.HTML5_ATTR_PREFIX.length());
		}
		Long id = ids.get(attributeKey);
		if(id == null) {
			id = 0l;
		}
		ids.put(attributeKey,id + 1);
		return id;
	}

}
