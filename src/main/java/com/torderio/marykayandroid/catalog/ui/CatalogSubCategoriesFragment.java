/*
 * Lists a category's subcategories in an expandable list with sticky headers; choosing one opens
 * that subcategory's items screen. The categories load on every visibility change through an
 * EntitlementLookupTask for the category, and each result replaces the adapter's contents. The
 * header decoration, the touch listener and a data observer are wired so that the headers are
 * rebuilt whenever the adapter reports a full change. Mode and guid come from the arguments and
 * are passed on to the items screen.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.callback.CategoryCallback;
import app.catalog.adapter.ExpandableCategoryAdapter;
import app.model.Category;
import app.product.task.EntitlementLookupTask;

import agent.callback.SimpleCallback;
import common.widget.stickyheaders.RecyclerItemClickListener;
import common.widget.stickyheaders.StickyHeaderDecoration;

import com.torderio.marykayandroid.R;

import java.util.List;

public class CatalogSubCategoriesFragment extends BaseCatalogFragment {

    private String categoryId;

    private RecyclerView subCategoryList;

    private ExpandableCategoryAdapter adapter;

    /**
     * Shared by the item decoration, the touch listener and the data observer set up in
     * onCreateView.
     */
    StickyHeaderDecoration headerDecoration;

    public static Fragment newInstance(String categoryId, int orderMode, String orderGuid) {
        Fragment fragment = new CatalogSubCategoriesFragment();

        Bundle args = new Bundle();
        args.putString("ARG_CATEGORY_ID", categoryId);
        args.putInt("ARG_ORDER_MODE", orderMode);
        args.putString("ARG_ORDER_GUID", orderGuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getAppSettings().trackState("Catalog-SubCategories");
        super.onCreate(savedInstanceState);
        categoryId = getArguments().getString("ARG_CATEGORY_ID");
        orderMode = getArguments().getInt("ARG_ORDER_MODE", 1);
        orderGuid = getArguments().getString("ARG_ORDER_GUID");
        cancelSync();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.product_catalog_subcategory_list_fragment, container, false);
        subCategoryList = (RecyclerView) v.findViewById(R.id.subcategory_recyclerview);
        subCategoryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new ExpandableCategoryAdapter();

        adapter.setListener(new CategoryCallback() {
            @Override
            public void onCategorySelected(Category category) {
                Intent intent = CatalogItemsActivity.createIntent(getActivity(), category.getId(),
                                                                  category.getDisplayName(), orderMode, orderGuid);
                // Started from the activity, so the 9999 result and its possibly new guid are
                // handled by the host.
                getActivity().startActivityForResult(intent, 9999);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        subCategoryList.setAdapter(adapter);
        headerDecoration = new StickyHeaderDecoration(adapter);
        subCategoryList.addItemDecoration(headerDecoration);

        // Expand and collapse events from this touch listener go to the adapter.
        RecyclerItemClickListener itemDecoration =
                new RecyclerItemClickListener(subCategoryList, headerDecoration);
        itemDecoration.setExpandableListener(adapter);
        subCategoryList.addOnItemTouchListener(itemDecoration);
        // Only a full onChanged notification rebuilds the headers; range notifications do not
        // reach this observer's override.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                headerDecoration.invalidateHeaders();
            }
        });

        return v;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // Runs on pause as well as on resume, so leaving the screen also starts a lookup; it only
        // returns early when the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        EntitlementLookupTask getCategories = new EntitlementLookupTask(categoryId, true);
        ExecutionBuilder getCategoriesAgent = AgentHub.prepareWithTag(this, getCategories);
        getCategoriesAgent.onSuccess(new SimpleCallback<List<Category>, Void>() {
            @Override
            public void onResult(String key, List<Category> categories) {
                adapter.setCategories(categories);
            }
        });
        getCategoriesAgent.setCacheable(true);
        getCategoriesAgent.build();
    }
}
