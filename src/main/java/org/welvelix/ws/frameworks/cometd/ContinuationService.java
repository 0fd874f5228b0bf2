/*
 * Wraps the bayeux for server code: it looks up a user's client or a channel and delivers data
 * through it. Every lookup that finds nothing makes the call return false or do nothing, and no
 * exception is thrown.
 */
package org.welvelix.ws.frameworks.cometd;

import org.cometd.Channel;
import org.cometd.Client;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Sends messages to users and channels over the cometd connections of an {@link EXoContinuationBayeux}.
 */
public class ContinuationService {

  private final EXoContinuationBayeux bayeux;

  public ContinuationService(EXoContinuationBayeux bayeux) {
    this.bayeux = bayeux;
  }

  public String getUserToken(String userId) {
    return bayeux.getUserToken(userId);
  }

  public boolean isSubscribe(String userId, String channel) {
    Channel found = bayeux.getChannel(channel);
    // A user with no bound client is looked up as null. That user counts as subscribed only if the
    // channel's subscriber set reports it holds null.
    return found != null && found.getSubscribers().contains(bayeux.getClientByUserId(userId));
  }

  public boolean hasChannel(String channel) {
    return bayeux.hasChannel(channel);
  }

  public void sendMessage(String userId, String channel, Object data, String messageId) {
    Client client = bayeux.getClientByUserId(userId);
    // A user who never subscribed with a valid token has no client, so the message is dropped
    // without notice.
    if (client != null) {
      client.deliver(null, channel, data, messageId);
    }
  }

  public void sendBroadcastMessage(String channel, Object data, String messageId) {
    Channel found = bayeux.getChannel(channel);
    if (found != null) {
      // The message goes to every subscriber of the channel, whether or not that subscriber is
      // bound to a user.
      found.publish(null, data, messageId);
    }
  }
}
