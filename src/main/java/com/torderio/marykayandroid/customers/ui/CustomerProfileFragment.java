/*
 * Shows one customer's profile: a header with name, initials and photo, call, message and email
 * actions, monthly badges, an EasyShip opt-in switch, and tabs for reminders, orders, products,
 * details, notes and retinol. newInstance puts the customer GUID into the arguments, and onCreate
 * reads it back. onCustomerLoaded, an override of the base class, fills the views from
 * getCustomerData(). On phones a tab tap starts a separate activity. On tablets it highlights the
 * tab and asks the host for a numbered section, which selectSection maps back to a tab. viewReady
 * keeps tab highlighting from running before the views exist.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.orders.ui.OrderListActivity;
import com.squareup.picasso.RequestCreator;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.PhoneNumber;
import app.sync.customers.CustomerStatusTask;
import app.order.model.Order;
import app.order.model.ScheduleEntry;
import app.util.misc.IntentUtils;
import app.prefs.AppPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Customer Profile screen.
 */

public class CustomerProfileFragment extends CustomerBaseFragment {
    /**
     * Argument key for the customer GUID; newInstance writes it and onCreate reads it.
     */
    public static String ARG_CUSTOMER_GUID = "argCustomerGuid";
    /**
     * Fragment tag for the dialog shown when the EasyShip status task reports false.
     */
    public static String EZ_SHIP_ERROR_FRAGMENT = "fragEZShipError";
    /**
     * The action keys below select which dialog showErrorDialog builds; any other value builds
     * nothing visible.
     */
    public static String CALL_ACTION = "call";
    public static String MISSING_EMAIL = "missing_email";
    public static String OPTED_OUT_EMAIL = "opted_out_email";
    public static String MESSAGE_ACTION = "message";

    private static final String TAG = CustomerProfileFragment.class.getSimpleName();
    private String customerGuid;

    private View remindersContainer;
    private View ordersContainer;
    private View productsContainer;
    private View detailsContainer;
    private View notesContainer;

    private ImageView messageButton;
    private ImageView callButton;
    private ImageView emailButton;
    private ImageView profileImage;
    private TextView nameText;
    private TextView initialsText;
    private View ezShipContainer;

    private ImageView reminderBadge;
    private ImageView birthdayBadge;
    private ImageView anniversaryBadge;
    private MenuItem geoLocationMenuItem;
    private EnvironmentConfig environmentConfig;
    private View retinolContainer;
    private TextView retinolTitle;
    private Switch ezShipSwitch;

    private Customer customer;

    /**
     * Section number, not a view id. The default 1 maps to the details tab in selectSection, so a
     * tablet opens on details; 0 means no section, as set by resetSelection.
     */
    private int selectedSection = 1; // details
    /**
     * Set at the end of onCreateView; until then selectSection only stores the number, because the
     * tab views are still null.
     */
    private boolean viewReady = false;
    /**
     * Set only on tablets by tabClickListener, true for the orders and retinol sections; it is
     * applied to homeMenuItem when the options menu is created.
     */
    private boolean showHomeMenu = false;
    /**
     * Null until onCreateOptionsMenu has run.
     */
    public MenuItem homeMenuItem;

    /**
     * Fires both for user toggles and for setChecked in onCustomerLoaded. The equality check makes
     * a reload a no-op: if the customer is opted in and the switch is set to true, the two match
     * and no task runs.
     */
    private CompoundButton.OnCheckedChangeListener ezShipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Customer is only set once data has loaded, so toggles before that are ignored.
            if (customer != null) {
                if(customer.isEasyShipOptedIn() != isChecked) {
                    // The model is updated before the task runs, so a second change to the same
                    // value is skipped by the check above.
                    customer.setEasyShipOptedIn(isChecked);
                    // The task is tagged with this fragment and marked cacheable before build();
                    // on success ezShipCallback receives its Boolean result.
                    ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(CustomerProfileFragment.this, new CustomerStatusTask(customerGuid, isChecked));
                    executionBuilder.onSuccess(ezShipCallback);
                    executionBuilder.setCacheable(true);
                    executionBuilder.build();
                }
            }
        }
    };

    private Callback<Boolean, Void> ezShipCallback  = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onResult(String executionId, Boolean status) {
            // A false result from the status task shows an error dialog; a true result shows
            // nothing.
            if (!status) {
                showSimpleError(getString(R.string.customer_profile_easy_ship_opt_in_error_message), EZ_SHIP_ERROR_FRAGMENT);
            }
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each action checks its data again at tap time, since the buttons are enabled as soon
            // as data loads, whether or not a number or address exists.
            switch (v.getId()) {
                // handle call
                case R.id.customer_profile_call:
                    PhoneNumber phone = getCustomerData().getPrimaryPhone();
                    // Calling needs a primary phone that has a number; otherwise the dialog offers
                    // to add one.
                    if (phone != null && phone.hasNumber()) {
                        final String number = phone.getNumber();
                        dialPhone(number);
                    } else {
                        showErrorDialog(CALL_ACTION);
                    }
                    break;
                // handle email
                case R.id.customer_profile_email:
                    // Three checks in order: an address must exist, the customer must not have
                    // opted out of direct mail, and the e-card status must be OPTED_IN. Failing
                    // the first shows MISSING_EMAIL; failing either of the others shows
                    // OPTED_OUT_EMAIL.
                    if (!TextUtils.isEmpty(getCustomerData().getEmailAddress())) {
                        if (customer.isDirectMailOptedOut() || customer.getMkECardStatus() != Customer.SubscriptionStatus.OPTED_IN) {
                            showErrorDialog(OPTED_OUT_EMAIL);
                        } else {
                            // The email screen takes a list of customer maps; here it holds a
                            // single entry with the keys customerGuid, firstName, lastName and
                            // email.
                            ArrayList<Map> customerInfo = new ArrayList<>();

                            Map map = new HashMap<>();
                            map.put("customerGuid",  getCustomerData().getCustomerGuid());
                            map.put("firstName",  getCustomerData().getFirstName());
                            map.put("lastName",  getCustomerData().getLastName());
                            map.put("email",  getCustomerData().getEmailAddress());

                            customerInfo.add(map);

                            Intent intent = CustomerEmailActivity.createIntent(getActivity(), customerInfo);
                            startActivity(intent);
                            getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                        }
                    } else {
                        showErrorDialog(MISSING_EMAIL);
                    }
                    break;
                // handle message
                case R.id.customer_profile_message:
                    // Messaging uses the mobile number, not the primary phone used for calls.
                    PhoneNumber mobile = getCustomerData().getMobilePhone();
                    if (mobile != null && mobile.hasNumber()) {
                        sendSms(mobile);
                    } else {
                        showErrorDialog(MESSAGE_ACTION);
                    }
                    break;
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Every tab tap is tracked by its view id before the phone or tablet branch runs.
            AnalyticsEvents.trackCustomerProfileSection(viewId);
            // Phones open each section as its own activity with a fade; tablets keep this screen
            // and let the host show the section beside it.
            if (!getResources().getBoolean(R.bool.is_tablet)) {
                Intent intent = null;
                switch(viewId) {
                    case R.id.reminders_container:
                        intent = CustomerRemindersActivity.newIntent(getActivity(), customerGuid);
                        break;
                    case R.id.orders_container:
                        homeMenuItem.setVisible(true);

                        ScheduleEntry scheduleEntry = new ScheduleEntry(7);
                        scheduleEntry.setTitle(customerGuid);
                        ArrayList<ScheduleEntry> schedules = new ArrayList<>();
                        schedules.add(scheduleEntry);
                        intent = OrderListActivity.createIntent(getActivity(), 2, 1, schedules);
                        break;
                    case R.id.products_container:
                        intent = CustomerProductsActivity.createIntent(getActivity(), customerGuid);
                        break;
                    case R.id.details_container:
                        intent = CustomerDetailsActivity.createIntent(getActivity(), customerGuid);
                        break;
                    case R.id.notes_container:
                        intent = CustomerNotesActivity.createIntent(getActivity(), customerGuid);
                        break;
                    case R.id.retinol_container:
                        intent = CustomerRetinolActivity.newIntent(getActivity(), customerGuid);
                        break;
                }

                // A view id matching no case leaves intent null, and nothing is started.
                if (intent != null) {
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                }
            } else {
                // The tapped tab is highlighted and disabled, so tapping it again sends no click.
                selectTab(v);
                showHomeMenu = false;
                // These section numbers are the ones selectSection maps back to tabs. For example,
                // notes sends 7, and selectSection(7) or selectSection(8) highlights
                // notesContainer.
                switch (viewId) {
                    case R.id.reminders_container:
                        host.onItemSelected(3);
                        break;
                    case R.id.orders_container:
                        host.onItemSelected(5);
                        // Only the orders and retinol sections turn on the home menu item;
                        // showHomeMenu is reset to false above for every other tab.
                        showHomeMenu = true;
                        break;
                    case R.id.products_container:
                        host.onItemSelected(6);
                        break;
                    case R.id.details_container:
                        host.onItemSelected(1);
                        break;
                    case R.id.notes_container:
                        host.onItemSelected(7);
                        break;
                    case R.id.retinol_container:
                        host.onItemSelected(11);
                        showHomeMenu = true;
                        break;
                }
            }
        }
    };

    private void goHome() {
        navigateHome();
    }

    /**
     * Returns true when the geocoder finds nothing. That covers a null location, an IOException
     * (logged and treated as no result) and an empty result. At most one match is asked for, since
     * only existence matters.
     */
    private boolean isAddressNotFound(String lookupLocation) {
        if (lookupLocation == null) {
            return true;
        }

        Geocoder geocoder = new Geocoder(getActivity());

        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocationName(lookupLocation, 1);
        } catch (IOException ioException) {
            Log.e(TAG, ioException.toString());
        }

        if (addresses == null || addresses.size() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Called from both onCreateOptionsMenu and onCustomerLoaded, because either may run first. It
     * returns early until the menu item, the customer and a context all exist, so the later of the
     * two calls does the work.
     */
    private synchronized void updateGeoLocationItem() {
        if (geoLocationMenuItem == null || customer == null || getContext() == null) {
            return;
        }

        // sample address, only used to check that a map app can handle geo intents
        final String MAP_URI = "geo:0,0?q=100 Sample Street, Springfield";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MAP_URI));
        // The item is hidden when no installed app resolves a geo view intent, so the map action
        // is only offered where it can open.
        if (getCustomerData() == null || !IntentUtils.canResolve(getContext().getApplicationContext(), intent)) {
            geoLocationMenuItem.setVisible(false);
            return;
        }

        Address2 address = getCustomerData().getPrimaryAddress();
        Drawable customerAdress = geoLocationMenuItem.getIcon();

        // With a primary address the icon is tinted white, without one gray02. The item stays
        // visible either way; onOptionsItemSelected does nothing when there is no address.
        if (address != null) {
            customerAdress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_white), PorterDuff.Mode.SRC_ATOP);
        } else {
            customerAdress.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray02), PorterDuff.Mode.SRC_ATOP);
        }

        geoLocationMenuItem.setIcon(customerAdress);
        geoLocationMenuItem.setVisible(true);
    }

    /**
     * Two address forms are used: the address line is checked with the geocoder, and the maps URI
     * is what gets opened. An unknown location shows an info dialog and stops. An empty URI after
     * a successful lookup does nothing.
     */
    private void openMap(Address2 address) {
        final String lookupLocation = CustomerAddressUtils.getMapsUri(address);
        if (isAddressNotFound(CustomerAddressUtils.getAddressLine(address))) {
            MessageDialogFragment errorDialog = new MessageDialogFragment();
            errorDialog.setTitle(getString(R.string.map_dialog_location_not_found_title));
            errorDialog.addBodyText(getString(R.string.map_dialog_location_not_found_body));
            errorDialog.setNeutralText(getString(R.string.ok));
            errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_MAP_DIALOG");
            return;
        }

        if (!TextUtils.isEmpty(lookupLocation)) {
            Uri uri = Uri.parse(lookupLocation);
            final Intent i = new Intent(Intent.ACTION_VIEW, uri);

            //If Google Maps can be handled by this phone, open directly into these maps
            if (CustomerAddressUtils.isGoogleMapsInstalled()) {
                // Pinning the package opens that maps app directly instead of showing an app
                // chooser.
                i.setPackage("com.google.android.apps.maps");
            }

            MessageDialogFragment mapDialog = new MessageDialogFragment();
            mapDialog.setTitle(getString(R.string.map_dialog_title));
            mapDialog.addBodyText(getString(R.string.map_dialog_message));
            mapDialog.setNegativeText(getString(R.string.map_dialog_negative_button_text));
            mapDialog.setPositiveText(getString(R.string.map_dialog_positive_button_text));

            // The map only opens after the user confirms; the first-launch preference is cleared
            // on the first confirmed open.
            mapDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                    if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                        startActivity(i);

                        if (AppPreferences.isFirstMapLaunch(getActivity())) {
                            AppPreferences.setFirstMapLaunch(getActivity(), false);
                        }
                    }
                }
            });

            mapDialog.show(getActivity().getSupportFragmentManager(), "TAG_MAP_DIALOG");
        }
    }

    /**
     * Actions are compared with equals against the constants above. Call, missing email and
     * message offer an add step. The opted-out email case has only an OK button.
     */
    private void showErrorDialog(final String action) {
        MessageDialogFragment errorDialog = new MessageDialogFragment();
        if (action.equals(CALL_ACTION)) {
            errorDialog.setTitle(getString(R.string.customer_profile_phone_number_data_dialog_title));
            errorDialog.addBodyText(getString(R.string.customer_profile_phone_number_data_dialog_body));
            errorDialog.setNegativeText(getString(R.string.cancel));
            errorDialog.setPositiveText(getString(R.string.customer_profile_add_phone_number));
            errorDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                    if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                        // On phones the add step opens the customer creation screen for this GUID;
                        // on tablets it asks the host for section 2, which selectSection maps to
                        // the details tab.
                        if (!isTablet()) {
                            Intent intent = CustomerCreationActivity.createIntent(getActivity(), customerGuid);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                        } else {
                            host.onItemSelected(2);
                        }
                    }
                }
            });
            errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
        } else if (action.equals(OPTED_OUT_EMAIL)) {
            errorDialog.setTitle(getString(R.string.customer_profile_opted_out_email_title));
            errorDialog.addBodyText(getString(R.string.customer_profile_opted_out_email_body));
            errorDialog.setNegativeText(getString(R.string.ok));
            errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
        } else if (action.equals(MISSING_EMAIL)) {
            errorDialog.setTitle(getString(R.string.customer_profile_email_missing_title));
            errorDialog.addBodyText(getString(R.string.customer_profile_email_missing_body));
            errorDialog.setNegativeText(getString(R.string.cancel));
            errorDialog.setPositiveText(getString(R.string.customer_profile_add_email));
            errorDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                    if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                        if (!isTablet()) {
                            Intent intent = CustomerCreationActivity.createIntent(getActivity(), customerGuid);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                        } else {
                            host.onItemSelected(2);
                        }
                    }
                }
            });
            errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
        } else if (action.equals(MESSAGE_ACTION)) {
            errorDialog.setTitle(getString(R.string.customer_profile_phone_number_sms_data_dialog_title));
            errorDialog.addBodyText(getString(R.string.customer_profile_phone_number_sms_data_dialog_body));
            errorDialog.setNegativeText(getString(R.string.cancel));
            errorDialog.setPositiveText(getString(R.string.customer_profile_add_phone_number));
            errorDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                @Override
                public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                    if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                        if (!isTablet()) {
                            Intent intent = CustomerCreationActivity.createIntent(getActivity(), customerGuid);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                        } else {
                            host.onItemSelected(2);
                        }
                    }
                }
            });
            errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
        }
    }

    /**
     * A photo URL takes priority and is loaded through Picasso, resized to 700x700, center-cropped
     * and cut to a circle. Otherwise stored bytes are decoded into a mutable bitmap and circled in
     * place. With neither, the image view stays as the caller left it.
     */
    private void loadProfileImage(Customer customer) {
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String url = customer.buildPhotoUrl(environmentConfig, getSyncRepository());

            RequestCreator creator = getPicasso().load(url);
            creator.resize(700, 700);
            creator.centerCrop();
            creator.transform(new CircleTransform());
            creator.into(profileImage);
        } else if (customer.getPhotoByteArray().length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bm = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0, customer.getPhotoByteArray().length, options);
            profileImage.setImageBitmap(new CircleTransform().transform(bm));
        }
    }

    /**
     * The fragment must be created here: onCreate reads the GUID from the arguments this sets.
     */
    public static CustomerProfileFragment newInstance(String customerGuid) {
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOMER_GUID, customerGuid);

        CustomerProfileFragment fragment = new CustomerProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        if (!IntentUtils.canResolve(getContext().getApplicationContext(), phoneIntent)) {
            showSimpleError(getString(R.string.customer_profile_phone_not_available_error_dialog_message),
                    "TAG_PHONE_ERROR_DIALOG");
        } else {
            startActivity(phoneIntent);
        }
    }

    /**
     * The number is URI-encoded after the smsto: scheme so characters such as '+' or spaces
     * survive parsing. If no app handles SENDTO, an error dialog is shown instead.
     */
    private void sendSms(PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber.getNumber())));
        if(!IntentUtils.canResolve(getContext().getApplicationContext(), smsIntent)) {
            showSimpleError(getString(R.string.customer_profile_sms_not_available_error_dialog_message),
                    "TAG_SMS_ERROR_DIALOG");
        } else {
            startActivity(smsIntent);
        }
    }

    /**
     * All six tabs are cleared and re-enabled first, so exactly one tab ends selected and
     * disabled.
     */
    private void selectTab(View tab) {
        remindersContainer.setSelected(false);
        ordersContainer.setSelected(false);
        productsContainer.setSelected(false);
        detailsContainer.setSelected(false);
        notesContainer.setSelected(false);
        retinolContainer.setSelected(false);

        remindersContainer.setEnabled(true);
        ordersContainer.setEnabled(true);
        productsContainer.setEnabled(true);
        detailsContainer.setEnabled(true);
        notesContainer.setEnabled(true);
        retinolContainer.setEnabled(true);

        tab.setSelected(true);
        tab.setEnabled(false);
    }

    @Override
    protected void onCustomerLoaded() {
        // Cached here so the listeners can check the loaded customer without fetching the data
        // again.
        customer = getCustomerData();
        nameText.setText(customer.getFullName());

        // Clears the previous image first, so a customer without a photo does not keep the last
        // one shown.
        profileImage.setImageDrawable(null);

        initialsText.setText(getCustomerData().getInitials());
        loadProfileImage(customer);

        // enable buttons if we have data loaded
        messageButton.setEnabled(true);
        callButton.setEnabled(true);
        emailButton.setEnabled(true);

        PhoneNumber phoneNumber = getCustomerData().getPrimaryPhone();
        PhoneNumber mobile = getCustomerData().getMobilePhone();

        // Gray02 marks an action as available and gray04 as not. Call and message also need
        // telephony on the device.
        if (phoneNumber != null && phoneNumber.hasNumber() && hasTelephony()) {
            callButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray02));
        } else {
            callButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray04));
        }

        if(mobile != null && mobile.hasNumber() && hasTelephony()){
            messageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray02));
        } else {
            messageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray04));
        }

        String emailAddress = getCustomerData().getEmailAddress();
        // The email tint checks only the address and the direct-mail opt-out; the click handler
        // also requires the e-card status to be OPTED_IN.
        if (!TextUtils.isEmpty(emailAddress) && !getCustomerData().isDirectMailOptedOut()) {
            emailButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray02));
        } else {
            emailButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_gray04));
        }

        // A start date of 0 means none is set and shows the add text. Any other value is formatted
        // with the order date format.
        if (getCustomerData().getRetinolStartDate() != 0) {
            retinolTitle.setText(getString(R.string.customer_profile_section_existed_retinol, Order.DATE_FORMAT.format(getCustomerData().getRetinolStartDate())));
        } else {
            retinolTitle.setText(getString(R.string.customer_profile_section_add_retinol));
        }

        emailButton.setOnClickListener(actionClickListener);

        initialsText.setText(customer.getInitials());

        // Badges are only ever made visible here, never hidden again on reload.
        if (customer.getSortPosition() > 0) {
            reminderBadge.setVisibility(View.VISIBLE);
        }

        if (customer.isBirthdayThisMonth()) {
            birthdayBadge.setVisibility(View.VISIBLE);
        }

        if (customer.isAnniversaryThisMonth()) {
            anniversaryBadge.setVisibility(View.VISIBLE);
        }

        // The switch shows only when the consultant's profile has EasyShip enabled, and then shows
        // the customer's opt-in. Otherwise the container keeps its layout visibility.
        if (getSyncRepository().getConsultant().isSubscribed()) {
            // The listener is attached after setChecked, so the first load does not run the status
            // task. On later loads the listener's equality check skips it.
            ezShipContainer.setVisibility(View.VISIBLE);
            ezShipSwitch.setChecked(customer.isEasyShipOptedIn());
            ezShipSwitch.setOnCheckedChangeListener(ezShipListener);
        }

        updateGeoLocationItem();
    }

    /**
     * Clears the highlight and sets section 0, which isSelectionCleared reports as true.
     */
    public void resetSelection() {
        clearTabSelection();

        selectedSection = 0;
    }

    /**
     * Same reset as the start of selectTab, without highlighting any tab afterwards.
     */
    public void clearTabSelection() {
        remindersContainer.setSelected(false);
        ordersContainer.setSelected(false);
        productsContainer.setSelected(false);
        detailsContainer.setSelected(false);
        notesContainer.setSelected(false);
        retinolContainer.setSelected(false);
        remindersContainer.setEnabled(true);
        ordersContainer.setEnabled(true);
        productsContainer.setEnabled(true);
        detailsContainer.setEnabled(true);
        notesContainer.setEnabled(true);
        retinolContainer.setEnabled(true);
    }

    public boolean isSelectionCleared() {
        return selectedSection == 0;
    }

    /**
     * The number is stored even before the view exists; onCreateView replays it on tablets.
     * Numbers with no case, such as 0 or 9, reload the customer but leave every tab as it was.
     */
    public void selectSection(int section) {
        this.selectedSection = section;

        if (viewReady) {
            loadCustomer(customerGuid);

            // highlight the tab that belongs to the section number
            switch(section){
                case 3:
                case 4:
                    selectTab(remindersContainer);
                    break;
                case 7:
                case 8:
                    selectTab(notesContainer);
                    break;
                case 5:
                    selectTab(ordersContainer);
                    break;
                case 6:
                    selectTab(productsContainer);
                    break;
                case 1:
                case 2:
                    selectTab(detailsContainer);
                    break;
                case 11:
                    selectTab(retinolContainer);
                    break;
            }
        }
    }

    /**
     * Requests the customer again whether the fragment became visible or hidden.
     */
    public void onVisibilityChanged(boolean visible) {
        loadCustomer(customerGuid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks the screen state before the base class's onCreate runs.
        this.getAppSettings().trackState("CustomerProfile");
        super.onCreate(savedInstanceState);
        if (isTablet()) {
            // Tablets resize the window for the keyboard while this screen is shown; onDestroy
            // sets it back to pan.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setHasOptionsMenu(true);
        this.customerGuid = (String) getArguments().get(ARG_CUSTOMER_GUID);
        // Resolved once here; loadProfileImage uses it to build photo URLs.
        this.environmentConfig = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items before inflating, so this menu replaces any items already present
        // instead of adding duplicates.
        menu.clear();
        inflater.inflate(R.menu.customer_profile_menu, menu);

        geoLocationMenuItem = menu.findItem(R.id.customer_profile_geo_location);
        homeMenuItem = menu.findItem(R.id.customer_main_home_screen);
        // Only tablets drive the home item from showHomeMenu. On phones the orders tab makes it
        // visible directly.
        if (isTablet()) {
            homeMenuItem.setVisible(showHomeMenu);
        }
        updateGeoLocationItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_profile_fragment, container, false);


        profileImage = (ImageView) view.findViewById(R.id.customer_profile_image);
        nameText = (TextView) view.findViewById(R.id.customer_profile_name);
        initialsText = (TextView) view.findViewById(R.id.customer_profile_initials);

        remindersContainer = view.findViewById(R.id.reminders_container);
        ordersContainer = view.findViewById(R.id.orders_container);
        productsContainer = view.findViewById(R.id.products_container);
        detailsContainer = view.findViewById(R.id.details_container);
        notesContainer = view.findViewById(R.id.notes_container);
        retinolContainer = view.findViewById(R.id.retinol_container);
        retinolTitle  = view.findViewById(R.id.customer_retinol_title);

        ezShipContainer = view.findViewById(R.id.ez_ship_container);
        ezShipSwitch = view.findViewById(R.id.ez_ship_switch);

        remindersContainer.setOnClickListener(tabClickListener);
        ordersContainer.setOnClickListener(tabClickListener);
        productsContainer.setOnClickListener(tabClickListener);
        detailsContainer.setOnClickListener(tabClickListener);
        notesContainer.setOnClickListener(tabClickListener);
        retinolContainer.setOnClickListener(tabClickListener);

        messageButton = (ImageView) view.findViewById(R.id.customer_profile_message);
        callButton = (ImageView) view.findViewById(R.id.customer_profile_call);
        emailButton = (ImageView) view.findViewById(R.id.customer_profile_email);

        // disable buttons until we load data
        messageButton.setEnabled(false);
        callButton.setEnabled(false);
        emailButton.setEnabled(false);

        // phone and message actions only where telephony is enabled
        if(hasTelephony()) {
            messageButton.setOnClickListener(actionClickListener);
            callButton.setOnClickListener(actionClickListener);
        }
        else {
            messageButton.setClickable(false);
            callButton.setClickable(false);
            messageButton.setBackground(null);
            callButton.setBackground(null);
        }

        emailButton.setOnClickListener(actionClickListener);

        reminderBadge = (ImageView) view.findViewById(R.id.customer_badge_reminder);
        birthdayBadge = (ImageView) view.findViewById(R.id.customer_badge_birthday);
        anniversaryBadge = (ImageView) view.findViewById(R.id.customer_badge_anniversary);

        // Must be set before the selectSection call below, or that call would only store the
        // number.
        viewReady = true;

        // in two-pane mode select the current section right away
        if (isTablet()) {
            selectSection(selectedSection);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores pan mode only while the activity lives on; a finishing activity needs no reset.
        if (isTablet() && !getActivity().isFinishing()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.customer_main_home_screen:
                goHome();
                return true;

            case R.id.customer_profile_geo_location:
                // Tapped before data has loaded, the item is consumed and does nothing.
                if (getCustomerData() == null) {
                    return true;
                }

                Address2 address2 = getCustomerData().getPrimaryAddress();
                if (address2 != null) {
                    openMap(address2);
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the customer on every resume, so edits made in the screens launched from here
        // show on return.
        loadCustomer(customerGuid);
        refreshOptionsMenu();
        notifyHostResume();
        resumeSync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
