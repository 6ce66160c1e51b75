/*
 * Accepts a deep link only when the base check canHandle2 passes and the whole path is exactly
 * "/goals/", then routes it to the goals list; matches() refuses "/goals" and "/goals/1".
 */
package app.goals.links;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;

import com.torderio.marykayandroid.goals.ui.GoalsListActivity;

import java.util.regex.Pattern;

public class GoalsDeepLinkHandler extends AbstractUriHandler {

  private static final Pattern PATH_PATTERN = Pattern.compile("/goals/");

  @Override
  public boolean canHandle(Uri uri) {
    return canHandle2(uri) && PATH_PATTERN.matcher(uri.getPath()).matches();
  }

  @Override
  protected Class<? extends Activity> activityClass() {
    return GoalsListActivity.class;
  }
}
