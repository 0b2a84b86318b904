/*
 * Wicket application for the example: serves HomePage as the home page and gives each new session
 * an ExampleSession built from the request.
 */
package com.bradafen.wicket.el.example;

import com.bradafen.wicket.el.comp.ELApplication;

import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;

public class ExampleApplication extends ELApplication {

	@Override
	public Class<? extends Page> getHomePage() {
		return HomePage.class;
	}

	@Override
	public Session newSession(Request request, Response response) {
		return new ExampleSession(request);
	}
}
