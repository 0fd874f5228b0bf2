/*
 * Starts a Jetty server that serves the cometd servlet and a Jersey REST application on one
 * bayeux. REST requests need BASIC sign-in; a request filter copies the signed-in principal into
 * ConversationState, and the REST checks read it from there.
 */
package org.welvelix.ws.frameworks.cometd;

import java.security.Principal;
import java.util.List;

import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;
import org.mortbay.cometd.continuation.ContinuationCometdServlet;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.ws.frameworks.cometd.transport.RESTContinuationService;

/**
 * Serves the cometd servlet at /cometd and the REST service, behind BASIC sign-in, at /rest.
 */
public class CometdServer {

  public static void main(String[] args) throws Exception {
    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();
    // The port comes from the "port" system property and is 8080 when that property is not set.
    Server server = new Server(Integer.getInteger("port", 8080));
    // Context.SECURITY gives the context a security handler, which the constraint mappings below
    // configure.
    Context context = new Context(server, "/", Context.SECURITY);
    context.setAttribute("org.cometd.bayeux", bayeux);
    // Init order 1 loads the servlet at startup rather than on its first request.
    context.addServlet(ContinuationCometdServlet.class, "/cometd/*").setInitOrder(1);

    // Runs for every REST request. It sets the state to null when there is no principal, so a
    // reused thread never keeps an earlier request's user; with null, isSignedIn refuses every
    // user-scoped call.
    ContainerRequestFilter signedInUser = request -> {
      Principal user = request.getSecurityContext().getUserPrincipal();
      ConversationState.setCurrent(user == null ? null
          : new ConversationState(new Identity(user.getName(), List.of(), List.of())));
    };
    ResourceConfig config = new ResourceConfig().register(new RESTContinuationService(new ContinuationService(bayeux)))
                                                .register(RolesAllowedDynamicFeature.class)
                                                .register(signedInUser);
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest/*");

    Constraint signedIn = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_ROLE);
    signedIn.setAuthenticate(true);
    ConstraintMapping signIn = new ConstraintMapping();
    signIn.setConstraint(signedIn);
    signIn.setPathSpec("/rest/*");
    // Users, passwords and roles are loaded from a properties file whose path is relative to the
    // working directory.
    context.getSecurityHandler().setUserRealm(new HashUserRealm("continuation", "stubs/realm.properties"));
    context.getSecurityHandler().setConstraintMappings(new ConstraintMapping[] { signIn });

    server.start();
    server.join();
  }
}
