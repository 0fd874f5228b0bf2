/*
 * Issues each user a random token and ties a cometd client to a user when that client subscribes
 * with the user's id and that token. getUserToken fills the token map, the policy set in the
 * constructor reads it on every subscribe to fill the client map, and getClientByUserId reads the
 * client map.
 */
package org.mortbay.cometd.continuation;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cometd.Client;
import org.cometd.Message;

/**
 * A continuation bayeux that gives each user a token and knows each user's cometd client: a client
 * becomes the user's when it subscribes with the user's id and token in the ext of its message.
 */
public class EXoContinuationBayeux extends ContinuationBayeux {

  private final SecureRandom random = new SecureRandom();

  private final Map<String, String> tokens = new ConcurrentHashMap<>();

  private final Map<String, Client> clients = new ConcurrentHashMap<>();

  public EXoContinuationBayeux() {
    setSecurityPolicy(new DefaultPolicy() {
      @Override
      public boolean canSubscribe(Client client, String channel, Message message) {
        // Missing ext, values that are not strings, and a user with no token issued (tokens.get
        // gives null) all fail the match and bind nothing. A later match for the same user
        // replaces the earlier client, so only the latest client is kept.
        if (message.get("ext") instanceof Map<?, ?> ext && ext.get("userId") instanceof String userId
            && ext.get("token") instanceof String token && token.equals(tokens.get(userId))) {
          clients.put(userId, client);
        }
        // Whether the subscription goes ahead does not depend on the token: an unmatched client
        // still subscribes, it just belongs to no user.
        return super.canSubscribe(client, channel, message);
      }
    });
  }

  public String getUserToken(String userId) {
    // The token is made once per user and then returned unchanged. Masking the sign bit keeps the
    // number non-negative, so the base-36 text has no minus sign and is at most 13 characters,
    // since 2^63 is below 36^13.
    return tokens.computeIfAbsent(userId, user -> Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
  }

  public Client getClientByUserId(String userId) {
    return clients.get(userId);
  }
}
