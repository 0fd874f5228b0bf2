/*
 * Carries only the user id of a signed-in user.
 */
package org.welvelix.services.security;

import java.util.Collection;

/**
 * A signed-in user. Memberships and roles are taken but not kept: nothing here reads them, and
 * REST roles are checked on the servlet request.
 */
public class Identity {

  private final String userId;

  public Identity(String userId, Collection<String> memberships, Collection<String> roles) {
    this.userId = userId;
  }

  /**
   * RESTContinuationService compares this with the user id in the path to decide whether a caller
   * may act for that user.
   */
  public String getUserId() {
    return userId;
  }
}
