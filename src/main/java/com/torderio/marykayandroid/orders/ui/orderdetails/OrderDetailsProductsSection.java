/*
 * Shows an order's products section: a header with the unit count and an action button, one row
 * per order item, add-product buttons, and a row offering free samples or a free gift. bindViews
 * must run first, because it looks up the views that every later call uses. bindOrder then stores
 * the order and its ineligible promotions, removes rows whose items left the order, and builds or
 * refreshes the rest through bindOrderItems. Row callbacks, dialogs and click listeners read that
 * stored state, change the Order model, and then either call fragment.saveOrder or call bindOrder
 * again to show the unchanged model.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.inventory.model.InventoryCounter;
import app.order.model.Order;
import app.order.model.OrderItem;
import app.order.model.Promotion;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.catalog.ui.CatalogItemsActivity;
import com.torderio.marykayandroid.catalog.ui.CatalogSectionsActivity;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerProductsActivity;
import com.torderio.marykayandroid.customers.ui.CustomerProductsFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;
import com.torderio.marykayandroid.orders.ui.OrderDetailsOrderItemView;
import com.torderio.marykayandroid.orders.ui.ValueSetterActivity;
import com.torderio.marykayandroid.packagescan.ui.PackageScanActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderDetailsProductsSection extends BaseOrderSection implements
    OrderDetailsOrderItemView.OrderDetailsItemListener {

  /**
   * Promotions passed to the last bindOrder call, which may be null. Later callbacks read them to
   * find gift lines whose threshold or match state changes.
   */
  private List<Promotion> ineligibleLines;
  /**
   * Back-stack name used when the customer products fragment replaces the right pane on tablets.
   */
  public String customerProductsBackStackTag = "fragTransactionShowCustomerProducts";
  /**
   * Last promotion found in bindOrder whose threshold the order meets and which the order does not
   * yet match. The gift click listener adds its product and treats null as no gift available.
   */
  private Promotion giftLine;
  private View headerView;
  private View headerActionContainer;
  private TextView headerActionButton;
  private TextView headerText;
  private LinearLayout productsSectionContainer;
  private LinearLayout productsListContainer;
  private View samplesAndGiftContainer;
  private View addProductButtonContainer;
  private View addCustomerProductsButton;
  private View addProductScanButton;
  private View addCatalogButton;
  private View freeSamplesRow;
  private View giftWithPurchaseRow;
  private TextView freeSamplesLink;
  private TextView giftWithPurchaseLink;

  public OrderDetailsProductsSection(OrderDetailFragment fragment) {
    super(fragment);
  }

  /**
   * Asks whether to add the gift product from giftLine, or shows an error dialog when there is no
   * gift line or product.
   */
  private View.OnClickListener giftWithPurchaseClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (giftLine == null || giftLine.getProduct() == null) {
        fragment.showErrorDialogWithListener(
            getString(R.string.order_details_gift_not_available_dialog_title),
            getString(R.string.order_details_gift_not_available_dialog_message),
            "giftWithPurchaseNotAvailableDialogFrag"
        , null);
        return;
      }
      // Builds a confirm dialog whose body names the gift product; only the positive result
      // changes the order.
      final MessageDialogFragment dialog = new MessageDialogFragment();
      dialog.setTitle(getString(R.string.order_details_gift_reminder_dialog_title));
      dialog.addBodyText(getFormattedString(R.string.order_details_gift_reminder_dialog_message,
          giftLine.getProduct().getFullDisplayName()));
      dialog.setNegativeText(getString(R.string.dont_add));
      dialog.setPositiveText(getString(R.string.add));
      dialog.setResultListener(new MessageDialogFragment.ResultListener() {
        @Override
        public void onDialogResult(MessageDialogFragment.DialogResult result) {
          // The gift goes in as a single undelivered unit with a zero total, linked to its
          // promotion id. Saving lets the fragment rebind, which drops the gift row once the order
          // matches the promotion.
          if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
            // add the gift to the order
            OrderItem item = new OrderItem();
            item.setHasBeenDelivered(false);
            item.setProductId(giftLine.getProduct().getProductId());
            item.setPartNumber(giftLine.getProduct().getPartNumber());
            item.setProduct(giftLine.getProduct());
            item.setQuantity(1);
            item.setTotal(0);
            item.setPromotionId(giftLine.getPromotionId());
            order.addItem(item);
            fragment.saveOrder();
          } else {
            dialog.dismiss();
          }
        }
      });
      dialog.show(fragment.getFragmentManager(), "giftWithPurchaseDialogFrag");
    }
  };

  /**
   * Opens an action sheet that marks every item delivered; it does nothing once the order is fully
   * delivered.
   */
  private View.OnClickListener markDeliveredClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (order.getDeliveryStatus() == Order.DeliveryStatus.FULLY_DELIVERED) {
        return;
      }

      BottomSheet.Builder builder = new BottomSheet.Builder(
          fragment.getActivity());
      builder.sheet(R.menu.order_details_mark_delivered_action_sheet).listener(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case R.id.action_mark_delivered:

                  // For inventory orders, inventory items are reloaded before every item is
                  // flagged delivered and the order is saved.
                  if (order.getOrderType() == Order.OrderType.INVENTORY) {
                    fragment.reloadInventoryItems();
                  }
                  order.setAllItemsDelivered(true);
                  fragment.saveOrder();
                  break;
                // Any other sheet entry only closes the sheet.
                default:
                  dialog.dismiss();
                  break;
              }
            }
          });
      builder.show();
    }
  };

  /**
   * Shared by the three add-product buttons: it picks a destination from the clicked view's id and
   * launches it with a fade transition.
   */
  private View.OnClickListener addProductClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int id = v.getId();
      Intent i = null;
      // The catalog type passed to the catalog screen is 3, or 2 when the order type is CDS.
      int catalogType = 3;
      if (order.getOrderType() == Order.OrderType.CDS) {
        catalogType = 2;
      }
      // Set before any navigation, so the fragment's flag is on even when the click id matches no
      // case.
      fragment.setRefreshOnResume(true);
      switch (id) {
        case R.id.add_product_button_customer_products:
          if (!fragment.isTablet()) {
            i = CustomerProductsActivity.createIntentWithOrder(
                fragment.getContext(),
                order.getCustomerGuid(),
                order.getOrderGuid()
            );
          } else {
            // On tablets with a fragment in the right pane, customer products replace that pane in
            // place. The return skips the activity launch below.
            if(fragment.getFragmentManager().findFragmentById(R.id.right_pane) != null) {
              fragment.getFragmentManager()
                  .beginTransaction()
                  .replace(R.id.right_pane,
                      CustomerProductsFragment.newInstance(order.getCustomerGuid(), order.getOrderGuid()),
                      "fragOrderDetails")
                  .addToBackStack(customerProductsBackStackTag)
                  .commit();
              return;
            } else {
              i = CustomerProductsActivity.createIntentWithOrder(
                  fragment.getContext(),
                  order.getCustomerGuid(),
                  order.getOrderGuid()
              );
            }

          }
          break;
        case R.id.add_product_button_catalog:
          i = CatalogSectionsActivity.createIntent(
              fragment.getContext(),
              catalogType,
              order.getOrderGuid()
          );
          break;
        case R.id.add_product_button_product_scan:
          i = new Intent(fragment.getContext(), PackageScanActivity.class);
          break;
        default:
          break;
      }

      // Stays null for unknown ids and after the tablet pane swap, so nothing is launched then.
      if (i != null) {
        fragment.getActivity().startActivity(i);
        fragment.getActivity().overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out);
      }
    }
  };

  /**
   * Finds an item row by its product-id tag; returns null for an empty tag or before bindViews has
   * run.
   */
  private View findViewByTag(String tag) {
    if (TextUtils.isEmpty(tag) || productsListContainer == null) {
      return null;
    }
    return productsListContainer.findViewWithTag(tag);
  }

  /**
   * Brings the rows in line with the order's items. Each item reuses the row tagged with its
   * product id, or gets a new row appended with a divider after it, so rows and dividers alternate
   * in the container.
   */
  private void bindOrderItems() {
    for (final OrderItem item : order.getItems()) {
      OrderDetailsOrderItemView itemView = null;

      // Scans every child without stopping, so if two rows carry the same tag, the last one is
      // used.
      for (int i = 0; i < productsListContainer.getChildCount(); i++) {
        View v = productsListContainer.getChildAt(i);
        if (v instanceof OrderDetailsOrderItemView && item.getProductId().equals(v.getTag())) {
          itemView = (OrderDetailsOrderItemView) v;
        }
      }
      // Listeners, tag, image loading and the price click handler are set up only once, when a row
      // is created. Later binds only refresh state.
      if (itemView == null) {
        itemView = new OrderDetailsOrderItemView(fragment.getContext());
        itemView.setDeliveryEnabled(order.isInventory());
        itemView.setListener(this);
        itemView.setTag(item.getProductId());

        if (item.getProduct() != null && !TextUtils.isEmpty(item.getProduct().getImageUrl())) {
          final OrderDetailsOrderItemView finalItemView = itemView;

          // A first load with the default network policy goes into the image view; the
          // offline-only load below then targets the same view.
          RequestCreator request = fragment.getPicasso().load(item.getProduct().getImageUrl());
          request.resize(400, 400);
          request.centerCrop();
          request.into(itemView.getProductImage());

          // Tries the local cache only. On failure it loads again with the default policy, and if
          // that also fails it shows the missing-image drawable.
          request = fragment.getPicasso().load(item.getProduct().getImageUrl());
          request.resize(400, 400);
          request.centerCrop();
          request.networkPolicy(NetworkPolicy.OFFLINE);
          request.into(itemView.getProductImage(), new com.squareup.picasso.Callback() {
            @Override
            public void onError(Exception e) {
              // retry the load without the offline policy
              if (fragment != null) {
                // The fragment is checked because the callback can arrive after the section is
                // detached from it.
                fragment.getPicasso().load(item.getProduct().getImageUrl()).into(finalItemView.getProductImage(), new com.squareup.picasso.Callback() {
                  @Override
                  public void onError(Exception e) {
                    if (fragment != null && fragment.getActivity() != null) {
                      // set the thumbnail to missing
                      finalItemView.getProductImage().setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.img_missing));
                    }
                  }

                  @Override
                  public void onSuccess() {

                  }
                });
              }
            }

            @Override
            public void onSuccess() {
              // success
            }
          });
        }
        // Tapping the price opens the value setter with the product's current price, part number
        // and id. The result comes back to the fragment under request code 10000.
        if (item.getProduct() != null) {
          itemView.setPriceOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent i = ValueSetterActivity
                  .createIntentWithPart(fragment.getContext(), false,
                      2,
                      item.getProduct().getPrice(), item.getProductId(),
                      item.getPartNumber());
              fragment.startActivityForResult(i, 10000);
              fragment.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
          });
        }

        // The divider must follow its row, because bindOrder removes rows as row-and-divider
        // pairs.
        productsListContainer.addView(itemView);
        productsListContainer.addView(createDivider());
      }
      // bind the quantity and price to the view
      itemView.bindOrderItem(item, false);

      // Quantity and price can be edited only on a pending order and only for items not yet
      // delivered.
      if (order.getOrderStatus() == Order.OrderStatus.PENDING && !item.isHasBeenDelivered()) {
        itemView.setQuantityEnabled(true);
        itemView.setPriceEnabled(true);
      } else {
        itemView.setQuantityEnabled(false);
        itemView.setPriceEnabled(false);
      }

      // Recomputed on every bind, so a row follows the order type even after the type changes.
      if (order.getOrderType() == Order.OrderType.INVENTORY) {
        itemView.setDeliveryEnabled(true);
      } else {
        itemView.setDeliveryEnabled(false);
      }

      // A row whose product is the one awarded by an ineligible promotion cannot expand its
      // quantity or edit its price, even on a pending order.
      if (ineligibleLines != null) {
        for (Promotion promotion : ineligibleLines) {
          if (promotion.getProductAwarded().first.equals(item.getProductId())) {
            itemView.setQuantityExpansionEnabled(false);
            itemView.setPriceEnabled(false);
          }
        }
      }

      // disable the price for items whose price can't be edited
      if (item.getProduct() != null && item.getProduct().isGift()) {
        itemView.setPriceEnabled(false);
      }

    }
  }

  @Override
  public void onInventoryClicked(String productId, String partNumber) {
    fragment.openInventoryItemDetail(productId, partNumber);
  }

  /**
   * Applies the new quantity at once, then either asks about gifts that are no longer earned,
   * rolls back when samples block an increase, or saves.
   */
  @Override
  public void onQuantityChanged(String productId, String partNumber, int quantity) {
    // get the cart item from the order
    OrderItem item = order.findItem(productId, partNumber);
    if (item != null) {
      // The old value is kept so the dialog's cancel path and the samples check can restore it.
      int oldQuantity = item.getQuantity();
      // update the quantity in the model
      item.setQuantity(quantity);
      boolean hasIneligible = false;
      if (ineligibleLines != null) {
        for (Promotion promotion : ineligibleLines) {

          // A promotion counts when the order still holds its gift but no longer meets its
          // threshold. For example, lowering a qualifying item below the threshold while the gift
          // line stays in the order sets the flag.
          if (!order.meetsThreshold(promotion) && order.matchesPromotion(promotion)) {
            hasIneligible = true;
          }
        }
      }

      if (hasIneligible) {
        showIneligibleDialog(item, oldQuantity);

      } else if (order.getPackageCount() > 0 && quantity > oldQuantity) {
        // With packages on the order, any increase is refused: quantity 2 raised to 3 shows this
        // error, goes back to 2, and the rows are rebound to show 2 again.
        fragment.showErrorDialogWithListener(
            getString(R.string.order_details_too_many_samples_dialog_title),
            getString(R.string.order_details_too_many_samples_dialog_message),
            "tooManySamplesErrorDialogFrag"
        , null);
        item.setQuantity(oldQuantity);
        bindOrder(order, ineligibleLines);
      } else {
        // Decreases, and increases with no packages, are saved directly.
        fragment.saveOrder();
      }
    }
  }

  /**
   * Updates the inventory and the delivered flag for one item, then saves the order.
   */
  @Override
  public void onDeliveredChanged(String productId, String partNumber, boolean delivered) {
    // get the cart item from the order
    OrderItem item = order.findItem(productId, partNumber);
    if (item != null) {
      // Must run before the flag changes, because it reads the item's previous delivered state to
      // decide whether inventory is added or removed.
      updateSampleSelection(item, delivered);
      item.setHasBeenDelivered(delivered);
      if (delivered) {
        // A delivered item records its full quantity as the inventory-adjusted count; undelivering
        // sets that count back to zero.
        item.setInventoryAdjustedCount(item.getQuantity());
        fragment.showReminderDialog(false);
      } else {
        item.setInventoryAdjustedCount(0);
      }
      fragment.saveOrder();
    }
  }

  /**
   * Confirms before removing the item with this product id and part number; only the positive
   * answer changes and saves the order.
   */
  @Override
  public void onRemoveClicked(final String productId, final String partNumber) {
    final MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.setTitle(fragment.getString(R.string.order_details_remove_product_dialog_title));
    dialog.addBodyText(
        fragment.getString(R.string.order_details_remove_product_dialog_message));
    dialog.setPositiveText(
        fragment.getString(R.string.order_details_remove_product_dialog_remove_button));
    dialog.setNegativeText(fragment.getString(R.string.cancel));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
          order.removeItem(productId, partNumber);
          fragment.saveOrder();
        } else { // Just dismiss the dialog
          dialog.dismiss();
        }
      }
    });
    dialog.show(fragment.getFragmentManager(), "removeItemConfirmDialogFrag");
  }

  /**
   * Shows a dialog letting the user remove the gifts whose promotion threshold is no longer met,
   * or reset the changed item to its previous quantity.
   *
   * @param item        The {@link OrderItem} that sparked the need to show this dialog.
   * @param oldQuantity The quantity that the cart item is to be reset to once the user selects the
   *                    CANCEL action.
   */
  private void showIneligibleDialog(final OrderItem item, final int oldQuantity) {
    // Positive removes every gift whose promotion the order still matches but whose threshold it
    // no longer meets. Cancel restores the old quantity.
    final MessageDialogFragment dialog = new MessageDialogFragment();
    dialog.setTitle(
        getString(R.string.order_details_gift_with_purchase_error_message_title));
    dialog.addBodyText(getString(R.string.order_details_gift_with_purchase_error_message));
    dialog.setPositiveText(
        getString(R.string.order_details_gift_with_purchase_error_remove));
    dialog.setNegativeText(getString(R.string.cancel));
    dialog.setResultListener(new MessageDialogFragment.ResultListener() {
      @Override
      public void onDialogResult(MessageDialogFragment.DialogResult result) {
        if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
          // for all promotions if the order size does not get filled then
          // remove the gift
          for (Promotion promotion : ineligibleLines) {
            // Uses the same test as onQuantityChanged, so the same promotions that triggered the
            // dialog are the ones whose gifts are removed.
            if (order.matchesPromotion(promotion) && !order.meetsThreshold(promotion)) {
              if (promotion.getProduct() != null) { // don't allow removal of a null product
                order.removeItem(promotion.getProduct().getProductId(),
                    promotion.getProduct().getPartNumber());
              }
            }
          }

          // After the promotions are removed, then save the order.
          fragment.saveOrder();
        } else {
          // The quantity was already written to the model, so cancel must restore it and rebind to
          // undo the change shown in the row.
          item.setQuantity(oldQuantity);
          bindOrder(order, ineligibleLines);
        }
        // Closes the dialog on both paths.
        dialog.dismiss();
      }
    });
    // Shown on the activity's support fragment manager, unlike the other dialogs here, which use
    // the fragment's manager.
    dialog.show(fragment.getActivity().getSupportFragmentManager(), "promotionIneligibleDialogFrag");
  }

  /**
   * Adds or removes the item from the inventory when its delivered state changes on an inventory
   * order.
   *
   * @param orderItem The orderItem being updated.
   * @param selected  True if the item was checked, false if deselected.
   */
  private void updateSampleSelection(OrderItem orderItem, boolean selected) {
    // Acts only on inventory orders, and only when the delivered state really changes: checking an
    // undelivered item adds it to inventory, and unchecking a delivered item calls
    // addInventoryProduct with false.
    if (order != null && order.getOrderType() == Order.OrderType.INVENTORY) {
      // If the item is selected and hasn't been delivered, the item needs to be added to the inventory.
      if (selected) {
        if (!orderItem.isHasBeenDelivered()) {
          fragment.addInventoryProduct(orderItem, true);
        }
      } else {
        if (orderItem.isHasBeenDelivered()) {
          fragment.addInventoryProduct(orderItem, false);
        }
      }
    }
  }

  /**
   * Stores the order and promotions, syncs the rows, then sets the header, add buttons and samples
   * or gift row by order status and type. It needs bindViews to have run first.
   */
  public void bindOrder(Order order, List<Promotion> ineligiblePromotions) {
    super.setOrder(order);
    this.ineligibleLines = ineligiblePromotions;
    // This visibility is only a default: shipment orders hide the button later, and orders that
    // are neither shipment nor inventory make it invisible.
    if (order.getUnitCount() != 0) {
      headerActionButton.setVisibility(View.VISIBLE);
    } else {
      headerActionButton.setVisibility(View.INVISIBLE);
    }

    // get the item views whose items are no longer in the order and remove them
    List<Integer> itemsToRemove = new ArrayList<>();
    // Collects the child indexes of rows whose product id belongs to no item with a product.
    // Indexes are gathered first so that removing views does not shift the scan.
    for (int i = 0; i < productsListContainer.getChildCount(); i++) {
      final View itemView = productsListContainer.getChildAt(i);

      if (itemView instanceof OrderDetailsOrderItemView) {
        String productId = (String) itemView.getTag();
        boolean notInOrder = true;
        for (OrderItem item : order.getItems()) {
          if (item.getProduct() != null && item.getProductId().equals(productId)) {
            notInOrder = false;
            break;
          }
        }

        if (notInOrder) {
          itemsToRemove.add(i);
        }
      }
    }

    // remove the orderItem views
    int removedIndex = 0;
    for (Integer index : itemsToRemove) {
      // the index is two times the count of removedIndex.
      // This is because the dividers were added, so after each orderItem there is a divider
      int adjustedIndex = index - 2 * removedIndex;
      // Each earlier removal took out two views, so later indexes shift down by two. For example,
      // stale rows at 2 and 6 are removed at 2 and then at 6 - 2 = 4. The check makes sure a
      // divider still follows the row.
      if (adjustedIndex < (productsListContainer.getChildCount() - 1)) {
        productsListContainer.removeViewAt(adjustedIndex);
        productsListContainer.removeViewAt(adjustedIndex);
        removedIndex++;

      }
    }

    // Runs after removal so that new rows are appended after the rows that remain.
    bindOrderItems();

    // update header text with the unit count
    headerText.setText(fragment.getString(R.string.order_details_products_header_title,
        String.valueOf(order.getUnitCount())));

    // Completed orders hide the add buttons; other non-pending statuses show them disabled.
    if (order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
      addProductButtonContainer.setVisibility(View.GONE);
    } else {
      addProductButtonContainer.setVisibility(View.VISIBLE);

      if (order.getOrderStatus() == Order.OrderStatus.PENDING) {
        addCatalogButton.setEnabled(true);
        addProductScanButton.setEnabled(true);
        addCustomerProductsButton.setEnabled(true);
      } else {
        addCatalogButton.setEnabled(false);
        addProductScanButton.setEnabled(false);
        addCustomerProductsButton.setEnabled(false);
      }
    }

    // For pending shipment orders, the samples row appears while the order does not yet qualify
    // for a bonus. The gift row appears when some promotion's threshold is met but its gift is not
    // yet in the order.
    if (order.isShipmentType()) {
      headerActionButton.setVisibility(View.GONE);

      // only display the samples and gift with purchase views if the order is pending
      if (order.getOrderStatus() == Order.OrderStatus.PENDING) {
        headerView.findViewById(R.id.divider).setVisibility(View.GONE);
        freeSamplesRow.setVisibility(View.VISIBLE);

        giftWithPurchaseLink.setOnClickListener(giftWithPurchaseClickListener);

        // determine whether or not to show the samples row and the gift row
        boolean hasSamples = (!order.qualifiesForBonus());
        boolean hasGift = false;

        // Each matching promotion overwrites giftLine, so the last match in the list is the gift
        // offered.
        if (ineligibleLines != null) {
          for (Promotion line : ineligibleLines) {
            // if the order meets threshold and doesn't match the gift
            // it qualifies for the gift
            if (order.meetsThreshold(line) && !order.matchesPromotion(line)) {
              giftLine = line;
              hasGift = true;
            }
          }
        }
        // Opens the no-cost samples catalog for this order; the catalog type passed is 2.
        freeSamplesLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent i = CatalogItemsActivity
                .createIntent(
                    getActivity(),
                    "NoCostSamples",
                    getString(R.string.product_catalog_grid_item_title_no_cost_samples),
                    2,
                    order.getOrderGuid());
            getActivity().startActivity(i);
            getActivity().overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
          }
        });

        // The shared container stays visible only while at least one of the two rows is shown.
        giftWithPurchaseRow.setVisibility(hasGift ? View.VISIBLE : View.GONE);
        freeSamplesRow.setVisibility(hasSamples ? View.VISIBLE : View.GONE);
        samplesAndGiftContainer.setVisibility(hasGift || hasSamples ? View.VISIBLE : View.GONE);
      } else {
        // Non-pending shipment orders show the header divider and hide both rows, and the gift
        // link stops responding to clicks.
        headerView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

        // hide samples and gift container for non-pending orders and disable gift click listener
        samplesAndGiftContainer.setVisibility(View.GONE);
        giftWithPurchaseLink.setOnClickListener(null);
      }
    } else if (order.getOrderType() == Order.OrderType.INVENTORY) {
      // Inventory orders label the header action with the order's delivery status, which
      // markDeliveredClickListener acts on.
      headerActionButton
          .setText(fragment.getString(order.getDeliveryStatus().getResId()));
      headerView.findViewById(R.id.divider).setVisibility(View.GONE);

      // hide free samples no matter what
      freeSamplesRow.setVisibility(View.GONE);

      // determine if there is a free gift
      boolean hasGift = false;
      // Gifts are offered only on pending inventory orders, using the same threshold-met and
      // not-yet-matched test as shipment orders.
      if (order.getOrderStatus() == Order.OrderStatus.PENDING && ineligibleLines != null) {
        for (Promotion line : ineligibleLines) {
          // if the order meets threshold and doesn't match the gift
          // it qualifies for the gift
          if (order.meetsThreshold(line) && !order.matchesPromotion(line)) {
            giftLine = line;
            hasGift = true;
          }
        }
      }
      if (hasGift) {
        giftWithPurchaseRow.setVisibility(View.VISIBLE);
        samplesAndGiftContainer.setVisibility(View.VISIBLE);

        giftWithPurchaseLink.setOnClickListener(giftWithPurchaseClickListener);
      } else {
        giftWithPurchaseRow.setVisibility(View.GONE);
        samplesAndGiftContainer.setVisibility(View.GONE);
        giftWithPurchaseLink.setOnClickListener(null);
      }
    } else {
      // Other order types get no add buttons, no samples or gift row, and an invisible header
      // action.
      addProductButtonContainer.setVisibility(View.GONE);
      samplesAndGiftContainer.setVisibility(View.GONE);
      headerActionButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Looks up the section's views from the inflated layout and wires the header and add-button
   * listeners. It must run before bindOrder or updateItemInventory.
   */
  public void bindViews(View view) {
    headerView = view.findViewById(R.id.order_details_products_header);
    UiUtils.updateExpandableHeader(headerView, true);
    productsListContainer = (LinearLayout) view.findViewById(R.id.products_list_container);
    productsSectionContainer = (LinearLayout) view.findViewById(R.id.products_section_container);
    headerActionContainer = headerView.findViewById(R.id.header_action_button_container);
    // The whole action container takes the mark-delivered click, not only the button text inside
    // it.
    headerActionContainer.setOnClickListener(markDeliveredClickListener);
    headerActionContainer.setVisibility(View.VISIBLE);
    headerActionButton = (TextView) headerView.findViewById(R.id.header_action_button);
    headerText = (TextView) headerView.findViewById(R.id.header_text);
    samplesAndGiftContainer = view
        .findViewById(R.id.order_details_samples_and_gift_container);
    addProductButtonContainer = view.findViewById(R.id.add_product_button_container);
    addCustomerProductsButton = view
        .findViewById(R.id.add_product_button_customer_products);
    addProductScanButton = view.findViewById(R.id.add_product_button_product_scan);
    addCatalogButton = view.findViewById(R.id.add_product_button_catalog);

    headerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A fully transparent section counts as collapsed, so the click expands it; any other
        // alpha collapses it.
        boolean show = productsSectionContainer.getAlpha() == 0.0f;
        fragment
            .animateSectionDefault(headerView, productsSectionContainer, show);
      }
    });
    addCustomerProductsButton.setOnClickListener(addProductClickListener);
    addProductScanButton.setOnClickListener(addProductClickListener);
    addCatalogButton.setOnClickListener(addProductClickListener);
    freeSamplesRow = view.findViewById(R.id.order_details_free_samples_row);
    giftWithPurchaseRow = view
        .findViewById(R.id.order_details_gift_with_purchase_row);

    freeSamplesLink = (TextView) view.findViewById(R.id.order_details_free_samples_link);

    giftWithPurchaseLink = (TextView) view
        .findViewById(R.id.order_details_gift_with_purchase_link);
  }

  /**
   * Passes each entry to updateItemInventory; a null or empty map changes nothing.
   */
  public void updateInventory(Map<String, InventoryCounter> inventoryCounterMap) {
    if (inventoryCounterMap != null && !inventoryCounterMap.isEmpty()) {
      for (String id : inventoryCounterMap.keySet()) {
        InventoryCounter counter = inventoryCounterMap.get(id);
        updateItemInventory(id, counter);
      }
    }
  }

  /**
   * Sets the inventory information on the item view tagged with the given id.
   *
   * @param orderItemId The id associated to the inventory item.
   * @param model       Contains product and quantity information about the inventory item.
   */
  public void updateItemInventory(String orderItemId, InventoryCounter model) {
    // Skips entries with an empty id or no counter.
    if (TextUtils.isEmpty(orderItemId) || model == null) {
      return;
    }
    View inventoryView = findViewByTag(orderItemId);
    // Only a row whose tag equals the id gets the counter; ids with no row are ignored.
    if (inventoryView != null) {
      ((OrderDetailsOrderItemView) inventoryView).setInventory(model);
    }
  }
}
