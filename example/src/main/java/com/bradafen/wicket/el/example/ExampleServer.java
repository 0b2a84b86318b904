/*
 * Starts an embedded Jetty server on localhost that sends every request through a Wicket filter
 * running ExampleApplication, then blocks until the server stops.
 */
package com.bradafen.wicket.el.example;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves the example on http://localhost:PORT/ (-Dport, 8080 by default).
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		// The port comes from the system property port, or 8080 without it.
		connector.setPort(Integer.getInteger("port", 8080));
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		FilterHolder wicket = new FilterHolder(WicketFilter.class);
		wicket.setInitParameter("applicationClassName", ExampleApplication.class.getName());
		wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/*");
		context.addFilter(wicket, "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);

		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}
}
