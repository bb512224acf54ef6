/*
 * Builds a Jetty server on the given port that sends every path to one servlet. Without a login
 * service, the servlet context is the root handler. With one, a constraint security handler sits
 * in front and requires authentication in the given roles on all paths, using the scheme the
 * SafeFSAuth supplies. The server is returned without being started.
 */
package com.aldetec.safeFS.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Servlet;

import org.eclipse.jetty.http.security.Constraint;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebServerFactory {
    public static Server create(int port, Servlet servlet) {
        // The other arguments are unused because the login service is null.
        return create(port, null, null, null, servlet);
    }

    public static Server create(int port, LoginService loginService, SafeFSAuth auth, String[] roles, Servlet servlet) {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");

        if (loginService == null) {
            server.setHandler(context);
        } else {
            // The login service is added as a bean so its lifecycle follows the server's.
            server.addBean(loginService);
            ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            server.setHandler(security);

            Constraint constraint = new Constraint();
            constraint.setName(auth.getAuthenticationName());
            constraint.setAuthenticate(true);
            constraint.setRoles(roles);

            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec("/*");
            mapping.setConstraint(constraint);

            Set<String> knownRoles = new HashSet<>();
            // roles must be non-null on this branch, because the same array serves as both the
            // required roles and the known roles.
            knownRoles.addAll(Arrays.asList(roles));

            security.setConstraintMappings(Collections.singletonList(mapping), knownRoles);

            security.setAuthenticator(auth.newAuthenticatorInstance());
            security.setLoginService(loginService);

            // A new context takes the place of the one created above and sits under the security
            // handler, so the servlet below is always added to the context that is in the handler
            // chain.
            context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/");
            security.setHandler(context);
        }

        context.addServlet(new ServletHolder(servlet), "/*");

        return server;
    }
}
