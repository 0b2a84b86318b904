package org.apache.wicket.markup;

import com.bradafen.wicket.el.behaviour.BaseMarkup;
import com.bradafen.wicket.el.behaviour.ExpressionResolver;

import org.apache.wicket.Component;

/**
 * The markup Wicket parsed from the wicket-safe text of a {@link BaseMarkup}. It is cached per
 * class and thread, so it holds no per-render values: what a render writes from it is resolved by
 * the current render.
 */
public class ModifiableMarkup extends Markup {

	private final BaseMarkup baseMarkup;

	/**
	 * The resolver counters at startEvalCount.
	 */
	private int evalCountStart;

	public ModifiableMarkup(Markup associated, BaseMarkup baseMarkup, Component component) {
		super(associated.getMarkupResourceStream());
		this.baseMarkup = baseMarkup;
		for (MarkupElement element : associated) {
			addMarkupElement(element);
		}
		makeImmutable();
	}

	/**
	 * Starts counting evaluations.
	 * 
	 * @return the number of expressions this markup holds
	 */
	public int startEvalCount() {
		evalCountStart = getResolverCount();
		return baseMarkup == null || baseMarkup.getMatches() == null ? 0 : baseMarkup.getMatches().size();
	}

	/**
	 * @return the number of expressions evaluated since startEvalCount
	 */
	public int getEvalCount() {
		return getResolverCount() - evalCountStart;
	}

	private static int getResolverCount() {
		return ExpressionResolver.resolvedExpressions + ExpressionResolver.unresolvedExpressions;
	}

	/**
	 * @return the text of the fragment as parsed, tokens and not values
	 */
	public static String toRawMarkupString(IMarkupFragment fragment) {
		return fragment.toString(true);
	}

	/**
	 * @return the ModifiableMarkup the fragment belongs to, or null if it belongs to none
	 */
	public static ModifiableMarkup getRootMarkup(IMarkupFragment fragment) {
		if (fragment instanceof MarkupFragment) {
			fragment = ((MarkupFragment) fragment).getRootMarkup();
		}
		return fragment instanceof ModifiableMarkup ? (ModifiableMarkup) fragment : null;
	}

}
