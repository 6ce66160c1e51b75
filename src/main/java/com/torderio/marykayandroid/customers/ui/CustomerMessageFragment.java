/*
 * Composes an email to customers passed in as maps, and lists their first and last names as
 * recipients. The send action starts disabled; a shared TextWatcher enables and tints it only
 * while both subject and content contain non-whitespace text. Sending hides the keyboard, shows
 * the loading overlay and runs a LoginTask carrying the subject, content and customer data.
 * sendCallback then finishes the activity on a true result, shows an error dialog that also
 * finishes it on a false result, or hides the loading overlay when the status is not AUTH_OK.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.sync.customers.LoginTask;

import java.util.ArrayList;
import java.util.Map;

public class CustomerMessageFragment extends BaseCustomerFragment {

    /**
     * Display names built in onCreate and joined into the recipient line in onCreateView.
     */
    ArrayList<String> recipientNames;

    private EditText subjectEditText;

    private EditText contentEditText;

    private InputMethodManager inputMethodManager;

    private MenuItem sendMenuItem;

    // Fragment Data
    private ArrayList<Map> customerData;

    private LoadingIconController loadingIcon;

    private View progressBarContainer;

    private static final String TAG = CustomerMessageFragment.class.getSimpleName();

    /**
     * Both edit texts share this watcher, so a change in either field re-evaluates the send
     * button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSendButtonState();
        }
    };

    /**
     * Enabled and white only when both trimmed fields are non-empty; for example, a subject of
     * three spaces trims to length 0 and keeps the button disabled. Does nothing until
     * onPrepareOptionsMenu has stored the menu item.
     */
    private void updateSendButtonState() {
        if(sendMenuItem != null) {
            Drawable icon = sendMenuItem.getIcon();
            if (contentEditText.getText().toString().trim().length() > 0 &&
                    subjectEditText.getText().toString().trim().length() > 0) {
                // mutate() gives this item its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.mk_white), PorterDuff.Mode.SRC_IN);
                sendMenuItem.setEnabled(true);
            } else if (sendMenuItem != null) {
                icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.colorDisabledIcon), PorterDuff.Mode.SRC_IN);
                sendMenuItem.setEnabled(false);
            }
            sendMenuItem.setIcon(icon);
        }
    }

    /**
     * The customer maps go into the arguments as a Serializable, so the maps and their values have
     * to be serializable.
     */
    public static CustomerMessageFragment newInstance(ArrayList<Map> customerData) {
        CustomerMessageFragment frag = new CustomerMessageFragment();

        Bundle args = new Bundle();
        args.putSerializable("customerData", customerData);

        frag.setArguments(args);

        return frag;
    }

    private Callback<AuthResult<Boolean>, Void> sendCallback = new SimpleCallback<AuthResult<Boolean>, Void>() {
        @Override
        public void onResult(String taskId, AuthResult<Boolean> result) {
            // On AUTH_OK the loading animation stops, but the overlay container stays visible
            // until the activity finishes; any other status only calls hideLoading.
            if (result.getStatus() == AuthStatus.AUTH_OK) {
                loadingIcon.stop();
                if(result.getResult()) {
                    getActivity().finish();
                } else {
                    showEmailErrorDialog();
                }
            } else {
                hideLoading();
            }
        }
    };

    /**
     * The dialog listener finishes the activity whatever result it reports, so the screen closes
     * after a failed send as well as a successful one.
     */
    private void showEmailErrorDialog() {
        showErrorDialogWithListener(getString(R.string.error),
                getString(R.string.customer_profile_email_error_dialog_message), "emailErrorDialog", new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        getActivity().finish();
                    }
                });
    }

    /**
     * Does nothing before onCreateView assigns subjectEditText; both branches use that field's
     * window token.
     */
    private void toggleKeyboard(boolean open) {
        if(subjectEditText != null) {
            if(open) {
                inputMethodManager.showSoftInputFromInputMethod(subjectEditText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputMethodManager.hideSoftInputFromWindow(subjectEditText.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    public void sendMessage() {
        // The keyboard is closed and the cursor hidden before the loading overlay appears.
        toggleKeyboard(false);
        contentEditText.setCursorVisible(false);
        System.currentTimeMillis();
        progressBarContainer.setVisibility(View.VISIBLE);
        loadingIcon.start();
        // The raw text is sent untrimmed, although the enable check trims it.
        String subject = subjectEditText.getText().toString();
        String content = contentEditText.getText().toString();
        // The task is tagged to this fragment and its success goes to sendCallback, following the
        // same builder steps as the tag fetch in CustomerFilterFragment.
        ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this, new LoginTask(getContext(), subject, content, customerData));
        executionBuilder.onSuccess(sendCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() is read without a null check, so the fragment has to be created through
        // newInstance.
        customerData = (ArrayList<Map>) getArguments().getSerializable("customerData");
        recipientNames = new ArrayList<>();
        for(Map customer : customerData) {
            String firstName = (String) customer.get("firstName");
            String lastName = (String) customer.get("lastName");
            // The names are joined with one space; string concatenation turns a missing name into
            // the text "null".
            recipientNames.add(firstName + " " + lastName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_message_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_message_fragment, container, false);

        Toolbar toolbar = getActivity().findViewById(R.id.tool_bar);
        if (toolbar != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            TextView title = toolbar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.customer_message_email_customers));
            title.setVisibility(View.VISIBLE);
            ImageView logo = toolbar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView helloMessage = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloMessage.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        TextView recipientList = (TextView) view.findViewById(R.id.customer_message_recipient_list);
        // Appends the names to the prompt, separated by ", " with none after the last; for
        // example, names A B and C D give the prompt followed by "A B, C D".
        StringBuilder sb = new StringBuilder(getResources().getString(R.string.customer_message_addressee_prompt));
        for(int i = 0; i < recipientNames.size(); i++) {
            sb.append(recipientNames.get(i));
            if(i < recipientNames.size() - 1) {
                sb.append(", ");
            }
        }
        recipientList.setText(sb.toString());

        subjectEditText = (EditText) view.findViewById(R.id.customer_message_subject_line);
        subjectEditText.addTextChangedListener(textWatcher);

        progressBarContainer = view.findViewById(R.id.progress_bar_container);
        loadingIcon = LoadingIconController.forView(view.findViewById(R.id.heart_loading_icon));

        contentEditText = (EditText) view.findViewById(R.id.customer_message_content);
        contentEditText.addTextChangedListener(textWatcher);

        // Get keyboard manager for opening keyboard when the screen pops up and for closing
        // when the message is sent
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // inputMethodManager has to be set before this call because toggleKeyboard uses it, and
        // subjectEditText is already assigned above, so the null guard passes.
        toggleKeyboard(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                sendMessage();
                return true;
            case android.R.id.home:
                // Closes the keyboard before going back.
                toggleKeyboard(false);
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Stores the item for updateSendButtonState. Each preparation resets it to disabled with
        // the disabled colour, and the next text change re-enables it if both fields are filled.
        sendMenuItem = menu.findItem(R.id.action_send);

        Drawable icon = sendMenuItem.getIcon();
        icon.mutate().setColorFilter(ContextCompat.getColor(getActivity(),
                R.color.colorDisabledIcon), PorterDuff.Mode.SRC_IN);
        sendMenuItem.setIcon(icon);
        sendMenuItem.setEnabled(false);
    }
}
