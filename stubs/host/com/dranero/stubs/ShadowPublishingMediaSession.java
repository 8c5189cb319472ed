/*
 * Stand-in for the system's media session service under Robolectric: a controller there does not
 * see the metadata that its session publishes, so this shadow keeps what each session published and
 * its ShadowSessionController hands it to the session's controllers, as the system would.
 */
package com.dranero.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaSession.class)
public class ShadowPublishingMediaSession extends ShadowMediaSession {
  private static final Map<MediaSession.Token, MediaMetadata> published = new WeakHashMap<>();
  @RealObject private MediaSession session;

  @Implementation
  protected void setMetadata(MediaMetadata metadata) {
    reflector(SessionReflector.class, session).setMetadata(metadata);
    published.put(session.getSessionToken(), metadata);
  }

  @ForType(MediaSession.class)
  interface SessionReflector {
    @Direct
    void setMetadata(MediaMetadata metadata);
  }

  @Implements(MediaController.class)
  public static class ShadowSessionController extends ShadowMediaController {
    @RealObject private MediaController controller;

    @Implementation
    @Override
    protected MediaMetadata getMetadata() {
      MediaMetadata metadata = published.get(controller.getSessionToken());
      return metadata != null ? metadata : super.getMetadata();
    }
  }
}
