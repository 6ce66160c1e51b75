/*
 * Shows catalog products as RecyclerView rows and reports taps to a TextCallback. setProducts
 * drops a product whose name matches an earlier kept shade-group-only product, sorts the rest by
 * display name ignoring case, and swaps in the inventory counters that onBindViewHolder reads,
 * keyed by product id. Each bind loads the image through Picasso, first from cache and then from
 * the network, fills in the name and US-dollar price, and sets up the inventory area. Both tap
 * paths send "productId%partNumber": a row tap goes through onTextSubmitted and an inventory-area
 * tap through onTextChanged. updateBadges refreshes existing counters in place between full
 * reloads.
 */
package app.catalog.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.TextCallback;
import app.inventory.model.InventoryCounter;
import app.model.Product;

import com.torderio.marykayandroid.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatalogItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public class CatalogItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout inventoryContainer;
        private TextView inventoryCount;
        private ImageView image;
        private TextView name;
        private TextView price;
        private View noCdsBadge;
        private View thresholdWarning;

        public CatalogItemViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.catalog_item_image);
            name = (TextView) view.findViewById(R.id.catalog_item_name);
            price = (TextView) view.findViewById(R.id.catalog_item_price);
            noCdsBadge = view.findViewById(R.id.badge_no_cds);

            thresholdWarning = view.findViewById(R.id.inventory_item_threshold_warning);
            inventoryCount = (TextView) view.findViewById(R.id.inventory_count);
            inventoryContainer = (LinearLayout) view.findViewById(R.id.inventory_container);
        }
    }

    private List<Product> items;
    /**
     * Inventory counters keyed by product id; a row shows a count only when its product id is a
     * key here. setProducts replaces the whole map, and updateBadges overwrites entries already in
     * it.
     */
    private Map<String, InventoryCounter> badges;

    private TextCallback listener;
    private Picasso picasso;

    public CatalogItemsAdapter(TextCallback listener, Picasso picasso, int columns) {
        this.listener = listener;
        items = new ArrayList<>();
        badges = new HashMap<>();
        this.picasso = picasso;
    }

    private Product getItem(int i) {
        return items.get(i);
    }

    /**
     * Keeps input order and checks each product against every product kept so far. The result
     * depends on order: a shade-group-only "Lip Gloss" followed by a plain "lip gloss" keeps only
     * the first, but in the reverse order both stay, because the kept plain product is not
     * shade-group-only.
     */
    private List<Product> removeDuplicates(List<Product> productList) {

        // Skip a product whose name matches an already kept shade-group-only product.

        List<Product> withoutDuplicates = new ArrayList<>();
        for(int i = 0; i < productList.size(); i++) {
            boolean proceed = true;
            Product product = productList.get(i);
            for (int j = 0; j < withoutDuplicates.size(); j++) {
                Product containedProduct = withoutDuplicates.get(j);

                if (containedProduct.isShadeGroupOnly() && product.getFullDisplayName().equalsIgnoreCase(containedProduct.getFullDisplayName())) {
                    proceed = false;
                }
            }
            if (proceed) {
                withoutDuplicates.add(product);
            }
        }
        return withoutDuplicates;
    }

    /**
     * Called only for rows whose product id is a key in badges. It returns without touching the
     * row when both ids are empty. The lookup uses the product id alone; the part number only goes
     * into the tag.
     */
    private void bindBadge(final CatalogItemViewHolder itemViewHolder, String productId, String partNumber) {

        if(TextUtils.isEmpty(productId) && TextUtils.isEmpty(partNumber)) {
            return;
        }

        InventoryCounter badge = badges.get(productId);

        if(badge != null) {
            String inventoryCount = badge.getDisplayQuantity();

            itemViewHolder.inventoryCount.setText(inventoryCount);
            itemViewHolder.inventoryCount.setVisibility(View.VISIBLE);
            itemViewHolder.thresholdWarning.setVisibility(badge.isValid() ? View.VISIBLE : View.GONE);
            // The tag carries both ids for the click handler below: product id P1 and part number
            // 10-01 give "P1%10-01".
            itemViewHolder.inventoryContainer.setTag(productId + '%' + partNumber);

            itemViewHolder.inventoryContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reads the tag at tap time instead of capturing the ids, so once
                    // onBindViewHolder clears the tag on a recycled row, a listener left from an
                    // earlier binding sends nothing.
                    if (view.getTag() != null) {
                        listener.onTextChanged((String) view.getTag());
                    }
                }
            });
        } else {
            itemViewHolder.inventoryCount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final CatalogItemViewHolder itemViewHolder = (CatalogItemViewHolder)holder;
        final Product product = getItem(i);

        // Only spaces are percent-encoded, so "img/lip gloss.png" becomes "img/lip%20gloss.png".
        final String imageUrl = product.getImageUrl().replaceAll(" ", "%20");

        RequestCreator rq = picasso.load(imageUrl);
        // The first attempt uses NetworkPolicy.OFFLINE, so Picasso serves only what its caches
        // hold. The error callback retries the same URL with the default policy, and if that also
        // fails it shows img_missing.
        rq.networkPolicy(NetworkPolicy.OFFLINE);

        rq.into(itemViewHolder.image, new Callback() {
            @Override
            public void onError(Exception e) {
                picasso.load(imageUrl).into(itemViewHolder.image, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        itemViewHolder.image.setImageDrawable(ContextCompat.getDrawable(itemViewHolder.image.getContext().getApplicationContext(), R.drawable.img_missing));
                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            }
            @Override
            public void onSuccess() {
            }
        });

        itemViewHolder.name.setText(product.getFullDisplayName());
        // Uses the US locale whatever the device locale is, so a price of 12.5 shows as "$12.50".
        itemViewHolder.price.setText(NumberFormat.getCurrencyInstance(Locale.US).format(product.getPrice()));

        // A product in a shade group never shows the no-CDS badge, even when it is not available
        // for CDS.
        if(product.isAvailableForCds() || product.getShadeGroupName() != null) {
            itemViewHolder.noCdsBadge.setVisibility(View.GONE);
        }
        else {
            itemViewHolder.noCdsBadge.setVisibility(View.VISIBLE);
        }

        // Set on every bind so the listener captures this position's product and not the one the
        // recycled holder showed before.
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTextSubmitted(product.getProductId() + '%' + product.getPartNumber());
            }
        });

        // Shade-group-only products have no inventory area; every other product shows one, with or
        // without a count.
        if(!product.isShadeGroupOnly()) {
            itemViewHolder.inventoryContainer.setVisibility(View.VISIBLE);

            if(product.isAvailableForCds()) {
                itemViewHolder.inventoryCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inventory_pink, 0, 0, 0);
            }

            // Without a counter key, the count, warning and tag are all reset, so a recycled row
            // carries nothing over.
            if (badges.containsKey(product.getProductId())) {
                bindBadge(itemViewHolder, product.getProductId(), product.getPartNumber());
            } else {
                itemViewHolder.inventoryCount.setVisibility(View.GONE);
                itemViewHolder.thresholdWarning.setVisibility(View.GONE);
                itemViewHolder.inventoryContainer.setTag(null);
            }
        } else {
            itemViewHolder.inventoryContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;

        view = LayoutInflater.from(parent.getContext().getApplicationContext()).inflate(R.layout.catalog_items_list_item, parent, false);

        holder = new CatalogItemViewHolder(view);

        return holder;
    }

    public void setProducts(List<Product> items, Map<String, InventoryCounter> badges) {

        // removeDuplicates returns a new list, so the sort below reorders that list and leaves the
        // caller's list as it was.
        items = removeDuplicates(items);

        // The caller's map is kept by reference, so updateBadges later writes into that same map.
        this.badges = badges;
        this.items = items;

        Collections.sort(this.items, new Comparator<Product>() {
            @Override
            public int compare(Product product1, Product product2) {
                return product1.getFullDisplayName().compareToIgnoreCase(product2.getFullDisplayName());
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Changes only keys that already map to a non-null counter and ignores new keys. With current
     * {"a": c1} and incoming {"a": c2, "b": c3}, the map becomes {"a": c2}. Before the first
     * setProducts the map is the constructor's empty one, so nothing changes, but the rows are
     * still rebound.
     */
    public void updateBadges(Map<String, InventoryCounter> badges) {
        for(String key: badges.keySet()) {
            if(this.badges.get(key) != null) {
                this.badges.put(key, badges.get(key));
            }
        }
        notifyDataSetChanged();
    }
}
