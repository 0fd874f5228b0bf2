/*
 * Carries the channel, the optional target user, the data and the message id that sendMessage and
 * sendBroadcastMessage hand on to ContinuationService.
 */
package org.welvelix.ws.frameworks.cometd.transport;

/**
 * A message to send on a channel, to one user or, without a user, to every subscriber.
 */
public class DelegateMessage {

  private final String channel;

  private final String userId;

  /**
   * Held as text, and passed on to the client as that string.
   */
  private final String data;

  private final String messageId;

  public DelegateMessage(String channel, String userId, String data, String messageId) {
    this.channel = channel;
    this.userId = userId;
    this.data = data;
    this.messageId = messageId;
  }

  /**
   * Builds a broadcast message: the user id is null.
   */
  public DelegateMessage(String channel, String data, String messageId) {
    this(channel, null, data, messageId);
  }

  public String getChannel() {
    return channel;
  }

  public String getUserId() {
    return userId;
  }

  public String getData() {
    return data;
  }

  public String getMessageId() {
    return messageId;
  }
}
