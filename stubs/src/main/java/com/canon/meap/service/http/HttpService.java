// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.http;

import java.io.IOException;
import java.util.Dictionary;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;

/**
 * The printer's remote UI web server, an embedded Jetty.
 */
public class HttpService {
    private final Server server;
    private final ServletContextHandler handler = new ServletContextHandler();

    public HttpService(int port) throws Exception {
        server = new Server(port);
        server.setHandler(handler);
        server.start();
    }

    /**
     * Serves the servlet at the alias once the context lets the request through.
     */
    public void registerServlet(String alias, final Servlet servlet, Dictionary initParams, final HttpContext httpContext) throws ServletException {
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            public void init() throws ServletException {
                servlet.init(getServletConfig());
            }

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                if (httpContext.handleSecurity(request, response)) {
                    servlet.service(request, response);
                }
            }
        }), alias);
    }
}
