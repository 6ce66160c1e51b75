/*
 * Drives the settings screen: it shows the consultant's profile, tax rate, environment picker and
 * links, and runs two multi-step flows, inventory reset and logout, through chains of dialogs and
 * asynchronous callbacks. Inventory reset goes from a connectivity check through two confirmation
 * dialogs into startInventoryReset. From there the order and inventory sync callbacks set flags
 * that resetIfSynced reads to run a cleanup task, a second order sync, a repeat pass, and finally
 * a success or error dialog. Logout shows a syncing dialog and hands off to the SyncManager, whose
 * listener callbacks either end the session or offer to log out anyway. The stateSaved flag gates
 * most dialog shows and dismissals, so that no fragment transaction is committed after the state
 * is saved.
 */
package com.torderio.marykayandroid.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import plugin.registry.ConfigController;
import app.inventory.task.CleanupOldDataTask;
import app.sync.SyncManager;
import app.analytics2.DynatraceActionTracker;
import app.auth.model2.UserProfile;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.expressfeedback.ui.FeedbackActivity;
import com.torderio.marykayandroid.orders.ui.ValueSetterActivity;
import com.torderio.marykayandroid.pin.ui.PinActivity;
import com.torderio.marykayandroid.refer.ui.ReferEmailActivity;
import com.torderio.marykayandroid.terms.ui.TermsAndConditionsActivity;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class SettingsFragment extends BaseFragment implements SyncManager.SyncListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * SyncManager looked up in onCreate. logout() registers this fragment as its listener before
     * asking it to log out.
     */
    private SyncManager presenter;

    /**
     * True from onSaveInstanceState until the next onCreateView or onResume. Committing a fragment
     * transaction in that window throws IllegalStateException, so dialog shows and most dismissals
     * check this first.
     */
    private boolean stateSaved = false;

    /**
     * Completion flags for the reset flow. setItemEnabled sets the two order flags,
     * setCancelEnabled sets inventorySynced, and resetIfSynced reads and clears all three
     * together.
     */
    private boolean resetOrderSynced = false;
    private boolean otherOrderSynced = false;
    private boolean inventorySynced = false;
    /**
     * True for the first reset pass, which shows the progress dialog. resetIfSynced sets it false
     * before the repeat pass, and that false value is what lets the second pass end in the success
     * dialog.
     */
    private boolean showProgress = true;

    /**
     * Holds only the logout syncing dialog. The reset progress dialog is found again by its tag
     * instead.
     */
    private MessageDialogFragment progressDialog;

    /**
     * Kept as a field because updateTaxRateText and the tax click listener rewrite it after
     * onCreateView returns.
     */
    private TextView taxRateText;

    private View rootView;

    /**
     * Starts each reset pass. The progress dialog appears only when showProgress is set. The order
     * sync is requested with id 1234, which setItemEnabled treats as the pre-cleanup sync.
     */
    private void startInventoryReset() {
        DynatraceActionTracker.reportWithInfo("SettingsFragment", "", "User has pressed on InventoryReset button");

        if (showProgress) {
            showResetProgressDialog();
        }

        setAutoSync(false);
        // The sync callbacks continue the reset in resetIfSynced
        syncOrdersFrom(1234);
    }

    /**
     * Advances the reset once a matching order sync and the inventory sync have both reported
     * success; synchronized makes checking and clearing the three flags one step. Full trace: id
     * 1234 plus inventory runs the cleanup, which on success syncs id 5678. Then 5678 plus
     * inventory, with showProgress true, starts pass two. Pass two repeats these steps and, with
     * showProgress now false, shows the success dialog.
     */
    private synchronized void resetIfSynced() {
        if (resetOrderSynced && inventorySynced) {
            // Flags are cleared before the task starts, so a repeated callback cannot launch the
            // cleanup twice without a fresh inventory result.
            resetOrderSynced = false;
            otherOrderSynced = false;
            inventorySynced = false;
            // Runs CleanupOldDataTask through AgentHub, tagged with this fragment. The onSuccess
            // callback picks the next step from the task's Boolean result.
            ExecutionBuilder builder = AgentHub.prepareWithTag(this, new CleanupOldDataTask(getContext()));
            builder.onSuccess(new SimpleCallback<Boolean, Void>() {
                @Override
                public void onResult(String tag, Boolean result) {
                    // When state has been saved, the result is ignored and this pass stops here,
                    // with no further sync and no dialog.
                    if (!stateSaved) {
                        if (result) {
                            // A successful cleanup is followed by an order sync under id 5678,
                            // which setItemEnabled records as otherOrderSynced.
                            setAutoSync(false);
                            syncOrdersFrom(5678);
                        } else {
                            // A false result is tracked with an error message and ends the reset
                            // with the error dialog, which also closes the progress dialog.
                            final HashMap<String, Object> errorParams = new HashMap<>();
                            errorParams.put("com.mk.myc.resetinventory.error.message",
                                    "There was an error while attempting to reset the inventory.");
                            getAppSettings().trackActionWithData("ResetInventoryError", errorParams);
                            showResetErrorDialog();
                        }
                    }
                }
            });
            builder.build();
        } else {
            // Second half of a pass: the post-cleanup order sync and the inventory sync have both
            // succeeded.
            if (otherOrderSynced && inventorySynced) {
                resetOrderSynced = false;
                otherOrderSynced = false;
                inventorySynced = false;
                // The first completed pass starts a second one without the progress dialog
                if (showProgress) {
                    showProgress = false;
                    startInventoryReset();
                } else {
                    showResetSuccessDialog();
                }
            }
        }
    }

    /**
     * Closes the logout syncing dialog, if one was created, and only while the fragment is
     * attached to an activity.
     */
    private void dismissProgressDialog() {
        if (getActivity() != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Finds the reset progress dialog by the tag showResetProgressDialog used, since no reference
     * to it is kept, and does nothing if it is absent. The fragment must be attached, because
     * getActivity() is dereferenced.
     */
    private void dismissResetProgressFragment() {
        final Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("TAG_RESET_INVENTORY_PROGRESS_DIALOG_FRAG");
        if (fragment != null && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
        }
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * The environment row and header are shown only when the registered configuration controller
     * allows environment selection. Otherwise they stay as the layout left them.
     */
    private void setupEnvironmentPicker() {
        final ConfigController environment =
                PluginRegistry.get("TordeRioConfigurationController", ConfigController.class);
        if (environment.isEnvironmentSelectionEnabled()) {
            RelativeLayout environmentBar = (RelativeLayout) rootView.findViewById(R.id.settings_environment_row);
            environmentBar.setVisibility(View.VISIBLE);
            View environmentHeader = rootView.findViewById(R.id.settings_environment_header);
            environmentHeader.setVisibility(View.VISIBLE);

            TextView environmentText = (TextView) rootView.findViewById(R.id.settings_environment_text);
            environmentText.setText(environment.getEnvironment().getName());
            TextView environmentButton = (TextView) rootView.findViewById(R.id.settings_environment_change_button);
            environmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom sheet's items come from the environment_picker_action_sheet menu,
                    // and the listener receives the tapped item's id as which.
                    BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
                    builder.sheet(R.menu.environment_picker_action_sheet);
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each known menu id selects a fixed environment id through
                            // setEnvironment. Any other id just closes the sheet.
                            switch (which) {
                                case R.id.action_change_env_prod:
                                    environment.setEnvironment(1L);
                                    break;
                                case R.id.action_change_env_staging:
                                    environment.setEnvironment(2L);
                                    break;
                                case R.id.action_change_env_dev:
                                    environment.setEnvironment(3L);
                                    break;
                                case R.id.action_change_env_qa:
                                    environment.setEnvironment(4L);
                                    break;
                                default:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Second step of the reset. A positive answer sets showProgress, so the new run starts with
     * the progress dialog, and then starts it. Cancel only closes the dialog.
     */
    private void showResetConfirmDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.inventory_reset_confirmation_dialog_title));
        dialog.addBodyText(getString(R.string.inventory_reset_confirmation_dialog_message));
        dialog.setPositiveText(getString(R.string.inventory_reset_inventory_negative_values_confirmation_button));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (!stateSaved) {
                    dialog.dismiss();
                }
                // Unlike the dismissal above it, starting the reset does not depend on stateSaved.
                if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                    showProgress = true;
                    startInventoryReset();
                }
            }
        });
        if (!stateSaved) {
            dialog.show(getActivity().getSupportFragmentManager(), "TAG_RESET_INVENTORY_CONFIRM_DIALOG_FRAG");
        }
    }

    /**
     * First step of the reset, reached from the reset button when online. A positive answer leads
     * to showResetConfirmDialog, so the user confirms twice before anything syncs.
     */
    private void showNegativeValuesDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.inventory_reset_inventory_negative_values_dialog_title));
        dialog.addBodyText(getString(R.string.inventory_reset_inventory_negative_values_dialog_message));
        dialog.setPositiveText(getString(R.string.inventory_reset_inventory_negative_values_confirmation_button));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                // Both the dismissal and the follow-up dialog are skipped when state has been
                // saved.
                if (!stateSaved) {
                    dialog.dismiss();
                    if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                        showResetConfirmDialog();
                    }
                }
            }
        });
        if (!stateSaved) {
            dialog.show(getActivity().getSupportFragmentManager(), "TAG_RESET_INVENTORY_DIALOG_FRAG");
        }
    }

    /**
     * Ends a failed reset: closes the progress dialog by tag, then shows a single-button error
     * dialog.
     */
    private void showResetErrorDialog() {
        dismissResetProgressFragment();
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.inventory_reset_error_dialog_title));
        dialog.addBodyText(getString(R.string.inventory_reset_error_dialog_message));
        dialog.setPositiveText(getString(R.string.inventory_reset_error_button));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (!stateSaved) {
                    dialog.dismiss();
                }
            }
        });
        if (!stateSaved) {
            dialog.show(getActivity().getSupportFragmentManager(), "TAG_RESET_INVENTORY_ERROR_DIALOG_FRAG");
        }
    }

    /**
     * No button texts are set on this dialog. It is closed by dismissResetProgressFragment, using
     * this tag, when the reset ends.
     */
    private void showResetProgressDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.settings_reset_inventory_progress_dialog_title));
        dialog.setProgressVisible(true);
        if (!stateSaved) {
            dialog.show(getActivity().getSupportFragmentManager(), "TAG_RESET_INVENTORY_PROGRESS_DIALOG_FRAG");
        }
    }

    /**
     * Ends a successful reset: closes the progress dialog, and tracks the acknowledgement when the
     * user taps the button.
     */
    private void showResetSuccessDialog() {
        dismissResetProgressFragment();
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.inventory_reset_success_dialog_title));
        dialog.addBodyText(getString(R.string.inventory_reset_success_dialog_message));
        dialog.setPositiveText(getString(R.string.inventory_reset_success_button));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (!stateSaved) {
                    getAppSettings().trackAction("ResetInventorySuccessAcknowledge");
                    dialog.dismiss();
                }
            }
        });
        if (!stateSaved) {
            dialog.show(getActivity().getSupportFragmentManager(), "TAG_RESET_INVENTORY_SUCCESS_DIALOG_FRAG");
        }
    }

    /**
     * Logout confirmation. A positive answer starts logout(); cancel only closes the dialog.
     */
    private void showLogoutConfirmDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.settings_logout_dialog_title));
        dialog.addBodyText(getString(R.string.settings_logout_dialog_message));
        dialog.setPositiveText(getString(R.string.settings_logout_dialog_logout));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    logout();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_LOGOUT_DIALOG_FRAG");
    }

    /**
     * Shown when the logout sync fails. A positive answer clears the session and hides loading
     * anyway, without the clearPushAlias step that the successful path in onUpdate runs.
     */
    private void showLogoutSyncFailedDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.settings_logout_sync_failed_dialog_title));
        dialog.addBodyText(getString(R.string.settings_logout_sync_failed_dialog_message));
        dialog.setPositiveText(getString(R.string.settings_logout_dialog_logout));
        dialog.setNegativeText(getString(R.string.cancel));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    getSyncRepository().clearSession();
                    hideLoading();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_LOGOUT_SYNC_FAILED_DIALOG_FRAG");
    }

    /**
     * Explains the refer-a-friend feature. The positive button opens the same email screen as the
     * refer link, with the fade transition, and either button closes the dialog.
     */
    private void showReferInfoDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getString(R.string.settings_refer_friend));
        dialog.addBodyText(getString(R.string.refer_friend_info_body_text));
        dialog.setPositiveText(getString(R.string.send_an_invite_button_text));
        dialog.setNegativeText(getString(R.string.done));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    startActivity(ReferEmailActivity.createIntent(SettingsFragment.this.getActivity()));
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_REFER_INFO_DIALOG_FRAG");
    }

    /**
     * Stored in progressDialog so the SyncManager callbacks can close it through
     * dismissProgressDialog.
     */
    private void showSyncingDialog() {
        progressDialog = new MessageDialogFragment();
        progressDialog.setTitle(getString(R.string.settings_logout_progress_syncing));
        progressDialog.showProgress();
        progressDialog.show(getActivity().getSupportFragmentManager(), "TAG_SYNCING_DIALOG_FRAG");
    }

    /**
     * Shown by the reset button when the connectivity check fails. It only offers OK.
     */
    private void showWeakSignalDialog() {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.addBodyText(getString(R.string.weak_signal_dialog_message));
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "TAG_WEAK_SIGNAL_DIALOG_FRAG");
    }

    /**
     * The listener is set before logout() is called, so that onUpdate, onSyncFailed and
     * onCancelled reach this fragment.
     */
    private void logout() {
        showSyncingDialog();
        presenter.setListener(this);
        presenter.logout();
    }

    /**
     * A rate above -1 is formatted with US symbols, so the separator is always a dot, with no
     * forced decimals and up to 100 fraction digits. For example, 8.25 becomes "8.25" and 7.0
     * becomes "7", which then goes into the percent_sign_postfix string. Any value of -1 or less
     * shows the settings_tax_rate_button text instead.
     */
    void updateTaxRateText() {
        if (getSyncRepository().getTaxRate() > -1) {
            DecimalFormat formatter = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
            formatter.setMaximumFractionDigits(100);
            taxRateText.setText(getString(R.string.percent_sign_postfix, formatter.format(getSyncRepository().getTaxRate())));
        } else {
            taxRateText.setText(R.string.settings_tax_rate_button);
        }
    }

    /**
     * Logout callback for a cancelled sync: closes the syncing dialog and shows the offline
     * dialog.
     */
    @Override
    public void onCancelled() {
        dismissProgressDialog();
        showOfflineDialog();
    }

    /**
     * Logout result. On success the session and push alias are cleared and loading is hidden; on
     * failure the user is offered to log out anyway.
     */
    @Override
    public void onUpdate(boolean success) {
        dismissProgressDialog();

        if (success) {
            getSyncRepository().clearSession();
            clearPushAlias();
            hideLoading();
        } else {
            showLogoutSyncFailedDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("Settings");
        super.onCreate(savedInstanceState);
        // Looked up once per fragment instance and used only by logout().
        presenter = ServiceLocator.get(SyncManager.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // A freshly created view means state is no longer saved, so dialogs may be shown again.
        stateSaved = false;

        TextView firstNameText = (TextView) rootView.findViewById(R.id.settings_first_name_text);
        TextView lastNameText = (TextView) rootView.findViewById(R.id.settings_last_name_text);
        TextView emailText = (TextView) rootView.findViewById(R.id.settings_email_text);
        TextView consultantIdText = (TextView) rootView.findViewById(R.id.settings_consultant_id_textbox);
        TextView versionNumber = (TextView) rootView.findViewById(R.id.settings_version_number);
        ImageView profileImage = (ImageView) rootView.findViewById(R.id.settings_profile_image);
        TextView logoutText = (TextView) rootView.findViewById(R.id.settings_logout);
        final View referFriendText = rootView.findViewById(R.id.settings_refer_friend_text);
        final View referInfo = rootView.findViewById(R.id.refer_info);
        TextView profileInitials = (TextView) rootView.findViewById(R.id.settings_profile_initials);
        taxRateText = (TextView) rootView.findViewById(R.id.settings_tax_rate_value);
        TextView pinLabel = (TextView) rootView.findViewById(R.id.settings_pin_label);
        RelativeLayout taxRow = (RelativeLayout) rootView.findViewById(R.id.settings_tax_row);
        TextView feedbackText = (TextView) rootView.findViewById(R.id.feedback_text);
        TextView termsText = (TextView) rootView.findViewById(R.id.settings_terms_text);

        View resetInventoryButton = rootView.findViewById(R.id.settings_reset_inventory_button);
        resetInventoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAppSettings().trackState("ResetInventory");
                // The reset flow starts only when BaseActivity reports connection status 0 and
                // ConnectivityUtil sees a network. Otherwise the weak signal dialog is shown and
                // nothing syncs.
                if (BaseActivity.getConnectionStatus() == 0 && ConnectivityUtil.isNetworkAvailable(getContext())) {
                    showNegativeValuesDialog();
                } else {
                    showWeakSignalDialog();
                }
            }
        });
        setupEnvironmentPicker();

        // The profile is dereferenced without a null check, so it must exist before this screen
        // opens.
        UserProfile userProfile = getSyncRepository().getConsultant();

        // Cleared so that no earlier image shows while Picasso loads the new one.
        profileImage.setImageDrawable(null);

        String lastName = "";
        String firstName = "";
        String twoLetterId = "";
        // Both names stay empty unless both are non-null. Initials are the uppercased first
        // letters, so "ana" and "lee" give "AL". If either name is empty there are no initials,
        // which avoids charAt(0) on an empty string.
        if (userProfile.getFirstName() != null && userProfile.getLastName() != null) {
            lastName = userProfile.getLastName();
            firstName = userProfile.getFirstName();
            twoLetterId = (firstName.isEmpty() || lastName.isEmpty()) ? ""
                    : (String.valueOf(firstName.charAt(0)) + String.valueOf(lastName.charAt(0))).toUpperCase();
        }
        profileInitials.setText(twoLetterId);
        firstNameText.setText(firstName);
        lastNameText.setText(lastName);
        consultantIdText.setText(userProfile.getLocale());
        emailText.setText(userProfile.getPrimaryEmail());
        referFriendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ReferEmailActivity.createIntent(SettingsFragment.this.getActivity()));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        referInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReferInfoDialog();
            }
        });

        // The profile must carry a photo object, whose URL is parsed and handed to Picasso.
        Uri profileImageUri = Uri.parse(userProfile.getProfilePhoto().getPhotoUrl());

        // Picasso scales the photo to 400x400, crops it centred and clips it to a circle before
        // setting it on profileImage.
        final RequestCreator creator = getPicasso().load(profileImageUri);
        creator.resize(400, 400);
        creator.centerCrop();
        creator.transform(new CircleTransform());
        creator.into(profileImage);
        versionNumber.setText(getResources().getString(R.string.settings_version_prefix, "3.5.0"));

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutConfirmDialog();
            }
        });

        pinLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = PinActivity.newIntent(getActivity(), false, true, false);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Shared by the tax value and its whole row. Without a stored rate the setter opens with
        // -1.0. With a rate, the label is refreshed and the current rate is passed in, so the
        // editor starts from it.
        View.OnClickListener taxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = ValueSetterActivity.createIntent(getActivity(), true, 1, -1.0);
                if (getSyncRepository().getTaxRate() > -1) {
                    DecimalFormat formatter = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
                    formatter.setMaximumFractionDigits(100);
                    taxRateText.setText(getString(R.string.percent_sign_postfix, formatter.format(getSyncRepository().getTaxRate())));
                    i = ValueSetterActivity.createIntent(getActivity(), true, 1, getSyncRepository().getTaxRate());
                }
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };

        taxRateText.setOnClickListener(taxClickListener);

        taxRow.setOnClickListener(taxClickListener);

        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedback = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(feedback);
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(TermsAndConditionsActivity.createIntent(getActivity(), null));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming means transactions can be committed again. The tax text is re-read so that a
        // rate changed in ValueSetterActivity shows on return.
        stateSaved = false;
        updateTaxRateText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after the superclass saves. Until the next resume or view creation, dialogs are not
        // shown and, in most places, not dismissed.
        stateSaved = true;
    }

    /**
     * Order sync result during a reset. Id 1234 marks the pre-cleanup sync and clears
     * otherOrderSynced; any other id, such as 5678 after cleanup, marks the post-cleanup sync.
     * Only the latest order sync counts, and resetIfSynced still waits for the inventory result.
     */
    @Override
    public void setItemEnabled(boolean success, int id) {
        String summary = "onOrderListSyncComplete() success:" + success + " id:" + id;
        if (success) {
            if (id == 1234) {
                resetOrderSynced = true;
                otherOrderSynced = false;
            } else {
                resetOrderSynced = false;
                otherOrderSynced = true;
            }
            resetIfSynced();
        } else {
            // On failure both order flags are cleared, the error is tracked and the reset ends
            // with the error dialog. inventorySynced is left as it was.
            final HashMap<String, Object> errorParams = new HashMap<>();
            errorParams.put("com.mk.myc.resetinventory.error.message",
                    "There was an error syncing order data during an inventory reset.");
            getAppSettings().trackActionWithData("ResetInventorySyncError", errorParams);
            resetOrderSynced = false;
            otherOrderSynced = false;
            showResetErrorDialog();
        }
    }

    /**
     * Logout sync failure, handled the same way as onUpdate(false).
     */
    @Override
    public void onSyncFailed() {
        dismissProgressDialog();

        showLogoutSyncFailedDialog();
    }

    /**
     * Inventory sync result during a reset. Success sets inventorySynced and lets resetIfSynced
     * advance if the matching order sync has also reported. Failure tracks the error, clears the
     * flag and shows the error dialog.
     */
    @Override
    public void setCancelEnabled(boolean success) {
        String summary = "onInventorySyncComplete() success:" + success;
        if (success) {
            inventorySynced = true;
            resetIfSynced();
        } else {
            final HashMap<String, Object> errorParams = new HashMap<>();
            errorParams.put("com.mk.myc.resetinventory.error.message",
                    "There was an error syncing inventory data during an inventory reset.");
            getAppSettings().trackActionWithData("ResetInventorySyncError", errorParams);
            inventorySynced = false;
            showResetErrorDialog();
        }
    }

}
