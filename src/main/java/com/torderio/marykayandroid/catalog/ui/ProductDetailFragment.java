/*
 * Shows one catalog product, either as a single shade or as a group of shade variants, and lets
 * the user set order quantities or start a preorder. onResume starts loading the order (when an
 * order GUID was passed) and the product. Each async callback sets productLoaded or orderLoaded
 * and calls tryBindProduct, which binds the views only once both flags are true and the fragment
 * is attached. Inventory counters collect in the shared inventoryByColor map, keyed by product id,
 * and refreshProductInventory pushes them into the bound views. Quantity changes go through
 * addToOrder into the shared order, which is then saved, and a successful save triggers an
 * inventory reload.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import app.product.task.ProductDetailTask;
import app.product.task.ProductJsonParseTask;
import app.model.Product;
import app.model.ProductRef;
import app.inventory.task.LoadProductStatusTask;
import app.inventory.task.ProductLookupTask;
import app.account.task.OrderCheckTask;
import app.inventory.model.InventoryCounter;
import app.inventory.model.InventoryProduct;
import app.account.task.LoadOrderByNumberTask;
import app.inventory.task.ProductUpdateTask;
import app.order.model.Order;
import app.order.model.OrderItem;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.ExpandableValueIncrementerView;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.inventory.ui.InventoryItemDetailActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves as the listener for its own quantity incrementers, for inventory badge taps routed to
 * onUserAction, and for clicks on the inventory count text.
 */
public class ProductDetailFragment extends BaseCatalogFragment implements ExpandableValueIncrementerView.IncrementListener, TextCallback, View.OnClickListener {

    private static final String TAG = ProductDetailFragment.class.getSimpleName();
    /**
     * Intent extra key that onActivityResult reads to get the GUID of the order chosen after a
     * preorder.
     */
    public static String EXTRA_KEY_ORDER_GUID = "EXTRA_ORDER_GUID";
    private TextView nameText;
    private ImageView productImage;
    private TextView priceText;
    private TextView descriptionText;
    private View colorsHeader;
    private View descriptionHeader;
    private View inventoryThresholdWarning;
    private ExpandableValueIncrementerView orderTotalView;
    private TextView inventoryCountText;
    private LinearLayout colorItemsContainer;
    /**
     * The toggle methods flip these flags after starting the animation, so each flag holds the
     * state the section is animating toward.
     */
    private boolean descriptionExpanded = true;
    private boolean colorsExpanded = true;
    /**
     * Gate for tryBindProduct together with orderLoaded. It is cleared whenever a product load
     * starts and set only once the variants (shade group) or the single product are ready.
     */
    private boolean productLoaded = false;
    private boolean orderLoaded = false;
    private String productName;
    private Product product;
    private List<Product> productVariants;
    /**
     * Counters keyed by product id. loadInventoryMap replaces the whole map, while
     * loadInventoryFor merges its results in.
     */
    private Map<String, InventoryCounter> inventoryByColor;
    private View singleShadeInventoryContainer;
    /**
     * Set on the first successful bind; onResume skips all reloading once it is true.
     */
    private boolean detailsShown = false;
    /**
     * After the first bindSingleProduct call, later rebinds skip the image load and the listener
     * and tag setup.
     */
    private boolean singleProductBound = false;
    private View progressView;
    /**
     * While true, the bind methods leave the progress view and loading icon running.
     * onActivityResult sets it when an inventory sync is required, and onParentVisibilityChanged
     * clears it.
     */
    private boolean inventoryRefreshNeeded;
    /**
     * Set at the end of bindVariantList when orderMode is 1, so the next variant bind clears the
     * container and recreates every color row instead of reusing it.
     */
    private boolean rebuildColors = false;
    private Order order;
    /**
     * Shade chosen in onPreorderRequested. Once loadOrderByNumber returns the order,
     * orderLoadCallback adds one unit of this shade, and addToOrder clears the key.
     */
    private ProductRef pendingProductKey;
    private LoadingIconController heartLoadingIcon;
    private boolean fromSearch;

    /**
     * Receives the order from loadOrderByNumber. A null result changes nothing, so orderLoaded
     * stays false and binding keeps waiting.
     */
    private Callback<Order, Void> orderLoadCallback = new SimpleCallback<Order, Void>() {

        @Override
        public void onResult(String tag, Order result) {
            if (result != null) {
                order = result;
                notifyOrder(order);
                // CDS orders map to mode 2, where incrementers are disabled for products that are
                // not available for CDS; any other order type maps to mode 3.
                if (order.getOrderType() == Order.OrderType.CDS) {
                    orderMode = 2;
                } else {
                    orderMode = 3;
                }
                orderLoaded = true;
                //If all data have been loaded show product
                tryBindProduct();
                if (getActivity() instanceof CatalogActivity) {
                    ((CatalogActivity) getActivity()).setOrderGuid(result.getOrderGuid());
                }

                // Completes a preorder: the shade recorded in onPreorderRequested gets quantity 1
                // in the order that was just loaded.
                if (pendingProductKey != null) {
                    addToOrder(pendingProductKey.getProductId(), pendingProductKey.getPartNumber(), 1);
                }
            }
        }
    };

    /**
     * Packs the arguments that onCreate reads back. loadProduct splits the product argument on "%"
     * and reads the part number first and the product id second, so "A%B" gives part number "A"
     * and product id "B".
     */
    public static Fragment newInstance(String productId, int orderMode, String orderGuid, boolean fromSearch) {
        Fragment fragment = new ProductDetailFragment();
        Bundle args = new Bundle();
        args.putString("ARG_PRODUCT_NAME", productId);
        args.putString("ARG_ORDER_GUID", orderGuid);
        args.putInt("ARG_ORDER_MODE", orderMode);
        args.putBoolean("EXTRA_FROM_SEARCH", fromSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An incrementer for a specific color has changed its quantity. Update the quantity for this product
     * correspondingly.
     *
     * @param productId - the product that was incremented
     * @param partNumber - the shade of the product that was incremented.
     * @param total - the new quantity set for the product
     */

    @Override
    public void onTotalChanged(String productId, String partNumber, int total) {
        // A total of 0 or less makes addToOrder remove the item.
        addToOrder(productId, partNumber, total);
    }

    /**
     * Both section headers share this listener; only bindVariantList attaches it.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.product_colors_header: {
                    toggleColors();
                }
                break;

                case R.id.product_description_header: {
                    toggleDescription();
                }
                break;
            }
        }
    };

    @Override
    public void onParentVisibilityChanged(boolean visible) {
        super.onParentVisibilityChanged(visible);

        // A visibility change drops any pending inventory refresh and hides the loading UI. Both
        // views exist only after onCreateView has run.
        inventoryRefreshNeeded = false;
        heartLoadingIcon.stop();
        progressView.setVisibility(View.GONE);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getAppSettings().trackState("Catalog-ProductDetail");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        productName = args.getString("ARG_PRODUCT_NAME");
        // Mode defaults to 1, which allows preordering only, when the argument is absent.
        orderMode = args.getInt("ARG_ORDER_MODE", 1);
        orderGuid = args.getString("ARG_ORDER_GUID");
        fromSearch = args.getBoolean("EXTRA_FROM_SEARCH", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the shop bag item sends analytics; handling then continues in the superclass.
        if (item.getItemId() == R.id.product_catalog_shop_bag) {
            trackAddToCart();
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.product_catalog_item_detail_fragment, container, false);

        progressView = view.findViewById(R.id.progress_view);
        productImage = (ImageView) view.findViewById(R.id.catalog_item_image);
        nameText = (TextView) view.findViewById(R.id.catalog_item_name);
        priceText = (TextView) view.findViewById(R.id.catalog_item_price);

        //Single shade item header
        singleShadeInventoryContainer = view.findViewById(R.id.single_shade_inventory_container);
        inventoryCountText = (TextView) view.findViewById(R.id.inventory_count);
        descriptionText = (TextView) view.findViewById(R.id.product_description_container);
        descriptionText.setVisibility(View.GONE);

        //Multishade items header
        colorItemsContainer = (LinearLayout) view.findViewById(R.id.product_color_items_container);

        //description
        descriptionHeader = view.findViewById(R.id.product_description_header);
        //Hide divider at the top of the product description section header
        descriptionHeader.findViewById(R.id.divider).setVisibility(View.GONE);
        TextView descTitle = (TextView) descriptionHeader.findViewById(R.id.header_text);
        descTitle.setText(R.string.product_catalog_item_detail_product_description_header_title);

        //Colors selector header
        colorsHeader = view.findViewById(R.id.product_colors_header);
        TextView colorsTitle = (TextView) colorsHeader.findViewById(R.id.header_text);
        colorsTitle.setText(R.string.product_catalog_item_detail_colors_header_title);

        inventoryThresholdWarning = view.findViewById(R.id.inventory_item_threshold_warning);

        orderTotalView = (ExpandableValueIncrementerView) view.findViewById(R.id.item_order_total);

        View controller = view.findViewById(R.id.heart_loading_icon);
        heartLoadingIcon = LoadingIconController.forView(controller);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon starts on every resume. The bind methods stop it unless inventoryRefreshNeeded
        // is set.
        heartLoadingIcon.start();
        // Once detailsShown is true, resuming does not reload anything.
        if (!detailsShown) {
            if (getContext() != null) {
                // Without an order GUID there is no order to wait for, so orderLoaded is set
                // directly and binding depends only on the product.
                if (!TextUtils.isEmpty(orderGuid)) {
                    loadOrderByNumber(orderGuid);
                } else {
                    orderLoaded = true;
                }
                loadProduct();
            }
        }
    }

    private void toggleColors() {
        animateSection(colorsHeader, colorItemsContainer, !colorsExpanded);
        colorsExpanded = !colorsExpanded;
    }

    private void toggleDescription() {
        animateSection(descriptionHeader, descriptionText, !descriptionExpanded);
        descriptionExpanded = !descriptionExpanded;
    }

    /**
     * Runs a 200 ms alpha fade and a 200 ms height change together, offset by 100 ms. Expanding
     * grows the height at once and fades in after 100 ms; collapsing fades out at once and shrinks
     * after 100 ms. In grid layout the colors section skips height updates and only has its
     * visibility switched at the end.
     */
    private void animateSection(final View headerView, final View contentView, boolean expanding) {
        UiUtils.updateExpandableHeader(headerView, expanding);

        int fromHeight;
        int toHeight;
        float fromAlpha;
        float toAlpha;
        int alphaDuration = 200;
        int alphaDelay;
        int sizeDuration = 200;
        int sizeDelay;

        if (expanding) {
            // Measures at the parent's exact width with unbounded height to get the full height to
            // grow to, since the view may be at height 0 after a collapse.
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(((ViewGroup) contentView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            toHeight = contentView.getMeasuredHeight();
            toAlpha = 1.0f;
            alphaDelay = 100;
            fromAlpha = 0.0f;
            fromHeight = 0;
            sizeDelay = 0;
        } else {
            // Collapsing starts from the last measured height.
            fromHeight = contentView.getMeasuredHeight();
            fromAlpha = 1.0f;
            alphaDelay = 0;
            toAlpha = 0.0f;
            toHeight = 0;
            sizeDelay = 100;
        }

        ObjectAnimator contentAnim = ObjectAnimator.ofFloat(contentView, "alpha", fromAlpha, toAlpha);
        contentAnim.setDuration(alphaDuration);
        contentAnim.setStartDelay(alphaDelay);
        contentAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // empty
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In grid layout the colors section is shown or hidden outright, because its
                // height is never animated.
                if (isGridLayout() && headerView == colorsHeader) {
                    contentView.setVisibility(expanding? View.VISIBLE : View.GONE);
                } else {
                    // Other sections stay VISIBLE; the collapsed state is alpha 0 together with
                    // the height of 0 set by sizeAnim.
                    contentView.setAlpha(expanding ? 1.0f : 0.0f);
                    contentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // empty
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // empty
            }
        });

        ValueAnimator sizeAnim = ValueAnimator.ofInt(fromHeight, toHeight);
        sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (isGridLayout() && headerView == colorsHeader) {
                    // do nothing
                } else {
                    // Writes each animated height into the layout params so the parent lays the
                    // view out at that height.
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    layoutParams.height = val;
                    contentView.requestLayout();
                    contentView.setLayoutParams(layoutParams);
                }
            }
        });
        sizeAnim.setDuration(sizeDuration);
        sizeAnim.setStartDelay(sizeDelay);

        // Two separate play calls make both animators start together, and their start delays
        // produce the ordering.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(contentAnim);
        animatorSet.play(sizeAnim);
        animatorSet.start();
    }

    private void loadProduct() {
        productLoaded = false;
        // The value comes from newInstance as "partNumber%productId".
        String[] tokens = productName.split("%");
        String partNumber = tokens[0];
        String productId = tokens[1];
        ExecutionBuilder<Product, Void> builder = AgentHub.prepareWithTag(
                this, new ProductDetailTask(partNumber, productId));
        builder.onSuccess(new SimpleCallback<Product, Void>() {
            @Override
            public void onResult(String tag, Product result) {
                product = result;
                //if all data have been loaded show product
                tryBindProduct();

                // Shade groups opened outside search load their variants next. In the other case,
                // binding happens when the loadInventoryFor callback calls tryBindProduct, now
                // that productLoaded is true.
                if (result.isShadeGroupOnly() && !fromSearch) {
                    loadVariantsByGuid(result.getShadeGroupOptions());
                } else {
                    productLoaded = true;
                    loadInventoryFor(product.getProductId(), product.getPartNumber(), "loadProductFromDb");
                }

            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Loads the variants of a shade group product.
     *
     * @param guid - shade group options of the product
     */
    private void loadVariantsByGuid(String guid) {
        // Reads fields of product, so it must run after the product has loaded.
        productLoaded = false;
        ExecutionBuilder<List<Product>, Void> builder = AgentHub.prepareWithTag(
                this, new ProductJsonParseTask(guid, product.isCdsAvailable(), product.getProductId(), product.getPartNumber()));
        builder.onSuccess(new SimpleCallback<List<Product>, Void>() {
            @Override
            public void onResult(String tag, List<Product> result) {

                productVariants = new ArrayList<>();
                // Keeps variants whose category equals the main product's category, plus those
                // with no category. For a main product in "Lips", variants in "Lips" or with a
                // null category are kept and one in "Eyes" is dropped. If the main category is
                // null, only null-category variants pass.
                for (Product prod : result) {
                    if (prod.getCategory() != null && prod.getCategory().equals(product.getCategory())) {
                        productVariants.add(prod);
                    } else if (prod.getCategory() == null) {
                        productVariants.add(prod);
                    }
                }

                // The loadInventoryMap callback calls tryBindProduct, which performs the bind for
                // shade groups.
                productLoaded = true;
                loadInventoryMap();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Synchronized because several async callbacks call it. It binds either the variant list or
     * the single product, then applies any inventory already loaded.
     */
    private synchronized void tryBindProduct() {
        if (productLoaded && orderLoaded && getActivity() != null) {
            detailsShown = true;

            if (product.isShadeGroupOnly() && !fromSearch) {
                bindVariantList(productVariants);
            } else {
                bindSingleProduct(product);
            }
            //Apply already loaded inventory to the bound views
            if (inventoryByColor != null) {
                refreshProductInventory();
            }
        }
    }

    private void trackAddToCart() {
        // Logs an add_to_cart event for the first order item whose product id matches the shown
        // product (the part number is not compared). The event value is quantity × price, for
        // example 2 × 18.0 = 36.0. Nothing is logged without an order, a product or order items.
        if (order != null && product != null && !order.getItems().isEmpty()) {
            for (OrderItem item : order.getItems()) {
                if (item.getProductId().equals(product.getProductId())) {
                    Bundle itemParams = new Bundle();
                    itemParams.putString("item_id", product.getPartNumber() != null ? product.getPartNumber() : "");
                    itemParams.putString("item_name", product.getFullDisplayName() != null ? product.getFullDisplayName() : "");
                    itemParams.putString("item_category", product.getCategory() != null ? product.getCategory() : "");
                    itemParams.putString("item_brand", "ExampleBrand");
                    itemParams.putString("currency", "USD");
                    itemParams.putLong("quantity", item.getQuantity());
                    itemParams.putDouble("price", product.getPrice());
                    Bundle params = new Bundle();
                    params.putString("currency", "USD");
                    params.putDouble("value", item.getQuantity() * product.getPrice());
                    params.putParcelableArray("items", new Parcelable[]{itemParams});
                    AnalyticsEvents.logEvent("add_to_cart", params);
                    break;
                }
            }
        }
    }

    private void refreshProductInventory() {
        // Uses the same test as the bind and load methods to choose between variant mode and
        // single mode.
        if (product.isShadeGroupOnly() && !fromSearch) {
            updateColorInventory(product.getProductId());
        } else {
            updateSingleInventory(product.getProductId());
        }
    }

    /**
     * Color rows are tagged with their product id in bindVariantList, which lets findViewWithTag
     * locate them. A null count string is passed on when no counter is loaded for that id.
     */
    private void updateColorInventory(String productId) {
        if (colorItemsContainer != null && !TextUtils.isEmpty(productId)) {
             ProductDetailColorItemView view = (ProductDetailColorItemView) colorItemsContainer.findViewWithTag(productId);
             String inventoryCountStr = getInventoryCount(productId);
             boolean lowInventory = isLowInventory(productId);
             if (view != null) {
                 view.setInventoryCount(inventoryCountStr);
                 view.setLowInventoryWarning(lowInventory);
             }
        }
    }

    /**
     * The request codes here must match those passed to startActivityForResult in
     * onPreorderRequested and onUserAction.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8454 is the code onPreorderRequested uses. Loading the returned order leads to
        // orderLoadCallback adding the pending shade.
        if (requestCode == 8454 && data != null) {
            if (getActivity() instanceof CatalogActivity) {
                ((CatalogActivity) getActivity()).setKeepShopBagVisible(true);
            }
            orderGuid = data.getStringExtra(EXTRA_KEY_ORDER_GUID);
            loadOrderByNumber(orderGuid);
        } else if (requestCode == 2448) {
            //Load Inventory again
            String productId = null;
            String partNumber = null;
            boolean invSynRequired = true;

            if (data != null && data.getExtras() != null) {
                productId = data.getStringExtra("updated_item_product_id");
                partNumber = data.getStringExtra("updated_item_part_number");
                invSynRequired = data.getBooleanExtra("ARG_NEED_INV_SYNC", true);
            }

            if (!TextUtils.isEmpty(productId)) {
                loadInventoryFor(productId, partNumber, "onActivityResult");
            }

            // Keeps the progress view and icon showing; the bind methods leave them up while
            // inventoryRefreshNeeded is true.
            if (invSynRequired) {
                inventoryRefreshNeeded = true;
                heartLoadingIcon.start();
                progressView.setVisibility(View.VISIBLE);
                setLoading(false);
            }
        }
    }

    /**
     * Runs only after productLoaded and while attached. It requests counters for every variant
     * key; a null result keeps the old map. The refresh and bind that follow give a shade group
     * its initial bind once orderLoaded is also true.
     */
    private synchronized void loadInventoryMap() {
        if (productLoaded && getActivity() != null) {
            List<ProductRef> productKeys = buildInventoryKeys();

            ExecutionBuilder<Map<String, InventoryCounter>, Void> builder = AgentHub.prepareWithTag(
                    this, new LoadProductStatusTask(getActivity().getApplicationContext(), productKeys));

            builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
                @Override
                public void onResult(String tag, Map<String, InventoryCounter> result) {
                    if (result != null) {
                        inventoryByColor = result;
                    }

                    // product is set here, because productLoaded could only become true after it
                    // loaded.
                    refreshProductInventory();
                    tryBindProduct();
                }
            });

            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Load the inventory status for the selected product from the system
     *
     * @param productId - the product id to load
     * @param partNumber - the part number to load
     */
    private void loadInventoryFor(String productId, String partNumber, final String src) {
        if (getActivity() == null) {
            return;
        }
        ExecutionBuilder<Map<String, InventoryCounter>, Void> builder = AgentHub.prepareWithTag(
                this, new LoadProductStatusTask(getActivity().getApplicationContext(), productId, partNumber));

        builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
            @Override
            public void onResult(String tag, Map<String, InventoryCounter> inventoryCounterMap) {
                if (inventoryCounterMap != null) {
                    if (inventoryByColor == null) {
                        inventoryByColor = new HashMap<>();
                    }
                    inventoryByColor.putAll(inventoryCounterMap);
                }

                refreshProductInventory();
                tryBindProduct();

                // updateInventoryBadges returns early when there are no variants, so this affects
                // shade-group screens only.
                updateInventoryBadges(inventoryCounterMap);
            }
        });

        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Takes the header image, name, price and description from the first variant. Existing color
     * rows are found by their product-id tag and updated in place, so repeated binds do not
     * duplicate rows. The description section is collapsed on this path.
     */
    private void bindVariantList(List<Product> products) {
        singleShadeInventoryContainer.setVisibility(View.GONE);
        //Update header
        final Product p = products.get(0);
        if (descriptionExpanded) {
            toggleDescription();
        }
        UiUtils.updateExpandableHeader(colorsHeader, true);
        //Update product info
        loadImage(p.getImageUrl().replaceAll(" ", "%20"));
        nameText.setText(p.getFullDisplayName());
        priceText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(p.getPrice()));

        //Update description
        descriptionText.setText(Html.fromHtml(p.getDescription()));

        // When rebuildColors is set, the container is emptied here, so the lookup below finds
        // nothing and every row is recreated.
        if (rebuildColors) {
            colorItemsContainer.removeAllViews();
        }

        // In grid layout the items sit inside row LinearLayouts; in list layout they are direct
        // children, so the two layouts are collected differently.
        Map<String, ProductDetailColorItemView> viewsByProductId = new HashMap<String, ProductDetailColorItemView>();
        for (int i = 0; i < colorItemsContainer.getChildCount(); i++) {
            View cur = colorItemsContainer.getChildAt(i);

            if (isGridLayout()) {
                if (cur instanceof LinearLayout) {
                    int count = ((LinearLayout) cur).getChildCount();

                    for (int j = 0; j < count; j++) {
                        View temp = ((LinearLayout) cur).getChildAt(j);
                        if (temp instanceof ProductDetailColorItemView) {
                            viewsByProductId.put((String) temp.getTag(), (ProductDetailColorItemView) temp);
                        }
                    }
                }
            } else {
                if (cur instanceof ProductDetailColorItemView) {
                    viewsByProductId.put((String)cur.getTag(), (ProductDetailColorItemView) cur);
                }
            }
        }

        for (int i = 0; i < products.size(); i++) {
            Product curProd = products.get(i);
            // A new view is tagged with the product id, which updateColorInventory and the lookup
            // above rely on.
            ProductDetailColorItemView colorItem = viewsByProductId.get(curProd.getProductId());
            if (colorItem == null) {
                colorItem = new ProductDetailColorItemView(getActivity());
                colorItem.setTag(curProd.getProductId());
                colorItem.setIncrementerListener(this, curProd.getProductId(), curProd.getPartNumber());
                colorItem.setInventoryBadgeListener(this, curProd.getProductId(), curProd.getPartNumber());
            }
            String inventoryCountStr = getInventoryCount(curProd.getProductId());
            boolean lowInventory = isLowInventory(curProd.getProductId());
            colorItem.setInventoryCount(inventoryCountStr);
            colorItem.setLowInventoryWarning(lowInventory);

            // Matches the order item on both product id and part number, and sets the total only
            // when it differs.
            if (order != null) {
                for (OrderItem item : order.getItems()) {
                    if (item.getProductId().equals(curProd.getProductId())
                            && item.getPartNumber().equals(curProd.getPartNumber())) {
                        if (colorItem.getIncrementer().getTotal() != item.getQuantity()) {
                            colorItem.setIncrementerTotal(item.getQuantity());
                        }
                    }
                }
            }

            //Order mode 1 only allows preordering
            if (orderMode == 1) {
                colorItem.getIncrementer().setDisplayState(ExpandableValueIncrementerView.DisplayState.PREORDER);
            } else {
                if (colorItem.getIncrementer().getDisplayState() != ExpandableValueIncrementerView.DisplayState.ORDER) {
                    colorItem.getIncrementer().setDisplayState(ExpandableValueIncrementerView.DisplayState.ORDER);
                }

                //Re-enable, then disable products that can't be added to a CDS order
                if (!colorItem.getIncrementer().isEnabled()) {
                    colorItem.getIncrementer().setEnabled(true);
                }
                if (orderMode == 2 && !curProd.isAvailableForCds()) {
                    colorItem.getIncrementer().setEnabled(false);
                }
            }
            // Builds the label "Shade #Part" and shrinks and greys everything from "#" to the end.
            // For "Rose #123", the length is 9 and the part number length is 3, so the offset is 9
            // − 3 − 1 = 5, the index of "#".
            String productDetailsString = curProd.getShadeName() + " #" + curProd.getDisplayPartNumber();
            int partNumOffset = productDetailsString.length() - curProd.getDisplayPartNumber().length() - 1;
            int endOffset = productDetailsString.length();

            SpannableString modString = new SpannableString(productDetailsString);
            modString.setSpan(new RelativeSizeSpan(0.75f), partNumOffset, endOffset, 0);
            modString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mk_gray02)), partNumOffset, endOffset, 0);
            colorItem.setNoCdsVisibility(curProd.isAvailableForCds());
            colorItem.setColorName(modString);
            colorItem.setColorGrid(curProd.getShadeColorInts());
            // Views are added to the container only when no existing rows were found, that is on
            // the first bind or after rebuildColors cleared it; otherwise the views were updated
            // in place above.
            if (viewsByProductId.size() == 0) {
                if (!isGridLayout()) {
                    colorItemsContainer.addView(colorItem);

                    // The last list item hides its bottom divider.
                    if ((i + 1) >= products.size()) {
                        colorItem.setDividerVisibility(View.GONE);
                    }
                } else {
                    // The grid puts three items per row, so item i goes in row i / 3; for example
                    // i = 4 goes in row 1. getChildAt returns null for a row not yet added, so the
                    // first item of each row takes the else branch and creates the row.
                    int rowNum = i / 3;
                    if (colorItemsContainer.getChildAt(rowNum) != null) {
                        LinearLayout.LayoutParams colorItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        colorItemParams.weight = 1f;
                        colorItem.setLayoutParams(colorItemParams);

                        ((LinearLayout) colorItemsContainer.getChildAt(rowNum)).addView(colorItem);

                        // When the last item joins an existing row, fillerCount − 1 invisible
                        // weighted views are added after it. With 5 products, 5 % 3 = 2: item 4
                        // joins row 1 beside item 3, and one filler completes three cells. With 7
                        // products, item 6 starts a new row and gets no filler.
                        int fillerCount = products.size() % 3;

                        if ((i + 1) == products.size() && isGridLayout() && fillerCount > 0) {
                            for (int cnt = 0; cnt < (fillerCount - 1); cnt++) {
                                View filler = new View(getActivity());

                                LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                fillerParams.weight = 1f;
                                filler.setLayoutParams(fillerParams);
                                filler.setBackgroundResource(R.color.mk_red);

                                ((LinearLayout) colorItemsContainer.getChildAt(rowNum)).addView(filler);
                                filler.setVisibility(View.INVISIBLE);
                            }
                        }

                    } else {
                        LinearLayout row = new LinearLayout(getActivity());
                        // With a weight sum of 3 and weight 1 per item, each cell takes a third of
                        // the row even when the row is not full.
                        row.setWeightSum(3);
                        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        LinearLayout.LayoutParams colorItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        colorItemParams.weight = 1;
                        colorItem.setLayoutParams(colorItemParams);

                        // The first item in a row hides its left divider.
                        colorItem.setLeftDividerVisibility(View.GONE);

                        row.addView(colorItem);
                        colorItemsContainer.addView(row);
                    }
                }
            }
        }

        descriptionHeader.setOnClickListener(headerClickListener);
        colorsHeader.setOnClickListener(headerClickListener);

        // The progress view stays visible while an inventory refresh is pending.
        if (!inventoryRefreshNeeded) {
            progressView.setVisibility(View.GONE);
            heartLoadingIcon.stop();
        }
        rebuildColors = orderMode == 1;
    }

    /**
     * Binds the single-shade header: the name with shade info appended, the price, the
     * description, the incrementer state and the current order quantity. The colors section is
     * hidden.
     */
    private void bindSingleProduct(final Product product) {

        //Update product info
        String imageUrl = product.getImageUrl().replaceAll(" ", "%20");
        if (!singleProductBound) {
            loadImage(imageUrl);
        }
        // Html.fromHtml turns "&nbsp;" into one character. The span is measured from the end: a
        // 10-character name plus 9 characters of shade info gives start 10 and end 19.
        Spanned shadeInfo = Html.fromHtml("&nbsp;" + product.getShadeName() + " #" + product.getDisplayPartNumber());
        Spanned displayedName = (Spanned) TextUtils.concat(Html.fromHtml(product.getFullDisplayName()), shadeInfo);
        int start = displayedName.length() - shadeInfo.length();
        int end = displayedName.length();
        SpannableString modDisplayed = new SpannableString(displayedName);
        modDisplayed.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
        modDisplayed.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mk_gray02)), start, end, 0);

        nameText.setText(modDisplayed);
        priceText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(product.getPrice()));

        //Update description
        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(Html.fromHtml(product.getDescription()));

        // The pink icon is set only for CDS-available products and is not cleared on this path.
        if (product.isAvailableForCds()) {
            inventoryCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inventory_pink, 0, 0, 0);
        }

        if (orderMode == 1) {
            orderTotalView.setDisplayState(ExpandableValueIncrementerView.DisplayState.PREORDER);
        } else {
            if (orderTotalView.getDisplayState() != ExpandableValueIncrementerView.DisplayState.ORDER) {
                orderTotalView.setDisplayState(ExpandableValueIncrementerView.DisplayState.ORDER);
            }

            //Re-enable, then disable products that can't be added to a CDS order
            if (!orderTotalView.isEnabled()) {
                orderTotalView.setEnabled(true);
            }
            if (orderMode == 2 && !product.isAvailableForCds()) {
                orderTotalView.setEnabled(false);
            }
        }

        // The listener and tag are set once; later binds reuse them.
        if (!singleProductBound) {
            orderTotalView.setListener(this, product.getProductId(), product.getPartNumber());
            // onClick passes this tag to onUserAction, which splits it on "%".
            inventoryCountText.setTag(product.getProductId() + "%" + product.getPartNumber());
            inventoryCountText.setOnClickListener(this);
        }
        //Expand descriptions by default
        UiUtils.updateExpandableHeader(descriptionHeader, true);
        descriptionHeader.findViewById(R.id.expander_icon).setVisibility(View.GONE);
        colorsHeader.setVisibility(View.GONE);
        colorItemsContainer.setVisibility(View.GONE);

        if (!inventoryRefreshNeeded) {
            progressView.setVisibility(View.GONE);
            heartLoadingIcon.stop();
        }

        // Matches by product id, ignoring case and part number; if several items match, the last
        // one sets the total.
        if (order != null) {
            for (OrderItem item : order.getItems()) {
                if (item != null) {
                    if (item.getProductId() != null && item.getProductId().equalsIgnoreCase(product.getProductId())) {
                        orderTotalView.setTotal(item.getQuantity());
                    }
                }
            }
        }
        singleProductBound = true;
    }

    /**
     * Tries Picasso's local cache only (OFFLINE) first and falls back to a network load. If both
     * fail and the fragment is attached, a missing-image drawable is shown.
     */
    private void loadImage(String imageUrl) {
        // Try the local cache first, then the network
        RequestCreator cacheRequest = getPicasso().load(imageUrl);
        cacheRequest.networkPolicy(NetworkPolicy.OFFLINE);
        cacheRequest.into(productImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // successful
            }

            @Override
            public void onError(Exception e1) {
                // try again but using the network
                RequestCreator networkRequest = getPicasso().load(imageUrl);
                networkRequest.into(productImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // successful
                    }

                    @Override
                    public void onError(Exception e1) {
                        // failed
                        if (getActivity() != null) {
                            productImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_missing));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null when no counter exists for the id; updateSingleInventory then leaves the text
     * unchanged.
     */
    private String getInventoryCount(String productId) {
        String inventoryCountString = null;
        if (inventoryByColor != null && inventoryByColor.containsKey(productId)) {
            InventoryCounter inventoryCounter = inventoryByColor.get(productId);
            inventoryCountString = inventoryCounter.getDisplayQuantity();
        }
        return inventoryCountString;
    }

    /**
     * Returns the first variant matching both product id and part number, or null. Entries with an
     * empty id or part number are skipped.
     */
    private Product findVariant(final String productId, final String partNumber) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }

        Product product = null;
        if (productVariants != null && !productVariants.isEmpty()) {
            for (Product cur : productVariants) {
                if (cur == null || TextUtils.isEmpty(cur.getProductId()) || TextUtils.isEmpty(cur.getPartNumber())) {
                    continue;
                }

                if (productId.equals(cur.getProductId()) && partNumber.equals(cur.getPartNumber())) {
                    product = cur;
                    break;
                }
            }
        }
        return product;
    }

    /**
     * Returns one key per variant, or an empty list when there are none.
     */
    private List<ProductRef> buildInventoryKeys() {
        List<ProductRef> productKeys = new ArrayList<>();

        if (productVariants != null && !productVariants.isEmpty()) {
            for (Product curProd : productVariants) {
                productKeys.add(new ProductRef(curProd.getProductId(), curProd.getPartNumber()));
            }
        }
        return productKeys;
    }

    /**
     * True only when a counter exists for the id and its isValid() returns true.
     */
    private boolean isLowInventory(String productId) {
        boolean lowInventory = false;
        InventoryCounter counter;

        if (!TextUtils.isEmpty(productId) && inventoryByColor != null && inventoryByColor.containsKey(productId)) {
            counter = inventoryByColor.get(productId);
            if (counter != null && counter.isValid()) {
                lowInventory = true;
            }
        }
        return lowInventory;
    }

    /**
     * Any expansion change tells the activity to stop forcing the shop bag visible.
     */
    @Override
    public void onExpansionChanged(boolean expanded, int quantity, String productId, String partNumber) {
        if (getActivity() instanceof CatalogActivity) {
            ((CatalogActivity) getActivity()).setKeepShopBagVisible(false);
        }
    }

    /**
     * Records the shade as pending and builds a new pending order with a random GUID and one unit
     * of it. It logs analytics, publishes the order as the application's current order, and opens
     * the customer list with request code 8454; the result comes back through onActivityResult.
     */
    @Override
    public void onPreorderRequested(String productId, String partNumber) {
        if (pendingProductKey == null) {
            pendingProductKey = new ProductRef();
        }
        pendingProductKey.setProductId(productId);
        pendingProductKey.setPartNumber(partNumber);

        String guid = UUID.randomUUID().toString();
        Order order = Order.createPendingOrder(getSyncRepository().getUserId(), guid, getSyncRepository().getTaxRate());
        OrderItem item = new OrderItem();
        item.setProductId(productId);
        item.setPartNumber(partNumber);
        item.setQuantity(1);
        order.addItem(item);
        this.order = order;
        trackAddToCart();
        TordeRioApplication.currentOrder = order;

        Intent i = CustomerListActivity.createIntentFromCatalog(this.getActivity(), 4, true, 1, null, 8454);
        // Defaults to false and becomes true only when the chosen shade is not available for CDS.
        i.putExtra("NOCDS_PRODUCT", false);

        // In variant mode the chosen shade's CDS flag is checked; otherwise the main product's
        // flag is used.
        if (product.isShadeGroupOnly() && !fromSearch) {
            for (Product p : productVariants) {
                if (p.getProductId().equals(productId) && p.getPartNumber().equals(partNumber) && !p.isAvailableForCds()) {
                    i.putExtra("NOCDS_PRODUCT", !p.isAvailableForCds());
                    break;
                }
            }
        } else {
            i.putExtra("NOCDS_PRODUCT", !product.isAvailableForCds());
        }

        startActivityForResult(i, 8454);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Does nothing but clear the pending key when no order is loaded. Otherwise it finds or
     * creates the item, resolves the product info, applies the CDS and sample-package limits, sets
     * or removes the quantity, then notifies listeners and saves.
     */
    private synchronized void addToOrder(String productId, String partNumber, int total) {
        if (order == null) {
            pendingProductKey = null;
            return;
        }

        OrderItem orderItem = order.findItem(productId, partNumber);
        if (orderItem == null) {
            orderItem = new OrderItem();
            orderItem.setHasBeenDelivered(false);
            orderItem.setProductId(productId);
            orderItem.setPartNumber(partNumber);
            order.addItem(orderItem);
        }

        Product productInfo = null;

        // When the variants are not loaded yet, the main product supplies the product info.
        if (product.isShadeGroupOnly() && !fromSearch  && productVariants != null) {
            for (Product cur : productVariants) {
                if (cur.getProductId().equals(productId) && cur.getPartNumber().equals(partNumber)) {
                    productInfo = cur;
                    break;
                }
            }
        } else {
            productInfo = product;
        }

        // Returns before saving and before clearing pendingProductKey.
        if (productInfo == null) {
            return;
        }
        // A CDS order cannot hold this product: a dialog is shown, the shop bag stays visible only
        // if the order still has units, and the total is forced to 0 so the item is removed below.
        if (order.getOrderType() == Order.OrderType.CDS && !productInfo.isAvailableForCds()) {
            String title = getString(R.string.product_scan_cant_add_cds_product_dialog_title);
            String body = getString(R.string.product_scan_cant_add_cds_product);
            showSyncErrorDialog(title, body, "productNotAvailableForCdsErrorDialog");

            if (order != null && order.getUnitCount() > 0) {
                if (getActivity() instanceof CatalogActivity) {
                    ((CatalogActivity) getActivity()).setKeepShopBagVisible(true);
                }
            } else {
                if (getActivity() instanceof CatalogActivity) {
                    ((CatalogActivity) getActivity()).setKeepShopBagVisible(false);
                }
            }
            total = 0;
        }
        orderItem.setProduct(productInfo);
        // The line total is price × quantity, for example 12.5 × 3 = 37.5. A total of 0 or less
        // removes the item.
        if (total > 0) {
            orderItem.setQuantity(total);
            orderItem.setTotal(productInfo.getPrice() * total);
        } else {
            order.removeItem(productId, partNumber);
        }

        // A positive package count triggers a dialog and lowers the quantity by one, floored at 0
        // (total 3 becomes 2, total 0 stays 0). The single-product incrementer is then set to the
        // new total.
        if (order.getPackageCount() > 0) {
            String title = getString(R.string.order_details_too_many_samples_dialog_title);
            String body = getString(R.string.order_details_too_many_samples_dialog_message);
            showSyncErrorDialog(title, body, "tooManySamplesErrorDialog");

            int newTotal = total - 1;
            if (newTotal < 0) {
                newTotal = 0;
            }
            if (newTotal > 0) {
                orderItem.setQuantity(newTotal);
                orderItem.setTotal(productInfo.getPrice() * newTotal);
            } else {
                order.removeItem(productId, partNumber);
            }

            orderItem.setQuantity(newTotal);
            orderItem.setTotal(productInfo.getPrice() * newTotal);
            orderTotalView.setTotal(newTotal);
        }
        // Listeners are notified before the save, so the UI reflects the change right away.
        notifyOrder(order);

        //Save the order
        saveOrderItem(productId, partNumber);

        pendingProductKey = null;
    }

    /**
     * Checks the whole order with OrderCheckTask. On true, the activity reloads the order,
     * INVENTORY-type orders also refresh the color details, and inventory reloads in the form that
     * matches the display mode. On false, an error dialog is shown.
     */
    private void saveOrderItem(final String productId, final String partNumber) {
        ExecutionBuilder<Boolean, Void> saveBuilder = AgentHub.prepareWithTag(this,
                new OrderCheckTask(order));

        saveBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String tag, Boolean result) {
                if (result) {
                    if (getActivity() instanceof CatalogActivity) {
                        ((CatalogActivity) getActivity()).loadOrder();
                    }
                    if (order.getOrderType() == Order.OrderType.INVENTORY) {
                        loadColorDetails(productId, partNumber);
                    }
                    if (product.isShadeGroupOnly() && !fromSearch) {
                        loadInventoryMap();
                    } else {
                        loadInventoryFor(productId, partNumber, "updateOrderInDb");
                    }
                } else {
                    showSimpleError(getString(R.string.generic_order_updating_error_message), "orderUpdateErrorDialog");
                }
            }
        });
        saveBuilder.setCacheable(true);
        saveBuilder.build();
    }

    /**
     * Clears orderLoaded so binding waits for the new order. When the fragment is detached no
     * request is made, and the flag stays false.
     */
    protected void loadOrderByNumber(String orderGuid) {
        orderLoaded = false;
        if (getActivity() != null) {
            ExecutionBuilder<Order, Void> builder = AgentHub.prepareWithTag(
                    this, new LoadOrderByNumberTask(orderGuid));
            builder.onSuccess(orderLoadCallback);
            builder.setCacheable(true);
            builder.build();
        }
    }

    /**
     * Looks up the stored inventory record for the product. When none exists, it builds a new one
     * for the id and part number, taking the part number from the matching variant if found, and
     * passes it to applyColorDetail.
     */
    private void loadColorDetails(final String productId, final String partNumber) {
        if (getActivity() != null) {
            ExecutionBuilder<Pair<Product, InventoryProduct>, Void> saveBuilder = AgentHub.prepareWithTag(this,
                    new ProductLookupTask(getActivity().getApplicationContext(), productId));

            saveBuilder.onSuccess(new SimpleCallback<Pair<Product, InventoryProduct>, Void>() {
                @Override
                public void onResult(String tag, Pair<Product, InventoryProduct> result) {
                    InventoryProduct inventoryProduct = null;
                    if (result.second == null) {
                        inventoryProduct = new InventoryProduct(productId, partNumber);
                        Product product = findVariant(productId, partNumber);
                        if (product != null) {
                            inventoryProduct.setPartNumber(product.getPartNumber());
                        }
                    } else {
                        inventoryProduct = result.second;
                    }
                    applyColorDetail(inventoryProduct);
                }
            });
            saveBuilder.setCacheable(true);
            saveBuilder.build();
        }
    }

    /**
     * Save the details of this product color, then rebind the product and reload the inventory.
     *
     * @param color - the color object to persist
     */
    private void applyColorDetail(InventoryProduct color) {
        if (getContext() != null) {
            ExecutionBuilder<Boolean, Void> saveBuilder = AgentHub.prepareWithTag(this,
                    new ProductUpdateTask(getContext().getApplicationContext(), color));
            saveBuilder.onSuccess(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onResult(String tag, Boolean result) {
                    // After the save, the views are rebound and all variant counters are reloaded.
                    tryBindProduct();
                    loadInventoryMap();
                    setLoading(false);
                }
            });
            saveBuilder.setCacheable(true);
            saveBuilder.build();
        }
    }

    @Override
    public void onClick(View v) {
        // Only views whose tag is a non-empty string, such as the inventory count text, reach
        // onUserAction.
        String extra = (String) v.getTag();
        if (!TextUtils.isEmpty(extra)) {
            onUserAction(extra);
        }
    }

    /**
     * Open the inventory items detail page for a product
     *
     * @param extra - product id and part number joined by "%"
     */
    @Override
    public void onUserAction(String extra) {
        // The first token is read as the part number and the second as the product id, the same
        // order loadProduct uses.
        String[] args = extra.split("%");
        String partNumber = args[0];
        String productId = args[1];
        descriptionExpanded = true;
        // The matching result arrives in onActivityResult under 2448, where inventory is reloaded.
        startActivityForResult(InventoryItemDetailActivity.createIntent(getContext(), partNumber, productId), 2448);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * When no count is loaded, it returns without touching the text or the warning.
     */
    private void updateSingleInventory(String productId) {
        String inventoryCountString = getInventoryCount(productId);
        boolean lowInventory = isLowInventory(productId);
        if (inventoryCountString != null) {
            inventoryCountText.setText(inventoryCountString);
        } else {
            return;
        }
        inventoryThresholdWarning.setVisibility(lowInventory ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without variants. With more than one variant it updates color rows; with
     * exactly one it updates the single-shade header. A null counter stops the whole loop.
     */
    private void updateInventoryBadges(Map<String, InventoryCounter> counterMap) {
        if (productVariants == null || productVariants.isEmpty()) {
            return;
        }

        boolean rebuild = productVariants.size() > 1;

        if (counterMap != null && !counterMap.isEmpty()) {
            Set<String> keys = counterMap.keySet();

            for (String key : keys) {
                InventoryCounter curCounter = counterMap.get(key);
                if (curCounter == null) {
                    return;
                }

                if (rebuild) {
                    if (curCounter.getProduct() != null) {
                        updateColorInventory(curCounter.getProduct().getProductId());
                    }
                } else if (curCounter.getProduct() != null) {
                    updateSingleInventory(curCounter.getProduct().getProductId());
                }
            }
        }
    }
}
