/*
 * Shows a screen where the user picks who pays for shipping and which carrier (USPS or UPS) ships
 * an order, then hands that pair to the hosting activity. onCreate reads the region code and order
 * GUID from the arguments, or, when the region code is empty, a previous selection to restore.
 * onCreateView wires either the regular views or, for max-level consultants, the NSD views, which
 * have no payment section. Loading then chains two tasks: the order load fills order, and its
 * callback fetches the shipping rates JSON, whose callback sets each carrier's price, availability
 * and click handler. Selection changes go through updateCheckoutButton, which enables checkout
 * once both a payment option and a shipping type are set.
 */
package com.torderio.marykayandroid.orders.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.task.FetchJsonTask;
import app.account.task.LoadOrderByNumberTask;
import app.order.model.Order;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement ShippingSelectionListener, or onAttach throws a
 * ClassCastException.
 */
public class ShippingSelectionFragment extends BaseFragment {

    private static final String TAG = ShippingSelectionFragment.class.getSimpleName();


    /**
     * Implemented by the hosting activity, which receives the chosen payment option and shipping
     * type when checkout is tapped.
     */
    public interface ShippingSelectionListener {
        void onSelectionConfirmed(int paymentOption, Order.ShippingType shippingType);
    }

    /**
     * Set in onAttach by casting the context, so it is available before any view exists.
     */
    private ShippingSelectionListener listener;

    private View rootView;
    /**
     * Only assigned outside the NSD flow and null inside it, which is why restoreSelection and
     * onCreateView skip updatePaymentSelection when isNsdFlow is set.
     */
    private View consultantOption;
    private View customerOption;
    /**
     * Point to either the NSD or the regular option views, depending on the flow, so the selection
     * and rate code serves both layouts.
     */
    private View uspsOption;
    private View upsOption;
    private TextView uspsTitle;
    private TextView upsTitle;
    private View uspsDetail;
    private View upsDetail;
    private View checkoutButton;
    private View progressView;
    private Order order;
    private String regionCode;
    private String orderGuid;
    /**
     * Region codes for which USPS is shown as unavailable and UPS is forced; filled in
     * onCreateView.
     */
    private List<String> unsupportedRegions;
    private LoadingIconController heartLoading;

    private boolean isNsdFlow;
    /**
     * False when the arguments carry no region code, meaning a previous selection is being
     * restored instead of started fresh.
     */
    private boolean isNewSelection = true;
    /**
     * -1 means nothing chosen, 1 is set by the consultant option and 2 by the customer option.
     */
    private int paymentOption = -1;
    /**
     * Null means no carrier is chosen yet.
     */
    private Order.ShippingType shippingType;

    private Callback<Order, Void> orderCallback = new SimpleCallback<Order, Void>() {
        @Override
        public void onResult(String tag, Order result) {
            // A null result keeps whatever order was already held, and the rates are fetched
            // either way.
            if( result != null ) {
                order = result;
            }

            // Inside this anonymous class, this is the callback object, so the rates task is
            // tagged with it rather than with the fragment.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new FetchJsonTask(orderGuid));
            builder.onSuccess(shippingRatesCallback);
            builder.setCacheable(true);
            builder.build();
        }
    };

    private Callback<JSONObject, Void> shippingRatesCallback = new SimpleCallback<JSONObject, Void>() {
        @Override
        public void onResult(String tag, JSONObject result) {

            // Clears both handlers first, so that only the carriers applyShippingRates marks as
            // available become clickable again.
            uspsOption.setOnClickListener(null);
            upsOption.setOnClickListener(null);

            rootView.findViewById(R.id.cds_shipping_type_option_ups_progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.cds_shipping_type_option_usps_progress).setVisibility(View.GONE);

            rootView.findViewById(R.id.cds_shipping_type_option_usps_cost).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cds_shipping_selection_ups_price).setVisibility(View.VISIBLE);

            applyShippingRates(result);

            // Ends the loading state that onCreateView started before the order load.
            setLoading( false );
        }
    };

    /**
     * A tap only changes the value when a different option is picked; tapping the selected option
     * again does nothing, so a payment choice can't be cleared.
     */
    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any other view id is treated as the customer option.
            if( view.getId() == R.id.cds_shipping_payment_option_consultant ) {
                if (paymentOption == -1 || paymentOption == 2) {
                    paymentOption = 1;
                    updatePaymentSelection();
                }
            } else {
                if (paymentOption == -1 || paymentOption == 1) {
                    paymentOption = 2;
                    updatePaymentSelection();
                }
            }
        }
    };

    private View.OnClickListener shippingTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Matches both the NSD and the regular USPS view; selecting USPS never clears the
            // shipping type.
            if( view.getId() == R.id.cds_shipping_type_option_usps_nsd || view.getId() == R.id.cds_shipping_type_option_usps ) {
                if( shippingType == null || shippingType == Order.ShippingType.UPS ) {
                    shippingType = Order.ShippingType.USPS;
                    updateShippingTypeSelection();
                }
            } else if( view.getId() == R.id.cds_shipping_type_option_ups_nsd || view.getId() == R.id.cds_shipping_type_option_ups) {

                // UPS taps are ignored until the order has loaded, because the address check below
                // needs it.
                if( order == null ) {
                    return;
                }

                //UPS cannot be chosen for a PO box address
                if(!order.getAddress().getStreet().toLowerCase().contains( "PO box".toLowerCase() )) {
                    // UPS toggles: tapping it while it is selected clears the shipping type (UPS
                    // then null then UPS). A street such as "PO Box 12" lowercases to "po box 12",
                    // contains "po box", and shows the error instead.
                    if (shippingType != null && shippingType == Order.ShippingType.UPS) {
                        shippingType = null;
                    } else {
                        shippingType = Order.ShippingType.UPS;
                    }
                    updateShippingTypeSelection();
                } else {
                    showPoBoxError();
                }
            }
        }
    };

    /**
     * Restoring a selection needs arguments with an empty region code plus argShippingPayment and
     * argShippingType, which this factory does not set.
     */
    public static ShippingSelectionFragment newInstance(String regionCode, String orderGuid) {
        Bundle args = new Bundle();
        args.putString("argRegionCode", regionCode);
        args.putString("argOrderGuid", orderGuid);

        ShippingSelectionFragment previewFragment = new ShippingSelectionFragment();
        previewFragment.setArguments(args);
        return previewFragment;
    }

    /**
     * For a listed region such as "AK", this writes over the NSD and the regular USPS titles
     * alike, swaps the UPS price text for the region price, hides the section title and forces
     * UPS. applyShippingRates can call it twice; the second run sets the same values.
     */
    private void applyUnsupportedRegion() {

        if( unsupportedRegions.contains( regionCode ) ) {
            ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd_title)).setText(getString(R.string.order_shipping_type_usps_not_available));
            ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd_title)).setTextColor(Color.GRAY);
            rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd_detail).setVisibility(View.GONE);

            ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_title)).setText(getString(R.string.order_shipping_type_usps_not_available));
            ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_title)).setTextColor(Color.GRAY);
            rootView.findViewById(R.id.cds_shipping_type_option_usps_details).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.cds_shipping_type_option_usps_cost).setVisibility(View.INVISIBLE);

            ((TextView)rootView.findViewById(R.id.cds_shipping_selection_ups_price)).setText(getString(R.string.cds_shipping_selection_VI_AK_HI_PR_GU_price));
            rootView.findViewById(R.id.cds_shipping_type_option_title).setVisibility(View.INVISIBLE);

            // In this path no click handler is set on the carrier that reached here, so the forced
            // UPS choice stands unless the other carrier was wired.
            shippingType = Order.ShippingType.UPS;
            updateShippingTypeSelection();
        }
    }

    /**
     * Shows a one-button dialog whose only result handler dismisses it.
     */
    private void showPoBoxError() {
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(getString(R.string.order_details_no_matching_address_dialog_title));
        dialog.addBodyText(getString(R.string.order_cds_checkout_po_box_error_message));
        dialog.setPositiveText(getString(R.string.ok));

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, "genericCdsErrorDialogFrag");
        // Lets the dialog be added even after the activity has saved its state, at the cost of the
        // dialog not being restored with that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called with true before the order load and with false once the rates arrive.
     */
    public void setLoading(final boolean loading) {
        if( loading ) {
            progressView.setVisibility( View.VISIBLE );
            heartLoading.start();
        } else {
            progressView.setVisibility( View.GONE );
            heartLoading.stop();
        }
    }

    // A carrier without a rate entry keeps its default price text; a null rate marks it unavailable
    private void applyShippingRates(final JSONObject shippingRates) {
        // Each flag is true when there is no rates object or it has no key for that carrier,
        // meaning "use the default price text". It is false when the key exists with null or a
        // value. Example: {"USPS":"7.50"} gives uspsSupported false, so "$ 7.50" is shown, and
        // upsSupported true, so the default UPS price is shown.
        boolean upsSupported = !(shippingRates != null && shippingRates.has("UPS"));
        boolean uspsSupported = !(shippingRates != null && shippingRates.has("USPS"));

        if(uspsSupported) {
            // For a listed region, USPS is not wired at all and the region handling takes over.
            if( unsupportedRegions.contains( regionCode ) ) {
                applyUnsupportedRegion();
            } else {
                uspsOption.setOnClickListener( shippingTypeClickListener );
                ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_cost)).setText(getString(R.string.cds_shipping_selection_usps_price));
            }
        } else if(shippingRates.isNull("USPS")) {
            // An explicit null marks USPS unavailable; it stays unclickable because the callback
            // cleared its handler.
            uspsTitle.setText(getString(R.string.order_shipping_type_usps_not_available));
            ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_cost)).setText("");
            uspsTitle.setTextColor( Color.GRAY );
            uspsDetail.setVisibility(View.GONE);
        } else {
            try {
                // On a JSONException this only logs, leaving the option unclickable with its
                // earlier text.
                String uspsRate = shippingRates.getString("USPS");
                uspsOption.setOnClickListener(shippingTypeClickListener);
                ((TextView)rootView.findViewById(R.id.cds_shipping_type_option_usps_cost)).setText("$ "+ uspsRate);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Mirrors the USPS handling above, with the UPS price view and title.
        if(upsSupported) {
            if( unsupportedRegions.contains( regionCode ) ) {
                applyUnsupportedRegion();
            } else {
                upsOption.setOnClickListener( shippingTypeClickListener );
                ((TextView)rootView.findViewById(R.id.cds_shipping_selection_ups_price)).setText(getString(R.string.cds_shipping_selection_ups_price));
            }
        } else if(shippingRates.isNull("UPS")) {
            upsTitle.setText(getString(R.string.order_shipping_type_ups_not_available));
            ((TextView)rootView.findViewById(R.id.cds_shipping_selection_ups_price)).setText("");
            upsTitle.setTextColor( Color.GRAY );
            upsDetail.setVisibility(View.GONE);
        } else {
            try {
                String upsRate = shippingRates.getString("UPS");
                upsOption.setOnClickListener(shippingTypeClickListener);
                ((TextView)rootView.findViewById(R.id.cds_shipping_selection_ups_price)).setText("$ "+ upsRate);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The no-op handler replaces any earlier checkout handler, so a dimmed button does nothing
     * when tapped.
     */
    private void updateCheckoutButton() {
        if( paymentOption == -1 || shippingType == null ) {
            checkoutButton.setAlpha(0.5f);
            checkoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            checkoutButton.setAlpha(1.0f);
            checkoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCheckoutClicked();
                }
            });
        }
    }

    private void updatePaymentSelection() {
        // Both views are set from the single value, so at most one payment option appears
        // selected.
        consultantOption.setSelected( paymentOption == 1 );
        customerOption.setSelected( paymentOption == 2 );
        updateCheckoutButton();
    }

    private void updateShippingTypeSelection() {
        // At most one carrier appears selected; a null shipping type deselects both.
        uspsOption.setSelected( shippingType == Order.ShippingType.USPS );
        upsOption.setSelected( shippingType == Order.ShippingType.UPS );
        updateCheckoutButton();
    }

    /**
     * Passes the current values straight to the listener without checking them.
     */
    public void onCheckoutClicked() {
        listener.onSelectionConfirmed( paymentOption, shippingType );
    }

    /**
     * Touches views, so it must be called after onCreateView. In the NSD flow the payment views
     * are null, so only the shipping selection is redrawn.
     */
    public void restoreSelection( int paymentOption, Order.ShippingType shippingType ) {
        this.paymentOption = paymentOption;
        this.shippingType = shippingType;

        if( !isNsdFlow ) {
            updatePaymentSelection();
        }

        updateShippingTypeSelection();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrows with a message naming the context, so a host that lacks the interface fails on
        // attach rather than at checkout.
        try {
            listener = (ShippingSelectionListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CdsShippingSelectionFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Max-level consultants get the NSD flow, where the payment option is fixed and only the
        // carrier is chosen.
        isNsdFlow = getSyncRepository().getConsultant().isMaxLevel();

        Toolbar toolBar = getActivity().findViewById(R.id.tool_bar);
        if (toolBar != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);  // false otherwise shows both custom and action bar title
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            TextView titleView = toolBar.findViewById(R.id.tool_bar_title);
            titleView.setVisibility( View.VISIBLE );
            titleView.setText(getString(R.string.cds_shipping_selection_page_title));

            toolBar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
            toolBar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
        }

        if( getArguments() != null ) {
            // The "" default turns a missing or null region code into the restore case below.
            regionCode = getArguments().getString( "argRegionCode", "" );
            orderGuid = getArguments().getString( "argOrderGuid", "" );

            // An empty region code means restore mode; getInt returns 0 when argShippingPayment is
            // absent, which matches neither option.
            if( regionCode.isEmpty() ) {
                paymentOption = getArguments().getInt( "argShippingPayment" );
                shippingType = (Order.ShippingType)getArguments().getSerializable( "argShippingType" );
                isNewSelection = false;
            }
        }

        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate( R.layout.cds_shipping_selection_fragment, container, false );

        // The NSD flow hides both payment views and the regular carrier section, and points the
        // shared fields at the NSD views.
        if( isNsdFlow ) {
            rootView.findViewById(R.id.cds_shipping_payment_option_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.cds_shipping_payment_option_title).setVisibility(View.GONE);

            rootView.findViewById(R.id.cds_shipping_type_option_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.cds_shipping_type_section_nsd).setVisibility(View.VISIBLE);
            uspsOption = rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd);
            upsOption = rootView.findViewById(R.id.cds_shipping_type_option_ups_nsd);

            uspsTitle = rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd_title);
            upsTitle = rootView.findViewById(R.id.cds_shipping_type_option_ups_nsd_title);

            upsDetail = rootView.findViewById(R.id.cds_shipping_type_option_ups_nsd_detail);
            uspsDetail = rootView.findViewById(R.id.cds_shipping_type_option_usps_nsd_detail);

            // The payment is fixed to the consultant value, so checkout only waits for a carrier.
            paymentOption = 1;
        } else {
            consultantOption = rootView.findViewById(R.id.cds_shipping_payment_option_consultant);
            customerOption = rootView.findViewById(R.id.cds_shipping_payment_option_customer);
            consultantOption.setOnClickListener(paymentClickListener);
            customerOption.setOnClickListener(paymentClickListener);

            uspsTitle = rootView.findViewById(R.id.cds_shipping_type_option_usps_title);
            upsTitle = rootView.findViewById(R.id.cds_shipping_type_option_ups_title);

            uspsOption = rootView.findViewById(R.id.cds_shipping_type_option_usps);
            upsOption = rootView.findViewById(R.id.cds_shipping_type_option_ups);

            upsDetail = rootView.findViewById(R.id.cds_shipping_type_option_ups_detail);
            uspsDetail = rootView.findViewById(R.id.cds_shipping_type_option_usps_details);
        }

        checkoutButton = rootView.findViewById(R.id.cds_shipping_selection_checkout_button);

        unsupportedRegions = Arrays.asList("VI","AK","HI","PR","GU");

        // A fresh selection only dims the button and sets no handler until updateCheckoutButton
        // runs on the first selection change.
        if( isNewSelection ) {
            checkoutButton.setAlpha(0.5f);
        }
        else {
            // A restored selection redraws both groups, skipping payment in the NSD flow, where
            // those views are null.
            if( !isNsdFlow ) {
                updatePaymentSelection();
            }

            updateShippingTypeSelection();

            // Replaces the handler set by updateCheckoutButton, so a restored screen can check out
            // even if a restored value is unset.
            checkoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSelectionConfirmed( paymentOption, shippingType );
                }
            });
        }

        progressView = rootView.findViewById(R.id.inventory_list_progress_view);
        heartLoading = LoadingIconController.forView( rootView.findViewById(R.id.heart_loading_icon));

        // Loading stays on until shippingRatesCallback finishes, which happens only after both
        // chained tasks have succeeded.
        setLoading( true );

        // Starts the chain: orderCallback stores the order and then requests the shipping rates
        // for the same GUID.
        LoadOrderByNumberTask loadOrdersTask = new LoadOrderByNumberTask(orderGuid);
        ExecutionBuilder builder = AgentHub.prepareWithTag(this, loadOrdersTask);
        builder.onSuccess( orderCallback );
        builder.setCacheable( true );
        builder.build();

        return rootView;
    }
}
