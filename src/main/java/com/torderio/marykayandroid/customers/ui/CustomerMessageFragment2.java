/*
 * Screen for writing one SMS text and sending it to a list of recipients, each a SearchTermPair
 * whose name is shown and whose value is the phone number. onCreate reads the recipients from the
 * arguments and registers receivers for the "SMS_SENT" and "SMS_DELIVERED" broadcasts, and these
 * receivers stay registered until onDestroy. sendMessages sends the trimmed text to each recipient
 * through SmsManager, attaching PendingIntents that carry the recipient. Each sent broadcast, or
 * an exception while sending, goes to recordSendResult. Once every recipient has a result,
 * recordSendResult either lists the failed names in a dialog or finishes the activity.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.search.model.SearchTermPair;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import java.util.ArrayList;

public class CustomerMessageFragment2 extends BaseCustomerFragment {
    private static final String TAG = CustomerMessageFragment2.class.getSimpleName();

    private EditText messageEditText;
    private MenuItem sendMenuItem;
    private ArrayList<SearchTermPair> recipients;
    private ArrayList<String> recipientNames;
    private BroadcastReceiver smsSentReceiver;
    private BroadcastReceiver smsDeliveredReceiver;
    private View progressBarContainer;
    private LoadingIconController loadingIndicator;
    /**
     * Results gathered during one send. Their combined size is compared with the recipient count,
     * and the failure dialog clears them.
     */
    private ArrayList<SearchTermPair> sentCustomers = new ArrayList<>();
    private ArrayList<SearchTermPair> failedCustomers = new ArrayList<>();
    private Context context;
    /**
     * Time the send started, used to keep the loading indicator visible for at least one second on
     * success.
     */
    private long sendStartTime;

    public static CustomerMessageFragment2 newInstance(ArrayList<SearchTermPair> list) {
        CustomerMessageFragment2 fragment = new CustomerMessageFragment2();

        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putSerializable("argCustomerNameAndNumberList", list);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for registering and unregistering the receivers and for building PendingIntents.
        // onCreate relies on onAttach having run first.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // Arguments set by newInstance; recipientNames keeps only the display names for the
            // recipients dialog.
            recipients = (ArrayList<SearchTermPair>) getArguments().getSerializable(
                    "argCustomerNameAndNumberList");
            recipientNames = new ArrayList<>();
            for (SearchTermPair pair : recipients) {
                recipientNames.add(pair.name);
            }
        }

        smsSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SearchTermPair customer = (SearchTermPair) intent.getSerializableExtra("extraCustomer");
                // Any result code other than RESULT_OK, such as an SmsManager error code, counts
                // as a failure for the recipient carried in the extra.
                if (getResultCode() != Activity.RESULT_OK) {
                    recordSendResult(customer, false);
                } else {
                    recordSendResult(customer, true);
                }
            }
        };

        smsDeliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
            }
        };

        // Registered here rather than in onResume, so send results that arrive while the screen is
        // paused are still counted.
        context.registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
        context.registerReceiver(smsDeliveredReceiver, new IntentFilter("SMS_DELIVERED"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_message_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.customer_message_fragment, container, false);

        // The toolbar belongs to the activity layout. Only on non-tablets does it switch to a
        // close icon and this page's title.
        Toolbar toolbar = getActivity().findViewById(R.id.tool_bar);
        if (toolbar != null) {
            if (!isTablet()) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                }
                TextView tvTitle = toolbar.findViewById(R.id.tool_bar_title);
                tvTitle.setText(getResources().getString(R.string.customer_message_page_title));
                tvTitle.setVisibility(View.VISIBLE);
                toolbar.findViewById(R.id.tool_bar_logo).setVisibility(View.GONE);
                toolbar.findViewById(R.id.tool_bar_hello_msg).setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        // Subject views are hidden because an SMS has no subject line.
        rootView.findViewById(R.id.customer_message_subject_divider).setVisibility(View.GONE);
        rootView.findViewById(R.id.customer_message_subject_prompt).setVisibility(View.GONE);
        rootView.findViewById(R.id.customer_message_subject_line).setVisibility(View.GONE);

        progressBarContainer = rootView.findViewById(R.id.progress_bar_container);

        TextView toText = rootView.findViewById(R.id.customer_message_recipient_list);
        StringBuilder builder = new StringBuilder();
        builder.append(getResources().getString(R.string.customer_message_addressee_prompt));
        for (SearchTermPair recipient : recipients) {
            builder.append(recipient.name);
            builder.append(", ");
        }
        // Removes the trailing ", ", e.g. prompt plus "Ann, Bob, " becomes prompt plus "Ann, Bob".
        builder.setLength(builder.length() - 2);
        toText.setText(builder.toString());

        messageEditText = rootView.findViewById(R.id.customer_message_content);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text keeps sending disabled. sendMenuItem is assigned in
                // onPrepareOptionsMenu, and mutate keeps the tint from changing other users of the
                // same drawable.
                if (s.toString().trim().length() > 0) {
                    Drawable icon = sendMenuItem.getIcon();
                    icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_white),
                            PorterDuff.Mode.SRC_IN);
                    sendMenuItem.setIcon(icon);
                    sendMenuItem.setEnabled(true);
                } else {
                    Drawable icon = sendMenuItem.getIcon();
                    icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorDisabledIcon),
                            PorterDuff.Mode.SRC_IN);
                    sendMenuItem.setIcon(icon);
                    sendMenuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the recipient line shows every recipient name in a dialog, since the line itself
        // may be long.
        rootView.findViewById(R.id.customer_message_recipient_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialogFragment dialogFragment = new MessageDialogFragment();
                dialogFragment.showTopList(true);
                dialogFragment.setTitle(getString(R.string.customer_message_recipients_dialog_title));
                dialogFragment.setListItems(recipientNames);
                dialogFragment.setPositiveText(getString(R.string.ok));
                dialogFragment.show(getActivity().getSupportFragmentManager(), "recipientListDialogFrag");
            }
        });

        messageEditText.requestFocus();
        toggleKeyboard();

        loadingIndicator = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                sendMessages();
                return true;
            case android.R.id.home:
                // The home (close) button behaves like back.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Paired with registration in onCreate, so receivers stay live until the fragment is
        // destroyed.
        if (smsSentReceiver != null) {
            context.unregisterReceiver(smsSentReceiver);
            context.unregisterReceiver(smsDeliveredReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each time the menu is prepared, the send item resets to disabled and grey; onTextChanged
        // enables it again once there is text.
        sendMenuItem = menu.findItem(R.id.action_send);
        Drawable icon = sendMenuItem.getIcon();
        icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorDisabledIcon),
                PorterDuff.Mode.SRC_IN);
        sendMenuItem.setIcon(icon);
        sendMenuItem.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void hideKeyboard() {
        // Guards against calls made before the view exists.
        if (messageEditText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }

    private void sendMessages() {
        hideKeyboard();
        // Hidden while sending. The failure dialog's listener shows it again, and on success the
        // activity finishes instead.
        messageEditText.setCursorVisible(false);
        sendStartTime = System.currentTimeMillis();
        progressBarContainer.setVisibility(View.VISIBLE);
        loadingIndicator.start();

        // The counter gives each recipient a distinct request code (1, 2, 3, ...). Without it,
        // getBroadcast with flags 0 would return the first PendingIntent again, because intents
        // differing only in extras match, and every result would report the first recipient.
        int counter = 0;
        for (SearchTermPair recipient : recipients) {
            String messageToSend = "sending to:" + recipient.name;

            try {
                ++counter;
                Intent sentIntent = new Intent("SMS_SENT");
                sentIntent.putExtra("extraCustomer", recipient);
                PendingIntent sentPI = PendingIntent.getBroadcast(context, counter, sentIntent, 0);

                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, counter,
                        new Intent("SMS_DELIVERED"), 0);

                SmsManager smsManager = SmsManager.getDefault();

                // The same trimmed text goes to every recipient.
                String text = messageEditText.getText().toString().trim();
                // Only decides between single and multipart sending, using the platform split so
                // the encoding of the text decides the part count.
                int messageParts = smsManager.divideMessage(text).size();

                // Text that divideMessage splits into two or more parts, for example text longer
                // than one SMS, is sent as a multipart message.
                if (messageParts >= 2) {
                    ArrayList<PendingIntent> sentPIList = new ArrayList<>();
                    ArrayList<PendingIntent> deliveredPIList = new ArrayList<>();
                    ArrayList<String> messageSmsParts = smsManager.divideMessage(text);

                    for (int i = 0; i < messageSmsParts.size(); i++) {
                        // Only the last part carries the recipient's sent PendingIntent, so each
                        // recipient reports once; every part shares the delivered one.
                        sentPIList.add(i, i == messageSmsParts.size() - 1 ? sentPI : null);
                        deliveredPIList.add(i, deliveredPI);
                    }

                    // recipient.value is the destination number.
                    smsManager.sendMultipartTextMessage(recipient.value, null,
                            messageSmsParts, sentPIList, deliveredPIList);
                } else {
                    smsManager.sendTextMessage(recipient.value, null, text, sentPI,
                            deliveredPI);
                }
            } catch (Exception ex) {
                // A thrown exception is recorded as a failure right away, so the total still
                // reaches the recipient count.
                recordSendResult(recipient, false);
                Log.e(TAG, "SMS Failed:" + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Records one result per recipient. When sent plus failed equals the recipient count, it stops
     * the progress display and reports the outcome; the method is synchronized on the fragment.
     */
    private synchronized void recordSendResult(SearchTermPair customer, boolean sendSuccess) {
        if (sendSuccess) {
            sentCustomers.add(customer);
        } else {
            failedCustomers.add(customer);
        }

        // Example: with three recipients, two OK broadcasts plus one exception make 2 + 1 == 3,
        // which ends the send.
        if (sentCustomers.size() + failedCustomers.size() == recipients.size()) {
            progressBarContainer.setVisibility(View.GONE);
            loadingIndicator.stop();
            if (failedCustomers.size() > 0) {
                ArrayList<String> failedMessageNames = new ArrayList<>();
                boolean found;
                // Failed names are the recipients whose name does not appear among the sent ones,
                // matched by name only.
                for (SearchTermPair recipient : recipients) {
                    // If nothing was sent, every recipient is listed.
                    if (sentCustomers.isEmpty()) {
                        failedMessageNames.add(recipient.name);
                    } else {
                        found = false;
                        for (SearchTermPair sentCustomer : sentCustomers) {
                            if (sentCustomer.name.equals(recipient.name)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            failedMessageNames.add(recipient.name);
                        }
                    }
                }
                final MessageDialogFragment dialogFragment = new MessageDialogFragment();
                dialogFragment.setTitle(getString(R.string.customer_message_some_numbers_failed_message));
                dialogFragment.showTopList(true);
                dialogFragment.setListItems(failedMessageNames);
                dialogFragment.setPositiveText(getString(R.string.ok));
                dialogFragment.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                        dialogFragment.dismiss();
                        messageEditText.setCursorVisible(true);
                        // Fresh lists let a retry from the same screen count from zero again.
                        sentCustomers = new ArrayList<>();
                        failedCustomers = new ArrayList<>();
                    }
                });
                // Results also arrive while the screen is stopped, after its state was saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(dialogFragment, "failedMessageDialogFrag").commitAllowingStateLoss();
            } else {
                // On full success the activity finishes, but no sooner than one second after
                // sending started. Example: results complete after 300 ms, so finishing waits 700
                // ms more.
                if (System.currentTimeMillis() - sendStartTime < 1000) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may already be gone when the delayed runnable runs.
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }, 1000 - (System.currentTimeMillis() - sendStartTime));
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        }
    }
}
