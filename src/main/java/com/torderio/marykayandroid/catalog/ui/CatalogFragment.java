/*
 * Shows the top-level categories as a grid and opens the next screen for a tapped category.
 * onCreate reads the order mode and order GUID into inherited fields, and onCreateView builds the
 * grid, adapter and loading indicator, then calls checkConnection. When onConnectionChecked
 * reports a connection while the fragment is attached, an entitlement lookup for "TOP_LEVEL" runs
 * through AgentHub, and its result fills the adapter and swaps the progress view for the list.
 * Without a connection, showError shows the error view instead.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.callback.CategoryListener;
import app.catalog.adapter.CategoryAdapter;
import app.model.Category;
import app.product.task.EntitlementLookupTask;
import agent.callback.SimpleCallback;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.util.List;

/**
 * This class handles the main catalog page, which displays the main categories available
 */
public class CatalogFragment extends BaseCatalogFragment {
    public static final String FROM_CATALOG = "fromCatalog";
    private GridLayoutManager gridLayoutManager;
    private RecyclerView catalogRecycler;
    private CategoryAdapter categoryAdapter;

    private View progressView;
    private View errorView;
    private LoadingIconController loadingIcon;

    /**
     * A category with an empty subcategory list opens CatalogItemsActivity; any other opens
     * CatalogCategoriesActivity to go one level deeper. Both get the current orderMode and
     * orderGuid. Because the activity, not the fragment, starts them, the result with request code
     * 9999 goes to the host activity's onActivityResult.
     */
    private CategoryListener categoryClickListener = new CategoryListener() {
        @Override
        public void onCategoryChanged(Category category) {
            Intent i;
            if (category.getSubCategories().size() == 0) {
                i = CatalogItemsActivity.createIntent(getActivity(), category.getId(), category.getDisplayName(), orderMode, orderGuid);
            } else {
                i = CatalogCategoriesActivity.createIntent(getActivity(), category.getId(), category.getDisplayName(), orderMode, orderGuid);
            }
            getActivity().startActivityForResult(i, 9999);
            // Replaces the default transition with a cross-fade, which only takes effect when
            // called right after starting the activity.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }
    };

    /**
     * Mode and GUID go into the argument bundle so they survive fragment recreation, and onCreate
     * reads them back under the same keys.
     */
    public static Fragment newInstance(int mode, String orderGuid) {
        Fragment fragment = new CatalogFragment();
        Bundle args = new Bundle();

        args.putInt("ARG_ORDER_MODE", mode);
        args.putString("ARG_ORDER_GUID", orderGuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        getAppSettings().trackState("Catalog-MainCategories");

        super.onCreate(savedInstanceState);
        // getArguments() must not be null, so instances should come from newInstance. A missing
        // mode defaults to 1.
        orderMode = getArguments().getInt("ARG_ORDER_MODE", 1);
        orderGuid = getArguments().getString("ARG_ORDER_GUID");
    }

    /**
     * Switches to the error panel, hides both the list and the progress view, and stops the
     * loading animation.
     */
    private void showError() {
        errorView.setVisibility(View.VISIBLE);
        catalogRecycler.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        loadingIcon.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.product_catalog_fragment, container, false);
        progressView = rootView.findViewById(R.id.progress_view);
        errorView = rootView.findViewById(R.id.catalog_error_state);

        catalogRecycler = (RecyclerView) rootView.findViewById(R.id.catalog_recyclerview);
        int spanCount = getResources().getInteger(R.integer.catalog_section_span_count);
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // The span count comes from resources. On phones, view type 0 takes one column and every
        // other type takes two; on tablets every item takes one. For example, with a span count of
        // 2 on a phone, two type-0 items share a row while any other type fills a whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int adapterViewType = categoryAdapter.getItemViewType(position);

                if (adapterViewType == 0 || isTablet()) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        catalogRecycler.setLayoutManager(gridLayoutManager);
        categoryAdapter = new CategoryAdapter(getActivity(), categoryClickListener);
        catalogRecycler.setAdapter(categoryAdapter);

        loadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
        // The loading animation and progress view stay visible until the categories arrive or
        // showError runs.
        loadingIcon.start();

        progressView.setVisibility(View.VISIBLE);

        checkConnection();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        categoryAdapter = null;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        super.onConnectionChecked(connected);
        // Once the fragment is detached, nothing is loaded and no view is touched.
        if (getActivity() != null && connected) {
            EntitlementLookupTask entitlementCachedCheckTask = new EntitlementLookupTask("TOP_LEVEL", true);
            // The task is tagged with this fragment and marked cacheable, and build() submits it;
            // the handle it returns is not kept here.
            ExecutionBuilder cachedEntitlementsCheckPreparer = AgentHub.prepareWithTag(this, entitlementCachedCheckTask);
            cachedEntitlementsCheckPreparer.onSuccess(new SimpleCallback<List<Category>, Void>() {
                @Override
                public void onResult(String tag, List<Category> categories) {
                    // The second argument is false only when orderMode is 2.
                    categoryAdapter.setCategories(categories, orderMode != 2);

                    catalogRecycler.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    loadingIcon.stop();
                    errorView.setVisibility(View.GONE);
                }
            });
            cachedEntitlementsCheckPreparer.setCacheable(true);
            cachedEntitlementsCheckPreparer.build();
        } else {
            // This runs only when disconnected; a detached fragment shows nothing.
            if (getActivity() != null && !connected) {
                showError();
            }
        }
    }

}
