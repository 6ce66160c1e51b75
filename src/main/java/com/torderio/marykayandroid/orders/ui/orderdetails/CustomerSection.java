/*
 * Fills the customer header of the order-detail screen with the order date, order number, item
 * count, status badge, customer name and photo. It lets the user open the customer or change the
 * order date. findViews must run first, because setOrder, bindCustomer and bindCustomerInfo write
 * straight into the views it looks up, and bindCustomerInfo also reads the order stored by
 * setOrder. Either bind method saves a customer id, which a tap on the name resolves through the
 * customer controller. While the order is not completed, tapping the date opens a picker; an
 * accepted value goes back into the view and to the fragment as the new order date.
 */
package com.torderio.marykayandroid.orders.ui.orderdetails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.ServiceLocator;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customer.controller.CustomerController;
import app.customers.model.Customer;
import app.customers.model.ImportantDate;
import app.order.model.Order;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment.DialogResult;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment.ResultListener;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.orders.ui.OrderDetailFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import plugin.registry.PluginRegistry;

public class CustomerSection extends BaseOrderSection implements OnClickListener {

    private static final String TAG = CustomerSection.class.getSimpleName();

    private TextView initialsView;
    private TextView dateView;
    private TextView itemCountView;
    private TextView nameView;
    private TextView numberView;
    private TextView statusView;
    private ImageView photoView;
    /**
     * Set by bindCustomer or bindCustomerInfo and read when the name is tapped; it is null until
     * one of them has run.
     */
    private String customerId;
    /**
     * The same fragment that is passed to the base class, kept here in its own field.
     */
    private OrderDetailFragment orderFragment;
    /**
     * Resolved once in the constructor and used only to build the customer's photo URL.
     */
    private EnvironmentConfig configuration;

    private OnClickListener dateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    };

    public CustomerSection(OrderDetailFragment fragment) {
        super(fragment);
        this.orderFragment = fragment;
        configuration = (EnvironmentConfig) PluginRegistry.resolveModel(
                "TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void setOrder(Order order) {
        super.setOrder(order);

        // An order date of zero or less counts as unknown, and the not-available text is shown
        // instead.
        String date = orderFragment.getString(R.string.not_available);
        if (this.order.getOrderDate() > 0) {
            date = formatDate(new Date(this.order.getOrderDate()));
        }
        dateView.setText(date);

        // Without a confirmation number, the first six characters of the order GUID serve as the
        // number, so the GUID must be at least six characters long.
        if (this.order.getConfirmationNumber() == null) {
            numberView.setText("#" + this.order.getOrderGuid().substring(0, 6));
        } else {
            numberView.setText("#" +order.getConfirmationNumber());
        }

        // Only orders that are not completed get a tappable, differently styled date; completed
        // orders lose the listener, so their date can't be edited.
        if (!this.order.isCompleted()) {
            dateView.setOnClickListener(dateClickListener);
            dateView.setTextAppearance(getContext(), R.style.OrderDetailDateInfo);
        } else {
            dateView.setOnClickListener(null);
            dateView.setTextAppearance(getContext(), R.style.OrderListOrderInfo);
        }

        // The unit count picks the plural form and is also the formatted argument: 1 selects the
        // singular text and 3 the plural.
        itemCountView.setText(orderFragment.getResources().getQuantityString(R.plurals.order_items, this.order.getUnitCount(), String.valueOf(this.order.getUnitCount())));
        statusView.setText(orderFragment.getString(this.order.getOrderStatus().getResId()));
    }

    public void bindCustomer(final Order order) {
        // Used when no customer record is bound: a circle-cropped guest avatar and the order's
        // first name, with the saved id taken from the order.
        final RequestCreator customerPicture = Picasso.get().load(R.drawable.ic_avatarguest_wring);
        customerPicture.transform(new CircleTransform());
        customerPicture.into(photoView);
        nameView.setText(order.getOrderFirstName());
        nameView.setOnClickListener(this);
        customerId = order.getCustomerGuid();
    }

    @Override
    public void onClick(View v) {
        CustomerController customerController = ServiceLocator.get(CustomerController.class);
        // A tap opens the customer only if a record exists for the saved id; otherwise an error
        // dialog with a single OK button appears and is simply dismissed.
        Customer customer = customerController.getCustomer(customerId);

        if (customer != null) {
            orderFragment.openUrl(customerId);
        } else {
            // This cast succeeds only when the hosting context is an AppCompatActivity.
            FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
            final MessageDialogFragment dialog = new MessageDialogFragment();

            dialog.addBodyText(getActivity().getResources().getString(R.string.order_details_customer_error));
            dialog.setPositiveText(getActivity().getResources().getString(R.string.ok));
            dialog.setTextSize(MessageDialogFragment.DialogTextSize.SMALL);
            dialog.setResultListener(new ResultListener() {

                @Override
                public void onDialogResult(DialogResult result) {
                    dialog.dismiss();
                }
            });
            dialog.show(fragmentManager, "OrderDateEdit");
        }
    }

    public void bindCustomerInfo(Customer customer) {
        initialsView.setText(customer.getInitials());
        customerId = customer.getCustomerGuid();
        nameView.setText(customer.getFullName());
        nameView.setOnClickListener(this);
        // A photo URL takes priority over stored bytes: it is loaded through the fragment's
        // Picasso, resized to 400x400, center-cropped and made circular. Stored bytes are decoded
        // into a mutable bitmap and circle-cropped directly. With neither, the photo view keeps
        // what it showed before.
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String photoUrlString = customer.buildPhotoUrl(configuration, orderFragment.getSyncRepository());
            RequestCreator customerPicture = orderFragment.getPicasso().load(photoUrlString);
            customerPicture.resize(400, 400);
            customerPicture.centerCrop();
            customerPicture.transform(new CircleTransform());
            customerPicture.into(photoView);
        } else if (customer.getPhotoByteArray().length > 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            final Bitmap customerBitmap = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0, customer.getPhotoByteArray().length, options);
            photoView.setImageBitmap(new CircleTransform().transform(customerBitmap));
        }

        // Repeats the date-editability rule from setOrder, so setOrder must have stored an order
        // before this runs.
        if (!this.order.isCompleted()) {
            dateView.setOnClickListener(dateClickListener);
            dateView.setTextAppearance(getContext(), R.style.OrderDetailDateInfo);
        } else {
            dateView.setOnClickListener(null);
            dateView.setTextAppearance(getContext(), R.style.OrderListOrderInfo);
        }
    }

    /**
     * Must run before any bind or setOrder call; every view field used elsewhere in this class is
     * looked up here.
     */
    public void findViews(View view) {
        photoView = view.findViewById(R.id.order_details_customer_header_photo);
        initialsView = view.findViewById(R.id.order_details_customer_header_initials);
        nameView = view.findViewById(R.id.order_details_customer_header_name);
        dateView = view.findViewById(R.id.order_date);
        itemCountView = view.findViewById(R.id.order_item_count);
        numberView = view.findViewById(R.id.order_number);
        statusView = view.findViewById(R.id.order_status_badge);
    }


    public void showDatePicker() {
        final FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        // A dialog already shown under the same tag is removed in the same transaction, so a
        // repeated tap replaces the open picker; the transaction also goes on the back stack.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(
                "DATE_PICKER_DIALOG_TAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The picker starts on the date currently shown, or on today if the text is empty or fails
        // to parse.
        final Calendar date = Calendar.getInstance();
        if (dateView.length() > 0) {
            try {
                date.setTime(ImportantDate.DATE_FORMAT_NUMERIC.parse(dateView.getText().toString()));
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing date", e);
            }
        }
        // The earliest selectable day is the fixed start date parsed here in the device's default
        // time zone; if parsing fails, the lower bound stays at epoch zero. The upper bound is
        // exactly one year from now.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date parsedDate;
        long startTime = 0;
        try {
            parsedDate = simpleDateFormat.parse("01-01-2010");
            if (parsedDate != null) {
                startTime = parsedDate.getTime();
            }
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date", e);
        }
        final Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // Calendar months are zero-based and are passed to the picker unconverted, as strings.
        DatePickerDialogFragment newFragment =  DatePickerDialogFragment.newInstanceWithRange(Integer.toString(date.get(Calendar.YEAR)), Integer.toString(date.get(Calendar.MONTH)),
                Integer.toString(date.get(Calendar.DAY_OF_MONTH)), startTime, nextYear.getTimeInMillis());


        newFragment.show(ft, "DATE_PICKER_DIALOG_TAG");

        // The listener is attached after show, and each choice is judged against the starting date
        // held in date.
        newFragment.setListener(new SpinnerDatePickerDialog.DateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, monthOfYear);
                selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The selected date is compared one year back; the year is restored when it is accepted
                selectedDate.add(Calendar.YEAR, -1);
                // Moving the pick back a year means anything more than about a year after the
                // starting date is refused: a pick thirteen months after the shown date fails, and
                // one eleven months after passes. On refusal, the error dialog's OK reopens the
                // picker.
                if (selectedDate.after(date)) {
                    final MessageDialogFragment dialog = new MessageDialogFragment();

                    dialog.addBodyText(getActivity().getResources().getString(R.string.order_details_order_date_error));
                    dialog.setPositiveText(getActivity().getResources().getString(R.string.ok));
                    dialog.setTextSize(MessageDialogFragment.DialogTextSize.SMALL);
                    dialog.setResultListener(new ResultListener() {

                        @Override
                        public void onDialogResult(DialogResult result) {
                            showDatePicker();
                            dialog.dismiss();
                        }
                    });
                    dialog.show(fragmentManager, "OrderDateEdit");
                } else {
                    selectedDate.add(Calendar.YEAR, 1);
                    dateView.setText(ImportantDate.DATE_FORMAT_NUMERIC.format(selectedDate.getTime()));
                    // The accepted date is written in the numeric format that the picker parses
                    // back next time, and the fragment receives its millisecond value.
                    orderFragment.setOrderDate(selectedDate.getTimeInMillis());
                }
            }
        });
    }
}
