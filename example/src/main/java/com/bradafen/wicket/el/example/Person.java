/*
 * Serializable bean holding one mutable name, so it can be kept in a serialized page such as
 * HomePage.
 */
package com.bradafen.wicket.el.example;

import java.io.Serializable;

public class Person implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public Person(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
