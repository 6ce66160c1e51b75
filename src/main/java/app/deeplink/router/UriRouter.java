package app.deeplink.router;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.catalog.route.CatalogCategoryRoute;
import app.catalog.route.CatalogItemsRoute;
import app.catalog.route.CatalogSectionsRoute;
import app.customer.controller.CustomerCreationUriHandler;
import app.customer.controller.CustomerListUriHandler;
import app.customer.controller.CustomerProfileUriHandler;
import app.deeplink.handler.UriHandler;
import app.events.links.EventsDeepLinkHandler;
import app.goals.links.GoalsDeepLinkHandler;
import app.inventory.ui.InventoryDeepLink;
import app.order.controller.OrderListLinkHandler;
import app.reminders.data.ReminderDeepLinkMatcher;
import app.routing.handlers.OpportunitiesRouteHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide router. It sends a Uri to the first matching handler, or else to an ACTION_VIEW
 * intent.
 */
public class UriRouter {
    private static final String TAG = "a";

    /**
     * This is a list of all the classes used to associate a {@link UriHandler} with a {@code Uri}.
     */
    List<UriHandler> handlers = new ArrayList<>();

    /**
     * Finds the handler that is associated with the specified {@code Uri}.
     */
    public static UriHandler findHandler(Uri uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        builder.append(uri != null ? uri.toString() : "[null uri]");

        // The first call creates the singleton, which registers the handlers.
        UriRouter router = instance();
        if (uri != null) {
            // Handlers are tried in registration order and the first match wins. Overlapping
            // matchers therefore depend on the order in registerHandlers.
            for (UriHandler uriHandler : router.handlers) {
                if (uriHandler.canHandle(uri)) {
                    return uriHandler;
                }
            }
        }
        // A null uri or a uri that no handler accepts yields null.
        return null;
    }

    private static UriRouter instance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Dispatches the {@code Uri} to the correct part of the app.
     *
     * @param activity The {@link FragmentActivity}.
     * @param uri      The {@code Uri} to dispatch.
     * @returns {@code True} if the {@code Uri} was handled, {@code false} otherwise
     */
    public static boolean open(FragmentActivity activity, Uri uri) {
        UriHandler uriHandler = findHandler(uri);
        // A null handler, including the one returned for a null uri, falls through to
        // launchViewIntent.
        return instance().dispatch(activity, uriHandler, uri);
    }

    private boolean dispatch(FragmentActivity activity, UriHandler handler, Uri uri) {
        if (handler != null) {
            return handler.handle(activity, uri);
        } else {
            return instance().launchViewIntent(activity, uri);
        }
    }

    /**
     * Order matters, because findHandler returns the first handler whose canHandle accepts the
     * uri. Clearing first keeps a repeat call from adding duplicate entries.
     */
    private void registerHandlers() {
        handlers.clear();
        handlers.add(new CustomerListUriHandler());
        handlers.add(new CustomerProfileUriHandler());
        handlers.add(new CustomerCreationUriHandler());
        handlers.add(new OrderListLinkHandler());
        handlers.add(new GoalsDeepLinkHandler());
        handlers.add(new OpportunitiesRouteHandler());
        handlers.add(new InventoryDeepLink());
        handlers.add(new ReminderDeepLinkMatcher());
        handlers.add(new EventsDeepLinkHandler());
        handlers.add(new CatalogSectionsRoute());
        handlers.add(new CatalogCategoryRoute());
        handlers.add(new CatalogItemsRoute());
    }

    /**
     * Starts an activity for the Uri using android.content.Intent.ACTION_VIEW.
     */
    private boolean launchViewIntent(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
            // This is the same fade that AbstractUriHandler.handle uses.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "Device cannot launch Uri: " + uri);
        }

        return false;
    }

    private UriRouter() {
        registerHandlers();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on first use of instance(), without explicit
     * locking.
     */
    private static class InstanceHolder {
        public static final UriRouter INSTANCE = new UriRouter();
    }
}
