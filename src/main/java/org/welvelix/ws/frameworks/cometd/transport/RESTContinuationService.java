/*
 * Maps REST calls onto a ContinuationService. Each user-scoped call first checks that the
 * signed-in user in ConversationState is the user named in the path, and answers 403 otherwise.
 * Replies carry plain text and are marked private and no-store.
 */
package org.welvelix.ws.frameworks.cometd.transport;

import javax.annotation.security.DenyAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.welvelix.services.security.ConversationState;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * The REST face of the {@link ContinuationService}: a signed-in user asks for their own token and
 * subscriptions; sending is left to server code.
 */
@Path("/continuation")
public class RESTContinuationService {

  private final ContinuationService continuationService;

  public RESTContinuationService(ContinuationService continuationService) {
    this.continuationService = continuationService;
  }

  @GET
  @Path("gettoken/{userId}")
  @RolesAllowed("users")
  public Response getToken(@PathParam("userId") String userId) {
    // For example, a caller signed in as john who requests gettoken/mary gets 403, and no token is
    // created for mary.
    if (!isSignedIn(userId)) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    return notStorable(continuationService.getUserToken(userId));
  }

  @GET
  @Path("isSubscribed/{userId}")
  @RolesAllowed("users")
  public Response isSubscribed(@PathParam("userId") String userId, @QueryParam("channel") String channel) {
    // This identity check comes before the channel check, so a caller asking about another user
    // gets 403 even when the channel is missing.
    if (!isSignedIn(userId)) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    if (channel == null || channel.isBlank()) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    return notStorable(String.valueOf(continuationService.isSubscribe(userId, channel)));
  }

  @GET
  @Path("hasChannel")
  @DenyAll
  public Response hasChannel(@QueryParam("channel") String channel) {
    return notStorable(String.valueOf(continuationService.hasChannel(channel)));
  }

  @POST
  @Path("sendMessage")
  @DenyAll
  @Consumes(MediaType.APPLICATION_JSON)
  public Response sendMessage(DelegateMessage message) {
    continuationService.sendMessage(message.getUserId(), message.getChannel(), message.getData(),
                                    message.getMessageId());
    return Response.ok().build();
  }

  @POST
  @Path("sendBroadcastMessage")
  @DenyAll
  @Consumes(MediaType.APPLICATION_JSON)
  public Response sendBroadcastMessage(DelegateMessage message) {
    continuationService.sendBroadcastMessage(message.getChannel(), message.getData(), message.getMessageId());
    return Response.ok().build();
  }

  private static boolean isSignedIn(String userId) {
    ConversationState state = ConversationState.getCurrent();
    // The check is an exact, case-sensitive string match. A request without a principal has null
    // state and always fails.
    return state != null && state.getIdentity() != null && state.getIdentity().getUserId().equals(userId);
  }

  private static Response notStorable(String entity) {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setPrivate(true);
    // Tokens and subscription answers belong to one user, so shared caches must not keep them and
    // no cache may write them to storage.
    cacheControl.setNoStore(true);
    return Response.ok(entity, MediaType.TEXT_PLAIN).cacheControl(cacheControl).build();
  }
}
