/*
 * Shows the products of one category in a grid together with their inventory counters. Loading
 * chains two async tasks: onLoadData fetches the category's product list, then bindItems fetches
 * inventory status for all of those products as product-id and part-number refs and hands both to
 * the adapter. Tapping a product opens its details under request code 9999. Tapping an inventory
 * badge opens the inventory item screen under 2448, and on return only that product's counters are
 * fetched again and merged into the adapter's badges. Category, mode and guid come from the
 * arguments that newInstance builds.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.callback.TextCallback;
import app.catalog.adapter.CatalogItemsAdapter;
import app.inventory.model.InventoryCounter;
import app.inventory.task.LoadProductStatusTask;
import app.model.Product;
import app.model.ProductRef;
import app.product.task.ProductListTask;

import agent.callback.SimpleCallback;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.inventory.ui.InventoryItemDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CatalogProductListFragment extends BaseCatalogFragment {

    private static final String TAG = CatalogProductListFragment.class.getSimpleName();
    private LoadingIconController heartLoadingIndicator;
    private View progressView;
    private CatalogItemsAdapter productAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView productList;
    private String categoryId;

    /**
     * Receives the adapter's product and inventory-badge actions.
     */
    private TextCallback itemListener = new TextCallback() {
        @Override
        public void onTextChanged(String message) {
            // Expects "productId%partNumber" with at least one '%'. Example: "P1%A2" gives
            // productId P1 and partNumber A2; a message without '%' throws
            // ArrayIndexOutOfBoundsException at index 1.
            String productIdAndPartNumber[] = message.split("%");
            String productId = productIdAndPartNumber[0];
            String partNumber = productIdAndPartNumber[1];
            Intent intent = InventoryItemDetailActivity.createIntent(getContext(), productId, partNumber);
            // Started from the fragment, so the 2448 result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, 2448);

            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }

        @Override
        public void onTextSubmitted(String productId) {
            Intent intent = CatalogItemDetailsActivity
                    .createIntent(getActivity(), productId, orderMode, orderGuid, false);
            // Started from the activity, so the 9999 result and its guid reach the host activity's
            // onActivityResult.
            getActivity().startActivityForResult(intent, 9999);

            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Runs after the product list arrives. The adapter gets products only together with their
     * counters, so the list stays empty and the loading icon keeps running until this second task
     * succeeds.
     */
    private void bindItems(final List<Product> products) {
        if (getActivity() == null || getActivity() == null) {
            return;
        }

        List<ProductRef> itemKeys = toItemKeys(products);
        LoadProductStatusTask loadItemsData = new LoadProductStatusTask(getActivity().getApplicationContext(), itemKeys);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, loadItemsData);
        builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
            @Override
            public void onResult(String key, Map<String, InventoryCounter> counters) {
                productAdapter.setProducts(products, counters);
                progressView.setVisibility(View.GONE);
                heartLoadingIndicator.stop();
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Null or empty input gives an empty list, never null.
     */
    private List<ProductRef> toItemKeys(List<Product> products) {
        List<ProductRef> refs = new ArrayList<>();
        if (products == null || products.isEmpty()) {
            return refs;
        }

        for (Product product : products) {
            refs.add(new ProductRef(product.getProductId(), product.getPartNumber()));
        }

        return refs;
    }

    /**
     * Fetches status for one product after an inventory edit and merges it into the existing
     * badges without rebinding the list; a null map leaves the badges unchanged.
     */
    private void refreshItemColors(String productId, String partNumber) {

        if (getActivity() == null) {
            return;
        }

        LoadProductStatusTask loadItemsData =
                new LoadProductStatusTask(getActivity().getApplicationContext(), productId, partNumber);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, loadItemsData);
        builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
            @Override
            public void onResult(String key, Map<String, InventoryCounter> counters) {

                if (counters != null) {
                    productAdapter.updateBadges(counters);
                }

            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    /**
     * Arguments survive when the fragment is recreated; onCreate reads them back, with the mode
     * defaulting to 1.
     */
    public static Fragment newInstance(String categoryId, int orderMode, String orderGuid) {
        Fragment fragment = new CatalogProductListFragment();

        Bundle args = new Bundle();
        args.putString("ARG_CATEGORY_ID", categoryId);
        args.putInt("ARG_ORDER_MODE", orderMode);
        args.putString("ARG_ORDER_GUID", orderGuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Badges refresh only when the inventory screen returned a product id, and partNumber may
        // still be null. Auto sync is turned on for every return from that screen, with or without
        // data.
        if (requestCode == 2448) {
            String productId = null;
            String partNumber = null;
            if (data != null && data.getExtras() != null) {
                productId = data.getStringExtra("updated_item_product_id");
                partNumber = data.getStringExtra("updated_item_part_number");
            }

            if (!TextUtils.isEmpty(productId)) {
                refreshItemColors(productId, partNumber);
            }
            setAutoSync(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getAppSettings().trackState("Catalog-ProductList");
        super.onCreate(savedInstanceState);
        categoryId = getArguments().getString("ARG_CATEGORY_ID");
        orderMode = getArguments().getInt("ARG_ORDER_MODE", 1);
        orderGuid = getArguments().getString("ARG_ORDER_GUID");
        cancelSync();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.catalog_items_fragment, container, false);
        heartLoadingIndicator = LoadingIconController.forView(v.findViewById(R.id.heart_loading_icon));
        heartLoadingIndicator.start();
        progressView = v.findViewById(R.id.progress_view);
        productList = (RecyclerView) v.findViewById(R.id.catalog_items_recyclerview);
        // The span count comes from a resource so it can differ by device configuration; each item
        // fills one span.
        int spanCount = getResources().getInteger(R.integer.catalog_items_span_count);
        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        productList.setLayoutManager(layoutManager);
        // The adapter receives the mode's value once, here; later changes from setOrderState do
        // not reach it.
        productAdapter = new CatalogItemsAdapter(itemListener, getPicasso(), orderMode);
        productList.setAdapter(productAdapter);
        return v;
    }

    @Override
    public void onLoadData(boolean isAutoSync) {
        if (getActivity() == null) {
            return;
        }
        ProductListTask getProducts = new ProductListTask(categoryId);
        ExecutionBuilder getProductsAgent = AgentHub.prepareWithTag(this, getProducts);
        getProductsAgent.onSuccess(new SimpleCallback<List<Product>, Void>() {
            @Override
            public void onResult(String key, final List<Product> products) {
                bindItems(products);
            }
        });
        getProductsAgent.setCacheable(true);
        getProductsAgent.build();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // Every visibility change, shown or hidden, turns auto sync off.
        setAutoSync(false);
    }
}
