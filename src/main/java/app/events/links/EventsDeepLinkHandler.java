/*
 * Accepts a deep link only when the base check canHandle2 passes and the whole path is exactly
 * "/events/", then routes it to the events screen; matches() refuses "/events" and "/events/1".
 */
package app.events.links;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;

import com.torderio.marykayandroid.events.ui.EventsActivity;

import java.util.regex.Pattern;

public class EventsDeepLinkHandler extends AbstractUriHandler {

  private static final Pattern PATH_PATTERN = Pattern.compile("/events/");

  @Override
  public boolean canHandle(Uri uri) {
    return canHandle2(uri) && PATH_PATTERN.matcher(uri.getPath()).matches();
  }

  @Override
  protected Class<? extends Activity> activityClass() {
    return EventsActivity.class;
  }
}
