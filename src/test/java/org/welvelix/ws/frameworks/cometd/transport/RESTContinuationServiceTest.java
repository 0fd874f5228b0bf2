/*
 * Tests the REST facade over a continuation service, backed here by a Mockito mock, on four
 * points: role annotations read by reflection, own-user checks against the signed-in identity,
 * channel validation, and plain delegation. The identity comes from the static current
 * ConversationState. signIn replaces that state and tearDown clears it, so each test starts with
 * no identity. Responses that answer queries must carry a no-store, private Cache-Control.
 */
package org.welvelix.ws.frameworks.cometd.transport;

import java.util.Collections;
import java.util.List;

import javax.annotation.security.DenyAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.ws.frameworks.cometd.ContinuationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class RESTContinuationServiceTest {

  private static final String CHANNEL = "/eXo/Application/web/NotificationMessage";

  @Mock
  private ContinuationService continuationService;

  /**
   * Rebuilt before each test around that test's mock, so stubs and verifications never carry over.
   */
  private RESTContinuationService service;

  @BeforeEach
  void setUp() {
    service = new RESTContinuationService(continuationService);
  }

  @AfterEach
  void tearDown() {
    // Without this reset, a later test that never signs in would still see the previous identity,
    // and the no-identity test depends on that absence.
    ConversationState.setCurrent(null);
  }

  /**
   * Each operation either declares the roles it requires or is denied to all;
   * this is asserted reflectively per method.
   */
  @Test
  void testEachOperationRequiresItsRole() throws Exception {
    // assertArrayEquals checks order and length, so these methods must declare exactly "users" and
    // no other role.
    assertRoles("getToken", new String[] { "users" }, String.class);
    assertRoles("isSubscribed", new String[] { "users" }, String.class, String.class);
    // Only the presence of DenyAll is checked here; no roles are compared.
    assertDenied("hasChannel", String.class);
    assertDenied("sendMessage", DelegateMessage.class);
    assertDenied("sendBroadcastMessage", DelegateMessage.class);
  }

  /**
   * getMethod sees only public methods with these exact parameter types; if none matches, the
   * NoSuchMethodException fails the test through the throws clause.
   */
  private void assertDenied(String methodName, Class<?>... parameterTypes) throws Exception {
    Assertions.assertNotNull(RESTContinuationService.class.getMethod(methodName, parameterTypes)
                                                          .getAnnotation(DenyAll.class), methodName);
  }

  /** Each user may only retrieve their own token. */
  @Test
  void testGetTokenAnswersTheSignedInUserOwnTokenNotStorable() {
    signIn("john", "users");
    Mockito.when(continuationService.getUserToken("john")).thenReturn("johnToken");

    Response response = service.getToken("john");

    Assertions.assertEquals(200, response.getStatus());
    Assertions.assertEquals("johnToken", response.getEntity());
    // Tokens identify a user, so the response must not be kept by any cache.
    assertNotStorable(response);
  }

  /**
   * Requesting another user's token is refused for every identity,
   * administrators included.
   */
  @Test
  void testGetTokenOfAnotherUserIsForbidden() {
    signIn("john", "users");
    Assertions.assertEquals(403, service.getToken("mary").getStatus());

    // signIn replaces the current state. Root has the administrators role and is still refused, so
    // the check compares user ids rather than roles.
    signIn("root", "users", "administrators");
    Assertions.assertEquals(403, service.getToken("mary").getStatus());

    // Both refusals happen before the token lookup is ever reached.
    Mockito.verify(continuationService, Mockito.never()).getUserToken(ArgumentMatchers.anyString());
  }

  /** The own-user check needs a signed-in identity to compare against. */
  @Test
  void testGetTokenWithoutIdentityIsForbidden() {
    // tearDown left no current state, which is the first of two missing-identity cases.
    Assertions.assertEquals(403, service.getToken("john").getStatus());

    // In the second case a state exists but holds a null identity, and that must also give 403.
    ConversationState.setCurrent(new ConversationState(null));
    Assertions.assertEquals(403, service.getToken("john").getStatus());

    Mockito.verify(continuationService, Mockito.never()).getUserToken(ArgumentMatchers.anyString());
  }

  @Test
  void testIsSubscribedIsLimitedToTheSignedInUser() {
    signIn("john", "users");

    Assertions.assertEquals(403, service.isSubscribed("mary", CHANNEL).getStatus());
    // This is verified before any stubbing, so the refusal itself is what skipped the call.
    Mockito.verify(continuationService, Mockito.never())
           .isSubscribe(ArgumentMatchers.anyString(), ArgumentMatchers.anyString());

    Mockito.when(continuationService.isSubscribe("john", CHANNEL)).thenReturn(true);
    Response response = service.isSubscribed("john", CHANNEL);

    Assertions.assertEquals(200, response.getStatus());
    // The boolean is answered as the string "true", not a Boolean entity.
    Assertions.assertEquals("true", response.getEntity());
    assertNotStorable(response);
  }

  /**
   * The own-user check comes first, so a request about another user is refused
   * even without a channel and the service is never consulted.
   */
  @Test
  void testIsSubscribedOfAnotherUserIsForbiddenBeforeTheChannelIsChecked() {
    signIn("john", "users");

    // A null channel would normally give 400; getting 403 pins the own-user check as the first
    // step.
    Assertions.assertEquals(403, service.isSubscribed("mary", null).getStatus());
    Mockito.verifyNoInteractions(continuationService);
  }

  @Test
  void testIsSubscribedWithoutChannelIsABadRequest() {
    signIn("john", "users");

    Assertions.assertEquals(400, service.isSubscribed("john", null).getStatus());
    // A blank channel like " " is rejected the same way as null.
    Assertions.assertEquals(400, service.isSubscribed("john", " ").getStatus());
    Mockito.verifyNoInteractions(continuationService);
  }

  @Test
  void testHasChannelIsNotStorable() {
    Mockito.when(continuationService.hasChannel(CHANNEL)).thenReturn(true);

    Response response = service.hasChannel(CHANNEL);

    Assertions.assertEquals(200, response.getStatus());
    Assertions.assertEquals("true", response.getEntity());
    assertNotStorable(response);
  }

  @Test
  void testSendMessagesDelegateToTheService() {
    // The message takes the channel first, but the service call takes the recipient first, so this
    // verifies the reordering.
    Assertions.assertEquals(200,
                            service.sendMessage(new DelegateMessage(CHANNEL, "mary", "hello", "1")).getStatus());
    Mockito.verify(continuationService).sendMessage("mary", CHANNEL, "hello", "1");

    // The three-argument message has no recipient and maps onto the broadcast call.
    Assertions.assertEquals(200, service.sendBroadcastMessage(new DelegateMessage(CHANNEL, "hello", "2")).getStatus());
    Mockito.verify(continuationService).sendBroadcastMessage(CHANNEL, "hello", "2");
  }

  /**
   * Asserts reflectively that a method declares exactly the given roles.
   */
  private void assertRoles(String methodName, String[] roles, Class<?>... parameterTypes) throws Exception {
    RolesAllowed rolesAllowed = RESTContinuationService.class.getMethod(methodName, parameterTypes)
                                                             .getAnnotation(RolesAllowed.class);

    Assertions.assertNotNull(rolesAllowed, methodName);
    Assertions.assertArrayEquals(roles, rolesAllowed.value(), methodName);
  }

  private void assertNotStorable(Response response) {
    // The header is held as a CacheControl object in the metadata; a header stored as a plain
    // string would make this cast throw.
    CacheControl cacheControl = (CacheControl) response.getMetadata().getFirst(HttpHeaders.CACHE_CONTROL);
    Assertions.assertNotNull(cacheControl);
    Assertions.assertTrue(cacheControl.isNoStore());
    Assertions.assertTrue(cacheControl.isPrivate());
  }

  private void signIn(String userId, String... roles) {
    // The identity is built with an empty second collection and only the given roles.
    ConversationState.setCurrent(new ConversationState(new Identity(userId, Collections.emptyList(), List.of(roles))));
  }

}
