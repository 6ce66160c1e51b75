/*
 * Shows one order item as a row and passes the user's actions on to a single
 * OrderDetailsItemListener. The layout is inflated once at construction. bindOrderItem fills in
 * the name, shade, part number, price, quantity and delivered state, and stores the product id and
 * part number that every later callback reports. Call bindOrderItem before setInventory, because
 * setInventory decides visibility from the product stored by the last bind. Expanding or
 * collapsing the quantity incrementer fades between the remove button and the delivered checkbox.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.inventory.model.InventoryCounter;
import app.model.Product;
import app.order.model.OrderItem;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.ExpandableValueIncrementerView;
import com.torderio.marykayandroid.core.ui.UiUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class OrderDetailsOrderItemView extends LinearLayout implements ExpandableValueIncrementerView.IncrementListener {
	/**
	 * Fixed to the US locale, so prices format the same whatever the device locale is; the single
	 * instance is shared by all rows.
	 */
	private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

	private TextView productName;
	private TextView totalPrice;
	private ImageView productImage;
	private ImageView customPriceIndicator;
	private ExpandableValueIncrementerView quantityIncrementer;
	private TextView removeButton;
	private CheckBox deliveredCheckBox;
	private TextView inventoryCount;
	private View inventoryThresholdWarning;
	private ImageView cdsNotAvailableBadge;
	/**
	 * Holds the product of the last bound item, not the OrderItem itself, and is null when that
	 * item had no product.
	 */
	private Product orderItem;

	/**
	 * Copied from the last bound item; callbacks fired before the first bind report null ids.
	 */
	private String productId;
	private String partNumber;

	private OrderDetailsItemListener listener;

	/**
	 * Decides whether collapsing the incrementer brings the delivered checkbox back or only fades
	 * out the remove button.
	 */
	private boolean deliveryEnabled = true;

	public interface OrderDetailsItemListener {
		void onRemoveClicked(String productId, String partNumber);

		void onInventoryClicked(String productId, String partNumber);

		void onQuantityChanged(String productId, String partNumber, int quantity);

		void onDeliveredChanged(String productId, String partNumber, boolean delivered);
	}

	public OrderDetailsOrderItemView(Context context) {
		super(context);
		initViews(context);
	}

	public OrderDetailsOrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public OrderDetailsOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void showMissingInventoryItem() {
		inventoryCount.setVisibility(GONE);
		productName.setText(getContext().getString(R.string.order_details_missing_inventory_item));
	}

	private void initViews(final Context context) {
		context.getApplicationContext();

		// Attaching to this layout puts the inflated children directly under it, which is what
		// lets the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.order_details_product_view, this, true);

		productImage = findViewById(R.id.order_details_product_image);
		productName = findViewById(R.id.order_details_product_name);
		totalPrice = findViewById(R.id.order_details_product_total_price);
		customPriceIndicator = findViewById(R.id.order_details_product_custom_price_indicator);
		quantityIncrementer = findViewById(R.id.order_details_product_quantity_incrementer);
		// No ids are handed to the incrementer, so its callbacks use this view's own productId and
		// partNumber fields instead.
		quantityIncrementer.setListener(this, null, null);
		// Keeps the incrementer from going below a quantity of one.
		quantityIncrementer.setMinValue(1);
		removeButton = findViewById(R.id.order_details_product_action_remove);
		deliveredCheckBox = findViewById(R.id.order_details_product_action_mark_delivered);

		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onRemoveClicked(productId, partNumber);
				}
			}
		});

		inventoryCount = findViewById(R.id.inventory_count);

		inventoryCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onInventoryClicked(productId, partNumber);
				}
			}
		});

		inventoryThresholdWarning = findViewById(R.id.inventory_item_threshold_warning);
		cdsNotAvailableBadge = findViewById(R.id.cds_not_available_badge);
	}

	/**
	 * True when there is no product or its display name is blank; either case shows the
	 * missing-item text.
	 */
	private boolean isItemEmpty(Product orderItem) {
		if (orderItem == null) {
			return true;
		}
		if (TextUtils.isEmpty(orderItem.getFullDisplayName())) {
			return true;
		}
		return false;
	}

	public void bindOrderItem(OrderItem orderItem, boolean skipAnimation) {
		productId = orderItem.getProductId();
		partNumber = orderItem.getPartNumber();

		// The old listener is removed before restoring the bound state, so setChecked does not
		// report a delivered change that the user never made.
		deliveredCheckBox.setOnCheckedChangeListener(null);
		deliveredCheckBox.setChecked(orderItem.isHasBeenDelivered());
		// The ids are read from the fields when the event fires, so a recycled row reports the
		// item it currently shows.
		deliveredCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (null != listener) {
					listener.onDeliveredChanged(productId, partNumber, isChecked);
				}
			}
		});

		this.orderItem = orderItem.getProduct();


		if (orderItem.getProduct() != null) {

			inventoryCount.setVisibility(VISIBLE);

			String productTypeAndItemNumber = " #" + orderItem.getProduct().getDisplayPartNumber();

			if (!TextUtils.isEmpty(orderItem.getProduct().getShadeName())) {
				productTypeAndItemNumber = " " + orderItem.getProduct().getShadeName() + " #" + orderItem.getProduct().getDisplayPartNumber();
			}

			Spanned productTypeAndItemNumberSpanned = Html.fromHtml(productTypeAndItemNumber);
			Spanned productNameWithProductTypeAndItemNumberSpanned = Html.fromHtml(orderItem.getProduct().getFullDisplayName() + productTypeAndItemNumber);

			// The offsets are measured after HTML parsing, because parsing can change lengths; the
			// styled range is the last N characters, where N is the parsed suffix length, e.g. a
			// parsed text of 18 characters with a suffix of 9 gives the range 9 to 18.
			int start = productNameWithProductTypeAndItemNumberSpanned.length() - productTypeAndItemNumberSpanned.length();
			int end = productNameWithProductTypeAndItemNumberSpanned.length();

			SpannableString productNameFormatted = new SpannableString(productNameWithProductTypeAndItemNumberSpanned);
			// The shade and part-number suffix is drawn at 75% size and, below, in gray.
			productNameFormatted.setSpan(new RelativeSizeSpan(.75f), start, end, 0);

			productNameFormatted.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mk_gray02)), start, end, 0);

			productName.setText(productNameFormatted);

			// The badge is shown only when the product reports isCdsAvailable as false.
			cdsNotAvailableBadge.setVisibility(orderItem.getProduct().isCdsAvailable() ? GONE : VISIBLE);
		}

		// Runs after the product branch, so a blank display name overrides the formatted name; a
		// null product lands here too.
		if (isItemEmpty(this.orderItem)) {
			showMissingInventoryItem();
		}

		// Reset on every bind so a reused row does not keep the indicator from an earlier item.
		customPriceIndicator.setVisibility(INVISIBLE);

		// A value of -1 means no custom price. A custom price is shown with the indicator only if
		// a product exists and the price differs from the product's own price, e.g. custom 12
		// against a product price of 15. A custom price with no product falls through to zero.
		if (orderItem.getCustomOrderItemPrice() != -1 &&
				(orderItem.getProduct() != null && orderItem.getCustomOrderItemPrice() != orderItem.getProduct().getPrice())) {
			totalPrice.setText(currencyFormat.format(orderItem.getCustomOrderItemPrice()));
			customPriceIndicator.setVisibility(VISIBLE);
		} else if (orderItem.getProduct() != null) {
			totalPrice.setText(currencyFormat.format(orderItem.getProduct().getPrice()));
		} else {
			totalPrice.setText(currencyFormat.format(0L));
		}

		// With skipAnimation the row is collapsed at once and the remove button hidden, instead of
		// animating.
		if (skipAnimation) {
			quantityIncrementer.collapse();

			removeButton.setVisibility(GONE);
		}

		//Set the quantity
		quantityIncrementer.setTotal(orderItem.getQuantity());
	}

	public ImageView getProductImage() {
		return productImage;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Hiding the remove button here means a reattached row starts without it.
		removeButton.setVisibility(GONE);
	}

	@Override
	public void onExpansionChanged(boolean expanded, int totalValue, String orderId, String itemId) {
		if (expanded) {
			UiUtils.crossFade(200L, removeButton, deliveredCheckBox, null);
		} else {
			if (deliveryEnabled) {
				UiUtils.crossFade(200L, deliveredCheckBox, removeButton, null);
			} else {
				UiUtils.fadeOut(200L, removeButton);
			}
		}
	}

	@Override
	public void onTotalChanged(String orderId, String itemId, int total) {
		if (null != listener) {
			listener.onQuantityChanged(this.productId, this.partNumber, total);
		}
	}

	@Override
	public void onPreorderRequested(String orderId, String itemId) {
		// Nothing to do here
	}

	public void setDeliveryEnabled(boolean deliveryEnabled) {
		this.deliveryEnabled = deliveryEnabled;

		if (!deliveryEnabled) {
			deliveredCheckBox.setVisibility(GONE);
		} else {
			deliveredCheckBox.setVisibility(VISIBLE);
		}
	}

	/**
	 * inventoryCounter must be non-null. The count is hidden for an empty item, and the threshold
	 * warning is shown whenever the counter reports isValid.
	 */
	public void setInventory(InventoryCounter inventoryCounter) {

		if (isItemEmpty(this.orderItem)) {
			inventoryCount.setVisibility(View.GONE);
		} else {
			inventoryCount.setVisibility(VISIBLE);
			inventoryCount.setText(inventoryCounter.getDisplayQuantity());
		}

		int inventoryThresholdWarningVisibility = inventoryCounter.isValid() ?
				VISIBLE : GONE;
		inventoryThresholdWarning.setVisibility(inventoryThresholdWarningVisibility);
	}

	public void setListener(OrderDetailsItemListener listener) {
		this.listener = listener;
	}

	public void setPriceEnabled(final boolean enabled) {
		totalPrice.setEnabled(enabled);
	}

	public void setPriceOnClickListener(OnClickListener listener) {
		// Guarded, so a call that comes before the views are found does nothing instead of
		// failing.
		if (totalPrice != null) {
			totalPrice.setOnClickListener(listener);
		}
	}

	public void setQuantityEnabled(boolean enabled) {
		quantityIncrementer.setEnabled(enabled);
	}

	public void setQuantityExpansionEnabled(boolean enabled) {
		if (quantityIncrementer != null) {
			quantityIncrementer.setExpansionEnabled(enabled);
		}
	}
}
