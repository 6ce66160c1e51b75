/*
 * Collects an email address and, on the send menu action, checks it with EmailValidator before
 * running an AuthCheckTask through AgentHub. While the task runs, a progress view and a heart
 * animation are shown. The success callback hides them and, when the status is AUTH_OK, opens a
 * result dialog whose buttons either close the activity or clear the field for another invite.
 * Invalid input only shows a dismissable dialog, and the up button finishes the host activity.
 */
package com.torderio.marykayandroid.refer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.auth.model.AuthResult;
import app.auth.model.AuthStatus;
import app.auth.task4.AuthCheckTask;
import app.util.misc.EmailValidator;
import agent.callback.SimpleCallback;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.LoadingIconController;

/**
 * Lets the user enter an email address to send a referral invite.
 */

public class ReferFragment extends BaseFragment {

    private EditText emailField;
    private View progressView;
    private LoadingIconController heartLoader;

    /**
     * Both the invalid-email dialog and the result dialog are shown under this one tag.
     */
    private static String referDialogTag = "TAG_REFER_DIALOG_FRAG";

    public static ReferFragment newInstance() {

        // No arguments are stored, because the fragment takes all its input from the email field.
        Bundle args = new Bundle();

        ReferFragment fragment = new ReferFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including re-creation, so each one reports the "Refer" state
        // again.
        getAppSettings().trackState("Refer");

        // Without this, onCreateOptionsMenu is not called and the send action from refer_menu
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refer_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.refer_fragment, container, false);

        // These views are kept in fields because the task callback in sendInvite and the dialog
        // listener use them later.
        emailField = (EditText) rootView.findViewById(R.id.refer_email_address);
        progressView = rootView.findViewById(R.id.progress_view);
        heartLoader = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action starts validation and the check task, while the home item closes the
        // hosting activity directly.
        if (item.getItemId() == R.id.action_send) {

            sendInvite();

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInvalidEmailDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.addBodyText(getString(R.string.refer_friend_dialog_invalid_email_body_text));
        dialog.setNegativeText(getString(R.string.ok));

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {
                dialog.dismiss();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), referDialogTag);
    }

    private void showResultDialog(boolean isSuccess) {

        // This is reached from a task callback, so the fragment may already be detached, and
        // getString and the activity's fragment manager below both need an activity.
        if (getActivity() == null) {
            return;
        }

        final MessageDialogFragment dialog = new MessageDialogFragment();

        // On success the positive button lets the user send another invite, and on failure only
        // the done button is offered.
        if (isSuccess) {
            dialog.addBodyText(getString(R.string.refer_friend_dialog_success_body_text));

            dialog.setPositiveText(getString(R.string.send_another_invite));
            dialog.setNegativeText(getString(R.string.done));
        } else {
            dialog.addBodyText(getString(R.string.refer_friend_dialog_failure_body_text));
            dialog.setNegativeText(getString(R.string.done));
        }

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result) {

                // NEGATIVE is the done button in both variants and closes the screen. Any other
                // result keeps the screen open and empties the field.
                if (result.equals(MessageDialogFragment.DialogResult.NEGATIVE)) {
                    getActivity().finish();
                } else {
                    emailField.setText(""); // Clear field so user can send another refer.
                }

                // dismiss is only attempted while this fragment still has a fragment manager.
                if (getFragmentManager() != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), referDialogTag);

    }

    private void sendInvite() {

        // Only an address accepted by EmailValidator reaches the task, and anything else goes
        // straight to the invalid-email dialog with no task started.
        if (EmailValidator.isValidEmail(emailField.getText().toString())) {

            progressView.setVisibility(View.VISIBLE);
            heartLoader.start();

            // The address is read from the field again here, so the task gets the same text that
            // was just validated.
            ExecutionBuilder eb = AgentHub.prepareWithTag(this, new AuthCheckTask(emailField.getText().toString()));

            eb.onSuccess(new SimpleCallback<AuthResult<Boolean>, Void>() {
                @Override
                public void onResult(String tag, AuthResult<Boolean> result) {

                    // The progress UI is cleared before the status is checked, so it disappears
                    // whether or not the check passed.
                    progressView.setVisibility(View.GONE);
                    heartLoader.stop();

                    // Only AUTH_OK shows a dialog, and its Boolean picks the wording. For example,
                    // AUTH_OK with false shows the failure text with just a done button.
                    if (result.getStatus() == AuthStatus.AUTH_OK) {
                        showResultDialog(result.getResult());
                    } else {
                        hideLoading();
                    }
                }
            });

            // The callback and the cacheable flag are both set on the builder before build() is
            // called.
            eb.setCacheable(true);
            eb.build();

        } else {
            showInvalidEmailDialog();
        }
    }
}
