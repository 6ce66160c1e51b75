/*
 * Routes a deep-link Uri to OpportunitiesActivity when canHandle2 accepts the Uri and its path is
 * exactly "/opportunities/"; activityClass names that screen.
 */
package app.routing.handlers;

import android.app.Activity;
import android.net.Uri;

import app.deeplink.handler.AbstractUriHandler;

import com.torderio.marykayandroid.opportunities.ui.OpportunitiesActivity;

import java.util.regex.Pattern;

public class OpportunitiesRouteHandler extends AbstractUriHandler {

  private static final Pattern PATH_PATTERN = Pattern.compile("/opportunities/");

  @Override
  public boolean canHandle(Uri uri) {
    // matches requires the whole path to equal "/opportunities/", so "/opportunities" without the
    // slash, or any longer path, is refused. canHandle2 runs first, and the && skips the pattern
    // when it fails.
    return canHandle2(uri) && PATH_PATTERN.matcher(uri.getPath()).matches();
  }

  @Override
  protected Class<? extends Activity> activityClass() {
    return OpportunitiesActivity.class;
  }
}
