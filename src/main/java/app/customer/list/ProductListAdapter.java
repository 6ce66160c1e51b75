/*
 * Shows a flat RecyclerView list of catalog group headers and product rows. Expanding a header
 * splices that group's products into the backing list right after it, and collapsing removes them
 * again. The single items list decides both the view type at each position and what
 * onBindViewHolder binds, so any edit to getItems() has to be matched by a notify call. Each
 * product row's quantity control reports changes through OrderChangeListener. With an Order set,
 * rows show that order's quantities, and CDS orders disable products not available for CDS; with
 * no Order set, rows are in preorder mode.
 */
package app.customer.list;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.CustomerProduct;
import app.model.Product;
import app.model.ProductGroup;
import app.order.model.Order;
import app.order.model.OrderItem;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.ExpandableValueIncrementerView;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every product row to print a CustomerProduct date as month/day/year in the
     * application locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", TordeRioApplication.getLocale());
    /**
     * Set in onAttachedToRecyclerView; header clicks use it to read the header's current layout
     * position and the layout manager.
     */
    private RecyclerView recyclerView;
    /**
     * Holds ProductGroup headers and CustomerProduct rows in display order; an expanded group's
     * products sit directly after its header.
     */
    private List<ListItem> items;
    /**
     * The order being edited, or null; null puts product rows in preorder mode, non-null in order
     * mode showing the quantities this order holds.
     */
    private Order catalogManager;
    private Picasso picasso;
    private OrderChangeListener orderListener;


    public ProductListAdapter(Picasso picasso, OrderChangeListener orderChangeListener) {
        this.picasso = picasso;
        this.orderListener = orderChangeListener;
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each ListItem names its own view type: 0 for a header, 1 for a product row, matching the
        // holder VIEW_TYPE constants.
        return items.get(position).getViewType();
    }

    /**
     * Needs at least one item, or items.get(0) throws. Only a group header in first place is
     * opened, and all its products go in from index 1, with no change notification sent.
     */
    public void expandHeader() {
        if (items.get(0) instanceof ProductGroup) {
            ((ProductGroup) items.get(0)).setExpanded(true);
            items.addAll(1, ((ProductGroup) items.get(0)).getProducts());
        }
    }

    /**
     * Returns the live backing list, not a copy; header clicks edit it through this method.
     */
    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Only the change from no order to an order triggers a full rebind; replacing or clearing the
     * order just stores it, so rows already on screen keep their state until next bound.
     */
    public void setCatalogManager(Order order) {
        if (catalogManager == null && order != null) {
            // If we just added a manager to this adapter, update everything to account for it.
            catalogManager = order;
            notifyDataSetChanged();
        } else {
            this.catalogManager = order;
        }
    }

    /**
     * Keeps the caller's list object itself and rebinds every row.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        // The application context is used for the gray color and the fallback drawable.
        Context context = holder.itemView.getContext().getApplicationContext();
        final ListItem item = items.get(position);
        switch (viewType) {
            case CatalogHeaderViewHolder.VIEW_TYPE:
                final CatalogHeaderViewHolder catalogHeaderViewHolder = (CatalogHeaderViewHolder) holder;
                final ProductGroup productGroup = (ProductGroup) item;
                catalogHeaderViewHolder.titleView.setText(productGroup.getName());
                UiUtils.updateExpandableHeader(catalogHeaderViewHolder.headerView, productGroup.isExpanded());

                // Set on every bind, so the click always acts on the group last bound to this
                // holder.
                catalogHeaderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!productGroup.isExpanded()) {
                            productGroup.setExpanded(true);
                            UiUtils.updateExpandableHeader(catalogHeaderViewHolder.headerView, productGroup.isExpanded());
                            // Uses the view's current layout position, not the bind-time position,
                            // because opening or closing groups above may have shifted this header
                            // since it was bound. For example, if a group above has since opened 3
                            // rows, a header bound at 4 now sits at 7, and products go in from 8.
                            int start = recyclerView.getChildLayoutPosition(catalogHeaderViewHolder.itemView) + 1;
                            List<CustomerProduct> toAdd = new ArrayList<>();
                            // Only entries whose Product is non-null are inserted; a product row
                            // with a null Product would bind nothing.
                            for (CustomerProduct customerProduct : productGroup.getProducts()) {
                                Product product = customerProduct.getProduct();
                                if (product != null) {
                                    toAdd.add(customerProduct);
                                }
                            }

                            getItems().addAll(start, toAdd);
                            // Scrolls the first new product to the top of the viewport, skipped
                            // when the group added nothing.
                            if (toAdd.size() > 0) {
                                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(start, 0);
                            }
                            // Sent after the list edit so the adapter's count matches the list; a
                            // count of zero inserts nothing.
                            notifyItemRangeInserted(start, toAdd.size());
                        } else {
                            // pos tracks the list index as the iterator walks the whole list from
                            // the start.
                            int pos = 0;
                            final int startPos = recyclerView.getChildLayoutPosition(catalogHeaderViewHolder.itemView) + 1;
                            productGroup.setExpanded(false);
                            UiUtils.updateExpandableHeader(catalogHeaderViewHolder.headerView, productGroup.isExpanded());
                            Iterator<ListItem> iterator = getItems().iterator();
                            while (iterator.hasNext()) {
                                iterator.next();
                                // Drops the getProducts().size() entries right after the header,
                                // e.g. header at 5 with 3 products removes indexes 6, 7 and 8.
                                if (pos >= startPos && pos < startPos + productGroup.getProducts().size()) {
                                    iterator.remove();
                                }
                                pos++;
                            }
                            // Uses the same start and count as the removal loop above.
                            notifyItemRangeRemoved(startPos, productGroup.getProducts().size());

                        }
                    }
                });
                break;
            case ProductViewHolder.VIEW_TYPE:
                final CustomerProduct customerProduct = (CustomerProduct) item;
                final ProductViewHolder productViewHolder = (ProductViewHolder) holder;
                final Product product = customerProduct.getProduct();
                // When getProduct() is null, nothing on the row is rebound.
                if (product != null) {
                    productViewHolder.bindName(context, product);
                    productViewHolder.bindPrice(product.getPrice());
                    productViewHolder.updateCdsBadge(product);
                    // Spaces in the image URL become %20 before loading; other characters pass
                    // through unchanged.
                    productViewHolder.loadImage(context, customerProduct.getProduct().getImageUrl().replaceAll(" ", "%20"));
                    productViewHolder.bindDate(customerProduct);
                    // Collapsing and zeroing first resets a recycled row, so the preorder branch
                    // below, which does not set a total, shows 0.
                    productViewHolder.quantityView.collapse();
                    productViewHolder.quantityView.setTotal(0);

                    // The listener carries this row's product id and part number; the CDS flag
                    // comes from the product captured at bind time.
                    productViewHolder.quantityView.setListener(new ExpandableValueIncrementerView.IncrementListener() {
                        @Override
                        public void onExpansionChanged(boolean expanded, int total, String productId, String partNumber) {
                        }

                        @Override
                        public void onTotalChanged(String productId, String partNumber, int total) {
                            orderListener.onOrderChanged(productId, partNumber, total, product.isAvailableForCds());
                        }

                        @Override
                        public void onPreorderRequested(String productId, String partNumber) {
                            // A preorder request is reported as a total of 1.
                            orderListener.onOrderChanged(productId, partNumber, 1, product.isAvailableForCds());
                        }
                    }, product.getProductId(), product.getPartNumber());

                    if (catalogManager != null) {
                        productViewHolder.quantityView.setDisplayState(ExpandableValueIncrementerView.DisplayState.ORDER);
                        // For a CDS order, a product not available for CDS is disabled and shows
                        // 0. Any other product shows the quantity the order holds for the same
                        // product id and part number, or 0 if there is none.
                        if (catalogManager.getOrderType() == Order.OrderType.CDS && !product.isAvailableForCds()) {
                            productViewHolder.quantityView.setEnabled(false);
                            productViewHolder.quantityView.setTotal(0);
                        } else {
                            productViewHolder.quantityView.setEnabled(true);
                            if (catalogManager != null) {
                                OrderItem item1 = catalogManager.findItem(product.getProductId(), product.getPartNumber());
                                if (item1 == null) {
                                    productViewHolder.quantityView.setTotal(0);
                                } else {
                                    productViewHolder.quantityView.setTotal(item1.getQuantity());
                                }
                            }
                        }
                    } else {
                        // Without an order, the control is always enabled and keeps the 0 total
                        // set above.
                        productViewHolder.quantityView.setDisplayState(ExpandableValueIncrementerView.DisplayState.PREORDER);
                        productViewHolder.quantityView.setEnabled(true);
                    }

                    // A divider shows only when the next row is also a product, so the last
                    // product of a group and the last row in the list have none.
                    if (position + 1 < getItemCount() && getItemViewType(position + 1) == ProductViewHolder.VIEW_TYPE) {
                        productViewHolder.divider.setVisibility(View.VISIBLE);
                    } else {
                        productViewHolder.divider.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case ProductViewHolder.VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_product_item, parent, false);
                return new ProductViewHolder(view);
            case CatalogHeaderViewHolder.VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);
                return new CatalogHeaderViewHolder(view);
        }
        // Any view type other than 0 or 1 yields null.
        return null;
    }

    /**
     * Receives the new total each time a row's quantity changes, or 1 on a preorder request, plus
     * whether the product is available for CDS.
     */
    public interface OrderChangeListener {
        void onOrderChanged(String productId, String partNumber, int total, boolean availableForCds);
    }

    /**
     * The value returned picks which holder and layout the entry gets.
     */
    public interface ListItem {
        int getViewType();

    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public static final int VIEW_TYPE = 1;
        private ImageView image;
        private TextView dateView;
        private TextView nameView;
        private TextView priceView;
        private ExpandableValueIncrementerView quantityView;
        private View noCdsBadge;
        private View divider;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.catalog_item_image);
            dateView = (TextView) itemView.findViewById(R.id.catalog_item_date);
            nameView = (TextView) itemView.findViewById(R.id.catalog_item_name);
            priceView = (TextView) itemView.findViewById(R.id.catalog_item_price);
            quantityView = (ExpandableValueIncrementerView) itemView.findViewById(R.id.item_order_total);
            noCdsBadge = itemView.findViewById(R.id.no_cds_badge);
            divider = itemView.findViewById(R.id.divider);
        }

        public void loadImage(final Context context, String imageUrl) {
            // Clears the image first so a recycled row does not show its previous product's
            // picture while the new one loads.
            image.setImageResource(android.R.color.transparent);
            picasso.load(imageUrl).into(image, new com.squareup.picasso.Callback() {
                @Override
                public void onError(Exception e) {
                    // On a failed load the missing-image drawable is shown; success needs no
                    // action because Picasso has already set the image.
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_missing));
                }

                @Override
                public void onSuccess() {
                }
            });
        }

        /**
         * The badge shows only for a product that is not available for CDS and has no shade group
         * name.
         */
        public void updateCdsBadge(Product product) {
            if (!product.isAvailableForCds() && product.getShadeGroupName() == null) {
                noCdsBadge.setVisibility(View.VISIBLE);
            } else {
                noCdsBadge.setVisibility(View.GONE);
            }
        }

        public void bindDate(CustomerProduct customerProduct) {
            if (customerProduct.hasDate()) {
                // getDate() is passed to new Date(long), so it is read as epoch milliseconds.
                dateView.setText(dateFormat.format(new Date(customerProduct.getDate())));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        /**
         * Builds "Name (Shade) #Part", or "Name #Part" when the shade name is empty, then styles
         * the trailing "#Part".
         */
        public void bindName(Context context, Product product) {
            String name;
            if (!TextUtils.isEmpty(product.getShadeName())) {
                name = product.getFullDisplayName() + " (" + product.getShadeName() + ") #" + product.getDisplayPartNumber();
            } else {
                name = product.getFullDisplayName() + " #" + product.getDisplayPartNumber();
            }

            // The span starts at the "#"; e.g. "Lip Gloss #123" has length 14, so start is 14 - 3
            // - 1 = 10, the index of "#".
            int startIndex = name.length() - product.getDisplayPartNumber().length() - 1;
            int endIndex = name.length();
            SpannableString namePartsSpannable = new SpannableString(name);
            // The "#Part" tail is drawn at 75% size and in gray.
            namePartsSpannable.setSpan(new RelativeSizeSpan(.75f), startIndex, endIndex, 0);
            namePartsSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mk_gray02)), startIndex, endIndex, 0);
            nameView.setText(namePartsSpannable);
        }

        public void bindPrice(double price) {
            // Always US currency format whatever the device locale, e.g. 12.5 shows as $12.50.
            priceView.setText(NumberFormat.getCurrencyInstance(Locale.US).format(price));
        }
    }

    public class CatalogHeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Header view type; it must differ from ProductViewHolder.VIEW_TYPE for getItemViewType to
         * tell the rows apart.
         */
        public static final int VIEW_TYPE = 0;
        private TextView titleView;
        private View headerView;

        public CatalogHeaderViewHolder(View itemView) {
            super(itemView);
            // The whole row is the header view passed to updateExpandableHeader.
            headerView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.header_text);
        }
    }

}
