/*
 * Example session: adds nothing to ELSession and only passes the request to its constructor.
 */
package com.bradafen.wicket.el.example;

import com.bradafen.wicket.el.comp.ELSession;

import org.apache.wicket.request.Request;

public class ExampleSession extends ELSession {

	private static final long serialVersionUID = 1L;

	public ExampleSession(Request request) {
		super(request);
	}
}
