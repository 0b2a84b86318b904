package com.bradafen.wicket.el.behaviour.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;

/**
 * Matches of one markup string in order, indexed by token. The list is tied to that string by its
 * length and a sampled hash.
 */
public class ELParseMatchList implements Cloneable, Serializable, Iterable<ELParseMatch> {

	private static final long serialVersionUID = 1L;

	private int textLength;

	private int textHash;

	/**
	 * Iteration cannot remove, so list and index stay in step.
	 */
	private class NoRemoveIterator implements Iterator<ELParseMatch> {
		Iterator<ELParseMatch> i;

		private NoRemoveIterator(){
			this.i = list.iterator();
		}

		@Override
		public boolean hasNext() {
			return i.hasNext();
		}

		@Override
		public ELParseMatch next() {
			return i.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}


	}

	private final ArrayList<ELParseMatch> list;
	private final Map<String, ELParseMatch> index;

	/**
	 * Built on the first claim from the list contents at that moment. null means nothing has been
	 * claimed.
	 */
	private Set<ELParseMatch> unClaimed;

	public ELParseMatchList(String markup){
		list = new ArrayList<>();
		index = new HashMap<>();
		setText(markup);
	}

	public ELParseMatchList(int capacity, String markup){
		list = new ArrayList<>(capacity);
		index = new HashMap<>(capacity * 2);
		setText(markup);
	}

	public ELParseMatchList(Collection<ELParseMatch> c, String markup, Component component){
		list = new ArrayList<>(c.size());
		index = new HashMap<>();
		for(ELParseMatch m : c){
			add(m, component);
		}
		setText(markup);
	}

	/**
	 * Adds a parsed expression to the list, indexing it by its position in the list.
	 * @param e
	 * @param component
	 */
	public void add(ELParseMatch e, Component component){
		e.setComponent(component);
		// The index is the list size before adding, so tokens follow list order.
		e.setIndex(list.size());
		list.add(e);
		index.put(e.getWicketSafeTagToken(), e);
	}

	/**
	 * Appends
	 * @param matches
	 * @param component
	 */
	public void addMatches(ELParseMatchList matches, Component component){
		if(matches == null){
			return;
		}
		// Matches keep their existing tokens and are not renumbered.
		for(ELParseMatch match : matches){
			match.setComponent(component);
			list.add(match);
			index.put(match.getWicketSafeTagToken(), match);
		}
	}

	/**
	 * Adds a match owned by this list, recording its owner index.
	 * @param e
	 * @param component
	 */
	void addOwnedMatch(ELParseMatch e, Component component){
		// ownerIndex equals the index that add is about to assign.
		e.ownerIndex = list.size();
		add(e, component);
		e.setOwningList(this);
	}

	/**
	 * Called by ELParseMatch as it is claimed
	 * @param claimed
	 */
	void notifyClaim(ELParseMatch claimed) {
		if(unClaimed == null){
			unClaimed = new HashSet<>(this.list);
		}
		unClaimed.remove(claimed);
	}

	public ELParseMatch find(String token){
		return index.get(token);
	}

	private void setText(String text){
		this.textLength = text.length();
		this.textHash = shortHash(text, 10);
	}

	public void checkTextMatch(String text){
		// Only length and sampled characters are compared, so a different string of the same
		// length with the same samples passes.
		if(textLength != text.length() || textHash != shortHash(text, 10)){
			throw new RuntimeException("ELParseMatchList is being used on a different baseMarkup String to the one this list was was generated with.");
		}
	}

	/**
	 * For Strings no longer than 3 * rangeH returns the regular hashCode. Otherwise hashes only
	 * the first rangeH characters, rangeH characters from the middle and the last rangeH characters.
	 *
	 * @param text
	 * @param rangeH
	 * @return the hash
	 */
	private int shortHash(String text, int rangeH) {
		// With rangeH 10, a 100-character text hashes characters 0-9, 45-54 and 90-99.
		if(text.length() <= rangeH * 3){
			return text.hashCode();
		}
		int h = 0;
		for (int i = 0; i < rangeH; i++) {
			h = (31 * h) + text.charAt(i);
		}
		int mid = (text.length() / 2) - (rangeH/2);
		for (int i = mid; i < mid + rangeH; i++) {
			h = (31 * h) + text.charAt(i);
		}
		for (int i = text.length() - rangeH; i < text.length(); i++) {
			h = (31 * h) + text.charAt(i);
		}
		return h;
	}

	/**
	 * Copies the claimed state of matches with the same token from another list to this list.
	 *
	 * @param other the list to copy claims from
	 */
	public void copyClaims(ELParseMatchList other) {
		// Sets the field on each match directly, not through root, and records each copied claim
		// in unClaimed.
		for(ELParseMatch m : list){
			ELParseMatch otherM = other.find(m.getWicketSafeTagToken());
			if(otherM != null){
				m.claimed = otherM.claimed;
				if(m.claimed){
					notifyClaim(m);
				}
			}
		}
	}

	public int unClaimedMatches(){
		// Before any claim, every match counts as unclaimed.
		return unClaimed == null ? list.size() : unClaimed.size();
	}

	public void trimToSize(){
		list.trimToSize();
	}

	public boolean isEmpty(){
		return list.isEmpty();
	}

	public int size(){
		return list.size();
	}

	public ELParseMatch get(int i){
		return list.get(i);
	}

	@Override
	public String toString(){
		return String.valueOf(list);
	}

	@Override
	public Iterator<ELParseMatch> iterator() {
		return new NoRemoveIterator();
	}


}
