/*
 * Home page that gives the page's EL expressions a title, a person and a list of people through
 * its getters.
 */
package com.bradafen.wicket.el.example;

import com.bradafen.wicket.el.comp.page.ELAutoWebPage;

import java.util.Arrays;
import java.util.List;

public class HomePage extends ELAutoWebPage {

	private static final long serialVersionUID = 1L;

	private Person person = new Person("World");

	public String getTitle() {
		return "wicket-el example";
	}

	/**
	 * Builds a new list of three people on each call.
	 */
	public List<Person> getPeople() {
		return Arrays.asList(new Person("Ann"), new Person("Bob"), new Person("Cy"));
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}
}
