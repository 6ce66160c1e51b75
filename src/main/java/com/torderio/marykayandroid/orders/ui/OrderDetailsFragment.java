/*
 * Shows the order items whose times fall in a chosen date range, lets the user change quantities
 * or remove items, and uploads the edited list. onCreate sets the default range, from the stored
 * last submit time to now. onCreateView wires up the views and both date pickers. onStart, every
 * date pick and a reset all call loadOrders, which runs a RangeLoadTask and gives the returned
 * list to the adapter with a trailing null entry for the footer. That adapter list is the shared
 * state: the row callbacks edit it in place, updateTotals recomputes the amount due and the item
 * count from it, and saveToIntouch uploads it as one block.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.order.model.OrderItem;
import app.account.task.RangeLoadTask;
import app.account.task.UploadTask;
import app.prefs.AppPreferences;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.customers.ui.CustomerBaseFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the row listener so each OrderDetailsOrderItemView reports removals and quantity
 * changes back here, where the adapter's list is edited and the totals are recomputed.
 */
public class OrderDetailsFragment extends CustomerBaseFragment implements OrderDetailsOrderItemView.OrderDetailsItemListener {

    private static final String TAG = OrderDetailsFragment.class.getSimpleName();

    /**
     * Renders the full month name, a two-digit day and a four-digit year in the application's
     * locale, and is used for both date labels.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", TordeRioApplication.getLocale());

    private View progressView;

    private RecyclerView recyclerView;
    private OrderProductsAdapter adapter;

    private TextView startDateText;
    private TextView endDateText;
    /**
     * Only the calendar day of these two dates matters, because loadOrders widens the range to
     * cover whole days.
     */
    private Date startDate;
    private Date endDate;

    private TextView amountDueText;
    private TextView saveToIntouchButton;
    private View submitProgressView;

    private View productsHeader;

    /**
     * Both date pickers share this listener: the start picker's id selects startDate, and any
     * other view id selects endDate.
     */
    View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            final FragmentManager fm = getActivity().getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // Any dialog still registered under the same tag is removed in the same transaction,
            // so only one picker is showing. The transaction goes on the back stack, so Back
            // closes the dialog.
            final Fragment previous = fm.findFragmentByTag("datePickerDialog");
            if (previous != null) {
                ft.remove(previous);
            }
            ft.addToBackStack(null);

            Calendar c = Calendar.getInstance();
            if (view.getId() == R.id.replenishment_order_date_start_picker) {
                c.setTime(startDate);
            } else {
                c.setTime(endDate);
            }

            // The month is passed in Calendar's zero-based form, so the third month is sent as
            // "2". onDateSet gets the month back in that same form and passes it straight to
            // Calendar.set.
            final DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(Integer.toString(c.get(Calendar.YEAR)),
                    Integer.toString(c.get(Calendar.MONTH)), Integer.toString(c.get(Calendar.DAY_OF_MONTH)));

            dialog.show(ft, "datePickerDialog");

            dialog.setListener(new SpinnerDatePickerDialog.DateSetListener() {
                @Override
                public void onDateSet(final DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    // Sets the chosen day at midnight. The milliseconds keep whatever value
                    // getInstance had, which is one reason loadOrders zeroes them again.
                    c.set(year, month, dayOfMonth, 0, 0, 0);

                    if (view.getId() == R.id.replenishment_order_date_start_picker) {
                        startDate = c.getTime();
                        startDateText.setText(DATE_FORMAT.format(startDate));
                    } else {
                        endDate = c.getTime();
                        endDateText.setText(DATE_FORMAT.format(endDate));
                    }

                    // Every pick reloads the list right away, so any quantity edits or removals in
                    // the current list are replaced by the new result.
                    loadOrders();
                }
            });

        }
    };

    /**
     * Builds an inclusive millisecond range of whole days. For example, a start of day D at 14:20
     * becomes D 00:00:00.000, and an end of day E at 09:10 becomes E 00:00. Adding one day gives
     * E+1 00:00, and subtracting 1 ms gives E 23:59:59.999, so the whole end day is included.
     */
    private void loadOrders() {

        // The spinner stays visible and the list stays hidden until a non-null result arrives. A
        // null result leaves the screen in this state.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long startRangeInMillis = cal.getTimeInMillis();
        cal.setTime(endDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Calendar arithmetic is used instead of adding a fixed number of milliseconds, so a day
        // that is shorter or longer because of a clock change still ends at its own last
        // millisecond.
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        long endRangeInMillis = cal.getTimeInMillis();

        // The task is registered under this fragment through AgentHub, and its list comes back
        // through the onSuccess callback below.
        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new RangeLoadTask(getActivity().getApplicationContext(), startRangeInMillis, endRangeInMillis));
        eb.onSuccess(new SimpleCallback<List<OrderItem>, Void>() {
            @Override
            public void onResult(final String tag, final List<OrderItem> items) {
                if (items != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);

                    // Trailing null entry is shown as the footer row
                    items.add(null);

                    // The loaded list replaces the adapter's list by reference, footer null
                    // included. Later edits, removals and the upload all work on this same list
                    // object.
                    adapter.items = items;
                    adapter.notifyDataSetChanged();

                    // updateTotals skips the null footer entry, so it affects neither the amount
                    // due nor the count.
                    updateTotals();
                }
            }
        });
        eb.setCacheable(true);
        eb.build();
    }

    public static OrderDetailsFragment newInstance() {
        final OrderDetailsFragment f = new OrderDetailsFragment();
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAppSettings().trackState("OrderDetail");
        setHasOptionsMenu(true);

        // Just default to show all orders after the last submit
        startDate = new Date(AppPreferences.getLastReplenishmentOrderTime(getContext()));
        String startDateMessage = "startDate:" + startDate;
        // The end defaults to the current moment, and loadOrders stretches it to the last
        // millisecond of today.
        endDate = new Date();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.replenishment_order_fragment, container, false);

        // Toolbar
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        // The toolbar belongs to the host activity, so the title is swapped and the logo and
        // greeting are hidden only when the toolbar is present. The cast assumes the host is an
        // AppCompatActivity.
        if (toolbar != null) {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            toolbarTitle.setText(getString(R.string.replenishment_order_page_title));
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }

        progressView = view.findViewById(R.id.replenishment_order_progress_view);

        productsHeader = view.findViewById(R.id.replenishment_order_products_header);
        productsHeader.findViewById(R.id.expander_icon).setVisibility(View.GONE);

        view.findViewById(R.id.header_action_button_container).setVisibility(View.VISIBLE);
        ((TextView) productsHeader.findViewById(R.id.header_action_button)).setText(getString(R.string.replenishment_order_reset_quantities_button));
        // The reset button first asks for confirmation. Only POSITIVE runs resetQuantities, while
        // NEUTRAL and NEGATIVE simply dismiss the dialog.
        productsHeader.findViewById(R.id.header_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setCancelableEnabled(true);
                dialog.setTitle(getString(R.string.replenishment_order_reset_quantities_dialog_title));
                dialog.addBodyText(getString(R.string.replenishment_order_reset_quantities_dialog_message));
                dialog.setNegativeText(getString(R.string.cancel));
                dialog.setPositiveText(getString(R.string.ok));
                dialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(final MessageDialogFragment.DialogResult result) {
                        switch (result) {
                            case NEUTRAL:
                                dialog.dismiss();
                                break;
                            case NEGATIVE:
                                dialog.dismiss();
                                break;
                            case POSITIVE:
                                // Resets the date range and reloads, so every edited quantity is
                                // replaced by whatever the new load returns.
                                resetQuantities();
                                break;
                            default:
                                break;
                        }
                    }
                });

                dialog.show(getActivity().getSupportFragmentManager(), "resetQuantitiesDialog");
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.replenishment_order_products_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderProductsAdapter();
        recyclerView.setAdapter(adapter);

        final View startPicker = view.findViewById(R.id.replenishment_order_date_start_picker);
        startPicker.setOnClickListener(dateClickListener);
        startDateText = (TextView) view.findViewById(R.id.replenishment_order_date_start_text);
        // onCreate has already run by this point, so startDate and endDate hold their defaults and
        // are not null here.
        startDateText.setText(DATE_FORMAT.format(startDate));

        final View endPicker = view.findViewById(R.id.replenishment_order_date_end_picker);
        endPicker.setOnClickListener(dateClickListener);
        endDateText = (TextView) view.findViewById(R.id.replenishment_order_date_end_text);
        endDateText.setText(DATE_FORMAT.format(endDate));

        amountDueText = (TextView) view.findViewById(R.id.replenishment_order_amount_due);

        saveToIntouchButton = (TextView) view.findViewById(R.id.replenishment_order_save_to_intouch_button);
        saveToIntouchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveToIntouch();
            }
        });
        submitProgressView = view.findViewById(R.id.submit_progress_view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads every time the fragment starts, which also replaces any unsaved edits with a
        // fresh result.
        loadOrders();
    }

    private void saveToIntouch() {

        // Removing the listener and hiding the button stops a second tap from starting another
        // upload. A non-OK authentication status restores it; both the success and failure
        // dialogs finish the activity.
        saveToIntouchButton.setOnClickListener(null);
        saveToIntouchButton.setVisibility(View.INVISIBLE);
        submitProgressView.setVisibility(View.VISIBLE);

        final Context appContext = getContext().getApplicationContext();

        // Uploads the adapter's current list exactly as it stands, including edited quantities and
        // the trailing null footer entry.
        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new UploadTask(getActivity().getApplicationContext(), adapter.items));
        eb.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
            @Override
            public void onResult(final String tag, final AuthResult<Boolean> result) {
                // There are three outcomes. OK with true stores the submit time and shows the
                // success dialog. OK with false shows the failure dialog. Any other status
                // restores the button so the user can try again.
                if (result.getStatus() == AuthStatus.AUTH_OK) {
                    if (result.getResult()) {
                        // Set Last submitted
                        AppPreferences.setLastReplenishmentOrderTime(appContext, System.currentTimeMillis());
                        submitProgressView.setVisibility(View.INVISIBLE);
                        showSuccessDialog();
                    } else {
                        showFailureDialog();
                    }
                } else {
                    hideLoading();
                    submitProgressView.setVisibility(View.INVISIBLE);
                    saveToIntouchButton.setVisibility(View.VISIBLE);
                    // The lambda re-registers the same action that the original click listener
                    // ran.
                    saveToIntouchButton.setOnClickListener(view -> saveToIntouch());
                }
            }
        });
        eb.setCacheable(true);
        eb.build();
    }

    private void resetQuantities() {
        // Reset the dates back to default and reload
        startDate = new Date(AppPreferences.getLastReplenishmentOrderTime(getContext()));
        endDate = new Date();

        // The labels are updated before the reload so they match the range that loadOrders
        // requests.
        startDateText.setText(DATE_FORMAT.format(startDate));
        endDateText.setText(DATE_FORMAT.format(endDate));

        loadOrders();
    }

    private void showFailureDialog() {
        // The same dialog helper shows both outcomes. Whichever button is pressed, the activity
        // finishes.
        showErrorDialogWithListener(
                getString(R.string.error),
                getString(R.string.replenishment_order_failure_message),
                "failureDialogFrag", new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(final MessageDialogFragment.DialogResult result) {
                        getActivity().finish();
                    }
                }
        );
    }

    private void showSuccessDialog() {
        showErrorDialogWithListener(
                getString(R.string.success),
                getString(R.string.replenishment_order_success_message),
                "successDialogFrag", new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(final MessageDialogFragment.DialogResult result) {
                        getActivity().finish();
                    }
                }
        );
    }

    /**
     * Recomputes both totals from the shared list. For example, items of 2 × 12.50 and 1 × 5.00
     * give totalPrice 30.0, shown as "$30.00", and totalQuantity 3 is placed in the header string.
     */
    private void updateTotals() {

        double totalPrice = 0;
        int totalQuantity = 0;

        if (adapter.items != null) {
            for (OrderItem c : adapter.items) {
                if (c != null) {
                    totalPrice += c.getProduct().getPrice() * c.getQuantity();
                    totalQuantity += c.getQuantity();
                }
            }
        }

        // The amount is always formatted as US currency, while the count uses the default locale's
        // number format.
        amountDueText.setText(NumberFormat.getCurrencyInstance(Locale.US).format(totalPrice));

        ((TextView) productsHeader.findViewById(R.id.header_text)).
                setText(getString(R.string.replenishment_order_products_header_title, NumberFormat.getInstance().format(totalQuantity)));
    }

    /**
     * Removes every item with a matching product id, whatever its part number, unlike
     * onQuantityChanged, which matches both. The null footer is skipped, and the full
     * notifyDataSetChanged afterwards rebinds all rows.
     */
    @Override
    public void onRemoveClicked(final String productId, final String productTitle) {
        // Just remove from the items list
        int index = 0;
        for (Iterator<OrderItem> i = adapter.items.iterator(); i.hasNext(); ) {
            OrderItem o = i.next();
            if (o != null && o.getProductId().equals(productId)) {
                i.remove();
                adapter.notifyItemRemoved(index);
            }
            index++;
        }

        adapter.notifyDataSetChanged();

        updateTotals();
    }

    @Override
    public void onInventoryClicked(String productId, String partNumber) {

    }

    /**
     * Matches on both product id and part number. The new value changes only the in-memory item
     * until saveToIntouch uploads the list.
     */
    @Override
    public void onQuantityChanged(final String productId, final String partNumber, final int newValue) {
        // Just save the changes in the current list, it will be uploaded as a single block
        for (OrderItem o : adapter.items) {
            if (o != null && o.getProductId().equals(productId) && o.getPartNumber().equals(partNumber)) {
                o.setQuantity(newValue);
            }
        }

        updateTotals();
    }

    @Override
    public void onDeliveredChanged(String productId, String partNumber, boolean delivered) {

    }


    /**
     * Non-null entries are product rows (view type 1) and null entries are the footer (view type
     * 0). The fragment's callbacks write to items directly, and the adapter reads that list for
     * every count and bind.
     */
    public class OrderProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts empty, so the list shows no rows before the first load.
         */
        private List<OrderItem> items = new ArrayList<>();

        private OrderItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            if (getItem(position) != null) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if (getItemViewType(position) == 1) {
                final ProductViewHolder productHolder = (ProductViewHolder) holder;
                final OrderItem orderItem = items.get(position);

                // The image is first loaded from Picasso's local cache only, resized to 400×400
                // and center-cropped. On error it retries with network access and without the
                // resize. If that also fails, it sets the img_missing drawable. The getContext
                // checks skip this work once the fragment is detached.
                final RequestCreator creator = getPicasso().load(orderItem.getProduct().getImageUrl());
                creator.resize(400, 400);
                creator.centerCrop();
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.into(productHolder.productView.getProductImage(), new Callback() {

                    @Override
                    public void onError(final Exception e) {

                        if (getContext() != null) {

                            // If loading offline failed, try again without the offline restriction
                            getPicasso().load(orderItem.getProduct().getImageUrl()).into(productHolder.productView.getProductImage(), new Callback() {
                                @Override
                                public void onError(final Exception e) {
                                    if (getContext() != null) {
                                        // If we failed to load again set the missing icon
                                        productHolder.productView.getProductImage().setImageDrawable(
                                                ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.img_missing));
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
                    }
                });

                // Delivery and price controls are turned off, and the fragment is set as the
                // listener before bindOrderItem, so the row's callbacks reach this fragment.
                productHolder.productView.setDeliveryEnabled(false);
                productHolder.productView.setPriceEnabled(false);
                productHolder.productView.setListener(OrderDetailsFragment.this);
                productHolder.productView.bindOrderItem(orderItem, true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            if (viewType == 1) {
                // Product rows are built in code with the fragment's context, while the footer is
                // inflated from its layout against the parent.
                return new ProductViewHolder(new OrderDetailsOrderItemView(getContext()));
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.replenishment_order_products_footer, parent, false);
                return new FooterViewHolder(view);
            }
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder {

            public OrderDetailsOrderItemView productView;

            public ProductViewHolder(final OrderDetailsOrderItemView v) {
                super(v);
                this.productView = v;
                // Every product row shows its bottom divider.
                v.findViewById(R.id.order_details_product_bottom_divider).setVisibility(View.VISIBLE);
            }
        }

        /**
         * The footer holder needs no binding, because onBindViewHolder acts only on view type 1.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(final View v) {
                super(v);
            }
        }
    }
}
