/*
 * Builds one instance of each app-wide service and puts it in the ServiceLocator under its own
 * class, so code elsewhere fetches it with ServiceLocator.get. registerAll must run before any
 * such lookup, since get returns null for a class that has not been registered. The lifecycle
 * tracker is registered through its own method, with an instance the caller supplies.
 */
package app.base;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.assets.client.AssetsClient;
import app.auth.api.AuthApiClient;
import app.auth.check.AuthChecker;
import app.auth.service.AuthService;
import app.catalog.route.ProductCatalogController;
import app.catalog.route.ProductVersionRepository;
import app.customer.controller.CustomerController;
import app.inventory.ui.InventoryController;
import app.order.controller.OrderController;
import app.reminders.data.ReminderRepository;
import app.report.pdf.ReportExporter;
import app.scan.controller.PackageController;
import app.session.AppSession;
import app.session.SessionFactory;
import app.sync.LastUpdateStore;
import app.sync.SyncManager;
import app.tag.store.ChatDao;
import app.teltetix.db.TelteTixDao;
import note.store.NoteController;
import okhttp3.OkHttpClient;

/**
 * Creates the app's singletons once, at start-up, and registers them with the ServiceLocator.
 */
public class ServiceRegistry {

    public static void registerAll(Context context) {
        // Every service gets the application context, so none of them holds on to the activity or
        // other component that called registerAll.
        Context app = context.getApplicationContext();
        // register overwrites an existing entry, so calling registerAll again swaps every service
        // for a fresh instance while older references keep the old ones.
        ServiceLocator.register(OkHttpClient.class, new OkHttpClient());
        ServiceLocator.register(AppSession.class, SessionFactory.create(app));
        ServiceLocator.register(AnalyticsTracker.class, new AnalyticsTracker());
        ServiceLocator.register(AuthApiClient.class, new AuthApiClient(app));
        ServiceLocator.register(AuthChecker.class, new AuthChecker(app));
        ServiceLocator.register(AuthService.class, new AuthService(app));
        ServiceLocator.register(AssetsClient.class, new AssetsClient(app));
        ServiceLocator.register(CustomerController.class, new CustomerController(app));
        ServiceLocator.register(NoteController.class, new NoteController(app));
        ServiceLocator.register(OrderController.class, new OrderController(app));
        ServiceLocator.register(ChatDao.class, new ChatDao(app));
        ServiceLocator.register(ReminderRepository.class, new ReminderRepository(app));
        ServiceLocator.register(LastUpdateStore.class, new LastUpdateStore(app));
        ServiceLocator.register(InventoryController.class, new InventoryController(app));
        ServiceLocator.register(ProductCatalogController.class, new ProductCatalogController(app));
        ServiceLocator.register(ProductVersionRepository.class, new ProductVersionRepository(app));
        ServiceLocator.register(PackageController.class, new PackageController(app));
        ServiceLocator.register(TelteTixDao.class, new TelteTixDao(app));
        ServiceLocator.register(ReportExporter.class, new ReportExporter(app));
        ServiceLocator.register(SyncManager.class, new SyncManager(app));
        // Picasso is built with the builder's default settings and shared through the locator like
        // the other services.
        ServiceLocator.register(com.squareup.picasso.Picasso.class, new com.squareup.picasso.Picasso.Builder(app).build());
    }

    /**
     * This replaces any tracker registered before.
     */
    public static void registerLifecycleTracker(AppLifecycleTracker tracker) {
        ServiceLocator.register(AppLifecycleTracker.class, tracker);
    }
}
