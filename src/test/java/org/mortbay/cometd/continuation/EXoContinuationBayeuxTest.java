/*
 * Runs the service over a real bayeux, with clients that subscribe by passing a parsed
 * /meta/subscribe message to bayeux.handle. The tests check that only a valid token ties a client
 * to a user, and that an unmatched client still receives broadcasts.
 */
package org.mortbay.cometd.continuation;

import java.io.IOException;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.mortbay.cometd.ClientImpl;
import org.mortbay.cometd.Transport;
import org.welvelix.ws.frameworks.cometd.ContinuationService;

/**
 * The service over a real bayeux, whose clients subscribe as the cometd servlet hands their messages on.
 */
class EXoContinuationBayeuxTest {

  private static final String CHANNEL = "/app/notes";

  /**
   * A new bayeux and service are built for each test, so tokens and bound clients do not carry
   * over between tests.
   */
  private final EXoContinuationBayeux bayeux = new EXoContinuationBayeux();

  private final ContinuationService service = new ContinuationService(bayeux);

  @BeforeEach
  void setUp() {
    // The cometd servlet initializes its bayeux before any client can connect.
    bayeux.initialize(Mockito.mock(ServletContext.class));
  }

  @Test
  void testAClientSubscribedWithTheUserTokenIsTheUsers() throws IOException {
    ClientImpl john = subscribe("john", bayeux.getUserToken("john"));
    // mary has no token issued, so "wrong" fails against null. This client stays unbound, and a
    // message sent to john must not reach it.
    ClientImpl other = subscribe("mary", "wrong");

    Assertions.assertTrue(service.isSubscribe("john", CHANNEL));
    service.sendMessage("john", CHANNEL, "hello", "1");
    Assertions.assertEquals(1, john.getMessages());
    Assertions.assertEquals(0, other.getMessages());
  }

  @Test
  void testAClientSubscribedWithAWrongTokenIsNobodys() throws IOException {
    // A token now exists for mary, so the failure below comes from the token not matching, not
    // from a missing token.
    bayeux.getUserToken("mary");
    ClientImpl client = subscribe("mary", "wrong");

    Assertions.assertFalse(service.isSubscribe("mary", CHANNEL));
    // With no client bound to mary, sendMessage drops the message, so the client's count stays 0.
    service.sendMessage("mary", CHANNEL, "hello", "1");
    Assertions.assertEquals(0, client.getMessages());
  }

  @Test
  void testABroadcastReachesEverySubscriber() throws IOException {
    ClientImpl john = subscribe("john", bayeux.getUserToken("john"));
    ClientImpl other = subscribe("mary", "wrong");

    service.sendBroadcastMessage(CHANNEL, "hello", "2");
    Assertions.assertEquals(1, john.getMessages());
    // The client subscribed with the wrong token still gets the broadcast: the token decides which
    // user a client belongs to, not whether it subscribes.
    Assertions.assertEquals(1, other.getMessages());
  }

  private ClientImpl subscribe(String userId, String token) throws IOException {
    ClientImpl client = bayeux.newRemoteClient();
    // The message is built as the cometd servlet would receive it, with userId and token in ext
    // where the policy looks for them. The transport is a mock, so delivered messages stay queued
    // on the client and getMessages can count them.
    bayeux.handle(client, Mockito.mock(Transport.class),
                  bayeux.parse("[{\"channel\":\"/meta/subscribe\",\"subscription\":\"" + CHANNEL + "\",\"ext\":{\"userId\":\""
                      + userId + "\",\"token\":\"" + token + "\"}}]")[0]);
    return client;
  }
}
