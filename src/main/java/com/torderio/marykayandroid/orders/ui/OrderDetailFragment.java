package com.torderio.marykayandroid.orders.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import app.auth.model2.UserProfile;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.catalog.route.ProductCatalogController;
import app.model.ProductRef;
import app.base.ServiceLocator;
import app.search.model.SearchErrorInfo;
import app.customer.controller.CustomerProfileUriHandler;
import app.customers.model.Address2;
import app.inventory.model.InventoryCounter;
import app.inventory.model.InventoryProduct;
import app.inventory.task.LoadProductStatusTask;
import app.inventory.task.ProductUpdateTask;
import app.order.controller.OrderController;
import app.order.model.AddressValidationResult;
import app.order.model.CheckPayment;
import app.order.model.KeyValuePair;
import app.order.model.Order;
import app.order.model.OrderDiscount;
import app.order.model.OrderItem;
import app.order.model.Promotion;
import app.account.task.DetailFetchTask;
import app.account.task.InventoryDeliveryTask;
import app.account.task.ListLoadTask;
import app.account.task.LoadOrderByNumberTask;
import app.account.task.OrderCheckTask;
import app.account.task.ReceiptTask;
import app.account.task.ValidateOrderTask;
import app.account.task.VerifyListTask;
import app.prompts.FeedbackPrompter;
import app.binding.retinol.RetinolStartDateRequest;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.ObservableScrollView;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerBaseFragment;
import com.torderio.marykayandroid.customers.ui.CustomerCreationActivity;
import com.torderio.marykayandroid.customers.ui.CustomerListActivity;
import com.torderio.marykayandroid.customers.ui.CustomerProfileActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.torderio.marykayandroid.inventory.ui.InventoryItemDetailActivity;
import com.torderio.marykayandroid.orders.ui.orderdetails.CustomerSection;
import com.torderio.marykayandroid.orders.ui.orderdetails.DeliverySection;
import com.torderio.marykayandroid.orders.ui.orderdetails.OrderDetailsProductsSection;
import com.torderio.marykayandroid.orders.ui.orderdetails.OrderSummaryPresenter;
import com.torderio.marykayandroid.orders.ui.orderdetails.OrderTotalsSection;
import com.torderio.marykayandroid.orders.ui.orderdetails.PaymentSection;
import com.torderio.marykayandroid.orders.ui.orderdetails.ReminderSection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrderDetailFragment extends CustomerBaseFragment {

	/**
	 * Log tag, used when the receipt directory cannot be created.
	 */
	private static final String TAG = OrderDetailFragment.class.getSimpleName();
	/**
	 * Bundle keys written by the newInstance factories and read back in onCreate.
	 */
	private static String ARG_ORDER_GUID = "orderGuid";
	private static String ARG_RETURN_HOME_ON_CLOSE = "returnHomeOnClose";
	private static String ARG_SHOW_DIALOG = "showDialog";
	private static String ARG_SHOW_PRODUCT_TO_DELETE_DIALOG = "showProductToDeleteDialog";

	/**
	 * GUID used to load the order; reorder replaces it with the GUID of the copied order so later
	 * reloads target the copy.
	 */
	private String orderGuid;
	/**
	 * Order currently shown; null until the first load completes, and most methods dereference it
	 * directly, so they may only run after a successful load.
	 */
	private Order order;

	/**
	 * When set, onCreateView swaps the up indicator for a close icon.
	 */
	private boolean returnHomeOnClose;
	/**
	 * When set, onResume starts the reminder flow on each resume.
	 */
	private boolean showDialog;
	/**
	 * When set, bindOrderToViews opens the product-removal dialog after binding.
	 */
	private boolean showProductToDeleteDialog;
	/**
	 * Pairs whose values are compared against item part numbers in showRemoveProductsDialog.
	 */
	private ArrayList<KeyValuePair> productsToDelete;

	/**
	 * Section header and content views, inflated detached in inflateSections and placed into
	 * sectionContainer in an order that depends on the fulfillment type.
	 */
	View totalHeader, totalSection;
	View paymentHeader, paymentSection;
	View productsHeader, productsSection;
	View deliveryHeader, deliverySection;
	View notesHeader, notesSection;

	// here is the list of the presenters
	private CustomerSection headerPresenter;
	/**
	 * All presenters are created in onCreate, bound to views in inflateSections and given the
	 * current order in refreshViews, so they must not be used before the first load has inflated
	 * the sections.
	 */
	private OrderDetailsProductsSection itemsPresenter;
	private OrderTotalsSection paymentPresenter;
	private DeliverySection deliveryPresenter;
	private PaymentSection notesPresenter;
	private ReminderSection reminderPresenter;
	private OrderSummaryPresenter totalsPresenter;

	/**
	 * Product list passed to the items and totals presenters; loadConsultants sets it to an empty
	 * list rather than null when the task returns nothing.
	 */
	private List<Promotion> consultants;
	/**
	 * Profile fetched again on every onResume and read by the change-to-CDS menu action.
	 */
	private UserProfile eligibility;
	/**
	 * Inflated in onCreateView; presenters search their views under it, which works because the
	 * sections are added into sectionContainer inside it.
	 */
	private View rootView;

	private View progressView;
	private LinearLayout sectionContainer;
	private ObservableScrollView parentScrollView;
	private TextView toolbarTitle;
	private LoadingIconController loadingIcon;
	/**
	 * Inventory counters keyed by product id. loadInventoryItems replaces the whole map,
	 * loadUpdatedInventoryItem merges single products into it, and findInventoryItem changes the
	 * counters in place.
	 */
	Map<String, InventoryCounter> inventoryItems;

	/**
	 * Repository used to copy a completed order for reorder.
	 */
	private OrderController orderRepository;

	/**
	 * Gates the menu actions; setLoading clears it while the overlay is shown and sets it again
	 * when the overlay is hidden.
	 */
	private boolean editable = false;

	/**
	 * Set only in dual-pane mode when the activity implements the callbacks, so every use checks
	 * it for null first.
	 */
	private OrderFragment.OrderCallbacks orderActivityListener;

	/**
	 * CDS and INV ask refreshViews to reorder the sections for that fulfillment type; NONE means
	 * no reorder is pending.
	 */
	private enum OrderFulfillmentType {
		CDS, INV, NONE
	}

	// section order to apply on the next refresh
	private OrderFulfillmentType pendingFulfillmentType = OrderFulfillmentType.NONE;
	/**
	 * Starts true so the first resume loads data; onResume clears it after use, and
	 * showMissingEmailDialog sets it so the order reloads when the user comes back from editing
	 * the customer.
	 */
	private boolean refreshOnResume = true;

	/**
	 * Completion of LoadOrderByNumberTask; a null result shows the load-error dialog, which
	 * finishes the activity when dismissed.
	 */
	private Callback<Order, Void> loadOrderCallback = new SimpleCallback<Order, Void>() {
		@Override
		public void onCompletion(String key, Order result) {
			if (result != null) {
				// The order is assigned before inflateSections because inflateSections reads
				// order.isShipmentType() to pick the section order.
				if (order == null) {
					order = result;
				}
				// A header_text view under rootView marks that the sections were already inflated,
				// so a reload does not add them to the container a second time.
				if (rootView.findViewById(R.id.header_text) == null) {
					inflateSections();
				}
				order = result;
				// Binding touches resources and the fragment manager, so it is skipped when the
				// fragment is no longer attached.
				if (getActivity() != null) {
					bindOrderToViews();
				}
			} else {
				showLoadErrorDialog();
			}

		}
	};

	/**
	 * Completion of InventoryDeliveryTask from pushOrders; it refreshes only when authentication
	 * succeeded, the inner result reports success and the fragment is still attached.
	 */
	private Callback<AuthResult<SearchErrorInfo>, Void> authCallback = new SimpleCallback<AuthResult<SearchErrorInfo>, Void>() {

		@Override
		public void onCompletion(String key, AuthResult<SearchErrorInfo> result) {
			if (result.getStatus() == AuthStatus.AUTH_OK) {
				if (result.getResult().isSuccessful()) {
					if (getActivity() != null) {
						refreshViews();
						loadInventoryItems();
						if (orderActivityListener != null) {
							orderActivityListener.showPaymentDialog();
						}
					}
				}
			}

		}

	};

	/**
	 * Completion of archiveOrder; after a successful archive a dual-pane host resets its order
	 * pane, while a single-pane screen closes through a back press.
	 */
	private Callback<Boolean, Void> archiveCallback = new SimpleCallback<Boolean, Void>() {
		@Override
		public void onCompletion(String key, Boolean result) {
			if (result) {
				if (isDualPane() && orderActivityListener != null) {
					orderActivityListener.resetOrder();
					orderActivityListener.showTaxRateDialog();
					orderActivityListener.showPhoneDialog(null);
				} else {
					getActivity().onBackPressed();
				}
			}
		}
	};

	/**
	 * Runs after the retinol start date request, whatever its result, and reloads the customer so
	 * the header and the reminder checks see the stored date.
	 */
	Callback<Boolean, Void> retinolCallback = new SimpleCallback<Boolean, Void>() {
		@Override
		public void onCompletion(String key, Boolean success) {
			if (!TextUtils.isEmpty(order.getCustomerGuid())) {
				loadCustomer(order.getCustomerGuid());
			}
		}

	};

	/**
	 * Completion of deleteOrder; the Boolean result is not inspected, and a single-pane activity
	 * gets result code 1909 before it closes.
	 */
	private Callback<Boolean, Void> deleteCallback = new SimpleCallback<Boolean, Void>() {
		@Override
		public void onCompletion(String key, Boolean result) {
			if (isDualPane() && orderActivityListener != null) {
				orderActivityListener.resetOrder();
				orderActivityListener.showTaxRateDialog();
				orderActivityListener.showPhoneDialog(null);
			} else {
				getActivity().setResult(1909);
				getActivity().onBackPressed();
			}
		}
	};

	/**
	 * Handles the address validation returned by DetailFetchTask in showCdsCheckoutDialog, despite
	 * the field name. An ERROR that equals the consultant's address and any other ERROR open
	 * different dialogs, a WARNING offers the suggested address, and any other severity starts the
	 * checkout directly.
	 */
	private SimpleCallback<AuthResult<AddressValidationResult>, Void> reorderCallback = new SimpleCallback<AuthResult<AddressValidationResult>, Void>() {
		@Override
		public void onCompletion(final String key, final AuthResult<AddressValidationResult> result) {
			if (result != null && result.getStatus() == AuthStatus.AUTH_OK) {
				final AddressValidationResult validationResult = result.getResult();
				if (validationResult != null) {
					if (validationResult.getSeverity() == AddressValidationResult.Severity.ERROR) {
						if (validationResult.getReason() == AddressValidationResult.Reason.EQUALS_CONSULTANT_ADDRESS) {
							showNoMatchingAddressDialog();
						} else {
							showNoMatchingAddressErrorDialog();
						}
					} else if (validationResult.getSeverity() == AddressValidationResult.Severity.WARNING) {
						showMatchingAddressDialog(validationResult.getSuggestedAddress());
					} else {
						startCdsCheckout();
					}
				} else {
					// A missing validation result shows a generic error whose dismissal clears the
					// loading overlay.
					showUpdateErrorDialog();
				}
			} else {
				// A null result or a failed authentication only hides the loading state.
				hideLoading();
			}
		}

	};

	/**
	 * Passes each returned counter to the items presenter. A null counter ends the method at once,
	 * so the later counters and the loading and auto-sync calls are skipped; a null or empty map
	 * does nothing.
	 */
	private void applyInventoryItems(Map<String, InventoryCounter> results) {
		if (results != null && !results.isEmpty()) {
			for (String productId : results.keySet()) {
				InventoryCounter candidate = results.get(productId);
				if (candidate == null) {
					return;
				}
				itemsPresenter.updateItemInventory(productId, candidate);
			}
			setLoading(true);
			setAutoSync(false);
		}
	}

	private void sendReceiptByEmail() {
		// A customer without an e-mail address is prompted to add one; an order with no customer
		// does nothing.
		if (order.getCustomer() != null && TextUtils.isEmpty(order.getCustomer().getEmailAddress())) {
			showMissingEmailDialog();
		} else {
			if (order.getCustomer() == null) {
				return;
			}
			// ReceiptTask renders the receipt as HTML, and the success callback hands it to
			// emailReceiptHtml to be written out and attached.
			ExecutionBuilder<String, Void> rt2 = AgentHub.prepareWithTag(this, new ReceiptTask(this.order));
			rt2.onSuccess(new SimpleCallback<String, Void>() {
				@Override
				public void onCompletion(String key, String html) {
					final String htmlReceipt = html;
					emailReceiptHtml(htmlReceipt);
				}
			});
			rt2.setCacheable(true);
			rt2.build();
		}
	}

	private void reorder() {
		// Only completed orders are reordered, and a CDS order also needs every product to be
		// available for CDS.
		if (order.getOrderStatus() == Order.OrderStatus.COMPLETED) {
			if (order.getOrderType() == Order.OrderType.CDS && !allProductsAvailable()) {
				showItemsUnavailableForCdsDialog();
			} else {
				// The copy replaces this fragment's order and GUID, so the following save and any
				// later reload act on the new order rather than the completed one.
				order = orderRepository.copyOrderForReorder(order);
				orderGuid = order.getOrderGuid();
				// In dual pane the copy is saved first and then handed to the host to show; in
				// single pane saveOrder saves it and raises the loading state.
				if (isDualPane() && orderActivityListener != null) {
					if (getActivity() != null) {
						ExecutionBuilder<Boolean, Void> rt2 = AgentHub.prepareWithTag(this, new OrderCheckTask(order, true));
						rt2.onSuccess(new SimpleCallback<Boolean, Void>() {
							@Override
							public void onCompletion(String key, Boolean result) {
								if (getActivity() != null) {
									orderActivityListener.addProductItem(order);
								}
							}
						});
						rt2.setCacheable(true);
						rt2.build();
					}
				} else {
					saveOrder();
				}
			}
		}
	}

	private String buildTitle() {
		// PWS orders are checked first and ignore the source. Online orders get a dedicated
		// inventory or CDS title, and every other type falls back to the generic title with the
		// inventory label or, for any non-inventory type such as GUEST_CHECKOUT, the CDS label.
		if (order.getOrderType() == Order.OrderType.PWS) {
			return getString(R.string.order_details_page_title, getString(Order.OrderType.PWS.getResId()));
		} else if (order.getOrderSource() == Order.OrderSource.ONLINE) {
			if (order.getOrderType() == Order.OrderType.INVENTORY) {
				return getString(R.string.order_details_pws_inventory_order_page_title);
			} else {
				return getString(R.string.order_details_pws_cds_order_page_title);
			}
		}
		return getString(R.string.order_details_page_title,
				order.getOrderType() == Order.OrderType.INVENTORY ? getString(Order.OrderType.INVENTORY.getResId()) : getString(Order.OrderType.CDS.getResId()));
	}

	private List<ProductRef> buildProductRequests() {
		// Builds one request per order item, keeping duplicates, and returns an empty list when
		// the order has no items.
		List<ProductRef> requests = new ArrayList<>();
		final List<OrderItem> items = order.getItems();
		if (items != null && !items.isEmpty()) {
			for (final OrderItem item : items) {
				requests.add(new ProductRef(item.getProductId(), item.getPartNumber()));
			}
		}
		return requests;
	}

	/**
	 * Adjusts the counter of the item's product by the item's quantity and returns that counter's
	 * product, or null when the item is null or the product has no counter. With shouldAdd true
	 * the quantity is passed to decreaseQuantity, otherwise to increaseQuantity; for an item of
	 * quantity 3 either call receives 3. The counter is the one held in inventoryItems, so the
	 * change persists in the map.
	 */
	private InventoryProduct findInventoryItem(OrderItem item, boolean shouldAdd) {
		if (item == null) {
			return null;
		}
		final int qty = item.getQuantity();
		if (inventoryItems != null && inventoryItems.containsKey(item.getProductId())) {
			InventoryCounter counter = inventoryItems.get(item.getProductId());
			if (counter != null && counter.getProduct() != null) {
				if (shouldAdd) {
					counter.decreaseQuantity(qty);
				} else {
					counter.increaseQuantity(qty);
				}
				return counter.getProduct();
			}
		}
		return null;
	}

	private void refreshAfterUpdate() {
		// Shows the overlay and turns off auto sync after a successful save; the overlay stays up
		// until a later setLoading(false), for example from bindOrderToViews or setCancelEnabled.
		setLoading(true);
		setAutoSync(false);
	}

	private void showMissingEmailDialog() {
		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.clearBodyTexts();
		dialog.setTitle(getString(R.string.customer_profile_email_missing_title));
		dialog.addBodyText(getString(R.string.customer_profile_email_missing_body));
		dialog.setNegativeText(getString(R.string.cancel));
		dialog.setPositiveText(getString(R.string.customer_profile_add_email));
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				// Only the positive button acts. Single pane opens customer editing for this
				// order's customer; dual pane asks the host for item 2, or opens the customer
				// profile with 5 when there is no host.
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					if (!isDualPane()) {
						getActivity().startActivity(CustomerCreationActivity.createIntent(getActivity(), order.getCustomerGuid()));
					} else {
						if (host != null) {
							host.onItemSelected(2);
						} else {
							getActivity().startActivity(CustomerProfileActivity.createIntent(getActivity(), order.getCustomerGuid(), 5));
						}
					}
				}
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "addCustomerEmailDialogFrag");
		// Reload on return, since the customer's e-mail may have changed in the opened screen.
		setRefreshOnResume(true);
	}

	/**
	 * Load inventory data for all products in this order.
	 */
	private void loadInventoryItems() {
		// Needs an attached activity and a loaded order; a null result leaves the previous
		// inventory map in place, and an empty one leaves the presenter unchanged.
		if (getActivity() != null && order != null) {
			ExecutionBuilder<Map<String, InventoryCounter>, Void> builder = AgentHub.prepareWithTag(this, new LoadProductStatusTask(getActivity().getApplicationContext(), buildProductRequests()));
			builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
				@Override
				public void onCompletion(String key, Map<String, InventoryCounter> entries) {
					if (entries != null) {
						inventoryItems = entries;
					}
					updateInventoryDisplay(entries);
				}

			});
			builder.setCacheable(true);
			builder.build();
		}

	}

	/**
	 * Load inventory data for a single updated product and merge it into the known inventory.
	 */
	private void loadUpdatedInventoryItem(String productId, String partNumber) {
		// An empty productId, as when the returning activity sent no extras, makes this a no-op.
		if (order != null && !TextUtils.isEmpty(productId)) {
			ExecutionBuilder<Map<String, InventoryCounter>, Void> builder = AgentHub.prepareWithTag(this, new LoadProductStatusTask(getActivity().getApplicationContext(), productId, partNumber));
			builder.onSuccess(new SimpleCallback<Map<String, InventoryCounter>, Void>() {
				@Override
				public void onCompletion(String key, Map<String, InventoryCounter> results) {
					if (results != null) {
						// The map is created on first use, and putAll overwrites counters already
						// held for the same product id.
						if (inventoryItems == null) {
							inventoryItems = new HashMap<>();
						}
						inventoryItems.putAll(results);
					}
					applyInventoryItems(results);
				}

			});
			builder.setCacheable(true);
			builder.build();
		}
	}

	/**
	 * Reload the order after a sync and continue the CDS checkout checks.
	 */
	private void loadOrderAfterSync() {
		ExecutionBuilder<Order, Void> rt = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));
		rt.onSuccess(new SimpleCallback<Order, Void>() {
			@Override
			public void onCompletion(String key, Order result) {
				// Runs the CDS checkout preconditions in order: the order still exists, is a CDS
				// order, has items, has only CDS-available products, and the profile is neither
				// blocked nor outside the trial-and-active case. Each dead end shows its dialog
				// and clears the overlay; only the passing path keeps it up while the address is
				// checked.
				if (result != null) {
					order = result;
					refreshViews();
					if (order.getOrderType() != Order.OrderType.CDS) {
						showNotCdsDialog();
						setLoading(false);
					} else {
						if (order.getItems().size() == 0) {
							showNoItemsDialog();
							setLoading(false);
						} else {
							if (!allProductsAvailable()) {
								showItemsUnavailableForCdsDialog();
								setLoading(false);
							} else {
								final UserProfile eligibility = getSyncRepository().getConsultant();
								if (eligibility.isBlockedFromOrdering()) {
									showNotActiveDialog();
									setLoading(false);
								} else if (eligibility.isTrial() && eligibility.isActive()) {
									showCdsCheckoutDialog();
								} else {
									showNotActiveError();
									setLoading(false);
								}
							}
						}
					}
				} else {
					// A missing order means it was deleted during the sync; the dialog finishes
					// the activity.
					showOrderDeletedDialog();
					setLoading(false);
				}
			}

		});
		rt.setCacheable(true);
		rt.build();
	}

	/**
	 * Load list of consultants.
	 */
	private void loadConsultants() {
		if (getActivity() != null) {
			ExecutionBuilder<List<Promotion>, Void> rt = AgentHub.prepareWithTag(this, new ListLoadTask());
			rt.onSuccess(new SimpleCallback<List<Promotion>, Void>() {
				@Override
				public void onCompletion(String key, List<Promotion> result) {
					// Null becomes an empty list so the presenters never receive null.
					if (result == null) {
						consultants = new ArrayList<>();
					} else {
						consultants = result;
					}
				}

			});
			rt.setCacheable(true);
			rt.build();
		}
	}

	/**
	 * Full factory: also stores the products to delete under the literal key that onCreate reads.
	 */
	public static OrderDetailFragment newInstance(String orderGuid, ArrayList<KeyValuePair> productsToDelete, boolean returnHomeOnClose, boolean showProductToDeleteDialog) {
		final Bundle args = new Bundle();
		args.putString(ARG_ORDER_GUID, orderGuid);
		args.putBoolean(ARG_RETURN_HOME_ON_CLOSE, returnHomeOnClose);
		args.putBoolean(ARG_SHOW_PRODUCT_TO_DELETE_DIALOG, showProductToDeleteDialog);
		args.putParcelableArrayList("argProductsToDelete", productsToDelete);
		final OrderDetailFragment fragment = new OrderDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Short factory without a product list; onCreate then leaves productsToDelete null and the
	 * removal-dialog flag false.
	 */
	public static OrderDetailFragment newInstance(String orderGuid, boolean returnHomeOnClose) {
		final Bundle args = new Bundle();
		args.putString(ARG_ORDER_GUID, orderGuid);
		args.putBoolean(ARG_RETURN_HOME_ON_CLOSE, returnHomeOnClose);
		final OrderDetailFragment fragment = new OrderDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private boolean hasUnavailableProducts() {
		// Items without product data are skipped, so they never count as unavailable; this is the
		// negation of allProductsAvailable.
		for (final OrderItem item : order.getItems()) {
			if (item.getProduct() != null && !item.getProduct().isAvailableForCds()) {
				return true;
			}
		}
		return false;
	}

	private void pushOrders() {
		// The result reaches authCallback, which refreshes, reloads inventory and asks the host
		// for the payment dialog.
		ExecutionBuilder<AuthResult<SearchErrorInfo>, Void> builder = AgentHub.prepareWithTag(this, new InventoryDeliveryTask());
		builder.onSuccess(authCallback);
		builder.setCacheable(true);
		builder.build();
	}

	private void rearrangeSections(Boolean isCds) {
		// Removes all ten section views and adds them again in the order for the given type,
		// matching addSectionsToLayout. Removing a view that is not a child of the container does
		// nothing, so the call is valid even when some sections are missing.
		setLoading(true);
		sectionContainer.removeView(totalHeader);
		sectionContainer.removeView(totalSection);
		sectionContainer.removeView(paymentHeader);
		sectionContainer.removeView(paymentSection);
		sectionContainer.removeView(productsHeader);
		sectionContainer.removeView(productsSection);
		sectionContainer.removeView(deliveryHeader);
		sectionContainer.removeView(deliverySection);
		sectionContainer.removeView(notesHeader);
		sectionContainer.removeView(notesSection);
		if (isCds) {
			sectionContainer.addView(totalHeader);
			sectionContainer.addView(totalSection);

			sectionContainer.addView(paymentHeader);
			sectionContainer.addView(paymentSection);

			sectionContainer.addView(productsHeader);
			sectionContainer.addView(productsSection);

			sectionContainer.addView(deliveryHeader);
			sectionContainer.addView(deliverySection);

			sectionContainer.addView(notesHeader);
			sectionContainer.addView(notesSection);
		} else {

			sectionContainer.addView(productsHeader);
			sectionContainer.addView(productsSection);

			sectionContainer.addView(totalHeader);
			sectionContainer.addView(totalSection);

			sectionContainer.addView(deliveryHeader);
			sectionContainer.addView(deliverySection);

			sectionContainer.addView(paymentHeader);
			sectionContainer.addView(paymentSection);

			sectionContainer.addView(notesHeader);
			sectionContainer.addView(notesSection);
		}
		// Scrolls to the top and holds the overlay for 1000 ms through a main-thread Handler;
		// clearing it also makes the screen editable again.
		parentScrollView.scrollTo(0, 0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
			}
		}, 1000);
	}

	/**
	 * Assigned together in onCreateOptionsMenu and null until then.
	 */
	MenuItem archiveItem, sendReceiptItem, reorderItem, viewStatusItem, changeToCdsItem, changeToInventoryItem, deleteItem;

	/**
	 * Update menu item displays based on current order state.
	 */
	private synchronized void updateMenuItems() {
		// deleteItem serves as the check that the menu exists, since all items are assigned
		// together.
		if (deleteItem != null && order != null) {
			archiveItem.setVisible(order.getOrderStatus() != Order.OrderStatus.NEW);
			// A receipt needs a customer, a type other than guest checkout, and either an
			// inventory order or a completed one.
			sendReceiptItem.setVisible(order.getCustomer() != null && order.getOrderType() != Order.OrderType.GUEST_CHECKOUT
					&& (order.getOrderType() == Order.OrderType.INVENTORY || order.getOrderStatus() == Order.OrderStatus.COMPLETED));
			boolean visible = order.getOrderStatus() == Order.OrderStatus.COMPLETED && order.getOrderType() != Order.OrderType.GUEST_CHECKOUT;
			this.reorderItem.setVisible(visible);
			viewStatusItem.setVisible(false);

			// A pending CDS order can be switched to inventory or deleted. A pending inventory
			// order can go to CDS only when it is not delivered and has no pending work, and then
			// only for a blocked profile or a trial-and-active one whose products are all
			// CDS-available. A blocked profile still sees the item, and selecting it shows the
			// blocked dialog.
			if (order.getOrderType() == Order.OrderType.CDS && order.getOrderStatus() == Order.OrderStatus.PENDING) {
				changeToCdsItem.setVisible(false);
				deleteItem.setVisible(true);
				changeToInventoryItem.setVisible(true);
			} else if (order.getOrderType() == Order.OrderType.INVENTORY && order.getOrderStatus() == Order.OrderStatus.PENDING) {
				boolean showInventoryItem = false;
				if (order.getDeliveryStatus() == Order.DeliveryStatus.NOT_DELIVERED && !order.hasPendingWork()) {
					boolean showCdsItem = false;
					final UserProfile eligibility = getSyncRepository().getConsultant();
					if (eligibility.isBlockedFromOrdering()) {
						showCdsItem = true;
					} else if (eligibility.isTrial() && eligibility.isActive()) {
						if (!hasUnavailableProducts()) {
							showCdsItem = true;
						}
					}
					changeToCdsItem.setVisible(showCdsItem);
					showInventoryItem = true;
				} else {
					changeToCdsItem.setVisible(false);
				}
				// Deletion of a pending inventory order also needs payment status NA, and any
				// other payment status hides the CDS switch as well. For example, a pending,
				// undelivered inventory order with no pending work, payment NA and a
				// trial-and-active profile with one unavailable product shows delete but not
				// change-to-CDS.
				if (order.getPaymentStatus() == Order.PaymentStatus.NA) {
					deleteItem.setVisible(showInventoryItem);
				} else {
					changeToCdsItem.setVisible(false);
					deleteItem.setVisible(false);
				}
				changeToInventoryItem.setVisible(false);
			} else {
				changeToCdsItem.setVisible(false);
				deleteItem.setVisible(false);
				changeToInventoryItem.setVisible(false);
			}
			// Applied last, so an unprocessed or declined payment hides delete whatever the
			// branches above decided.
			deleteItem.setVisible(!order.hasUnprocessedPayment() && !order.hasDeclinedPayment() ? deleteItem.isVisible() : false);
		}
	}

	/**
	 * Update all elements to reflect current state of order.
	 */
	private void refreshViews() {
		// Product details are filled in first, so the title, the availability checks and the
		// presenters see catalog data.
		ensureProductDetails();
		toolbarTitle.setText(buildTitle());
		toolbarTitle.setVisibility(View.VISIBLE);
		updateMenuItems();
		headerPresenter.setOrder(order);
		itemsPresenter.bindOrder(order, consultants);
		paymentPresenter.setOrder(order);
		deliveryPresenter.setOrder(order);
		notesPresenter.setOrder(order);
		reminderPresenter.setOrder(order);
		totalsPresenter.bindOrder(order, consultants);
		// A pending reorder of the sections is applied once and then cleared, so later refreshes
		// keep the current layout.
		if (pendingFulfillmentType != OrderFulfillmentType.NONE) {
			rearrangeSections(pendingFulfillmentType == OrderFulfillmentType.CDS);
			pendingFulfillmentType = OrderFulfillmentType.NONE;
		}
	}

	private void addInventoryItem(InventoryProduct product) {
		if (getContext() != null) {
			// Persists the changed inventory product, then reloads the inventory for all products
			// of the order.
			final ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new ProductUpdateTask(getContext().getApplicationContext(), product));
			builder.onSuccess(new SimpleCallback<Boolean, Void>() {
				@Override
				public void onCompletion(String key, Boolean result) {
					loadInventoryItems();
				}
			});
			builder.setCacheable(true);
			builder.build();
		}
	}

	/**
	 * Creates our own email with an HTML attachment representing this order's receipt.
	 *
	 * @param html
	 *            HTML string of the receipt.
	 */
	private void emailReceiptHtml(String html) {
		// Writes the receipt to reports/<localized name>.html under the app's files directory,
		// replacing the previous file, and shares it as an attachment through FileProvider.
		if (!TextUtils.isEmpty(html) && getContext() != null) {

			final Context context = getContext();

			File reportsDir = new File(context.getFilesDir(), "reports");
			if (!reportsDir.exists()) {
				// A failed mkdir is only logged; the write below then throws and the method
				// returns without sharing.
				if (!reportsDir.mkdir()) {
					Log.e(TAG, "ERROR while creating directory " + reportsDir.getAbsolutePath());
				}
			}
			String fileName = getString(R.string.order_details_email_receipt_attachment_file_name) + ".html";
			// write the HTML file
			FileOutputStream os = null;
			File file = new File(reportsDir, fileName);
			try {
				os = new FileOutputStream(file);
				os.write(html.getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setData(Uri.parse("mailto:"));
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.order_details_email_receipt_title));

			// The authority is the package name plus ".reports" and must match a FileProvider
			// declared for the app, or getUriForFile throws.
			final Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".reports", file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);

			String email = null;
			if (order.getCustomer() != null) {
				email = order.getCustomer().getEmailAddress();
			}

			// The recipient is filled only when the customer has an address; otherwise the user
			// enters one in the mail app.
			if (!TextUtils.isEmpty(email)) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showErrorDialogWithListener(null, getString(R.string.customer_profile_email_not_available_error_dialog_message), "emailNotAvailableDialogFrag", null);
			}
		}
	}

	/**
	 * Ensures each order item has its product data.
	 */
	private void ensureProductDetails() {
		// Items that already have product data or have no product id are left unchanged; the
		// others are resolved through the catalog by id and part number.
		for (final OrderItem item : order.getItems()) {
			if (item.getProduct() == null && item.getProductId() != null) {
				final ProductCatalogController catalog = ServiceLocator.get(ProductCatalogController.class);
				item.setProduct(catalog.getProductByIdAndPart(item.getProductId(), item.getPartNumber()));
			}
		}
	}

	private void inflateSections() {
		/// inflate views for here
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		totalHeader = inflater.inflate(R.layout.expandable_header_item, null, false);
		totalHeader.setId(R.id.order_details_total_header);
		totalSection = inflater.inflate(R.layout.include_order_details_total_layout, null, false);
		paymentHeader = inflater.inflate(R.layout.expandable_header_item, null, false);
		paymentHeader.setId(R.id.order_details_payment_header);
		paymentSection = inflater.inflate(R.layout.include_order_details_payment_layout, null, false);
		productsHeader = inflater.inflate(R.layout.expandable_header_item, null, false);
		productsHeader.setId(R.id.order_details_products_header);
		productsSection = inflater.inflate(R.layout.include_order_details_products_layout, null, false);
		deliveryHeader = inflater.inflate(R.layout.expandable_header_item, null, false);
		deliveryHeader.setId(R.id.order_details_delivery_header);
		deliverySection = inflater.inflate(R.layout.include_order_details_delivery_layout, null, false);
		notesHeader = inflater.inflate(R.layout.expandable_header_item, null, false);
		notesHeader.setId(R.id.order_details_notes_and_reminders_header);
		notesSection = inflater.inflate(R.layout.include_order_details_notes_and_reminder_layout, null, false);
		/**
		 * set up according to the type of order
		 */
		addSectionsToLayout(order.isShipmentType());
		// bind views to presenters here
		headerPresenter.findViews(rootView);
		// Presenters bind only after the sections are inside rootView, because they search for
		// their views there.
		itemsPresenter.bindViews(rootView);
		paymentPresenter.initViews(rootView);
		deliveryPresenter.initViews(rootView);
		notesPresenter.findViews(rootView);
		reminderPresenter.initViews(rootView);
		totalsPresenter.bindViews(rootView);

	}

	/**
	 * Displays confirmation dialog for archiving this order.
	 */
	private void showArchiveDialog() {
		final MessageDialogFragment dialog = new MessageDialogFragment();
		// Uses the plural resources with quantity 1 because exactly one order is archived.
		dialog.setTitle(getResources().getQuantityString(R.plurals.order_list_archive_orders_confirmation_dialog_title, 1));
		dialog.addBodyText(getResources().getQuantityString(R.plurals.order_list_archive_orders_confirmation_dialog_message, 1));
		dialog.setPositiveText(getString(R.string.order_list_archive_orders_confirmation_dialog_archive));
		dialog.setNegativeText(getString(R.string.cancel));
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {

				if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
					archiveOrder();
				}
				dialog.dismiss();
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "archiveOrderDialogFrag");
	}

	/**
	 * Show dialog informing the user is blocked from ordering.
	 */
	private void showNotActiveDialog() {
		// The null listener means dismissing only closes the dialog.
		showErrorDialogWithListener(getString(R.string.block_from_ordering_title), getString(R.string.block_from_ordering_body), "orderNotActiveDialogFrag", null);
	}

	/**
	 * Show dialog explaining that this order cannot be deleted.
	 */
	private void showCantDeleteDialog() {
		showErrorDialogWithListener(null, getString(R.string.order_details_cant_delete_order_dialog_message), "orderCantDeleteDialogFrag", null);
	}

	private void showReminderDialogOrFinish() {
		// Passing true makes the submitted-order dialog follow the reminder dialog.
		showReminderDialog(true);
	}

	private void showNoMatchingAddressDialog() {
		// Clears the overlay because this ends the checkout attempt.
		setLoading(false);

		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.setTitle(getString(R.string.order_details_no_matching_address_dialog_title));
		dialog.addBodyText(getString(R.string.order_details_consultant_address_dialog_message));
		dialog.setPositiveText(getString(R.string.ok));
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "consultantAddressErrorDialogFrag");
		// commitAllowingStateLoss lets the dialog be added from an async callback even after the
		// activity state was saved.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Checks for unprocessed payments then displays confirmation dialog for deleting this order.
	 */
	private void showDeleteDialog() {
		// Deletion is refused when there is pending work, an unprocessed payment, any payment
		// status other than NA, or any delivery status other than NOT_DELIVERED.
		if (order.hasPendingWork() || order.hasUnprocessedPayment() || order.getPaymentStatus() != Order.PaymentStatus.NA || order.getDeliveryStatus() != Order.DeliveryStatus.NOT_DELIVERED) {
			showCantDeleteDialog();
		} else {
			final MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.setTitle(getString(R.string.order_details_delete_order_confirmation_dialog_title));
			dialog.addBodyText(getString(R.string.order_details_delete_order_confirmation_dialog_message));
			dialog.setPositiveText(getString(R.string.delete));
			dialog.setNegativeText(getString(R.string.cancel));
			dialog.setResultListener(new MessageDialogFragment.ResultListener() {
				@Override
				public void onDialogResult(MessageDialogFragment.DialogResult result) {
					if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
						deleteOrder();
					}
					dialog.dismiss();
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "deleteOrderDialogFrag");
		}
	}

	/**
	 * Displays confirmation dialog for deleting products from this order (i.e. changing to Inventory).
	 */
	private void showRemoveProductsDialog() {
		final List<String> products = new ArrayList<>();
		// Items are matched on the pair's value (the part number). Items without product data
		// never match.
		if (productsToDelete != null && order != null) {
			// An item that matches more than one pair is listed more than once.
			for (final OrderItem item : order.getItems()) {
				for (final KeyValuePair pair : productsToDelete) {
					if (item.getProduct() != null && pair.getValue().equals(item.getPartNumber())) {
						products.add("\u2022 " + item.getProduct().getFullDisplayName() + ": " + item.getProduct().getPartNumber());
					}
				}
			}
		}
		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.useVerticalButtons();
		dialog.makePositiveBold();
		dialog.setTitle(getString(R.string.order_details_pr_del_dialog_title));
		dialog.addBodyText(getString(R.string.order_details_pr_del_dialog_body_pt1));
		dialog.addBodyPart2Text(getString(R.string.order_details_pr_del_dialog_body_pt2));
		dialog.setPositiveText(getString(R.string.order_details_pr_del_dialog_remove_items_btn));
		dialog.setNegativeText(getString(R.string.order_details_pr_del_dialog_to_inv_btn));
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				// The positive button removes the matching items from the order and saves; any
				// other result switches the order to inventory instead.
				if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
					if (productsToDelete != null) {
						// The iterator allows removal while looping over the order's own item
						// list.
						final Iterator<OrderItem> iterator = order.getItems().iterator();
						while (iterator.hasNext()) {
							OrderItem item = iterator.next();
							for (KeyValuePair pair : productsToDelete) {
								if (item.getProduct() != null && pair.getValue().equals(item.getPartNumber())) {
									iterator.remove();
								}
							}
						}
						saveOrder();
					}
				} else {
					changeToInventory();
				}
				dialog.dismiss();
			}
		});
		dialog.setListItems(products);
		dialog.showBottomList(true);
		dialog.show(getActivity().getSupportFragmentManager(), "orderProductDeleteDialog");
	}

	/**
	 * Show dialog explaining a generic error occurred during the CDS checkout.
	 */
	private void showUpdateErrorDialog() {
		// Dismissing the error ends the checkout attempt by clearing the overlay.
		MessageDialogFragment.ResultListener listener = new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				setLoading(false);
			}
		};
		showErrorDialogWithListener(getString(R.string.order_details_error_dialog_message_title), getString(R.string.order_cds_checkout_generic_error_message), "errorDialogFrag", listener);
	}

	/**
	 * Show dialog informing the user is not eligible for CDS orders.
	 */
	private void showIneligibleForCdsDialog() {
		// Reuses the blocked-ordering title with the CDS-ineligible message.
		showErrorDialogWithListener(getString(R.string.block_from_ordering_title), getString(R.string.new_order_ineligible_for_cds_dialog_body), "orderNotActiveDialogFrag", null);
	}

	/**
	 * Show dialog stating that one or more items in this order cannot be ordered for CDS.
	 */
	private void showItemsUnavailableForCdsDialog() {
		showErrorDialogWithListener(getString(R.string.order_details_items_not_available_for_cds_dialog_title),
				getString(R.string.order_details_items_not_available_for_cds_dialog_message), "orderItemNotAvailableForCdsDialogFrag", null);
	}

	/**
	 * Shows a dialog explaining that a matching address was found.
	 */
	private void showMatchingAddressDialog(final Address2 suggested) {
		// Yes replaces the order's address with the suggestion, which gets a fresh random GUID and
		// keeps the current addressee. The order is saved and a sync is requested with 101, the
		// same value setItemEnabled treats as the cue to start the CDS checkout. No starts the
		// checkout with the existing address.
		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					suggested.setAddressGuid(UUID.randomUUID().toString());
					suggested.setAddressee(order.getAddress().getAddressee());
					order.setAddress(suggested);

					ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order));
					builder.onSuccess(new SimpleCallback<Boolean, Void>() {
						@Override
						public void onCompletion(String key, Boolean success) {
							if (success) {
								syncOrdersFrom(101);
							} else {
								showErrorDialogWithListener(getString(R.string.order_details_error_dialog_message_title), getString(R.string.generic_order_updating_error_message), "errorDialogFrag", null);
							}
						}
					});
					builder.setCacheable(true);
					builder.build();
				} else {
					startCdsCheckout();
				}
				dialog.dismiss();
			}
		});
		dialog.setTitle(getString(R.string.order_details_matching_address_found_dialog_title));
		// The body lists street, an optional unit line, city, region code and postal code on one
		// line, and country last.
		final StringBuilder sb = new StringBuilder();
		sb.append(suggested.getStreet());
		if (!TextUtils.isEmpty(suggested.getUnitNumber())) {
			sb.append("\n");
			sb.append(suggested.getUnitNumber());
		}
		sb.append("\n");
		sb.append(suggested.getCity());
		sb.append(", ");
		sb.append(suggested.getRegionCode());
		sb.append(" ");
		sb.append(suggested.getPostalCode());
		sb.append("\n");
		sb.append(suggested.getCountry());
		dialog.addBodyText(sb.toString());
		dialog.addBodyText(getString(R.string.order_details_matching_address_found_dialog_message));
		dialog.setPositiveText(getString(R.string.yes));
		dialog.setNegativeText(getString(R.string.no));
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "foundMatchingAddressDialogFrag");
		ft.commitAllowingStateLoss();
	}

	private void showNoItemsDialog() {
		showErrorDialogWithListener(getString(R.string.error), getString(R.string.order_cds_checkout_no_items_message), "orderNoItemsDialogFrag", null);
	}

	/**
	 * Add all sections to screen. Must use this instead of inflating the include layout normally, since otherwise all of the sections will be found by doing rootView.findViewById(), causing
	 * collisions.
	 *
	 * @param isCds
	 *            if this order is (or should be) a CDS Order
	 */
	private void addSectionsToLayout(Boolean isCds) {
		// CDS orders lead with totals and payment; all other orders lead with products and put
		// payment after delivery.
		if (isCds) {
			sectionContainer.addView(totalHeader);
			sectionContainer.addView(totalSection);
			sectionContainer.addView(paymentHeader);
			sectionContainer.addView(paymentSection);
			sectionContainer.addView(productsHeader);
			sectionContainer.addView(productsSection);
			sectionContainer.addView(deliveryHeader);
			sectionContainer.addView(deliverySection);
			sectionContainer.addView(notesHeader);
			sectionContainer.addView(notesSection);
		} else {
			sectionContainer.addView(productsHeader);
			sectionContainer.addView(productsSection);
			sectionContainer.addView(totalHeader);
			sectionContainer.addView(totalSection);
			sectionContainer.addView(deliveryHeader);
			sectionContainer.addView(deliverySection);
			sectionContainer.addView(paymentHeader);
			sectionContainer.addView(paymentSection);
			sectionContainer.addView(notesHeader);
			sectionContainer.addView(notesSection);
		}
	}

	private void showNoMatchingAddressErrorDialog() {
		setLoading(false);

		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.setTitle(getString(R.string.order_details_no_matching_address_dialog_title));
		dialog.addBodyText(getString(R.string.order_details_no_matching_address_dialog_message));
		dialog.setPositiveText(getString(R.string.ok));
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "noMatchingAddressErrorDialogFrag");
		ft.commitAllowingStateLoss();
	}

	private void archiveOrder() {
		// Archiving goes through VerifyListTask with a one-element list; archiveCallback decides
		// what happens next.
		setLoading(true);
		final List<Order> orders = new ArrayList<>();
		orders.add(order);
		ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new VerifyListTask(orders, true));
		builder.onSuccess(archiveCallback);
		builder.setCacheable(true);
		builder.build();
	}

	/**
	 * Show dialog explaining the account is not active for CDS checkout.
	 */
	private void showNotActiveError() {
		showErrorDialogWithListener(getString(R.string.error), getString(R.string.order_cds_checkout_not_active_message), "orderNotActiveDialogFrag", null);
	}

	/**
	 * Go straight back to the home screen.
	 */
	private void goHome() {
		navigateHome();
	}

	/**
	 * Show dialog explaining this order could not be loaded.
	 */
	private void showLoadErrorDialog() {
		// Any dialog result finishes the host activity, because the screen has nothing to show.
		MessageDialogFragment.ResultListener listener = new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				getActivity().finish();
			}
		};
		showErrorDialogWithListener(getString(R.string.error), getString(R.string.generic_order_loading_error_message), "loadOrderErrorDialogFrag", listener);
	}

	/**
	 * Check if all items in this order can be ordered for CDS.
	 *
	 * @return <code>true</code> if all items are available for CDS, <code>false</code> otherwise
	 */
	private boolean allProductsAvailable() {
		// Items without product data count as available, and an order with no items passes.
		for (final OrderItem item : order.getItems()) {
			if (item.getProduct() != null && !item.getProduct().isAvailableForCds()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Show dialog stating this order is not a CDS order.
	 */
	private void showNotCdsDialog() {
		showErrorDialogWithListener(getString(R.string.error), getString(R.string.order_details_order_not_cds_dialog_message), "orderNotCdsDialogFrag", null);
	}

	/**
	 * Show dialog confirming that the CDS order was submitted.
	 */
	private void showOrderSubmittedDialog() {
		final MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setTitle(getString(R.string.order_details_cds_order_submitted_dialog_title));
		dialog.addBodyText(getString(R.string.order_details_cds_order_submitted_dialog_message));
		dialog.setPositiveText(getString(R.string.order_details_cds_order_submitted_start_a_new_order));
		dialog.setNegativeText(getString(R.string.order_details_cds_order_submitted_dialog_order_details));
		dialog.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				// Starting a new order logs the retinol analytics, opens the customer list with 4,
				// 1 and null, fades, and finishes this activity; the other button only dismisses.
				if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
					trackReorderAnalytics();

					final Intent listIntent = CustomerListActivity.createIntent(getActivity(), 4, 1, null);
					startActivity(listIntent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					getActivity().finish();
				} else {
					dialog.dismiss();
				}
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "cdsOrderSubmittedDialogFrag");
	}

	/**
	 * Show dialog explaining this order's details cannot be viewed as it has been deleted.
	 */
	private void showOrderDeletedDialog() {
		// Any result finishes the activity, since the order no longer exists.
		MessageDialogFragment.ResultListener listener = new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				getActivity().finish();
			}
		};
		showErrorDialogWithListener(getString(R.string.error), getString(R.string.order_details_order_deleted_dialog_message), "orderDeletedDialogFrag", listener);
	}

	/**
	 * Delete this order from the DB.
	 */
	private void deleteOrder() {
		setLoading(true);
		// Deletion goes through ValidateOrderTask; deleteCallback closes or resets the pane
		// afterwards.
		ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new ValidateOrderTask(order));
		builder.onSuccess(deleteCallback);
		builder.setCacheable(true);
		builder.build();
	}

	/**
	 * Start the CDS checkout process for this order.
	 */
	private void startCdsCheckout() {
		// Address limits are checked first; a failure shows its own dialog and stops here.
		if (!validateAddress()) {
			return;
		}
		final Intent intent = OrderCdsCheckoutActivity.newIntent(getActivity().getApplicationContext(), order.getOrderGuid(), order.getAddress().getRegionCode());
		// Request code 10101 is handled in onActivityResult, which reloads the order and, on
		// success, runs the reminder flow.
		startActivityForResult(intent, 10101);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Checks this order's address before starting the CDS checkout.
	 */
	private void showCdsCheckoutDialog() {
		// Fetches the address validation through DetailFetchTask rather than showing a dialog;
		// reorderCallback picks the dialog or starts the checkout.
		ExecutionBuilder<AuthResult<AddressValidationResult>, Void> builder =
				AgentHub.prepareWithTag(this, new DetailFetchTask(getActivity(), order.getOrderGuid()));
		builder.onSuccess(reorderCallback);
		builder.setCacheable(true);
		builder.build();
	}

	private void updateInventoryDisplay(Map<String, InventoryCounter> results) {
		// Null or empty results leave the presenter untouched.
		if (results != null && !results.isEmpty()) {
			itemsPresenter.updateInventory(results);
		}

	}

	/**
	 * Animates a provided section content.
	 *
	 * @param isExpanded
	 *            whether to animated to expanded (if false, animates to collapsed)
	 * @param delayOpen
	 *            whether to add a tiny delay to the opening animation
	 */
	public void animateSection(View header, final View content, final boolean isExpanded, boolean delayOpen, boolean scrollTo) {
		UiUtils.updateExpandableHeader(header, isExpanded);
		int heightFrom, heightTo, alphaDelay, heightDelay;
		float alphaFrom, alphaTo;
		// On expand the content is measured at the parent's exact width with unspecified height,
		// and that height becomes the target. On collapse it shrinks from its last measured
		// height.
		if (isExpanded) {
			final ViewGroup parent = (ViewGroup) content.getParent();
			int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			content.measure(widthSpec, heightSpec);
			heightFrom = 0;
			heightTo = content.getMeasuredHeight();
			alphaFrom = 0f;
			alphaTo = 1f;
			// With delayOpen, expanding delays the fade by 100 ms and collapsing delays the shrink
			// by 100 ms. Expanding therefore grows the height from 0 to H over 200 ms at once
			// while alpha fades in from 100 ms to 300 ms.
			alphaDelay = delayOpen ? 100 : 0;
			heightDelay = 0;
		} else {
			heightFrom = content.getMeasuredHeight();
			heightTo = 0;
			alphaFrom = 1f;
			alphaTo = 0f;
			alphaDelay = 0;
			heightDelay = delayOpen ? 100 : 0;
		}
		ObjectAnimator alpha = ObjectAnimator.ofFloat(content, "alpha", alphaFrom, alphaTo);
		// Without delayOpen both animators get duration 0, so the change is applied without
		// visible animation.
		if (delayOpen) {
			alpha.setDuration(200);
		} else {
			alpha.setDuration(0);
		}
		alpha.setStartDelay(alphaDelay);
		alpha.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// set views to expanded state after animation is complete
				content.setAlpha(isExpanded ? 1f : 0f);
				// Scrolling to the header waits until the fade ends, so it uses the header's final
				// position.
				if (scrollTo && isExpanded) {
					parentScrollView.smoothScrollTo(0, header.getTop());
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		final ValueAnimator heightAnimator = ValueAnimator.ofInt(heightFrom, heightTo);
		// Writes the animated value into the layout params each frame, which makes the container
		// relayout at the new height.
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private int currentHeight = 0;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				currentHeight = (int) animation.getAnimatedValue();
				ViewGroup.LayoutParams params = content.getLayoutParams();
				params.height = currentHeight;
				content.setLayoutParams(params);
			}
		});
		if (delayOpen) {
			heightAnimator.setDuration(200);
		} else {
			heightAnimator.setDuration(0);
		}
		heightAnimator.setStartDelay(heightDelay);
		// Calling play separately for each animator runs them together, each after its own start
		// delay.
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(alpha);
		animatorSet.play(heightAnimator);
		animatorSet.start();
	}

	/**
	 * (re)-load all inventory items for this order.
	 */
	public void reloadInventoryItems() {
		// Only inventory orders are reloaded. Each undelivered item takes its quantity from its
		// counter and the product is persisted; items without a counter are skipped.
		if (order != null && order.getOrderType() == Order.OrderType.INVENTORY) {
			final List<OrderItem> items = order.getItems();
			if (items != null && !items.isEmpty()) {
				for (OrderItem item : items) {
					if (!item.isHasBeenDelivered()) {
						InventoryProduct product = findInventoryItem(item, true);
						if (product != null) {
							addInventoryItem(product);
						}
					}
				}
				// Overlay and auto-sync change only when the order has items.
				setLoading(true);
				setAutoSync(false);
			}
		}
	}

	/**
	 * Load details for the item with the given values.
	 *
	 * @param productId
	 *            the item's product ID
	 * @param partNumber
	 *            the item's part number
	 */
	public void openInventoryItemDetail(String productId, String partNumber) {
		final Intent intent = InventoryItemDetailActivity.createIntent(getContext(), productId, partNumber);
		// Request code 2482 is handled by reloading the single product that the detail screen
		// reports as updated.
		startActivityForResult(intent, 2482);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Updates the inventory quantity for the product of the given order item.
	 *
	 * @param orderItem
	 *            the order item whose product inventory is updated
	 * @param increment
	 *            whether the item's quantity is taken from inventory (otherwise returned to it)
	 */
	public void addInventoryProduct(OrderItem orderItem, boolean increment) {
		// increment is passed as findInventoryItem's shouldAdd, so true takes the quantity from
		// inventory and false returns it.
		final InventoryProduct product = findInventoryItem(orderItem, increment);
		if (product != null) {
			addInventoryItem(product);
		}
	}

	/**
	 * Updates this order's date (after confirmation from user)
	 */
	public void setOrderDate(long orderDate) {
		// Saves at once with refresh requested.
		order.setOrderDate(orderDate);
		saveOrderAndRefresh(true);
	}

	/**
	 * Save this order to the DB (silently) and refreshes the view.
	 */
	public void saveOrder() {
		saveOrderAndRefresh(true);
	}

	/**
	 * Save this order to the DB (silently).
	 */
	public void saveOrderAndRefresh(final boolean shouldRefresh) {
		// shouldRefresh is only passed to OrderCheckTask; on success refreshAfterUpdate runs
		// either way. The callback does nothing when the fragment is detached by then.
		if (getActivity() != null) {
			ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order, shouldRefresh));
			builder.onSuccess(new SimpleCallback<Boolean, Void>() {
				@Override
				public void onCompletion(String key, Boolean success) {
					if (getActivity() != null) {
						if (success) {
							refreshAfterUpdate();
						} else {
							showErrorDialogWithListener(getString(R.string.error), getString(R.string.generic_order_updating_error_message), "updateOrderErrorDialogFrag", null);
						}
					}
				}
			});
			builder.setCacheable(true);
			builder.build();
		}
	}

	/**
	 * Binds the loaded customer, or the order's own customer data if none was loaded.
	 */
	@Override
	protected void onCustomerLoaded() {
		// With loaded customer data the header shows it, and a completed order also gets the
		// retinol reminder without the submitted dialog; otherwise the header falls back to the
		// customer data held on the order.
		if (getCustomerData() != null) {
			headerPresenter.bindCustomerInfo(getCustomerData());
			if (order.isCompleted()) {
				showReminderDialog(false);
			}

		} else {
			headerPresenter.bindCustomer(order);
		}
	}

	public void saveOrderSilently() {
		if (getActivity() != null) {
			// Fire-and-forget save: the completion ignores the result.
			ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order, true));

			builder.onSuccess(new SimpleCallback<Boolean, Void>() {
				@Override
				public void onCompletion(String key, Boolean success) {
				}

			});
			builder.setCacheable(true);
			builder.build();
		}
	}

	public boolean validateAddress() {
		boolean isValid = false;

		// An order without an address passes. Otherwise city, street and unit number are checked
		// against their integer resource limits in that order; with a city limit of 30, a
		// 31-character city fails at once and shows the dialog.
		if (order.getAddress() != null) {
			int limit = getResources().getInteger(R.integer.address_limit_city);
			if (order.getAddress().getCity().length() <= limit) {
				limit = getResources().getInteger(R.integer.address_limit_street);
				if (order.getAddress().getStreet().length() <= limit) {
					limit = getResources().getInteger(R.integer.address_limit_apt_number);
					if (order.getAddress().getUnitNumber().length() <= limit) {
						isValid = true;
					}
				}
			}
		} else {
			isValid = true;
		}

		if (!isValid) {
			final MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.addBodyText(getResources().getString(R.string.customer_create_address_limit));
			dialog.setNeutralText(getResources().getString(R.string.got_it));
			dialog.show(getActivity().getSupportFragmentManager(), "TAG_VALIDATION_ERROR");
		}

		return isValid;
	}

	/**
	 * load order from Database
	 */
	protected void loadOrderFromDb() {
		// The overlay is shown even when the fragment is detached and no load starts.
		setLoading(true);
		// load the order from the DB
		if (getActivity() != null) {
			ExecutionBuilder<Order, Void> rt2 = AgentHub.prepareWithTag(this, new LoadOrderByNumberTask(orderGuid));
			rt2.onSuccess(loadOrderCallback);
			rt2.setCacheable(true);
			rt2.build();
		}
	}

	/**
	 * Update order to DB and refresh views to reflect new order state.
	 */
	public void updateOrderAndReload() {
		// On success the host receives the order GUID through showErrorMessage, then the views and
		// inventory are refreshed from the in-memory order without reloading it.
		if (getActivity() != null) {
			ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new OrderCheckTask(order, true));
			builder.onSuccess(new SimpleCallback<Boolean, Void>() {
				@Override
				public void onCompletion(String key, Boolean success) {
					if (getActivity() != null) {
						if (success) {
							if (orderActivityListener != null) {
								orderActivityListener.showErrorMessage(order.getOrderGuid());
							}
							refreshViews();
							loadInventoryItems();

						} else {
							showErrorDialogWithListener(getString(R.string.error), getString(R.string.generic_order_updating_error_message), "updateOrderErrorDialogFrag", null);
						}
					}
				}
			});
			builder.setCacheable(true);
			builder.build();

		}
	}

	/**
	 * Binds the loaded order onto the views.
	 */
	protected void bindOrderToViews() {
		if (order != null) {
			// A customer GUID triggers loadCustomer, whose result reaches onCustomerLoaded;
			// otherwise the header is bound from the order itself.
			if (!TextUtils.isEmpty(order.getCustomerGuid())) {
				loadCustomer(order.getCustomerGuid());
			} else {
				headerPresenter.bindCustomer(order);
			}
			if (order.getItems() != null) {
				loadInventoryItems();
			}
			refreshViews();
			setLoading(false);
			// The removal dialog opens after binding whenever the flag is set, so it can see the
			// order's items with product data.
			if (showProductToDeleteDialog) {
				showRemoveProductsDialog();
			}
		} else {
			showLoadErrorDialog();
		}
	}

	/**
	 * refresh the state of order and save it
	 */
	public void refreshOrderState() {
		// The menu update runs at once on the in-memory order, before the save completes.
		saveOrder();
		updateMenuItems();
	}

	/**
	 * Open a URL
	 *
	 * @param url
	 *            url to open
	 */
	public void openUrl(String url) {
		// Wraps the URL as a customer-profile URI and hands it to canHandleUri.
		canHandleUri(CustomerProfileUriHandler.createUri(url));
	}

	/**
	 * Checks if the Order has any Retinol products.
	 *
	 * @return true if Order has Retinol products.
	 */
	public boolean hasRetinolProduct() {
		// Items without product data are not counted.
		for (final OrderItem item : order.getItems()) {
			if (item.getProduct() != null && item.getProduct().isRetinization()) {
				return true;
			}
		}
		return false;
	}

	public void trackReorderAnalytics() {
		// Logs retinol_reorder only when the order has a customer, contains a retinol product, and
		// the customer's retinol start date lies within the last 180 days. A start date 100 days
		// ago is after the cutoff and is logged; a start date of 0 is before it and is not.
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -180);
		if (order.getCustomer() == null) {
			return;
		}
		final Date reminderDate = new Date(order.getCustomer().getRetinolStartDate());
		if (hasRetinolProduct() && calendar.getTime().before(reminderDate)) {
			AnalyticsEvents.logEvent("retinol_reorder");
		}
	}

	public void logAnalyticsEvent(String eventName) {
		AnalyticsEvents.trackOrder(eventName, order);
	}

	/**
	 * Sets whether the order data is reloaded on the next resume.
	 *
	 * @param refreshOnResume
	 */
	public void setRefreshOnResume(boolean refreshOnResume) {
		// Read and cleared by onResume.
		this.refreshOnResume = refreshOnResume;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Return from the CDS checkout: always reload, and on success track the submission, run
		// the reminder and submitted-order dialogs, and count the action for feedback.
		case 10101:
			loadOrderFromDb();
			if (orderActivityListener != null) {
				orderActivityListener.showTaxRateDialog();
			}
			if (resultCode == Activity.RESULT_OK) {
				getAppSettings().trackAction("OrderSubmitted");
				showReminderDialogOrFinish();
				FeedbackPrompter.countFirstAction(getActivity());
			}
			// falls through to reload any updated inventory item
		case 2482: {
			// Missing extras leave both ids null, which makes loadUpdatedInventoryItem a no-op.
			String productId = null, partNumber = null;
			if (data != null && data.getExtras() != null) {
				productId = data.getStringExtra("updated_item_product_id");
				partNumber = data.getStringExtra("updated_item_part_number");
			}
			loadUpdatedInventoryItem(productId, partNumber);
			break;
		}
		case 30942:
			if (resultCode == Activity.RESULT_OK) {
				loadOrderFromDb();
			}
			break;
		case 10006:
			loadOrderFromDb();
			break;
		case 10007:
			loadOrderFromDb();
			break;
		// A custom price is set on the matching item; the order is saved even when no item
		// matches.
		case 10000:
			if (resultCode == Activity.RESULT_OK) {
				final double price = data.getDoubleExtra("value", 0F);
				final String productId = data.getStringExtra("id");
				final String partNumber = data.getStringExtra("partNumber");
				OrderItem item = order.findItem(productId, partNumber);
				if (item != null) {
					item.setCustomOrderItemPrice(price);
				}
				saveOrder();
			}
			break;
		case 10001:
			if (resultCode == Activity.RESULT_OK) {
				final double discount = data.getDoubleExtra("value", 0F);
				// MODE_PERCENT comes from the OrderDiscount class in this package, not the
				// imported app.order.model.OrderDiscount used in case 10003. Percent mode stores
				// the rate and zeroes the amount; amount mode stores rate -1 with the amount, so a
				// value of 5 in amount mode gives rate -1 and amount 5.
				final int mode = data.getIntExtra("discountMode", com.torderio.marykayandroid.orders.ui.OrderDiscount.MODE_PERCENT);
				if (mode == com.torderio.marykayandroid.orders.ui.OrderDiscount.MODE_PERCENT) {
					order.setCustomDiscountRate(discount);
					order.setCustomDiscountAmount(0F);
				} else {
					order.setCustomDiscountRate(-1);
					order.setCustomDiscountAmount(discount);
				}
				saveOrder();
			}
			break;
		case 10002:
			if (resultCode == Activity.RESULT_OK) {
				final double adjustment = data.getDoubleExtra("value", 0F);
				order.setCustomAdjustment(adjustment);
				saveOrder();
			}
			break;
		case 10003:
			if (resultCode == Activity.RESULT_OK) {
				final double eventRate = data.getDoubleExtra("value", 0F);
				// A discount record is added, and the payment status is recomputed before saving
				// so menus and totals match.
				OrderDiscount fee = OrderDiscount.create(order.getOrderGuid(), eventRate);
				order.getDiscounts().add(fee);
				order.updatePaymentStatus();
				saveOrder();
			}
			break;
		case 10004:
			if (resultCode == Activity.RESULT_OK) {
				final double eventRate = data.getDoubleExtra("value", 0F);
				final String checkNumber = data.getStringExtra("checkNumber");
				// The check payment is added to the fees list, with the check number only when one
				// was entered.
				CheckPayment fee = CheckPayment.create(order.getOrderGuid(), eventRate);
				if (!TextUtils.isEmpty(checkNumber)) {
					fee.setCheckNumber(checkNumber);
				}
				order.getFees().add(fee);
				order.updatePaymentStatus();
				saveOrder();
			}
			break;
		case 10005:
			if (resultCode == Activity.RESULT_OK) {
				double rate = data.getDoubleExtra("value", 0F);
				// Negative tax rates are clamped, so -2.5 is saved as 0.
				if (rate < 0) {
					rate = 0;
				}
				order.setCustomTaxRate(rate);
				saveOrder();
			}
			break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The callback listener is taken only in dual pane and only when the activity implements
		// it.
		if (isDualPane()) {
			if (getActivity() instanceof OrderFragment.OrderCallbacks) {
				orderActivityListener = (OrderFragment.OrderCallbacks) getActivity();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getAppSettings().trackState("OrderDetail");

		setHasOptionsMenu(true);
		orderRepository = ServiceLocator.get(OrderController.class);
		// Without arguments orderGuid stays null and the flags keep their defaults.
		if (getArguments() != null) {
			orderGuid = getArguments().getString(ARG_ORDER_GUID);
			returnHomeOnClose = getArguments().getBoolean(ARG_RETURN_HOME_ON_CLOSE);
			showDialog = getArguments().getBoolean(ARG_SHOW_DIALOG, false);
			showProductToDeleteDialog = getArguments().getBoolean(ARG_SHOW_PRODUCT_TO_DELETE_DIALOG, false);
			productsToDelete = getArguments().getParcelableArrayList("argProductsToDelete");
		}

		// create the presenters
		headerPresenter = new CustomerSection(this);
		itemsPresenter = new OrderDetailsProductsSection(this);
		paymentPresenter = new OrderTotalsSection(this);
		deliveryPresenter = new DeliverySection(this);
		notesPresenter = new PaymentSection(this);
		reminderPresenter = new ReminderSection(this);
		totalsPresenter = new OrderSummaryPresenter(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.order_detail_menu, menu);
		// In dual pane inside CustomerProfileActivity, hide the home icon
		if (isDualPane() && getActivity() instanceof CustomerProfileActivity) {
			final MenuItem home = menu.findItem(R.id.order_detail_home_screen);
			home.setVisible(false);
		}
		// hide/show them
		archiveItem = menu.findItem(R.id.order_details_archive_order);
		sendReceiptItem = menu.findItem(R.id.order_details_send_email_receipt);
		reorderItem = menu.findItem(R.id.order_details_reorder);
		viewStatusItem = menu.findItem(R.id.order_details_view_order_status);
		changeToCdsItem = menu.findItem(R.id.order_details_change_to_cds);
		changeToInventoryItem = menu.findItem(R.id.order_details_change_to_inventory);
		deleteItem = menu.findItem(R.id.order_details_delete_order);
		// Menu creation may come before the order loads; updateMenuItems then returns without
		// changes.
		updateMenuItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.order_details_fragment, container, false);
		final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (toolbar != null && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The built-in title is hidden because the toolbar's own title view, filled by
			// refreshViews, is used.
			actionBar.setDisplayShowTitleEnabled(false);

			if (returnHomeOnClose) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
			}
			toolbarTitle = (TextView) toolbar.findViewById(R.id.tool_bar_title);
			ImageView logoImage = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
			if (logoImage != null) {
				logoImage.setVisibility(View.GONE);
			}
			TextView helloMessage = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
			if (helloMessage != null) {
				helloMessage.setVisibility(View.GONE);
			}

		}
		parentScrollView = (ObservableScrollView) rootView.findViewById(R.id.order_details_parent_scrollview);
		progressView = rootView.findViewById(R.id.order_details_progress_view);
		sectionContainer = (LinearLayout) rootView.findViewById(R.id.order_details_container);
		loadingIcon = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
		// Cleared with every new view, so the reminder flow can run once for each view.
		checkoutInProgress = false;
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.order_detail_home_screen:
			goHome();
			return true;
		case R.id.order_details_reorder:
			// Most actions are ignored while editable is false, so a tap during loading has no
			// effect.
			if (editable) {
				reorder();
			}
			return true;
		case R.id.order_details_change_to_cds:
			if (order != null && editable) {
				// eligibility is the profile fetched in the last onResume; trial-and-active
				// profiles switch the order to CDS and save it, and the section reorder is applied
				// on the next refreshViews.
				if (eligibility.isBlockedFromOrdering()) {
					showNotActiveDialog();
				} else if (eligibility.isTrial() && eligibility.isActive()) {
					order.setOrderType(Order.OrderType.CDS);
					pendingFulfillmentType = OrderFulfillmentType.CDS;
					saveOrder();
				} else {
					showIneligibleForCdsDialog();
				}
			}
			return true;
		case R.id.order_details_change_to_inventory:
			changeToInventory();
			return true;
		case R.id.order_details_send_email_receipt:
			if (editable) {
				sendReceiptByEmail();
			}
			return true;

		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		case R.id.order_details_delete_order:
			if (editable) {
				showDeleteDialog();
			}
			return true;
		case R.id.order_details_archive_order:
			if (editable) {
				showArchiveDialog();
			}
			return true;
		case R.id.order_details_view_order_status:
			// Consumed without action; updateMenuItems always hides this item.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPause() {
		// Clearing focus before pausing lets focused input fields give up focus.
		if (getActivity().getCurrentFocus() != null) {
			getActivity().getCurrentFocus().clearFocus();
		}
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile is fetched on every resume, while data is reloaded only when refreshOnResume
		// is set.
		eligibility = getSyncRepository().getConsultant();

		// load all necessary data if refreshOnResume has not been disabled
		if (refreshOnResume) {
			refreshOnResume = false;
			loadConsultants();
			loadOrderFromDb();
		}
		if (orderActivityListener != null) {
			orderActivityListener.refreshTotals();
		}

		if (showDialog) {
			showReminderDialogOrFinish();
		}
	}

	@Override
	public void setItemEnabled(boolean success, int itemCount) {
		// itemCount works as a code here: 100 runs the post-sync CDS checks, 101 starts the
		// checkout, and any other value or a failed sync reloads the order.
		if (success) {
			if (getActivity() != null) {
				if (itemCount == 100) {
					loadOrderAfterSync();
				} else if (itemCount == 101) {
					startCdsCheckout();
				} else {
					loadOrderFromDb();
				}
			}
		} else {
			loadOrderFromDb();
		}
	}

	@Override
	public void setCancelEnabled(boolean wasSyncing) {
		// The push starts even when detached; the overlay and the reminder check need an attached
		// activity.
		pushOrders();
		if (getActivity() != null) {
			setLoading(false);
			if (order.isCompleted()) {
				showReminderDialog(false);
			}
		}
	}

	public void changeToInventory() {
		// Clears custom adjustments and marks the sections for the inventory layout, which
		// refreshViews applies the next time it runs; ignored while loading.
		if (order != null && editable) {
			order.setOrderType(Order.OrderType.INVENTORY);
			order.resetCustomAdjustments();
			pendingFulfillmentType = OrderFulfillmentType.INV;
			saveOrder();
		}
	}

	public void setLoading(boolean isLoading) {
		// editable always tracks the overlay: false while it is shown, true once it is hidden.
		if (isLoading) {
			editable = false;
			progressView.setVisibility(View.VISIBLE);
			loadingIcon.start();
		} else {
			progressView.setVisibility(View.GONE);
			loadingIcon.stop();
			editable = true;
		}
	}

	/**
	 * Latch set by showReminderDialog and cleared only in onCreateView, so the reminder and
	 * submitted dialogs appear at most once per view.
	 */
	private boolean checkoutInProgress;

	public void showReminderDialog(boolean fromBackPressed) {
		if (checkoutInProgress) {
			return;
		}
		checkoutInProgress = true;
		// Prompts only when the order has a retinol product, customer data is loaded, and the
		// customer has no retinol start date yet.
		if (hasRetinolProduct() && getCustomerData() != null && getCustomerData().getRetinolStartDate() == 0) {
			final MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.useVerticalButtons();
			dialog.setTitle(getString(R.string.retinol_dialog_add_reminder_title));
			dialog.addBodyText(getString(R.string.retinol_dialog_add_reminder_body));
			dialog.setPositiveText(getString(R.string.retinol_dialog_add_reminder_btn));
			dialog.setNegativeText(getString(R.string.retinol_dialog_do_not_remind_btn));
			dialog.setResultListener(new MessageDialogFragment.ResultListener() {
				@Override
				public void onDialogResult(MessageDialogFragment.DialogResult result) {
					if (result.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
						// The start date is the order timestamp, plus 4 days for shipment-type
						// orders, so a shipped order stamped on the 1st starts on the 5th.
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(order.getTimestamp());
						if (order.isShipmentType()) {
							calendar.add(Calendar.DAY_OF_MONTH, 4);
						}
						AnalyticsEvents.logEvent("activate_retinol_features");
						ExecutionBuilder<Boolean, Void> builder = AgentHub.prepareWithTag(this, new RetinolStartDateRequest(order.getCustomerGuid(), calendar.getTimeInMillis()));
						builder.onSuccess(retinolCallback);
						builder.setCacheable(true);
						builder.build();
					} else {
						AnalyticsEvents.logEvent("activate_retinol_feature_deny");
					}

					// With fromBackPressed the submitted-order dialog follows whichever button was
					// pressed.
					if (fromBackPressed) {
						showOrderSubmittedDialog();
					}
					dialog.dismiss();
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "retinolDialogFrag");
		} else {
			if (fromBackPressed) {
				showOrderSubmittedDialog();
			}
		}
	}

	/**
	 * Uses the delayed 200 ms animation and scrolls to the header when it expands.
	 */
	public void animateSectionDefault(View header, final View content, final boolean isExpanded) {
		animateSectionWithDelay(header, content, isExpanded, true);
	}

	/**
	 * Animates a provided section content.
	 *
	 * @param isExpanded
	 *            whether to animated to expanded (if false, animates to collapsed)
	 * @param delayOpen
	 *            whether to add a tiny delay to the opening animation
	 */
	public void animateSectionWithDelay(View header, final View content, final boolean isExpanded, boolean delayOpen) {
		// Always asks animateSection to scroll to the header after expanding.
		animateSection(header, content, isExpanded, delayOpen, true);
	}

}
