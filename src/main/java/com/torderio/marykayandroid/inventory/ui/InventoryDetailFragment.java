/*
 * Edits the stored quantity and low-stock reorder level of one product. onResume starts a product
 * lookup, and its result binds the product views and inventory record. The bind then starts a
 * pending-count lookup that fills in the not-delivered and available figures. Changes from the two
 * incrementers and the alert checkbox update the shared fields quantity, threshold and
 * inventoryItem, and saveItem stores them at once and again in onStop. saveItem compares against
 * the last stored baseline, and any InventoryCallback that is set is told of each change.
 */
package com.torderio.marykayandroid.inventory.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import agent.callback.SimpleCallback;
import agent.callback.Callback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.model.Product;
import app.model.ProductRef;
import app.inventory.model.InventoryProduct;
import app.inventory.task.ProductCountTask;
import app.inventory.task.ProductLookupTask;
import app.inventory.task.ProductUpdateTask;
import app.prompts.FeedbackPrompter;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.catalog.ui.ColorGridLayout;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.ExpandableValueIncrementerView;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives total changes from both incrementers and tells them apart by the id each was registered
 * with in onCreateView.
 */
public class InventoryDetailFragment extends BaseFragment implements ExpandableValueIncrementerView.IncrementListener {
    private static final String TAG = InventoryDetailFragment.class.getSimpleName();
    private static final String LISTENER_NAME_ITEM_QUANTITY = "item_quantity";
    private static final String LISTENER_NAME_ITEM_THRESHOLD = "item_threshold";

    /**
     * True only when the arguments carry scanMode 1, and it decides whether the camera menu item
     * is shown.
     */
    private boolean cameraEnabled;

    private int quantity;

    private InventoryProduct inventoryItem;

    /**
     * Quantity seen at the first bind; Integer.MIN_VALUE marks that no record has been bound yet,
     * which onDestroy relies on.
     */
    private int initialQuantity = Integer.MIN_VALUE;
    /**
     * Baseline of the last stored quantity and reorder level; saveItem skips a save while the item
     * still matches both.
     */
    private int originalQuantity;
    private int originalThreshold;

    private ExpandableValueIncrementerView quantityIncrementer;
    private ImageView itemImage;
    private ImageView noCdsIcon;
    private TextView nameText;
    private LinearLayout colorContainer;

    private ColorGridLayout colorGrid;

    private ExpandableValueIncrementerView thresholdIncrementer;

    /**
     * Quantity pending delivery from the count lookup, subtracted from quantity to give the
     * available amount.
     */
    private int notDeliveredAmount;
    private TextView notDeliveredText;
    private TextView availableText;

    private CheckBox lowQuantityCheck;
    private LinearLayout thresholdLayout;

    /**
     * A threshold of -1 means the low-quantity alert is off, and savedThreshold keeps the last
     * level so checking the box again restores it.
     */
    private int threshold = -1;
    private int savedThreshold = -1;

    private View thresholdWarning;
    private TextView colourNameText;

    private String productId;
    private String partNumber;
    private Product product;
    private InventoryCallbackFragment.InventoryCallback callback;

    private View progressView;
    private com.torderio.marykayandroid.home.ui.LoadingIconController loader;

    /**
     * Starts HomeActivity with a fade and finishes the current activity, so back does not lead
     * here.
     */
    private void navigateHome() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getActivity().finish();
    }

    private InventoryProduct getInventoryItem() {
        // Creates a record lazily for a product that has no stored inventory. It reads the bound
        // product's part number, so product must be loaded first. The baseline is taken from the
        // new record, so a save only happens once a value differs from it.
        if (inventoryItem == null) {
            inventoryItem = new InventoryProduct(productId, null);
            inventoryItem.setPartNumber(product.getPartNumber());
            originalQuantity = inventoryItem.getQuantity();
            originalThreshold = inventoryItem.getReorderLevel();
        }
        return inventoryItem;
    }

    private void loadItem(final String productId, final String partNumber) {
        final String tag = "loadItemFromDb: " + productId;
        if (getActivity() != null) {
            // The progress view and loader stay on until productListener handles the lookup
            // result.
            progressView.setVisibility(View.VISIBLE);
            loader = LoadingIconController.forView(getActivity().findViewById(R.id.heart_loading_icon));
            loader.start();
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductLookupTask(getActivity().getApplicationContext(), productId, partNumber));
            builder.onSuccess(productListener);
            builder.setCacheable(true);
            builder.build();
        }
    }

    private void loadPendingQuantity(final String productId, final String partNumber) {
        final String tagstr = "loadPendingQuantity: " + productId;
        if (getActivity() != null) {
            // The count task takes a list of references; this one holds only this product, and
            // pendingListener reads the result map by productId.
            List<ProductRef> pri = new ArrayList<>();
            pri.add(new ProductRef(productId, partNumber));
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductCountTask(getActivity().getApplicationContext(), pri));
            builder.onSuccess(pendingListener);
            builder.setCacheable(true);
            builder.build();
        }
    }

    public static InventoryDetailFragment newInstance(String productId, String partNumber) {
        InventoryDetailFragment fragment = new InventoryDetailFragment();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putString("partNumber", partNumber);
        // Always 0 here, so fragments built by this factory keep the camera menu item hidden.
        args.putInt("scanMode", 0);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveItem(final InventoryProduct item) {
        // Skips the save when detached or when nothing differs from the baseline, e.g. quantity 5
        // and level 2 already stored as 5 and 2.
        if (getContext() == null || (item.getQuantity() == originalQuantity && item.getReorderLevel() == originalThreshold)) {
            return;
        }
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductUpdateTask(getContext().getApplicationContext(), item));
        builder.onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String requestId, Boolean result) {
                // Only a successful update moves the baseline, so after a failure the next
                // saveItem call with the same values tries again.
                if (result) {
                    originalQuantity = item.getQuantity();
                    originalThreshold = item.getReorderLevel();
                }
            }
        });
        builder.setCacheable(true);
        builder.build();
    }

    private void updateColors() {
        // Without shade options the container is left as it is; an empty color array hides it.
        if (product != null && !TextUtils.isEmpty(product.getShadeGroupOptions())) {
            int[] colors = product.getShadeColorInts();
            if (colors.length == 0) {
                colorContainer.setVisibility(View.GONE);
            } else {
                colourNameText.setText(Html.fromHtml(product.getShadeGroupOptions()));
                colorGrid.setColorGrid(colors);
                colorContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateAvailableText() {
        // A negative result is possible, since the quantity incrementer has no lower bound and
        // pending units are subtracted; e.g. quantity 2 with 5 pending shows -3.
        int available = quantity - notDeliveredAmount;
        String availableString;
        if (available >= 0) {
            availableString = String.valueOf(available);
        } else {
            availableString = String.format(Locale.US, "%d", available);
        }
        availableText.setText(availableString);
    }

    private void updateThresholdWarning() {
        int available = quantity - notDeliveredAmount;
        // The warning shows only with the alert on and a threshold of 0 or more. E.g. quantity 5,
        // 2 pending and threshold 3 give available 3, which is at the threshold, so it shows.
        // INVISIBLE keeps its space in the layout.
        if (lowQuantityCheck.isChecked() && threshold > -1) {
            if (available <= threshold) {
                thresholdWarning.setVisibility(View.VISIBLE);
            } else {
                thresholdWarning.setVisibility(View.INVISIBLE);
            }
        } else {
            thresholdWarning.setVisibility(View.INVISIBLE);
        }
    }

    private void updateNotDelivered(Integer result) {
        String msg;
        // Reset first so a null count means none pending; a count of 4 is shown as "(4)".
        notDeliveredAmount = 0;
        if (result != null) {
            notDeliveredAmount = result;
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            sb.append(result.toString());
            sb.append(")");
            msg = sb.toString();
        } else {
            msg = "0";
        }
        notDeliveredText.setText(msg);
        updateAvailableText();
        updateThresholdWarning();
    }

    private void bindProduct(Product product, InventoryProduct inv) {
        // A lookup without a product leaves every view and field untouched.
        if (product == null) {
            return;
        }
        this.product = product;
        this.inventoryItem = inv;
        String url = product.getEncodedImageUrl();
        // On a load failure a placeholder image is set, but only while the fragment still has a
        // context.
        getPicasso().load(url).into(itemImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    itemImage.setImageDrawable(ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.img_missing));
                }
            }
        });

        if (product.isAvailableForCds()) {
            noCdsIcon.setVisibility(View.GONE);
        } else {
            noCdsIcon.setVisibility(View.VISIBLE);
        }

        String priceText = NumberFormat.getCurrencyInstance(Locale.US).format(product.getPrice());
        String output = product.getFullDisplayName() + " #" + product.getDisplayPartNumber() + " " + priceText;
        // The smaller gray span starts at the part number. With name "Lip", part number "123"
        // shown as "123" and price "$5.00", output is "Lip #123 $5.00" of length 14, and start =
        // 14 - (3 + 5) - 1 = 5. That covers "123 $5.00".
        int start = output.length() - (product.getPartNumber().length() + priceText.length()) - 1;
        int end = output.length();
        SpannableString spannable = new SpannableString(output);
        spannable.setSpan(new RelativeSizeSpan(0.85F), start, end, 0);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mk_gray02)), start, end, 0);
        nameText.setText(spannable);
        updateColors();

        // A stored record resets the baseline and shown values; a record with level -1 leaves the
        // alert controls as they were.
        if (inventoryItem != null) {
            originalQuantity = inventoryItem.getQuantity();
            originalThreshold = inventoryItem.getReorderLevel();
            // Set only on the first bind, so reloads from onResume or onSaved don't move the value
            // onDestroy compares with.
            if (initialQuantity == Integer.MIN_VALUE) {
                initialQuantity = inventoryItem.getQuantity();
            }
            quantity = inventoryItem.getQuantity();
            quantityIncrementer.setTotal(inventoryItem.getQuantity());
            threshold = inventoryItem.getReorderLevel();
            if (threshold > -1) {
                savedThreshold = threshold;
                thresholdIncrementer.setTotal(threshold);
                thresholdLayout.setVisibility(View.VISIBLE);
                // If the box was unchecked, this fires checkedListener, which restores threshold
                // from savedThreshold. The save it calls is skipped because the values match the
                // baseline just set.
                lowQuantityCheck.setChecked(true);
            }
        } else {
            // Without a record only the incrementer is reset; the quantity field keeps its current
            // value.
            quantityIncrementer.setTotal(0);
        }

        // Pending counts are fetched only after a product is bound, so the available figure uses
        // the loaded quantity.
        loadPendingQuantity(productId, partNumber);
    }


    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking restores the remembered level or starts at 0. Unchecking remembers the
            // current level and sets -1, which turns the alert off in the stored record.
            if (isChecked) {
                thresholdLayout.setVisibility(View.VISIBLE);
                if (savedThreshold > -1) {
                    threshold = savedThreshold;
                } else {
                    threshold = 0;
                }
                thresholdIncrementer.setTotal(threshold);
            } else {
                thresholdLayout.setVisibility(View.INVISIBLE);
                savedThreshold = threshold;
                threshold = -1;
            }
            updateThresholdWarning();
            // getInventoryItem returns a record in every path, creating one if needed, so the new
            // level is set and saved at once.
            if (getInventoryItem() != null) {
                inventoryItem.setReorderLevel(threshold);
            }
            saveItem(getInventoryItem());
            if (callback != null) {
                callback.onInventoryChanged(getInventoryItem());
            }
        }
    };

    private Callback<Pair<Product, InventoryProduct>, Void> productListener = new SimpleCallback<Pair<Product, InventoryProduct>, Void>() {
        @Override
        public void onResult(String compositeID, Pair<Product, InventoryProduct> result) {
            // The loader stops whatever the result; a null result means the lookup failed, and an
            // error dialog with only a cancel button is shown.
            progressView.setVisibility(View.GONE);
            loader.stop();
            if (result == null) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setTitle(getString(R.string.error));
                dialog.addBodyText(getString(R.string.product_catalog_error_state_message));
                dialog.setNegativeText(getString(R.string.cancel));
                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), "TAG_INVENTORY_FETCH_PRODUCT_ERROR");
                String str = TAG;
                return;
            }

            bindProduct(result.first, result.second);
        }
    };

    private Callback<Map<String, Integer>, Void> pendingListener = new SimpleCallback<Map<String, Integer>, Void>() {
        @Override
        public void onResult(String compositeId, Map<String, Integer> result) {
            // If the map lacks this product, the previous pending amount stays and only the
            // available text is refreshed.
            if (result != null && result.containsKey(productId)) {
                updateNotDelivered(result.get(productId));
            } else {
                updateAvailableText();
            }
        }
    };

    public void setCallback(InventoryCallbackFragment.InventoryCallback newCallback) {
        callback = newCallback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        getAppSettings().trackState("EditInventory");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        productId = getArguments().getString("productId");
        partNumber = getArguments().getString("partNumber");
        boolean inScanMode = false;
        // Only an explicit scanMode of 1 enables the camera; a missing value reads as 0.
        if (getArguments().getInt("scanMode") == 1) {
            inScanMode = true;
        }
        cameraEnabled = inScanMode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inventory_detail_menu, menu);
        menu.findItem(R.id.action_camera).setVisible(cameraEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inventory_details_fragment, container, false);
        itemImage = (ImageView) rootView.findViewById(R.id.inventory_detail_item_image);
        noCdsIcon = (ImageView) rootView.findViewById(R.id.inventory_edit_nocds);
        nameText = (TextView) rootView.findViewById(R.id.inventory_detail_item_name);
        colorContainer = (LinearLayout) rootView.findViewById(R.id.inventory_item_color_container);
        colourNameText = (TextView) rootView.findViewById(R.id.inventory_item_colour_name);
        colorGrid = (ColorGridLayout) rootView.findViewById(R.id.inventory_item_color);
        quantityIncrementer = (ExpandableValueIncrementerView) rootView.findViewById(R.id.inventory_item_quantity);
        thresholdIncrementer = (ExpandableValueIncrementerView) rootView.findViewById(R.id.inventory_item_threshold);
        // No lower bound, so the quantity can go below zero.
        quantityIncrementer.setMinValue(Integer.MIN_VALUE);
        quantityIncrementer.setListener(this, LISTENER_NAME_ITEM_QUANTITY, LISTENER_NAME_ITEM_QUANTITY);
        // Both incrementers pass the quantity tag, so onTotalChanged tells the threshold apart by
        // id alone and the quantity by id and tag.
        thresholdIncrementer.setListener(this, LISTENER_NAME_ITEM_THRESHOLD, LISTENER_NAME_ITEM_QUANTITY);
        notDeliveredText = (TextView) rootView.findViewById(R.id.inventory_item_not_delivered_amount);
        availableText = (TextView) rootView.findViewById(R.id.inventory_item_available_amount);
        thresholdWarning = rootView.findViewById(R.id.inventory_item_threshold_warning);
        lowQuantityCheck = (CheckBox) rootView.findViewById(R.id.alert_low_quantity);
        thresholdLayout = (LinearLayout) rootView.findViewById(R.id.threshold_min_layout);
        // The listener also fires when bindProduct checks the box in code.
        lowQuantityCheck.setOnCheckedChangeListener(checkedListener);
        progressView = rootView.findViewById(R.id.progress_view);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Counts a feedback action only when a record was bound and the quantity ended above its
        // first bound value, e.g. 3 raised to 5.
        if (initialQuantity > Integer.MIN_VALUE && quantity > initialQuantity) {
            FeedbackPrompter.countThirdAction(TordeRioApplication.getAppContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 16908332) {
            // The up button is consumed here without navigating
            return true;
        } else if (id != R.id.inventory_edit_home_screen) {
            return super.onOptionsItemSelected(item);
        } else {
            navigateHome();
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so the shown values come from a fresh lookup
        // after returning here.
        loadItem(productId, partNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Writes the current fields into the record before the last save; saveItem still skips it
        // if nothing changed.
        if (inventoryItem != null) {
            inventoryItem.setQuantity(quantity);
            inventoryItem.setReorderLevel(threshold);
            saveItem(inventoryItem);
        } else if (notDeliveredAmount > 0) {
            getInventoryItem();
            // A newly created item has never been stored, so its baseline must not match it.
            originalQuantity = Integer.MIN_VALUE;
            saveItem(inventoryItem);
        }
        super.onStop();
    }

    @Override
    public void onTotalChanged(String id, String tag, int total) {
        // Set on every change from either incrementer, before the branch below.
        getActivity().getIntent().putExtra("ARG_NEED_INV_SYNC", true);
        if (LISTENER_NAME_ITEM_THRESHOLD.equals(id)) {
            threshold = total;
            getInventoryItem().setReorderLevel(total);
        } else if (LISTENER_NAME_ITEM_QUANTITY.equals(id) && LISTENER_NAME_ITEM_QUANTITY.equals(tag)) {
            getAppSettings().trackAction("InventoryItemAdded");
            quantity = total;
            getInventoryItem().setQuantity(total);
            updateAvailableText();
        }
        updateThresholdWarning();
        // Each change is saved at once; the baseline check drops saves that only restore the
        // stored values.
        saveItem(getInventoryItem());
        if (callback != null) {
            callback.onInventoryChanged(getInventoryItem());
        }
    }

    @Override
    public void onExpansionChanged(boolean expanded, int total, String id, String tag) {
    }

    @Override
    public void onPreorderRequested(String id, String tag) {
    }

    public void onSaved(boolean success) {
        // A failed save leaves the screen as it is; success reloads the product and asks the
        // callback to refresh.
        if (success) {
            loadItem(productId, partNumber);
            if (callback != null) {
                callback.onRefreshRequested();
            }
        }
    }
}
