package org.welvelix.ws.frameworks.cometd;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Unit coverage for {@link ContinuationService} against a mocked bayeux.
 */
@ExtendWith(MockitoExtension.class)
class ContinuationServiceTest {

  @Mock
  private EXoContinuationBayeux bayeux;

  /**
   * A channel that the bayeux does not know must be reported as unsubscribed.
   */
  @Test
  void testIsSubscribeOfAChannelThatDoesNotExistIsFalse() {
    // MockitoExtension uses strict stubs, so isSubscribe must consume this lookup. A null channel
    // has to yield false rather than an exception.
    Mockito.when(bayeux.getChannel("/unknown")).thenReturn(null);

    Assertions.assertFalse(new ContinuationService(bayeux).isSubscribe("john", "/unknown"));
  }
}
