/*
 * Holds, per thread, the identity of the user being served, set by whoever handles the request
 * before any code reads it with getCurrent.
 */
package org.welvelix.services.security;

/**
 * The identity of the user whom the current thread serves.
 */
public class ConversationState {

  /**
   * A thread keeps its value until it is set again, so the setter must run for every request,
   * including with null.
   */
  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }
}
