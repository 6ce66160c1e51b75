/*
 * Shows a customer's product history as grouped lists and lets the user change order quantities
 * from those lists. On resume, a sync check gates the rest. When data is ready, it invalidates the
 * menu, and the prepare step then loads the order. It also loads the customer, and
 * onCustomerLoaded starts the details task whose result fills the adapter. The customerLoaded and
 * orderLoaded flags let applyOrderQuantities do work only after both loads finish, in either
 * order. Quantity changes reach addProductToOrder through ProductClickListener; it edits the
 * shared order and saves it with updateOrder, and when no order exists the order-type listener
 * creates one first.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customer.list.ProductListAdapter;
import app.customers.model.Customer;
import app.sync.customers.CustomerDetailsTask;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.OrderCheckTask;
import app.model.CustomerProduct;
import app.model.Product;
import app.model.ProductCollections;
import app.model.ProductGroup;
import app.product.task.ProductDetailTask;
import app.product.task.SyncCheckTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailsActivity;
import com.torderio.marykayandroid.orders.ui.OrderFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomerProductsFragment extends CustomerBaseFragment {

    private static final String TAG42 = CustomerProductsFragment.class.getSimpleName();
    /**
     * Bundle key for the customer guid; the order value is stored under the literal key
     * "ARG_ORDER_GUID" instead.
     */
    private static String ARG_CUSTOMER_GUID = "argCustomerGuid";


    /**
     * Set only on tablets whose activity implements OrderCallbacks; after a successful order
     * update it opens the payment dialog.
     */
    private OrderFragment.OrderCallbacks orderCallback;



    private EnvironmentConfig configController;

    /**
     * Set once in onCustomerLoaded and read by the order-type listener when it builds a new order.
     */
    Customer customer;

    /**
     * Passed to LoadOrderByNumberTask and OrderDetailsActivity; it comes from the arguments, or
     * from the random UUID made when a new order is created.
     */
    protected String orderGuid;

    private ImageView photoView;

    private TextView initialsView;

    private TextView nameView;

    private ProductListAdapter adapter;

    private LoadingIconController heartLoadingHelper;

    private View progressView;

    private View emptyStateView;

    private MenuItem shopBagItem;

    /**
     * The shared, mutable order: it is replaced by the loaded or newly created order and edited in
     * place by addProductToOrder.
     */
    Order order;
    private String customerGuid;

    private void goBack() {
        navigateHome();
    }

    /**
     * customerLoaded and orderLoaded are the two conditions for applyOrderQuantities; hasOrder
     * decides whether a quantity change edits the order directly or first asks for an order type.
     */
    private boolean customerLoaded = false;
    private boolean orderLoaded = false;
    boolean hasOrder = false;

    /**
     * Created once per fragment and given to the adapter, so quantity changes on rows call back
     * into this fragment.
     */
    private final ProductListAdapter.OrderChangeListener productClickListener = new ProductClickListener(this);

    /**
     * Copies order quantities onto list items as their priority, matched by product id. Example:
     * an order item for product P with quantity 3 sets priority 3 on the entry for P. If two order
     * items share P, the later one wins, and entries with no match keep their priority. It does
     * nothing until both the customer and the order have loaded, which is why both load callbacks
     * call it.
     */
    private void applyOrderQuantities() {
        if (customerLoaded & orderLoaded) {
            for (int j = 0; j < adapter.getItems().size(); j++) {
                ProductListAdapter.ListItem listItem = (ProductListAdapter.ListItem) adapter.getItems().get(j);
                if (listItem instanceof CustomerProduct) {
                    CustomerProduct customerProduct = (CustomerProduct) listItem;
                    for (OrderItem orderItem : order.getItems()) {
                        if (orderItem.getProductId().equals(customerProduct.getProduct().getProductId())) {
                            customerProduct.setPriority(orderItem.getQuantity());
                        }
                    }
                } else if (listItem instanceof ProductGroup) {
                    ProductGroup group = (ProductGroup) listItem;

                    // Quantities are only applied to collapsed groups
                    if (!group.isExpanded()) {
                        for (int k = 0; k < group.getProducts().size(); k++) {
                            for (OrderItem orderItem : order.getItems()) {
                                // Group entries with no product are skipped, so the product id
                                // lookup is never done on null.
                                if (((CustomerProduct) group.getProducts().get(k)).getProduct() != null && orderItem.getProductId().equals(((CustomerProduct) group.getProducts().get(k)).getProduct().getProductId())) {
                                    ((CustomerProduct) group.getProducts().get(k)).setPriority(orderItem.getQuantity());
                                }
                            }
                        }
                    }
                }
            }

            // The whole list is rebound because the priority of any row may have changed.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the dot layer of the shop-bag icon when the order has at least one item, and hides it
     * when the order is empty. It dereferences shopBagItem, so it needs the menu from
     * onCreateOptionsMenu to exist first.
     */
    private void updateShopBagDot() {
        if (order.getItems().size() == 0) {
            LayerDrawable icon = (LayerDrawable) shopBagItem.getIcon();
            Drawable shopBagDot = icon.findDrawableByLayerId(R.id.menu_shopbag_dot);
            shopBagDot.setAlpha(0);
        } else {
            LayerDrawable icon = (LayerDrawable) shopBagItem.getIcon();
            Drawable shopBagDot = icon.findDrawableByLayerId(R.id.menu_shopbag_dot);
            shopBagDot.setAlpha(255);
        }

    }

    /**
     * Opens order details for orderGuid and finishes the hosting activity; CLEAR_TOP brings back
     * an existing details activity in the task instead of stacking another one.
     */
    private void openOrderDetails() {
        Intent intent = OrderDetailsActivity.newIntent(getActivity(), orderGuid, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Prefers the remote photo: when a photo URL is set, Picasso loads it at 400 by 400,
     * center-cropped and made circular. Otherwise it decodes the stored bytes into a mutable
     * bitmap and makes that circular. It does nothing when the array is empty, and on this path
     * the array must not be null.
     */
    private void loadCustomerPhoto(final Customer customer) {
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String url = customer.buildPhotoUrl(configController, getSyncRepository());
            com.squareup.picasso.RequestCreator reqCreater = getPicasso().load(url);
            reqCreater.resize(400, 400);
            reqCreater.centerCrop();
            reqCreater.transform(new CircleTransform());
            reqCreater.into(photoView);
        }else if(customer.getPhotoByteArray().length > 0){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(),0, customer.getPhotoByteArray().length,options);
            photoView.setImageBitmap(new CircleTransform().transform(bmp));

        }
    }

    /**
     * Creates the fragment with no order, so hasOrder starts false and the first quantity change
     * asks for an order type.
     */
    public static CustomerProductsFragment newInstance(String customerGuid) {
        return newInstance(customerGuid,null);
    }

    /**
     * The order number is stored under "ARG_ORDER_GUID" and read back into orderGuid in onCreate;
     * a null value leaves the fragment without an order.
     */
    public static CustomerProductsFragment newInstance(String customerGuid, String orderNumber) {
        Bundle args = new Bundle();

        args.putString(ARG_CUSTOMER_GUID, customerGuid);
        args.putString("ARG_ORDER_GUID",orderNumber);

        CustomerProductsFragment fragment = new CustomerProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds up to four groups from the paid, gift, free and sample collections, in that fixed
     * order, and drops entries whose product is null. A group is added whenever its source list is
     * non-empty, even if every entry is dropped. So the empty view appears only when all four
     * lists are null or empty. Example: 3 paid entries, one of them with a null product, give a
     * first group of 2 under the previous-order header.
     */
    private void showProducts(ProductCollections collections) {

        List<ProductListAdapter.ListItem> productItems = new ArrayList<>();

        if (collections.getPaidProducts() != null && collections.getPaidProducts().size() > 0) {
            List temp = new ArrayList<>(collections.getPaidProducts().size());
            for (int i = 0; i < collections.getPaidProducts().size(); i++) {
                if (((CustomerProduct) collections.getPaidProducts().get(i)).getProduct() != null) {
                    temp.add(collections.getPaidProducts().get(i));
                }
            }
            productItems.add(new ProductGroup(temp, getString(R.string.customer_products_from_previous_order_header)));
        }

        if (collections.getGiftProducts() != null && collections.getGiftProducts().size() > 0) {
            List temp = new ArrayList<>(collections.getGiftProducts().size());
            for (int i = 0; i < collections.getGiftProducts().size(); i++) {
                if (((CustomerProduct) collections.getGiftProducts().get(i)).getProduct() != null) {
                    temp.add(collections.getGiftProducts().get(i));
                }
            }
            productItems.add(new ProductGroup(temp, getString(R.string.customer_products_recommended_products_header)));
        }

        if (collections.getFreeProducts() != null && collections.getFreeProducts().size() > 0) {
            List temp = new ArrayList<>(collections.getFreeProducts().size());
            for (int i = 0; i < collections.getFreeProducts().size(); i++) {
                if (((CustomerProduct) collections.getFreeProducts().get(i)).getProduct() != null) {
                    temp.add(collections.getFreeProducts().get(i));
                }
            }
            productItems.add(new ProductGroup(temp, getString(R.string.customer_products_reorder_reminders_header)));
        }

        if (collections.getSampleProducts() != null && collections.getSampleProducts().size() > 0) {
            List temp = new ArrayList<>(collections.getSampleProducts().size());
            for (int i = 0; i < collections.getSampleProducts().size(); i++) {
                if (((CustomerProduct) collections.getSampleProducts().get(i)).getProduct() != null) {
                    temp.add(collections.getSampleProducts().get(i));
                }
            }
            productItems.add(new ProductGroup(temp, getString(R.string.customer_products_wishlist_header)));
        }

        // The current order goes to the adapter before the items are set; the order can still be
        // null here if its load has not returned.
        adapter.setCatalogManager(order);
        adapter.setItems(productItems);
        applyOrderQuantities();


        if (productItems.size() == 0) {
            // No products, show empty view
            emptyStateView.setVisibility(View.VISIBLE);
        } else {

            adapter.expandHeader();

            // Products found, hide empty view
            emptyStateView.setVisibility(View.GONE);
        }
        // The progress view and the heart animation started in onCreateView are stopped here,
        // after products are shown.
        progressView.setVisibility(View.GONE);
        heartLoadingHelper.stop();

    }

    /**
     * A null result is ignored and leaves orderLoaded unchanged. Otherwise the loaded order
     * replaces the field, the bag dot is refreshed, and applyOrderQuantities runs in case the
     * customer finished loading first.
     */
    private Callback<Order, Void> orderLoadListener = new SimpleCallback<Order, Void>() {

        @Override
        public void onResult(String resultKey, Order result) {
            if (result != null) {
                order = result;
                updateShopBagDot();
                orderLoaded = true;
                applyOrderQuantities();
            }
        }
    };


    /**
     * Saves the current order with OrderCheckTask. On success it refreshes the bag dot and, on
     * tablets with an attached callback, opens the payment dialog; a false result shows an error
     * dialog instead.
     */
    private void updateOrder() {
        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new OrderCheckTask(order));
        executionBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String resultKey, Boolean result) {
                if (result) {
                    updateShopBagDot();
                    if (orderCallback != null && isTablet()) {
                        orderCallback.showPaymentDialog();
                    }
                } else {
                    showSimpleError("There was a problem updating the order.", "Order Update Dialog Frag");
                }
            }
        });
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Applies one product part's quantity change to the shared order. It does nothing when no
     * order is set. Otherwise it fetches the product for its price, finds or creates the matching
     * order item, and then saves the whole order through updateOrder.
     */
    final void addProductToOrder(final String productId, final String partNumber, final int newQuantity) {

        if (order != null) {
            ExecutionBuilder productDetailBuilder = ((AgentHub) null).prepareWithTag(this, new ProductDetailTask(productId, partNumber));
            productDetailBuilder.onSuccess(new SimpleCallback<Product, Void>(){
                @Override
                public void onResult(String resultKey, Product product) {
                    // A null product drops the change without touching the order.
                    if (product != null) {
                        // find the order item
                        OrderItem orderItem = order.findItem(productId,partNumber);
                        // A new item is added to the order before the quantity is checked, so a
                        // zero quantity for a product not yet in the order adds the item and then
                        // removes it.
                        if (orderItem == null){
                            // create a new orderItem
                            orderItem = new OrderItem();
                            orderItem.setHasBeenDelivered(false);
                            orderItem.setProductId(productId);
                            orderItem.setPartNumber(partNumber);
                            order.addItem(orderItem);
                        }
                        // update the order item
                        if(newQuantity > 0) {
                            orderItem.setQuantity(newQuantity);
                            orderItem.setTotal(product.getPrice() * newQuantity);
                        }else{
                            order.removeItem(productId,partNumber);
                        }
                        // update the quantity on the adapter
                        adapter.setCatalogManager(order);
                        updateOrder();
                    }
                }
            });
            productDetailBuilder.setCacheable(true);
            productDetailBuilder.build();
        }
    }

    /**
     * Marks the customer as loaded even when the result is null. A null result skips showProducts,
     * so applyOrderQuantities is not reached from this path. The photo is attempted in both cases.
     */
    private Callback<ProductCollections, Void> customerLoadListener = new SimpleCallback<ProductCollections, Void>() {

        @Override
        public void onResult(String resultKey, ProductCollections result) {
            customerLoaded = true;

            if (result != null) {
                showProducts(result);
            }
            // customer is already non-null here, because onCustomerLoaded sets it before starting
            // this task.
            loadCustomerPhoto(customer);
        }
    };


    /**
     * Its body runs once, because the null check on customer stops later calls from fetching
     * again. The header is filled at once, and the product details task starts only while the
     * fragment is attached to an activity. A missing customer is only logged.
     */
    @Override
    protected void onCustomerLoaded() {
        super.onCustomerLoaded();
        if (customer == null) {
            customer = getCustomerData();
            if (customer != null) {
                nameView.setText(customer.getFullName());
                initialsView.setText(customer.getInitials());
                if (getActivity() != null) {
                    ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CustomerDetailsTask(customerGuid));
                    builder.onSuccess(customerLoadListener);
                    builder.setCacheable(true);
                    builder.build();
                }
            } else {
                Log.e(TAG42, "Customer == null");
            }
        }
    }

    /**
     * Loads the order only when an order id exists and the menu has been created, because the
     * result updates the shop-bag dot. onPrepareOptionsMenu calls this, so every menu invalidation
     * reloads the order.
     */
    protected void loadOrder() {
        if (orderGuid != null && shopBagItem != null) {
            ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));
            executionBuilder.onSuccess(orderLoadListener);
            executionBuilder.setCacheable(true);
            executionBuilder.build();
        }
    }

    /**
     * Only tablets keep the activity as OrderCallbacks; on phones orderCallback stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (isTablet() && getActivity() instanceof OrderFragment.OrderCallbacks) {
            orderCallback = (OrderFragment.OrderCallbacks) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("CustomerProducts");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the arguments written by newInstance; getArguments is dereferenced, so the
        // fragment must be created through newInstance.
        customerGuid = (String) getArguments().get(ARG_CUSTOMER_GUID);
        orderGuid = getArguments().getString("ARG_ORDER_GUID");
        // A preset order id counts as an existing order, so quantity changes skip the order-type
        // sheet.
        if(orderGuid!= null){
            hasOrder = true;
        }

        // Get the environment configuration controller
        configController = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.customer_products_menu, menu);

        //Make shop-bag dot initially invisible
        LayerDrawable icon;
        // The item is kept for updateShopBagDot and the loadOrder check; its dot layer starts
        // fully transparent until a loaded order has items.
        shopBagItem = menu.findItem(R.id.product_catalog_shop_bag);
        icon = (LayerDrawable) shopBagItem.getIcon();
        Drawable shopBagDot = icon.findDrawableByLayerId(R.id.menu_shopbag_dot);
        shopBagDot.setAlpha(0);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_products_fragment, container, false);


        progressView = view.findViewById(R.id.progress_view);
        emptyStateView = view.findViewById(R.id.customer_products_empty_state);

        View customerHeaderContainer = view.findViewById(R.id.customer_header_container);

        initialsView = (TextView) view.findViewById(R.id.customer_header_initials);

        nameView = (TextView) view.findViewById(R.id.customer_header_name);

        photoView = (ImageView) view.findViewById(R.id.customer_header_photo);

        if (isTablet()) {
            customerHeaderContainer.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.customer_products_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager
                .VERTICAL, false));

        // The adapter reports quantity changes to productClickListener.
        adapter = new ProductListAdapter(getPicasso(), productClickListener);
        recyclerView.setAdapter(adapter);

        // Start heart loading
        heartLoadingHelper = LoadingIconController.forView(view.findViewById(R.id.heart_loading_icon));
        // The animation keeps running until showProducts stops it.
        heartLoadingHelper.start();



        return view;
    }

    /**
     * Home goes back through navigateHome. The bag opens order details: on phones as a new
     * activity that finishes this one. On tablets it first refreshes the profile activity, then
     * shows OrderDetailFragment in the right pane when an order and that pane exist, and otherwise
     * falls back to the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.customer_profile_home_screen:
                goBack();
                return true;
            case R.id.product_catalog_shop_bag:

                if (!isTablet()) {
                    openOrderDetails();
                } else {

                    if (getActivity() instanceof CustomerProfileActivity) {
                        ((CustomerProfileActivity) getActivity()).refreshProfile();
                    }

                    // Opens the order in the right pane when one exists and the order is loaded,
                    // otherwise falls back to the order details activity.
                    if (order != null && getFragmentManager().findFragmentById(R.id.right_pane) != null) {
                        Fragment orderFragment = OrderDetailFragment.newInstance(order.getOrderGuid(), true);
                        getFragmentManager().beginTransaction().replace(R.id.right_pane, orderFragment, "fragOrderDetails").commit();
                    } else {
                        openOrderDetails();
                    }
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        loadOrder();
    }

    /**
     * While the fragment is attached, it checks that a sync has already been done before showing
     * anything. If so, invalidating the menu leads to loadOrder, and loadCustomer starts the
     * customer path. If not, a dialog says the data is not ready, and pressing OK finishes the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();


        if(this.getActivity() != null)
        {
        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new SyncCheckTask());
        executionBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String resultKey, Boolean isSyncPreviouslyDone) {

                if (isSyncPreviouslyDone) {
                    getActivity().invalidateOptionsMenu();
                    loadCustomer(customerGuid);
                } else {

                    // Show dialog to warn user that data is not ready to show
                    final MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.addBodyText(getString(R.string.product_catalog_invalid_data_dialog_body));
                    dialog.setPositiveText(getString(R.string.ok));
                    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult result) {
                            if (result == MessageDialogFragment.DialogResult.POSITIVE) {
                                // The activity may already be gone by the time the dialog is
                                // answered.
                                if(getActivity() != null) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), "TAG_INVALID_CATALOG_DATA_DIALOG");
                }

            }
        });
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }
    }

}
