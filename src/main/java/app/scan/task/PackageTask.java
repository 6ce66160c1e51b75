/*
 * Serves as the base for package-scan tasks. Each task instance looks up its package, catalog and
 * inventory controllers from the ServiceLocator and exposes them to subclasses.
 */
package app.scan.task;

import app.auth.task.SessionAwareTask;
import app.base.ServiceLocator;
import app.catalog.route.ProductCatalogController;
import app.inventory.ui.InventoryController;
import app.scan.controller.PackageController;

/**
 * Common code for SessionAwareTasks related to scanned packages
 */
public abstract class PackageTask<ResultType, ProgressType> extends SessionAwareTask<ResultType, ProgressType> {

    /**
     * Field initializers run before a subclass constructor body, so these controllers are set
     * before run is called. getInventoryController returns the ProductCatalogController and
     * getProductController returns the InventoryController.
     */
    private PackageController packageController = ServiceLocator.get(PackageController.class);
    private ProductCatalogController inventoryController = ServiceLocator.get(ProductCatalogController.class);
    private InventoryController productController = ServiceLocator.get(InventoryController.class);


    protected ProductCatalogController getInventoryController() {
        return this.inventoryController;
    }

    protected InventoryController getProductController() { return this.productController; }

    protected PackageController getPackageController() {
        return this.packageController;
    }
}
