/*
 * Runs one screen that edits an existing customer or creates a new one. onCreate picks the mode
 * from the guid argument, onCreateView inflates a phone or tablet layout and seeds the dynamic row
 * containers, and populateFields fills those rows from a loaded customer or an imported contact.
 * The done menu item clears the shared error flags, checks names, email format and field lengths,
 * and may first ask FlagFetchTask whether the email is already taken. saveCustomer then copies
 * every row into a Customer and hands it to CustomerAddressCheckTask. Photo capture chains the
 * camera or gallery, a preview activity and scaling into PNG bytes, while add and archive results
 * come back through cached AgentHub results that navigate away.
 */
package com.torderio.marykayandroid.customers.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cocosw.bottomsheet.BottomSheet;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.auth.ui.LoginFragment2;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.LabeledEnum;
import com.torderio.marykayandroid.core.ui.MappingConflictTracker;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.TagListDialog;
import com.torderio.marykayandroid.customers.ui.editlayout.EditLayoutFactory;
import com.torderio.marykayandroid.customers.ui.views.AddImportantDateLayout;
import com.torderio.marykayandroid.customers.ui.views.AddPostalAddressEditTextLayout;
import com.torderio.marykayandroid.customers.ui.views.AddSimpleEditTextLayout;
import com.torderio.marykayandroid.customers.ui.views.CustomerFieldLinearLayoutWrapper;
import com.torderio.marykayandroid.customers.ui.views.ObservableScrollView;
import com.torderio.marykayandroid.customers.ui.views.ScrollListener;
import com.torderio.marykayandroid.customers.ui.views.TagContainerLayout;
import com.squareup.picasso.RequestCreator;

import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.EntryType;
import app.customers.model.ImportantDate;
import app.customers.model.PhoneNumber;
import app.customers.model.TagGroup;
import app.sync.customers.ContactLoadTask;
import app.sync.customers.CustomerAddressCheckTask;
import app.sync.customers.CustomerInsertTask;
import app.sync.customers.FlagFetchTask;
import app.data.note.model.Note;
import app.prompts.FeedbackPrompter;
import app.session.AppSession;
import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.base.ServiceLocator;
import app.net.util.ConnectivityUtil;
import app.prefs.AppPreferences;
import app.util.misc.EmailValidator;
import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import plugin.registry.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Customer Detail Fragment lets the user store the information about
 * a given customer(name, phone, email) etc.
 */

public class CustomerDetailFragment extends CustomerBaseFragment {

    /**
     * Prefix for the diagnostic strings that the agent callbacks build from their results.
     */
    private static final String TAG = CustomerDetailFragment.class.getSimpleName();
    /**
     * Cache key for the archive task. It is passed to setCacheKey in archiveCustomer, to
     * getCachedResult in onActivityCreated and to setDefaultKey when the archive completes, so all
     * three must use this same string.
     */
    private static final String ONE_TIME_ARCHIVE_UPDATE_KEY = CustomerListFragment2.class.getCanonicalName() + ".oneTimeUpdateCustomerListArchive";
    /**
     * Cache key for the add task, used the same way as the archive key: setCacheKey in
     * saveNewCustomer, getCachedResult in onActivityCreated and setDefaultKey in
     * mCustomerAddAgentListener.
     */
    private static final String ONE_TIME_CUSTOMER_ADD_KEY = LoginFragment2.class.getCanonicalName() + ".oneTimeCustomerAdd";

    // 1 = edit an existing customer, 2 = create a new customer
    private int mode = 2;
    /**
     * Read from the ARG_CUSTOMER_GUID argument in onCreate. A non-empty value switches mode to 1,
     * and a null value selects the create menu in onCreateOptionsMenu.
     */
    private String customerGuid;
    /**
     * Set by onCustomerLoaded or replaced by a contact import. In edit mode saveCustomer writes
     * the form straight into this object instead of a copy.
     */
    private Customer customer;

    // Photo
    private ImageView photoImage;
    /**
     * Holds up to two letters that updateInitials takes from the first and last name fields.
     */
    private TextView initialsView;
    /**
     * PNG bytes from setPhotoFromUri, or the stored bytes copied by populateFields, and null after
     * "remove image". Any non-null value makes saveCustomer store the bytes and set photo push
     * status 2, even when the photo was only loaded and not changed.
     */
    private byte[] photoBytes;

    // Views
    private EditText middleName;
    private EditText lastName;
    /**
     * The real section headers and their pinned dummy copies. updateStickyHeaders compares their
     * screen positions to decide which dummy to show.
     */
    private View recommendedHeader;
    private View enhancedHeader;
    private View recommendedHeaderDummy;
    private View enhancedHeaderDummy;
    /**
     * Holds one AddSimpleEditTextLayout per phone row. The hierarchy listener hides the add button
     * once there are three children.
     */
    private LinearLayout phoneContainer;
    /**
     * The "add phone" button. Its visibility follows the phone row count through the hierarchy
     * listener set up in onCreateView.
     */
    private View addPhoneField;
    private LinearLayout emailContainer;
    /**
     * Each child is an AddPostalAddressEditTextLayout. collectAddresses and populateFields cast
     * every child to that type.
     */
    private CustomerFieldLinearLayoutWrapper addressContainer;
    /**
     * Each child is an AddImportantDateLayout. The add button hides when the child count reaches
     * dateTypeOptions.getMappingCount().
     */
    private LinearLayout importantDateContainer;
    private View addImportantDateField;
    /**
     * The spouse and note containers each get exactly one row in onCreateView, and saveCustomer
     * reads only child 0 of each.
     */
    private LinearLayout spouseContainer;
    private LinearLayout noteContainer;
    /**
     * Holds tag labels as plain strings. saveCustomer turns each label into a new Tag that has
     * only its label set.
     */
    private TagContainerLayout tagContainer;

    /**
     * First name field. It also supplies the window token that hideKeyboard uses, and a null value
     * means the views are not yet built.
     */
    private EditText first_name_edit;
    /**
     * Shown only while the email field holds a valid address. The text watcher and populateFields
     * both switch it on.
     */
    private View emailSubscriptionContainer;
    private View beauteNewsContainer;
    private View personalCommunicationContainer;
    private View productReorderContainer;
    private View shoppingBagContainer;

    /**
     * The four opt-in boxes. In create mode they all start checked, and applyOptInSettings turns
     * their states into subscription statuses on save.
     */
    private CheckBox beauteNewsCheck;
    private CheckBox personalCommunicationCheck;
    private CheckBox productReorderCheck;
    private CheckBox shoppingBagCheck;

    /**
     * Given to every address row through setAddressChangeListener, both for new rows and for rows
     * reused by populateFields.
     */
    private PostalAddressViewManager addressListener;
    /**
     * Given to every phone row through setPhoneNumberListener, both in addPhoneField and again for
     * rows reused by populateFields.
     */
    private AddressLayoutManager phoneFormatter;

    /**
     * Error flags shared by the save flow. The done handler resets all three, checkRequiredNames,
     * checkEmailFormat and emailMatchListener set them, and showValidationErrors reads them to
     * choose one dialog.
     */
    private boolean missingNameError = false;
    private boolean invalidEmailError = false;
    private boolean emailMatchError = false;
    /**
     * Set by the "remove image" sheet item and cleared by setPhotoFromUri. saveCustomer acts on it
     * only in edit mode and only when photoBytes is null.
     */
    private boolean photoRemoved;

    /**
     * Blocks a second add while one is running. Only mCustomerAddAgentListener clears it, so a
     * task that never reports success keeps later saves blocked.
     */
    private boolean addInProgress = false;
    /**
     * Non-null while a length-error dialog is open, which stops validateFieldLength from stacking
     * a second one. The dialog's result listener sets it back to null.
     */
    private MessageDialogFragment validationDialog;
    /**
     * The single email row created in onCreateView, kept so that focus chains and populateFields
     * can reach it directly.
     */
    private AddSimpleEditTextLayout emailField;

    /**
     * Read from ARG_FINISH_ACTIVITY_ON_FINISH, which defaults to false. On tablets it makes
     * navigateBack finish the activity instead of calling the host.
     */
    private boolean finishActivityOnFinish;

    /**
     * Each FieldLengthWatcher adds its field here in its constructor. The list must exist before
     * the first watcher is created, and a field that is wired twice appears twice.
     */
    private List<EditText> validatedFields;

    // Managers for labeled enums
    private MappingConflictTracker dateTypeOptions;
    /**
     * Option sets built in onCreate from every ImportantDateType and PhoneNumberType value, paired
     * with their label strings.
     */
    private MappingConflictTracker phoneTypeOptions;

    /**
     * Resolved by name in onCreate. populateFields passes it to buildPhotoUrl to build the remote
     * photo address.
     */
    private EnvironmentConfig configController;

    /**
     * This click listener is used for the photo.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new sheet is built on every tap, so the "remove image" item always reflects
            // whether a photo is shown right now.
            BottomSheet sheet = createPhotoPickerSheet();
            sheet.show();
        }
    };

    /**
     * This is used to listen for text change on the email edit text.  Sets the
     * visibility of the email subscription choice container.
     */
    private TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // not needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each edit of the email row. The checkboxes stay hidden for an invalid
            // address, but their states are still read later by applyOptInSettings.
            boolean showEmailSubscriptionContainer = false;

            // An empty or badly formed address hides the container; only a valid one shows it.
            if (EmailValidator.isValidEmail(s)) {
                showEmailSubscriptionContainer = true;
            }

            if (showEmailSubscriptionContainer) {
                emailSubscriptionContainer.setVisibility(View.VISIBLE);
            } else {
                emailSubscriptionContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * This click listener is shown for those checkboxes where the customer has
     * opted out.  No changes can be made to the opt in/out status.
     */
    private View.OnClickListener mOptedOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only informs the user. No checkbox or status changes, since the locked boxes were
            // already disabled in populateFields.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage("Your customer has opted out, so you will not be able to use this feature.")
                    .setNegativeButton(getString(R.string.ok), null)
                    .show();
        }
    };

    /*
     * The private listeners and methods
     */
    private Callback<Boolean, Void> mCustomerAddAgentListener = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onCompletion(String cacheKey, Boolean aBoolean) {
            // This string is built but not passed anywhere in this method.
            String friendlyName = TAG + "[mCustomerAddAgentListener - onCompletion] " + aBoolean;

            AgentHub.setDefaultKey(ONE_TIME_CUSTOMER_ADD_KEY);

            // After a customer is added, count the action for the feedback prompt
            FeedbackPrompter.countSecondAction(getActivity());

            // Cleared whatever the result, so after a false result the user can press done again.
            // Only a true result leaves the screen.
            addInProgress = false;
            if (aBoolean) {
                navigateBack();
            }
        }
    };

    /**
     * Reached only from a successful add. On phones it always finishes the activity; on tablets
     * with a host it either finishes or calls onItemSelected, depending on finishActivityOnFinish.
     */
    private void navigateBack() {
        // On tablets return to the customer list through the host unless the activity
        // should finish; otherwise finish the activity.
        if (isTablet() && host != null) {
            if (finishActivityOnFinish) {
                getActivity().finish();
            } else {
                host.onItemSelected(1);
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Receives the FlagFetchTask result for the entered email. True marks a duplicate and
     * refreshes only the name flag, so the dialog can report both problems. False clears the
     * duplicate flag and goes on to saveCustomer, which checks the names again.
     */
    private Callback<Boolean,Void> emailMatchListener = new SimpleCallback<Boolean, Void>() {
        @Override
        public void onCompletion(String key, Boolean match) {
            String friendlyName = TAG + "[mCustomerEmailMatchAgentListener - onCompletion] " + match;
            if (match) {
                emailMatchError = true;
                checkRequiredNames();
            } else {
                emailMatchError = false;

                // No other customer uses this email, so save
                saveCustomer();
            }
            // Runs after either branch. When no flag is set, showValidationErrors returns without
            // showing anything.
            showValidationErrors();
        }
    };

    /**
     * Ignores the Boolean result and always returns to the customer list, including when the
     * result is replayed from the cache in onActivityCreated.
     */
    private Callback<Boolean, Void> archiveListener= new SimpleCallback<Boolean, Void>() {
        @Override
        public void onCompletion(String id, Boolean aBoolean) {
            AgentHub.setDefaultKey(ONE_TIME_ARCHIVE_UPDATE_KEY);
            navigateToCustomerList();
        }
    };

    /**
     * Shows at most one dialog, and the order of the checks decides which. For example, a missing
     * name with a bad email takes the first branch and lists both messages with an OK button. A
     * duplicate email alone gets its own title and a "got it" button. A bad email alone gets a
     * body but no title. Bad format and duplicate cannot occur together, because the duplicate
     * lookup runs only after the format passes.
     */
    private void showValidationErrors() {

        // Starts from an empty body list, so the branch below fully decides the text.
        MessageDialogFragment dlg = new MessageDialogFragment();
        dlg.clearBodyTexts();

        if (missingNameError && invalidEmailError){
            dlg.setTitle(getString(R.string.customer_creation_generic_error_title));
            dlg.addBodyText(getString(R.string.customer_creation_missing_name_message));
            dlg.addBodyText(getString(R.string.customer_creation_invalid_email_address_message));
            dlg.setNegativeText(getString(R.string.ok));

            // set Focus on missing name fields
            focusEmptyNameField();
        }else if (missingNameError && emailMatchError){
            dlg.setTitle(getString(R.string.customer_creation_generic_error_title));
            dlg.addBodyText(getString(R.string.customer_creation_missing_name_message));
            dlg.addBodyText(getString(R.string.customer_creation_email_match_message));
            dlg.setNegativeText(getString(R.string.got_it));

            // set Focus on missing name fields
            focusEmptyNameField();
        }else if (emailMatchError){
            dlg.setTitle(getString(R.string.customer_creation_email_match_title_message));
            dlg.addBodyText(getString(R.string.customer_creation_email_match_message));
            dlg.setNegativeText(getString(R.string.got_it));
        } else if (missingNameError) {
            dlg.setTitle(getString(R.string.customer_creation_missing_name_message_title));
            dlg.addBodyText(getString(R.string.customer_creation_missing_name_message));
            dlg.setNegativeText(getString(R.string.ok));

            // set focus on missing name field
            focusEmptyNameField();
        } else if(invalidEmailError) {
            dlg.addBodyText(getString(R.string.customer_creation_invalid_email_address_message));
            dlg.setNegativeText(getString(R.string.ok));
        } else {
            // No error flag is set, so nothing is shown and the caller simply continues.
            return;
        }

        // Every branch that shows a dialog uses the same tag.
        dlg.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
    }


    /**
     * Turns the preview result into the customer photo. It loads the full bitmap, reads its stored
     * orientation, scales it to 600 pixels high, crops the centre square, rotates it, encodes it
     * as PNG into photoBytes and shows a circular copy.
     */
    private void setPhotoFromUri(Uri imageUri) {
        Bitmap image;
        try {
            image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

        } catch (IOException e) {
            // On a read failure the method returns after showing the error, so photoBytes and the
            // shown image keep their previous values.
            e.getMessage();
            showSimpleError("There was an error saving the photo.  Please try again.",
                    "CustomerPhotoErrorDialog");
            return;
        }

        // Queries the media provider for the image's orientation. It stays 0, meaning no rotation,
        // when the cursor is null or has no rows.
        String [] filePathColumn = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
        int orientation = 0;

        if (cursor != null && cursor.moveToFirst()) {
            int orientationID = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

            orientation = cursor.getInt(orientationID);
        }

        // The cursor is closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }

        Matrix matrix = new Matrix();
        // The orientation value is used directly as degrees of clockwise rotation.
        matrix.postRotate(orientation);

        // Scale to 600px high, crop a square thumbnail and rotate it by the stored orientation
        int newHeight = 600;
        // Example: a 1200×1600 portrait gives ratio 0.375 and a scaled size of 450×600. A
        // 4000×3000 landscape gives ratio 0.15 and 600×450.
        double ratio = (double) newHeight / (double) image.getHeight();
        double newWidth = image.getWidth() * ratio;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, (int) newWidth, newHeight, false);
        // extractThumbnail scales the bitmap until both sides reach 600 and crops the centre, so
        // 450×600 becomes 600×800 and then a 600×600 square. OPTIONS_RECYCLE_INPUT lets it recycle
        // the scaled input.
        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(scaledBitmap, newHeight, newHeight,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // The thumbnail is square, so a 90 or 270 degree rotation keeps it at 600×600.
        Bitmap rotatedImage = Bitmap.createBitmap(thumbImage, 0, 0, thumbImage.getWidth(), thumbImage.getHeight(), matrix, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, and Bitmap.compress ignores the quality value for lossless formats.
        rotatedImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] photoArray = baos.toByteArray();
        // Held here until save, where saveCustomer stores these bytes and sets photo push status
        // 2.
        photoBytes = photoArray;

        // The circle is applied only to the shown bitmap; the stored bytes stay square.
        photoImage.setImageBitmap(new CircleTransform().transform(rotatedImage));
        thumbImage.recycle();

        image.recycle();
        image = null;

        scaledBitmap.recycle();
        scaledBitmap = null;
        // Cleared so that a new photo chosen after "remove image" is saved instead of the removal.
        photoRemoved = false;
    }

    /**
     * Does nothing before onCreateView has bound first_name_edit, which also covers onDestroy
     * running before the views exist.
     */
    private void hideKeyboard() {
        if (first_name_edit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(first_name_edit.getWindowToken(), 0);
        }
    }

    /**
     * Creates a sheet to choose image option
     *
     * @return The BottomSheet to use.
     */
    private BottomSheet createPhotoPickerSheet() {
        // The sheet's items come from a menu resource, and the listener switches on the chosen
        // item id.
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
        builder.sheet(R.menu.choose_image_sheet);
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.take_picture:
                        Intent cameraIntent = CustomerPhotoCameraActivity.createIntent(getActivity());
                        // The camera result comes back with request code 1001, and
                        // onActivityResult forwards it to the preview step.
                        startActivityForResult(cameraIntent, 1001);
                        break;
                    case R.id.choose_from_gallery:
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // The gallery pick comes back with request code 1002 and is routed to the
                        // same preview step.
                        startActivityForResult(pickPhoto , 1002);
                        break;
                    case R.id.remove_image:
                        // Only local state changes here. The stored photo is dropped on save,
                        // where edit mode sets photo push status 3 and clears the URL.
                        photoBytes = null;
                        photoRemoved = true;
                        photoImage.setImageDrawable(null);
                        break;
                }
            }
        });
        BottomSheet sheet = builder.build();
        // With no drawable in the image view there is nothing to remove, so the item is taken out
        // of the sheet.
        if (photoImage.getDrawable() == null) {
            sheet.getMenu().removeItem(R.id.remove_image);
        }
        return sheet;
    }

    /**
     * Fails if any phone row holds more than 20 characters; a 21-character entry is enough. Empty
     * rows pass. Every child is cast to AddSimpleEditTextLayout.
     */
    private boolean arePhoneLengthsValid() {
        AddSimpleEditTextLayout child;

        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            child = (AddSimpleEditTextLayout)phoneContainer.getChildAt(i);
            if (child.getTextValue().length() > 20) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the necessary fields to make sure the saving can occur
     *
     */
    private boolean validateAllFields() {
        // Runs the length check in save mode over every registered field and stops at the first
        // failure, so at most one length dialog appears.
        boolean passesAllChecks = true;

        for(EditText editText:validatedFields) {
            // onSave true lets a failing field show the dialog and take focus. moved false means
            // nothing is trimmed here.
            passesAllChecks = validateFieldLength(editText, editText.getText().toString(),
                    true, false);
            if (!passesAllChecks) {
                break;
            }
        }
        return passesAllChecks;
    }

    /**
     * display the Email subscription info dialog
     */
    private void showEmailSubscriptionDialog() {
        // Removes any earlier copy of the info dialog and puts the new one on the back stack, so
        // Back dismisses it.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Check to see if a recycled fragment dialog exists.  If so clean it up.
        Fragment frag = fragmentManager.findFragmentByTag("TAG_EMAIL_SUBSCRIPTION_DIALOG");
        if (null != frag) {
            ft.remove(frag);
        }

        ft.addToBackStack(null);

        // Create and show the dialog.
        CustomerEmailSubscriptionDialog newFrag = CustomerEmailSubscriptionDialog.newInstance();
        newFrag.show(ft, "TAG_EMAIL_SUBSCRIPTION_DIALOG");
    }

    /**
     * Pops up a dialog to add the tag to the customer.
     */
    private void showTagDialog() {
        // Uses the same remove-then-show pattern as the info dialog, seeded with the labels
        // currently shown.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Check to see if a recycled fragment dialog exists.  If so clean it up.
        Fragment frag = fragmentManager.findFragmentByTag("TAG_LIST_DIALOG_TAG");
        if (null != frag) {
            ft.remove(frag);
        }

        ft.addToBackStack(null);

        // Create and show the dialog.
        TagListDialog newFrag = TagListDialog.newInstanceFromList(tagContainer.getTags(), true);
        newFrag.show(ft, "TAG_LIST_DIALOG_TAG");
        // The callback is attached after show is called. Each change replaces the whole label list
        // with the selected tags.
        newFrag.setSelectionCallback(new TagListener() {
            @Override
            public void onTagsChanged(List<Tag> selectedTags, List<Tag> unselectedTags) {
                // Replace the shown tags with the selected ones
                tagContainer.setTags(selectedTags);
            }
        });
    }

    /**
     * Chooses the text from the error labels. A list containing the address title gets the address
     * message, and if that is its only entry the address-formatting title too. Any other list,
     * including an empty one, gets the generic import message.
     */
    private void showImportErrors(List<String> errors) {
        MessageDialogFragment dlg = new MessageDialogFragment();

        dlg.setTitle(getString(R.string.customer_create_import_error_title));

        if ((errors.size() > 0) &&
                errors.contains(getString(R.string.customer_details_address_title))) {
            dlg.addBodyText(getString(R.string.customer_create_import_address_error_dialog_message));
            if (errors.size() == 1) {
                dlg.setTitle(getString(R.string.customer_create_import_error_address_formatting_title));
            }
        } else {
            dlg.addBodyText(getString(R.string.customer_create_import_error_dialog_message));
        }

        dlg.setPositiveText(getString(R.string.ok));
        // Positive dismisses the dialog. The null checks skip the dismiss once the fragment is
        // detached.
        dlg.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    if (getActivity() == null || dlg == null) {
                        return;
                    }
                    dlg.dismiss();
                }
            }
        });

        dlg.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Called from NameInputFilter each time a filter pass drops at least one character.
     */
    private void showNameFormatError() {
        MessageDialogFragment dlg = new MessageDialogFragment();

        dlg.setTitle(getString(R.string.customer_create_import_error_name_formatting_title));

        dlg.addBodyText(getString(R.string.customer_create_import_error_name_formatting_message));

        dlg.setPositiveText(getString(R.string.got_it));
        dlg.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    if (getActivity() == null || dlg == null) {
                        return;
                    }
                    dlg.dismiss();
                }
            }
        });

        dlg.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * A null or empty guid leaves the fragment in create mode, and any other value switches it to
     * edit mode in onCreate.
     */
    public static CustomerDetailFragment newInstance(String guid) {
        CustomerDetailFragment customerDetailFragment = new CustomerDetailFragment();

        Bundle args = new Bundle();

        args.putString("ARG_CUSTOMER_GUID", guid);

        customerDetailFragment.setArguments(args);

        return customerDetailFragment;
    }

    /**
     * Same arguments as newInstance plus the flag read into finishActivityOnFinish.
     */
    public static CustomerDetailFragment newInstanceFinishingActivity(String guid, boolean finishActivity) {
        CustomerDetailFragment customerDetailFragment = new CustomerDetailFragment();

        Bundle args = new Bundle();

        args.putString("ARG_CUSTOMER_GUID", guid);
        args.putBoolean("ARG_FINISH_ACTIVITY_ON_FINISH", finishActivity);

        customerDetailFragment.setArguments(args);

        return customerDetailFragment;
    }

    /**
     * Copies the customer into the form. Each section reuses existing rows by index and adds a row
     * when the index reaches the child count. A second call, for example after a contact import,
     * overwrites rows in place, and rows beyond the new data keep their earlier contents.
     */
    private void populateFields() {
        first_name_edit.setText(customer.getFirstName());

        String middleName = customer.getMiddleName();

        // A middle name stored as the text "null", in any letter case, is shown as blank.
        if (TextUtils.isEmpty(middleName) || middleName.toLowerCase().equals("null")) {
            middleName = "";
        }

        this.middleName.setText(middleName);
        lastName.setText(customer.getLastName());

        // A photo URL takes priority over stored bytes. Picasso loads it asynchronously at
        // 700×700, centre-cropped and made circular.
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String imageUrl = customer.buildPhotoUrl(configController, getSyncRepository());

            RequestCreator creator = getPicasso()
                    .load(imageUrl);

            creator.resize(700, 700);
            creator.centerCrop();
            creator.transform(new CircleTransform());
            creator.into(photoImage);

        } else if (customer.getPhotoByteArray().length > 0) { // No photo URL, use the stored photo
            // Decodes the stored bytes into a mutable bitmap for the circle transform. The bytes
            // are also copied to photoBytes, so saving re-sends them with push status 2.
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            Bitmap ogImage;
            bmOptions.inMutable = true;
            ogImage = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0, customer.getPhotoByteArray().length, bmOptions);
            CircleTransform cropTrans = new CircleTransform();
            photoImage.setImageBitmap(cropTrans.transform(ogImage));
            photoBytes = customer.getPhotoByteArray();
        }

        // A shared row index, reset to 0 before the address loop.
        int i = 0;
        AddSimpleEditTextLayout dynamicRowView;

        // Phone Numbers
        for (PhoneNumber p: customer.getPhones()) {
            // Grows the container by one row when the stored list has more phones than there are
            // rows.
            if (phoneContainer.getChildCount() == i) {
                // Add a new one
                addPhoneField();
            }

            dynamicRowView = (AddSimpleEditTextLayout)phoneContainer.getChildAt(i);
            // The listener is set again, because reused rows may have been created elsewhere.
            dynamicRowView.setPhoneNumberListener(phoneFormatter);
            dynamicRowView.setTextValue(p.getNumber());

            if (null != p.getType()) {
                dynamicRowView.setTypeSpinnerValue(p.getType().toString());
            }

            // The SMS opt-in is ticked only when the customer allows SMS and this is the primary
            // number with a mobile type.
            if (customer.isCanSendSmsToCell()) {
                if (p.isPrimary() && null != p.getType() && PhoneNumber.PhoneNumberType.MOBILE.matches(p.getType().toString()))
                    dynamicRowView.getSmsOptIn().setChecked(true);
            }

            dynamicRowView.setIsPrimary(p.isPrimary(), false);

            i++;
        }

        // Email
        emailField.setTextValue(customer.getEmailAddress());

        // The checkboxes become visible only for a valid stored email; otherwise they keep their
        // current visibility.
        if (EmailValidator.isValidEmail(customer.getEmailAddress())) {
            emailSubscriptionContainer.setVisibility(View.VISIBLE);
        }

        // Each of the four subscriptions uses the same rule. A customer opt-out locks the box
        // unchecked and moves the click to the container, which shows the opted-out dialog. Any
        // other status simply ticks the box when it equals OPTED_IN.
        if (customer.getBeautENewsStatus() == Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            beauteNewsCheck.setChecked(false);
            beauteNewsCheck.setEnabled(false);
            beauteNewsCheck.setClickable(false);
            beauteNewsCheck.setFocusable(false);
            beauteNewsContainer.setOnClickListener(mOptedOutClickListener);
        } else {
            beauteNewsCheck.setChecked(Customer.SubscriptionStatus.OPTED_IN == customer.getBeautENewsStatus());
        }

        if (customer.getMkECardStatus() == Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            personalCommunicationCheck.setChecked(false);
            personalCommunicationCheck.setEnabled(false);
            personalCommunicationCheck.setClickable(false);
            personalCommunicationCheck.setFocusable(false);
            personalCommunicationContainer.setOnClickListener(mOptedOutClickListener);
        } else {
            personalCommunicationCheck.setChecked(Customer.SubscriptionStatus.OPTED_IN == customer.getMkECardStatus());
        }

        if (customer.getProductReorderStatus() == Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            productReorderCheck.setChecked(false);
            productReorderCheck.setEnabled(false);
            productReorderCheck.setClickable(false);
            productReorderCheck.setFocusable(false);
            productReorderContainer.setOnClickListener(mOptedOutClickListener);
        } else {
            productReorderCheck.setChecked(Customer.SubscriptionStatus.OPTED_IN == customer.getProductReorderStatus());
        }

        if (customer.getShoppingBagStatus() == Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            shoppingBagCheck.setChecked(false);
            shoppingBagCheck.setEnabled(false);
            shoppingBagCheck.setClickable(false);
            shoppingBagCheck.setFocusable(false);
            shoppingBagContainer.setOnClickListener(mOptedOutClickListener);
        } else {
            shoppingBagCheck.setChecked(Customer.SubscriptionStatus.OPTED_IN == customer.getShoppingBagStatus());
        }

        // Addresses
        i = 0;
        AddPostalAddressEditTextLayout postalAddressRow;

        // Addresses read from getAddresses are written back with setAddresses in collectAddresses.
        for (Address2 e: customer.getAddresses()) {
            // customer.getAddresses() returns an arraylist of Address2.
            if (addressContainer.getChildCount() == i) {
                // Add a new one
                addressContainer.addView(EditLayoutFactory.createEditLayout(getActivity(), EntryType.POSTAL, null));
            }

            // Text watchers are added to every row in this loop, including rows that already had
            // them.
            postalAddressRow = (AddPostalAddressEditTextLayout)addressContainer.getChildAt(i);
            setupAddressTextWatchers(postalAddressRow);
            postalAddressRow.setAddressChangeListener(addressListener);
            postalAddressRow.setStreet(e.getStreet());
            postalAddressRow.setUnit(e.getUnitNumber());
            postalAddressRow.setCity(e.getCity());
            // The state field is filled from the region code; collectAddresses writes it back in
            // upper case.
            postalAddressRow.setState(e.getRegionCode());
            postalAddressRow.setCountry(e.getCountry());
            postalAddressRow.setPostalCode(e.getPostalCode());
            postalAddressRow.setIsPrimary(e.isPrimary(), false);

            i++;
        }

        // Important Dates
        populateImportantDates();

        // Tags
        tagContainer.setTags(customer.getTags());

        // Child 0 exists because onCreateView always adds one spouse row. An empty spouse name
        // leaves that row as it is.
        if (!TextUtils.isEmpty(customer.getSpouseName())){
            AddSimpleEditTextLayout dateRow = (AddSimpleEditTextLayout)spouseContainer.getChildAt(0);
            dateRow.setTextValue(customer.getSpouseName());
        }

        // Make sure every section has an empty row.
        ensureEmptyRows();
    }

    /**
     * Fills the date rows in a fixed order: birthday first, then anniversary, then the other
     * reminders. Rows are reused or created by index just as in populateFields.
     */
    private void populateImportantDates() {
        AddImportantDateLayout dateRow;
        ArrayList<ImportantDate> references = new ArrayList<>();

        if (customer.getBirthdayReminder() != null) {
            references.add(customer.getBirthdayReminder());
        }

        if (customer.getAnniversaryReminder() != null) {
            references.add(customer.getAnniversaryReminder());
        }

        references.addAll(customer.getReminders());

        int i = 0;
        // Important Dates
        for (ImportantDate e: references) {
            String otherLabel = e.getOtherDateLabel();

            // An empty label is turned into null before it is given to the row constructor.
            if (TextUtils.isEmpty(otherLabel)) {
                otherLabel = null;
            }

            // A new row gets the label through its constructor. Reused rows get it through
            // setOtherDateLabel below, and only for OTHER dates.
            if (importantDateContainer.getChildCount() == i) {
                // Add a new one
                AddImportantDateLayout newDateRow = new AddImportantDateLayout(getActivity()
                                                                            , dateTypeOptions
                                                                            , otherLabel);
                importantDateContainer.addView(newDateRow);
            }

            dateRow = (AddImportantDateLayout)importantDateContainer.getChildAt(i);
            dateRow.setTextValue(e.getFormattedDate(getActivity()));

            if (e.getType() == ImportantDate.ImportantDateType.OTHER && !TextUtils.isEmpty(e.getOtherDateLabel())) {
                dateRow.setOtherDateLabel(e.getOtherDateLabel());
            }

            dateRow.setTypeSpinnerValue(e.getType().toString());

            i++;
        }
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it returns false and
     * either opens a dialog pointing to app settings or starts a permission request with code 1,
     * which onRequestPermissionsResult handles.
     */
    private boolean checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Before the first request, shouldShowRequestPermissionRationale also returns false.
            // The stored first-request flag tells that case apart from a permanent denial, which
            // is the only case that leads to the settings dialog.
            if (!AppPreferences.isFirstContactsPermissionRequest(getActivity())
                    &&
                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {

                // The permission cannot be requested again, so point the user to the app settings.
                MessageDialogFragment dlg = new MessageDialogFragment();
                dlg.addBodyText(getString(R.string.update_permissions_message));
                dlg.setNegativeText(getString(R.string.cancel));
                dlg.setPositiveText(getString(R.string.app_settings));

                dlg.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                        if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI for this app opens its details screen in system
                            // settings.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            if (dialogResult != MessageDialogFragment.DialogResult.NEGATIVE) {
                                return;
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            if (dlg == null) {
                                return;
                            }
                            dlg.dismiss();
                        }
                    }
                });
                dlg.show(getActivity().getSupportFragmentManager(), "TAG_ERROR_DIALOG");
            } else {
                // Ask for the permission.
                AppPreferences.setFirstContactsPermissionRequest(getActivity(), false);
                // Request code 1 is the only code handled in onRequestPermissionsResult; a grant
                // there opens the contact picker.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }

            return false;
        }

        return true;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing list activity and drops the activities above
     * it, and then this activity finishes.
     */
    private void navigateToCustomerList() {

        Intent intent = CustomerListActivity.createListIntent(getActivity(), 1, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Used for both new and edited customers. The guard prevents a second submit while a task is
     * running, and the "CustomerAdded" action is counted only in create mode.
     */
    private void saveNewCustomer(Customer customer) {
        if (addInProgress) {
            return;
        }
        addInProgress = true;

        if (mode == 2) {
            getAppSettings().trackAction("CustomerAdded");
        }
        // The result is cached under the add key, which onActivityCreated also passes to
        // getCachedResult together with the same listener.
        ExecutionBuilder execBuilder = AgentHub.prepareWithTag(this, new CustomerAddressCheckTask(customer));
        execBuilder.onSuccess(mCustomerAddAgentListener);
        execBuilder.setCacheKey(ONE_TIME_CUSTOMER_ADD_KEY);
        execBuilder.setCacheable(true);
        execBuilder.build();

    }

    /**
     * Tags the street, unit, city and state fields with their hint strings, which
     * validateFieldLength matches to choose limits. The first three also get length watchers. The
     * state field only gets its tag, and validateFieldLength has no limit for that tag.
     */
    private void setupAddressTextWatchers(AddPostalAddressEditTextLayout layout) {

        String streetTag = getResources().getString(R.string.customer_creation_hint_postal_street);
        EditText editText = (EditText) layout.findViewById(R.id.edit_field_line_street);
        editText.setTag(streetTag);
        // Creating the watcher also adds the field to validatedFields, so validateAllFields checks
        // it on save.
        editText.addTextChangedListener(new FieldLengthWatcher(editText));

        String unitTag = getResources().getString(R.string.customer_creation_hint_postal_unit);
        editText = (EditText) layout.findViewById(R.id.edit_field_line_unit);
        editText.setTag(unitTag);
        editText.addTextChangedListener(new FieldLengthWatcher(editText));

        String cityTag = getResources().getString(R.string.customer_creation_hint_postal_city);
        editText = (EditText) layout.findViewById(R.id.edit_field_line_city);
        editText.setTag(cityTag);
        editText.addTextChangedListener(new FieldLengthWatcher(editText));

        String stateTag = getResources().getString(R.string.customer_creation_hint_postal_state);
        editText = (EditText) layout.findViewById(R.id.edit_field_line_state);
        editText.setTag(stateTag);
    }

    /**
     * Takes the OptIn checkboxes to assign the appropriate settings to the customer object
     * @param customer The customer to assign the values to.
     */
    private void applyOptInSettings(Customer customer) {
        // Reads the email already written to the customer by saveCustomer, so it must run after
        // that assignment.
        boolean hasValidEmailAddress = EmailValidator.isValidEmail(customer.getEmailAddress());

        // If no valid email don't let any be enabled
        if (!hasValidEmailAddress) {
            // Without a valid email all four boxes are unchecked on screen as well.
            beauteNewsCheck.setChecked(false);
            personalCommunicationCheck.setChecked(false);
            productReorderCheck.setChecked(false);
            shoppingBagCheck.setChecked(false);
        }

        // Example: box unchecked with a valid email gives OPTED_OUT_BY_CONSULTANT, and a checked
        // box gives OPTED_IN. Without a valid email the consultant opt-out branch can't be taken,
        // so the status becomes OPTED_IN. A customer opt-out is never changed.
        if (customer.getBeautENewsStatus() != Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            if (!beauteNewsCheck.isChecked() && hasValidEmailAddress) {
                customer.setBeautENewsStatus(Customer.SubscriptionStatus.OPTED_OUT_BY_CONSULTANT);
            } else {
                customer.setBeautENewsStatus(Customer.SubscriptionStatus.OPTED_IN);
            }
        }

        if (customer.getMkECardStatus() != Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            if (!personalCommunicationCheck.isChecked() && hasValidEmailAddress) {
                customer.setMkECardStatus(Customer.SubscriptionStatus.OPTED_OUT_BY_CONSULTANT);
            } else {
                customer.setMkECardStatus(Customer.SubscriptionStatus.OPTED_IN);
            }
        }

        if (customer.getProductReorderStatus() != Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            if (!productReorderCheck.isChecked() && hasValidEmailAddress) {
                customer.setProductReorderStatus(Customer.SubscriptionStatus.OPTED_OUT_BY_CONSULTANT);
            } else {
                customer.setProductReorderStatus(Customer.SubscriptionStatus.OPTED_IN);
            }
        }

        if (customer.getShoppingBagStatus() != Customer.SubscriptionStatus.OPTED_OUT_BY_CUSTOMER) {
            if (!shoppingBagCheck.isChecked() && hasValidEmailAddress) {
                customer.setShoppingBagStatus(Customer.SubscriptionStatus.OPTED_OUT_BY_CONSULTANT);
            } else {
                customer.setShoppingBagStatus(Customer.SubscriptionStatus.OPTED_IN);
            }
        }
    }

    /**
     * Takes the values from Important Date Layouts and maps them to the appropriate places in
     * the customer object.
     * @param customer The customer to add data to.
     */
    private void collectImportantDates(Customer customer) {
        // Rebuilds every date from the rows. A birthday or anniversary goes into fields on the
        // customer; any other dated entry goes into the reminder list. Rows with empty text are
        // skipped, and a missing birthday or anniversary is cleared at the end.
        ImportantDate importantDate;
        AddImportantDateLayout importantDateLayout;
        List<ImportantDate> reminders = new ArrayList<>();
        String guid;
        boolean hasBirthday = false;
        boolean hasAnniversary = false;

        for (int i = 0; i < importantDateContainer.getChildCount(); i++) {
            String dateText;
            importantDateLayout = (AddImportantDateLayout)importantDateContainer.getChildAt(i);

            if (!TextUtils.isEmpty(importantDateLayout.getTextValue())) {
                importantDate = new ImportantDate();
                // Each collected date gets a new random guid on every save.
                importantDate.setCustomerGuid(customer.getCustomerGuid());
                importantDate.setImportantDateGuid(UUID.randomUUID().toString());
                importantDate.setTypeFromString(importantDateLayout.getTypeSpinnerValue());
                dateText = importantDateLayout.getTextValue();

                // A birthday row gets "/2012" added, so the year is fixed for parsing. 2012 is a
                // leap year, so a February 29 birthday still forms a real date.
                if (importantDateLayout.getTypeSpinnerValue().equals(ImportantDate.ImportantDateType.BIRTHDAY.toString())) {
                    dateText += "/2012";
                } else if (importantDateLayout.getTypeSpinnerValue().equals(ImportantDate.ImportantDateType.OTHER.toString())) {
                    // An OTHER date with no label falls back to the default label string.
                    String label = getString(R.string.customer_create_other_date_default_label);

                    if (!TextUtils.isEmpty(importantDateLayout.getOtherDateLabel())) {
                        label = importantDateLayout.getOtherDateLabel();
                    }
                    importantDate.setOtherDateLabel(label);
                }

                importantDate.setDateFromString(dateText);
                // A birthday stores only day and month, keeping the existing birthday guid or
                // creating one when none is set.
                if(importantDate.getType() == ImportantDate.ImportantDateType.BIRTHDAY){
                    customer.setBirthdayDay(importantDate.getDay());
                    customer.setBirthdayMonth(importantDate.getMonth());

                    guid = customer.getBirthdayDateGuid();
                    if (TextUtils.isEmpty(guid)) {
                        guid = UUID.randomUUID().toString();
                    }

                    customer.setBirthdayDateGuid(guid);
                    hasBirthday = true;
                } else if (importantDate.getType() == ImportantDate.ImportantDateType.ANNIVERSARY) {
                    customer.setAnniversaryDay(importantDate.getDay());
                    customer.setAnniversaryYear(importantDate.getYear());
                    customer.setAnniversaryMonth(importantDate.getMonth());

                    guid = customer.getAnniversaryDateGuid();
                    if (TextUtils.isEmpty(guid)) {
                        guid = UUID.randomUUID().toString();
                    }

                    customer.setAnniversaryDateGuid(guid);
                    hasAnniversary = true;
                } else if (importantDate.hasDate()) {
                    reminders.add(importantDate);
                }
            }
        }

        // The reminder list is replaced as a whole, so rows removed from the form disappear from
        // the customer.
        customer.setReminders(reminders);

        if (!hasBirthday) {
            customer.clearBirthday();
        }

        if (!hasAnniversary) {
            customer.clearAnniversary();
        }
    }

    /**
     * Appends the name filter after any filters the field already has, so existing filters such as
     * a length cap run first.
     */
    private void addNameInputFilter(EditText field) {
        ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(field.getFilters()));
        inputFilters.add(inputFilters.size(), new NameInputFilter());
        field.setFilters(inputFilters.toArray(new InputFilter[inputFilters.size()]));
    }

    /**
     * Keeps letters, space characters and the characters listed in disallowedChars, and drops
     * everything else. When it drops anything it shows the name-format dialog. Editable sources
     * are changed in place; other sources get a filtered copy.
     */
    private class NameInputFilter implements InputFilter {
        private String disallowedChars = "`~-'\".";
        boolean removedChar = false;

        @Override
        public CharSequence filter(CharSequence source,
                                   int start,
                                   int end,
                                   Spanned dest,
                                   int dstart,
                                   int dend) {
            // Editable input is trimmed in place and returned as is.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder =
                        ( SpannableStringBuilder) source;

                // Walking backwards keeps the indices still to be checked valid after each delete.
                for (int i = end - 1; i >= start; i--) {
                    char currentChar = source.charAt(i);

                    if (!Character.isLetter(currentChar)
                            && !disallowedChars.contains("" + currentChar)
                            && !Character.isSpaceChar(currentChar)) {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                        removedChar = true;
                    }
                }
                // The dialog appears once per filter call however many characters were dropped,
                // and the flag is reset for the next call.
                if (removedChar) {
                    showNameFormatError();
                    removedChar = false;
                }
                return source;
            } else {
                // Non-editable input is copied character by character, skipping any character that
                // isn't allowed.
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (Character.isLetter(currentChar) ||
                            disallowedChars.contains("" + currentChar)||
                            Character.isSpaceChar(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    } else {
                        removedChar = true;
                    }
                }
                if (removedChar) {
                    showNameFormatError();
                    removedChar = false;
                }
                // Returning null tells the framework to keep the input unchanged. For example
                // "Ann3" returns "Ann" and shows the dialog.
                if (filteredStringBuilder.length() == (end - start)) {
                    // Nothing was removed, so keep the original input
                    return null;
                } else {
                    return filteredStringBuilder.toString();
                }
            }
        }
    }

    /**
     * Takes the value of the phone number layouts and maps them to the appropriate places in
     * the customer object.
     * @param customer The customer to add data to.
     */
    private void collectPhoneNumbers(Customer customer) {
        // Each row becomes a new PhoneNumber with a new guid on every save. Rows without a number
        // are dropped, and the result replaces the customer's phone list.
        PhoneNumber phoneNumber;
        AddSimpleEditTextLayout phoneLayout;
        List<PhoneNumber> phones = new ArrayList<>();

        for (int i = 0; i < phoneContainer.getChildCount(); i++) {
            phoneLayout = (AddSimpleEditTextLayout)phoneContainer.getChildAt(i);

            phoneNumber = new PhoneNumber();
            phoneNumber.setCustomerGuid(customer.getCustomerGuid());
            phoneNumber.setPhoneNumberGuid(UUID.randomUUID().toString());
            phoneNumber.setNumber(phoneLayout.getTextValue());
            phoneNumber.setTypeFromString(phoneLayout.getTypeSpinnerValue());
            phoneNumber.setPrimary(phoneLayout.isPrimary());

            if (phoneNumber.hasNumber()) {
                phones.add(phoneNumber);
            }
        }
        customer.setPhones(phones);
    }

    /**
     * Takes the values from Addresses Layouts and maps them to the appropriate places in
     * the customer object.
     * @param customer The customer to add data to.
     */
    private void collectAddresses(Customer customer) {
        // Builds a new Address2 for each row. It depends on collectPhoneNumbers having run first,
        // because each address copies the primary phone, and on the names being set, because the
        // addressee is the full name.
        Address2 address;
        AddPostalAddressEditTextLayout addressLayout;
        List<Address2> addresses = new ArrayList<>();

        for (int i = 0; i < addressContainer.getChildCount(); i++) {
            addressLayout = (AddPostalAddressEditTextLayout)addressContainer.getChildAt(i);

            address = new Address2();
            address.setCustomerGuid(customer.getCustomerGuid());
            address.setAddressGuid(UUID.randomUUID().toString());
            address.setAddressee(customer.getFullName());
            address.setStreet(addressLayout.getStreet());
            address.setUnitNumber(addressLayout.getUnit());
            address.setCity(addressLayout.getCity());
            // State and country are upper-cased only when present; a null leaves the field unset.
            if (addressLayout.getState() != null) {
                address.setRegionCode(addressLayout.getState().toUpperCase());
            }

            address.setPostalCode(addressLayout.getPostalCode());
            if (addressLayout.getCountry() != null) {
                address.setCountry(addressLayout.getCountry().toUpperCase());
            }

            // Uses the customer's primary phone number
            PhoneNumber phoneNumber = customer.getPrimaryPhone();
            // An empty string is stored when the customer has no primary phone.
            address.setPhoneNumber(phoneNumber == null ? "" : phoneNumber.getNumber());
            address.setPrimary(addressLayout.isPrimaryChecked());

            // Geocoding is skipped only when a matching address from the loaded customer has
            // coordinates within the accepted range.
            boolean getNewLatAndLong = true;

            // Reuse the coordinates of the matching address of the loaded customer
            if (this.customer != null) {
                // In edit mode the customer passed in is this same object. Its old address list is
                // still in place here because setAddresses runs only after this loop, which is what
                // lets stored coordinates be matched and reused.
                for (Address2 tmpAddress : this.customer.getAddresses()) {
                    if (address.isSameAddress(tmpAddress)) {
                        address.setLatitude(tmpAddress.getLatitude());
                        address.setLongitude(tmpAddress.getLongitude());
                        // If we have valid lat and long don't geocode it.
                        if (address.getLatitude() <= 90.0 && address.getLongitude() <= 180.0) {
                            getNewLatAndLong = false;
                        }
                        break;
                    }
                }
            }

            if (getNewLatAndLong) {
                // Example: a row with empty street, city, state and postal code gives "   ", which
                // trims to empty and skips geocoding.
                String addressString = address.getStreet() + " " + address.getCity() + " " +address.getRegionCode() + " " + address.getPostalCode();
                if (!TextUtils.isEmpty(addressString.trim())) {
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    // Geocoding runs only when the platform provides a geocoder and a network is
                    // available; otherwise the coordinates stay unset.
                    if (Geocoder.isPresent() && ConnectivityUtil.isNetworkAvailable(getContext())) {
                        try {
                            List<android.location.Address> addresses1 = geocoder.getFromLocationName(addressString, 1);
                            // Takes the first match. With no match, or on an IOException, the
                            // address keeps no coordinates.
                            if (addresses1 != null && addresses1.size() > 0) {
                                android.location.Address addr = addresses1.get(0);
                                address.setLatitude(addr.getLatitude());
                                address.setLongitude(addr.getLongitude());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Rows without address content are dropped after geocoding.
            if (address.hasAddress()) {
                addresses.add(address);
            }
        }
        customer.setAddresses(addresses);
    }

    /**
     * Uses the singular plural strings for one customer. Archive calls archiveCustomer, and the
     * dialog is dismissed after either choice while the fragment is still attached.
     */
    private void showArchiveConfirmation() {
        MessageDialogFragment dlg = new MessageDialogFragment();

        dlg.setTitle(getResources().getQuantityString(R.plurals.customer_list_archive_customers_confirmation_dialog_title, 1));
        dlg.addBodyText(getResources().getQuantityString(R.plurals.customer_list_archive_customers_confirmation_dialog_message, 1));
        dlg.setPositiveText(getString(R.string.customer_list_archive_customers_confirmation_dialog_archive));
        dlg.setNegativeText(getString(R.string.cancel));

        dlg.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult.equals(MessageDialogFragment.DialogResult.POSITIVE)) {
                    archiveCustomer();
                }
                if (getActivity() == null) {
                    return;
                }
                if (dlg == null) {
                    return;
                }
                dlg.dismiss();
            }
        });

        dlg.show(getActivity().getSupportFragmentManager(), "archiveCustomerDialogFrag");
    }

    /**
     * Shown when a phone row is longer than 20 characters. The save has already stopped, and this
     * dialog's only button just dismisses it.
     */
    private void showInvalidPhoneDialog() {
        MessageDialogFragment theDialog = new MessageDialogFragment();

        theDialog.setTitle(getString(R.string.customer_create_phone_number_formatting_dialog_title));
        theDialog.addBodyText(getString(R.string.customer_create_phone_number_formatting_dialog_message));
        theDialog.setPositiveText(getString(R.string.customer_create_phone_number_formatting_dialog_positive_button));

        theDialog.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (getActivity() == null) {
                    return;
                }
                if (theDialog == null) {
                    return;
                }
                theDialog.dismiss();
            }
        });

        theDialog.show(getActivity().getSupportFragmentManager(), "TAG_INVALID_PHONE_NUMBER");
    }

    /**
     * Looks up whether another customer uses this email and sends the Boolean to
     * emailMatchListener. No cache key is set here, unlike the add and archive tasks.
     */
    private void checkEmailMatch(String email) {
        ExecutionBuilder execBuilder = AgentHub.prepareWithTag(this,
                new FlagFetchTask(getActivity().getApplicationContext(), email));
        execBuilder.onSuccess(emailMatchListener);
        execBuilder.setCacheable(true);
        execBuilder.build();
    }

    /**
     * Example: "Ann" and "Lee" give "AL". An empty first name gives just "L", and two empty fields
     * give an empty text.
     */
    private void updateInitials() {
        String firstName = first_name_edit.getText().toString();
        String lastName = this.lastName.getText().toString();
        StringBuilder initials = new StringBuilder(2);
        if(firstName.length()>0) {
            initials.append(firstName.substring(0, 1));
        }
        if(lastName.length()>0) {
            initials.append(lastName.substring(0, 1));
        }
        initialsView.setText(initials.toString());
    }

    /**
     * Chooses a length limit from the field's tag: one shared limit for the three name tags, and
     * separate limits for street, unit and city. Any other tag always passes. A save-time failure
     * shows one dialog and focuses the field. A single typed character past the limit is trimmed
     * off.
     */
    private boolean validateFieldLength(EditText editText, String content, boolean onSave, boolean moved){

        String errorContent = "";
        boolean exceedsMaxSize = false;

        if(editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_first_name))
                || editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_middle_name))
                || editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_last_name))){
            int maxNameSize = getResources().getInteger(R.integer.customer_limit_name);
            if(content.length()> maxNameSize){
                exceedsMaxSize = true;
                errorContent = getResources().getText(R.string.customer_create_name_limit).toString();
            }
            // Any change to a name field refreshes the initials, whether or not it is too long.
            updateInitials();
        }

        if(editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_postal_street))){
            int maxAddressLinesSize = getResources().getInteger(R.integer.address_limit_street);
            if(content.length()> maxAddressLinesSize){
                exceedsMaxSize = true;
                errorContent = getResources().getText(R.string.customer_create_address_limit).toString();
            }
        }

        if(editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_postal_unit))){
            int maxAddressLinesSize = getResources().getInteger(R.integer.address_limit_apt_number);
            if(content.length()> maxAddressLinesSize){
                exceedsMaxSize = true;
                errorContent = getResources().getText(R.string.customer_create_address_limit).toString();
            }
        }

        if(editText.getTag().toString().equals(getResources().getString(R.string.customer_creation_hint_postal_city))){
            int maxAddressLinesSize = getResources().getInteger(R.integer.address_limit_city);
            if(content.length()> maxAddressLinesSize){
                exceedsMaxSize = true;
                errorContent = getResources().getText(R.string.customer_create_address_limit).toString();
            }
        }

        if(exceedsMaxSize){
            // The dialog appears only during save and only when no length dialog is already open.
            if((validationDialog == null) && onSave) {
                validationDialog = new MessageDialogFragment();
                validationDialog.addBodyText(errorContent);
                validationDialog.setNeutralText(getResources().getString(R.string.got_it));
                validationDialog.setResultListener(new MessageDialogFragment.ResultListener() {
                    @Override
                    public void onDialogResult(MessageDialogFragment.DialogResult result) {
                        validationDialog = null;
                    }
                });
                validationDialog.show(getActivity().getSupportFragmentManager(), "TAG_VALIDATION_ERROR");
                // Puts the cursor at the end of the too-long field before focusing it.
                editText.setSelection(content.length());
                editText.requestFocus();
            }
            // Example with a limit of 30: typing a 31st character trims back to 30 and puts the
            // cursor at 30. That setText fires the watcher again with 30 characters, which passes.
            if(moved){
                // trim the last character
                editText.setText(content.substring(0,  content.length()- 1));

                editText.setSelection(content.length() - 1);
            }
        }

        // Returns true when the text is within its limit or the tag has no limit.
        return !exceedsMaxSize;
    }

    /**
     * Watches one field and runs the length check after every change. Creating it also registers
     * the field for save-time checks.
     */
    private class FieldLengthWatcher implements TextWatcher {
        EditText editText;
        int previousTextLength = 0;
        public FieldLengthWatcher(EditText editText){
            this.editText = editText;
            validatedFields.add(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saves the length before the change so onTextChanged can tell a single typed
            // character from a paste or a delete.
            previousTextLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // moved is true only when the text grew by exactly one character. A paste of several
            // characters is not trimmed; it is caught only by the save-time check.
            validateFieldLength(editText, s.toString(), false, previousTextLength + 1 == s.length());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Used to save the customer's data to the database
     */
    private void saveCustomer(){
        // Nothing is collected unless both first and last name have non-blank text; a failure only
        // sets missingNameError.
        if (checkRequiredNames()){

            Customer newCustomer = null;

            // If this is a new customer we need to assign the record some info
            if (mode == 2) {
                // A new customer gets a random guid, the current time as profile date and the
                // session's author guid.
                newCustomer = new Customer();
                newCustomer.setProfileDate(System.currentTimeMillis());
                String customerId = UUID.randomUUID().toString();
                newCustomer.setCustomerGuid(customerId);
                newCustomer.setAuthorGuid(ServiceLocator.get(AppSession.class).getAuthorGuid());
            } else {
                // Edit mode writes into the loaded object itself. Values written before an early
                // return, such as the names and photo, stay on it.
                newCustomer = customer;
            }

            // Assign the first, middle, and last names to the object
            newCustomer.setFirstName(first_name_edit.getText().toString().trim());
            newCustomer.setMiddleName(middleName.getText().toString().trim());
            newCustomer.setLastName(lastName.getText().toString().trim());

            // If the photo has been updated then we need to update the image and push status.
            if (photoBytes != null) {
                // New or kept photo bytes are stored with photo push status 2.
                newCustomer.setPhotoByteArray(photoBytes);
                newCustomer.setPhotoPushStatus(2);
            } else if (mode == 1 && photoRemoved) {
                // A removal without a new photo sets photo push status 3 and clears the URL, but
                // only when editing.
                newCustomer.setPhotoPushStatus(3);
                newCustomer.setPhotoUrl(null);
            }

            // Check to make sure the phone numbers are not too long (max 20 characters).
            if (!arePhoneLengthsValid()) {
                // The save stops here, after the names and photo fields have already been written.
                showInvalidPhoneDialog();
                return;
            }

            // This traverses the view and collects the phone numbers and places them in the new
            // customer object.
            collectPhoneNumbers(newCustomer);

            // Email address
            newCustomer.setEmailAddress(((AddSimpleEditTextLayout) emailContainer.getChildAt(0)).getTextValue().trim());

            // Collect all of the opt in values and push them into the customer object.
            applyOptInSettings(newCustomer);

            // Only addresses with content are added.
            collectAddresses(newCustomer);

            // Traverses the important dates area and places them into the appropriate places in
            // the customer object.
            collectImportantDates(newCustomer);

            // If we have a spouse to add, do so.
            if (spouseContainer.getChildCount() > 0) {
                // Reads the single spouse row that onCreateView always adds, trimming the text.
                newCustomer.setSpouseName(((AddSimpleEditTextLayout) spouseContainer.getChildAt(0)).getTextValue().trim());
            }


            // Need to convert the strings into Tag objects
            List<Tag> tags;
            // Each label becomes a new Tag with only its label set, and the new list replaces the
            // customer's tags.
            List<String> tagLabels = tagContainer.getTags();
            tags = new ArrayList<>();

            for(String tagLabel:tagLabels){
                Tag tag = new Tag();
                tag.setLabel(tagLabel);
                tags.add(tag);
            }

            newCustomer.setTags(tags);

            // A note is added only when creating, and only when the note row has non-blank text.
            // The note row's header is hidden in edit mode.
            if (mode == 2) {
                AddSimpleEditTextLayout noteEdit = (AddSimpleEditTextLayout)noteContainer.getChildAt(0);

                if (noteEdit != null) {
                    if (!TextUtils.isEmpty(noteEdit.getTextValue().trim())) {
                        Note note = new Note();
                        String noteGuid = UUID.randomUUID().toString();
                        note.setNoteGuid(noteGuid);
                        note.setCustomerGuid(newCustomer.getCustomerGuid());
                        note.setContent(noteEdit.getTextValue().trim());
                        note.setNoteDate2(System.currentTimeMillis());
                        note.setLastModified(System.currentTimeMillis());
                        // The new note gets push status 1 and is attached with setSource.
                        note.setPushStatus(1);
                        newCustomer.setSource(note);
                    }
                }
            }

            // The customer is stamped with the current time on every save.
            newCustomer.setLastModifiedTime(System.currentTimeMillis());

            // New customers and customers with push status 1 keep status 1, others get status 2.
            if ((mode == 2) || (newCustomer.getPushStatus() == 1)) {
                // Status 1 is kept for new customers and for edited customers that already had
                // status 1.
                newCustomer.setPushStatus(1);
            } else {
                // Any other edited customer is given status 2.
                newCustomer.setPushStatus(2);
            }

            // Save the customer.
            saveNewCustomer(newCustomer);
        }
    }

    /**
     * Makes sure the address, phone and date sections each have at least one row. Email, spouse
     * and note rows are created once in onCreateView instead.
     */
    private void ensureEmptyRows() {
        AddPostalAddressEditTextLayout addressLayout;

        if (isEmpty(addressContainer)) {
            View tempView = EditLayoutFactory.createEditLayout(getActivity(), EntryType.POSTAL, null);
            // In tablet create mode, focus moves from the last address field to the email field.
            if (isTablet() && mode == 2) {
                addressLayout = (AddPostalAddressEditTextLayout) tempView;
                if (tempView != null) {
                    addressLayout.getLastFocusedView().setNextFocusDownId(emailField.getEditText().getId());
                    addressLayout.getLastFocusedView().setNextFocusForwardId(emailField.getEditText().getId());
                }
            }

            addressContainer.addView(tempView);

            // The newly added row is the last child, so watchers and the listener are set on it.
            addressLayout = (AddPostalAddressEditTextLayout) addressContainer.getChildAt(addressContainer.getChildCount() - 1);
            setupAddressTextWatchers(addressLayout);
            addressLayout.setAddressChangeListener(addressListener);

            // The first and only address row is marked primary.
            if (addressContainer.getChildCount() == 1) {
                addressLayout.setIsPrimary(true, false);
            }
        }

        // A phone row is added only when there are none; the outer count check always holds when
        // the inner one does.
        if (phoneContainer.getChildCount() < 3) {
            if (isEmpty(phoneContainer)) {
                addPhoneField();
            }
        }

        if (isEmpty(importantDateContainer)) {
            AddImportantDateLayout importantDateLayout = new AddImportantDateLayout(getActivity()
                    , dateTypeOptions
                    , null);
            importantDateContainer.addView(importantDateLayout);
        }
    }

    /**
     * Adds one phone row and fades it in. On phones and in create mode it points last-name focus
     * at the new row, on tablets in create mode it points the row's focus at the first address
     * field, and it marks the row primary when it is the only one.
     */
    private void addPhoneField() {
        View tmpAddSimpleEditTextLayout = EditLayoutFactory.createEditLayout(getActivity(), EntryType.PHONE, phoneTypeOptions);

        if(tmpAddSimpleEditTextLayout!=null) {
            // Fade the new row in
            tmpAddSimpleEditTextLayout.setAlpha(0f);
            // The row starts fully transparent and animates to opaque after it is added.
            phoneContainer.addView(tmpAddSimpleEditTextLayout);

            tmpAddSimpleEditTextLayout.animate().alpha(1.0f);

            // Last-name focus always points to the newest phone row, except when editing on a
            // tablet.
            if (!isTablet() || mode == 2) {
                lastName.setNextFocusDownId(((AddSimpleEditTextLayout) tmpAddSimpleEditTextLayout).getEditText().getId());
                lastName.setNextFocusForwardId(((AddSimpleEditTextLayout) tmpAddSimpleEditTextLayout).getEditText().getId());
            }

            if (isTablet() && mode == 2) {
                // Skipped when no address row exists yet, for example when the phone row is added
                // before ensureEmptyRows creates the address row.
                if (addressContainer.getChildAt(0) != null) {
                    int nextEditTextID = ((AddPostalAddressEditTextLayout) addressContainer.getChildAt(0)).getFirstFocusedView().getId();
                    ((AddSimpleEditTextLayout) tmpAddSimpleEditTextLayout).getEditText().setNextFocusForwardId(nextEditTextID);
                    ((AddSimpleEditTextLayout) tmpAddSimpleEditTextLayout).getEditText().setNextFocusDownId(nextEditTextID);
                }
            }

            ((AddSimpleEditTextLayout) phoneContainer.getChildAt(phoneContainer.getChildCount() - 1))
                    .setPhoneNumberListener(phoneFormatter);


            // The first phone field is the primary one.
            if (phoneContainer.getChildCount() == 1) {
                ((AddSimpleEditTextLayout) phoneContainer.getChildAt(phoneContainer.getChildCount() - 1))
                        .setIsPrimary(true, false);
            }
        }
    }

    private void archiveCustomer() {

        // Does nothing while no customer is loaded. Otherwise it marks the customer archived and
        // hands it, as a one-item list, to CustomerInsertTask; archiveListener then returns
        // to the list.
        if (customer != null) {
            customer.setArchived(true);
            customer.setPushStatus(2);
            List<Customer> customers = new ArrayList<>();
            customers.add(customer);
            // The archived customer is sent as a one-item list with push status 2. The result is
            // cached under the archive key for archiveListener.
            ExecutionBuilder execBuilder = AgentHub.prepareWithTag(this, new CustomerInsertTask(customers));
            execBuilder.onSuccess(archiveListener);
            execBuilder.setCacheKey(ONE_TIME_ARCHIVE_UPDATE_KEY);
            execBuilder.setCacheable(true);
            execBuilder.build();
        }
    }

    /**
     * Sets the pinned header dummies from screen positions. A dummy shows when the bottom of its
     * real header has scrolled above the dummy's bottom. As the enhanced header rises past the
     * enhanced dummy, the recommended dummy is moved up by the overlap. For example, with the
     * enhanced dummy's bottom at 300 and the enhanced header's top at 250, the shift is -50.
     */
    private void updateStickyHeaders() {
        int[] recommendedHeaderLocation = new int[] {0,0};
        int[] recommendedHeaderDummyLocation = new int[] {0,0};
        recommendedHeader.getLocationOnScreen(recommendedHeaderLocation);
        int recommendedTopHeader = recommendedHeaderLocation[1] + recommendedHeader.getHeight();
        recommendedHeaderDummy.getLocationOnScreen(recommendedHeaderDummyLocation);
        int recommendedTopDummy = recommendedHeaderDummyLocation[1] + recommendedHeaderDummy.getHeight();

        int[] enhancedHeaderLocation = new int[] {0,0};
        int[] enhancedHeaderDummyLocation = new int[] {0,0};
        enhancedHeader.getLocationOnScreen(enhancedHeaderLocation);
        int enhancedHeaderTop = enhancedHeaderLocation[1] + enhancedHeader.getHeight();
        enhancedHeaderDummy.getLocationOnScreen(enhancedHeaderDummyLocation);
        int enhancedHeaderDummyTop = enhancedHeaderDummyLocation[1] + enhancedHeaderDummy.getHeight();

        // The recommended dummy stays hidden once the recommended header's top is below the
        // enhanced dummy's bottom.
        if(recommendedHeaderLocation[1] < enhancedHeaderDummyTop){
            if(recommendedTopHeader < recommendedTopDummy){
                recommendedHeaderDummy.setVisibility(View.VISIBLE);
                recommendedHeaderDummy.setClickable(true);
            } else {
                recommendedHeaderDummy.setVisibility(View.INVISIBLE);
                recommendedHeaderDummy.setClickable(false);
            }
        } else {
            recommendedHeaderDummy.setVisibility(View.INVISIBLE);
            recommendedHeaderDummy.setClickable(false);
        }

        if(enhancedHeaderLocation[1] < enhancedHeaderDummyTop){
            // The negative offset pushes the recommended dummy up as the enhanced header takes its
            // place.
            recommendedHeaderDummy.setTranslationY(enhancedHeaderLocation[1] - enhancedHeaderDummyTop);
            if(enhancedHeaderTop < enhancedHeaderDummyTop){
                enhancedHeaderDummy.setVisibility(View.VISIBLE);
                enhancedHeaderDummy.setClickable(true);
            } else {
                enhancedHeaderDummy.setVisibility(View.INVISIBLE);
                enhancedHeaderDummy.setClickable(false);
            }
        } else {
            // Resets the shift once the enhanced header is back below its dummy.
            recommendedHeaderDummy.setTranslationY(0);
            enhancedHeaderDummy.setVisibility(View.INVISIBLE);
            enhancedHeaderDummy.setClickable(false);
        }
    }

    /**
     * True only when the container has no children.
     */
    private boolean isEmpty(LinearLayout view) {
        if (view.getChildCount() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Shown when an edit would leave a customer with isRegisteredForPws set without a valid email.
     * OK dismisses it while the fragment is still attached.
     */
    private void showEmailRequiredDialog() {

        MessageDialogFragment dlg = new MessageDialogFragment();

        dlg.setTitle(getString(R.string.customer_create_need_email_for_pws_title));
        dlg.addBodyText(getString(R.string.customer_create_need_email_for_pws_text));
        dlg.setPositiveText(getString(R.string.ok));
        dlg.setResultListener(new MessageDialogFragment.ResultListener() {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if (dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (dlg == null) {
                        return;
                    }
                    dlg.dismiss();
                }
            }
        });

        dlg.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Whitespace-only names count as empty. The result is also stored in missingNameError for
     * showValidationErrors.
     */
    public boolean checkRequiredNames() {
        // If first and last name is empty show error
        if ((first_name_edit.getText().toString().trim().length() == 0)
                || (lastName.getText().toString().trim().length() == 0)) {
            missingNameError = true;
            return false;
        } else {
            missingNameError = false;
            return true;
        }
    }

    /**
     * A null customer shows the not-found dialog and leaves the form blank; otherwise the form is
     * filled.
     */
    @Override
    protected void onCustomerLoaded() {
        customer = getCustomerData();

        if(customer == null) {
            CustomerNavigationHelper.showCustomerNotFoundDialog(getActivity());
        } else {
            populateFields();
        }
    }

    /**
     * Stores the result in invalidEmailError and returns true when the address is valid.
     */
    public boolean checkEmailFormat(String email) {
        if (!EmailValidator.isValidEmail(email)) {
            invalidEmailError = true;
            return false;
        } else {
            invalidEmailError = false;
            return true;
        }
    }

    /**
     * Focuses the first name when it is blank, and otherwise the last name, even if that is
     * filled.
     */
    public void focusEmptyNameField() {

        if (first_name_edit.getText().toString().trim().length() == 0) {
            first_name_edit.requestFocus();
        } else {
            lastName.requestFocus();
        }
    }

    /**
     * Registers the add and archive listeners for results cached under their keys.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AgentHub.getCachedResult(this, ONE_TIME_CUSTOMER_ADD_KEY, mCustomerAddAgentListener);
        AgentHub.getCachedResult(this, ONE_TIME_ARCHIVE_UPDATE_KEY, archiveListener);
    }


    /**
     * Routes results by request code: 1000 imports a contact, 1001 and 1002 open the photo
     * preview, and 1003 applies the previewed photo or restarts its source.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String friendlyName = "";

        switch (requestCode) {
            case 1000: // contact picked
                if(resultCode == Activity.RESULT_OK) {
                    // ContactLoadTask reads the picked contact. The callback takes a Customer from
                    // getType and the import issue labels from getTags.
                    Uri contactData = data.getData();
                    ExecutionBuilder execBuilder = AgentHub.prepareWithTag(this,
                            new ContactLoadTask(contactData, getActivity().getContentResolver()));
                    execBuilder.onSuccess(new SimpleCallback<TagGroup, Void>() {
                        @Override
                        public void onCompletion(String id, TagGroup tagGroup) {
                            // Replaces the form's customer. In create mode the mode stays 2, so
                            // saving still creates a new record with a new guid.
                            customer = tagGroup.getType();
                            List<String> outputTags = tagGroup.getTags();

                            populateFields();

                            // After an import all four boxes are ticked, overriding the states
                            // that populateFields set.
                            beauteNewsCheck.setChecked(true);
                            personalCommunicationCheck.setChecked(true);
                            productReorderCheck.setChecked(true);
                            shoppingBagCheck.setChecked(true);

                            if(outputTags != null && outputTags.size()>0) {
                                List<String> errorTags = new ArrayList<>();
                                for (String tag:outputTags) {
                                    // Only "key_address" entries become the address error label,
                                    // added at most once. Any other labels lead to the generic
                                    // import message.
                                    if(tag.equals("key_address")) {
                                        if(!errorTags.contains(getString(R.string.customer_details_address_title))) {
                                            errorTags.add(getString(R.string.customer_details_address_title));
                                        }
                                    }
                                }
                                showImportErrors(errorTags);
                            }
                        }
                    });

                    execBuilder.setCacheable(true);
                    execBuilder.build();
                }
                break;
            case 1001: // photo taken
            case 1002: // photo chosen from the gallery
                friendlyName = "REQUEST_CODE_CHOOSE_IMAGE result:" + resultCode;

                if (resultCode == Activity.RESULT_OK) {
                    final Uri imageUri = data.getData();

                    friendlyName = "imageUri:" + imageUri.toString();

                    // Tells the preview where the image came from: 1 for the camera and 2 for the
                    // gallery.
                    int sourceType = requestCode == 1001
                            ? 1
                            : 2;
                    startActivityForResult(CustomerPhotoPreviewActivity.createIntent(getActivity(),
                            imageUri, sourceType), 1003);
                }
                break;
            case 1003: // photo preview closed
                friendlyName = "REQUEST_CODE_PREVIEW_IMAGE result:" + resultCode;

                // OK applies the previewed image. The preview's custom result codes 1 and 2
                // restart the camera or the gallery.
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    setPhotoFromUri(imageUri);
                } else if (resultCode == 1) {
                    Intent cameraIntent = CustomerPhotoCameraActivity.createIntent(getActivity());
                    startActivityForResult(cameraIntent, 1001);
                } else if (resultCode == 2) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, 1002);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the fragment arguments, which must exist as both factory methods set them. It also
     * builds the labeled option sets and resolves the configuration before the view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADJUST_RESIZE shrinks the window for the keyboard so the lower fields stay reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setHasOptionsMenu(true);

        addressListener = new PostalAddressViewManager();
        phoneFormatter = new AddressLayoutManager(getActivity());

        customerGuid = (String) getArguments().getString("ARG_CUSTOMER_GUID");
        if(!TextUtils.isEmpty(customerGuid)){
            mode = 1;
        }

        finishActivityOnFinish = getArguments().getBoolean("ARG_FINISH_ACTIVITY_ON_FINISH", false);

        // Setup the options mappings
        List<LabeledEnum> importantDateOptions = new ArrayList<>();

        // Adds one labeled option per enum value in declaration order; the count of these options
        // caps the number of date rows.
        for (int i = 0; i < ImportantDate.ImportantDateType.values().length; i++) {
            ImportantDate.ImportantDateType thisEnum = ImportantDate.ImportantDateType.values()[i];
            importantDateOptions.add(new LabeledEnum(thisEnum, getResources().getString(thisEnum.getLabelResId())));
        }

        dateTypeOptions = new MappingConflictTracker(importantDateOptions);

        List<LabeledEnum> phoneTypes = new ArrayList<>();

        for (int i = 0; i < PhoneNumber.PhoneNumberType.values().length; i++) {
            PhoneNumber.PhoneNumberType thisEnum = PhoneNumber.PhoneNumberType.values()[i];
            phoneTypes.add(new LabeledEnum(thisEnum, getResources().getString(thisEnum.getLabelResId())));
        }

        phoneTypeOptions = new MappingConflictTracker(phoneTypes);

        // Looks up the configuration model by name for later photo URL building.
        configController = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only the create or the edit menu is shown.
        menu.clear();
        if (customerGuid == null) {
            inflater.inflate(R.menu.customer_create_menu, menu);
        } else {
            inflater.inflate(R.menu.customer_edit_menu, menu);
        }
    }

    /**
     * Inflates the layout for phone, tablet create or tablet edit, binds views, wires listeners
     * and seeds the single email, spouse and note rows. Create mode also adds empty rows and shows
     * the keyboard.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        // Only the phone layout has the observable scroll view that drives the sticky headers.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            if (mode == 2) {
                view = inflater.inflate(R.layout.customer_creation_fragment_tablet_new_customer, container, false);

            } else {
                view = inflater.inflate(R.layout.customer_creation_fragment_tablet_edit_customer, container, false);
            }
        }
        else {
            view = inflater.inflate(R.layout.customer_creation_fragment, container, false);

            ObservableScrollView mainScrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
            mainScrollView.setScrollListener(new ScrollListener() {
                @Override
                public void onScrolled(int activeX, int activeY) {
                    CustomerDetailFragment.this.updateStickyHeaders();
                }
            });
        }

        view.findViewById(R.id.customer_creation_photo_container).setOnClickListener(photoClickListener);

        photoImage = (ImageView) view.findViewById(R.id.customer_creation_image);
        initialsView = (TextView) view.findViewById(R.id.customer_creation_initials);

        // Must be created before the first FieldLengthWatcher, because each watcher adds its field
        // to this list.
        validatedFields = new ArrayList<>();

        first_name_edit = (EditText) view.findViewById(R.id.customer_creation_first_name);

        middleName = (EditText) view.findViewById(R.id.customer_creation_middle_name);
        String middleNameTag = getResources().getString(R.string.customer_creation_hint_middle_name);
        // Tags the middle name field with its hint string so validateFieldLength applies the name
        // limit to it.
        middleName.setTag(middleNameTag);

        // Only letters, spaces and a few punctuation characters are allowed in names.
        addNameInputFilter(middleName);

        lastName = (EditText) view.findViewById(R.id.customer_creation_last_name);

        recommendedHeader = view.findViewById(R.id.customer_recommended_header);
        enhancedHeader = view.findViewById(R.id.customer_enhanced_header);

        recommendedHeaderDummy = view.findViewById(R.id.customer_recommended_header_dummy);
        enhancedHeaderDummy = view.findViewById(R.id.customer_enhanced_header_dummy);

        phoneContainer = (LinearLayout) view.findViewById(R.id.customer_creation_phone_container);
        emailContainer = (LinearLayout) view.findViewById(R.id.customer_creation_email_container);
        addressContainer = (CustomerFieldLinearLayoutWrapper) view.findViewById(R.id.customer_creation_address_container);
        importantDateContainer = (LinearLayout) view.findViewById(R.id.customer_creation_enhanced_important_date);
        spouseContainer = (LinearLayout) view.findViewById(R.id.customer_creation_enhanced_spouse);
        noteContainer = (LinearLayout) view.findViewById(R.id.customer_creation_enhanced_note);
        View noteHeader = view.findViewById(R.id.note_row);
        tagContainer =(TagContainerLayout) view.findViewById(R.id.customer_creation_enhanced_tag);

        // Assigning the Length Watchers
        first_name_edit.addTextChangedListener(new FieldLengthWatcher(first_name_edit));
        // Name fields get both a length watcher and the name filter.
        middleName.addTextChangedListener(new FieldLengthWatcher(middleName));
        addNameInputFilter(first_name_edit);
        lastName.addTextChangedListener(new FieldLengthWatcher(lastName));
        addNameInputFilter(lastName);

        addPhoneField = view.findViewById(R.id.add_phone_field);

        view.findViewById(R.id.add_postal_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tapped add creates a row, wires its watchers and listener, focuses its
                // street field, and makes it primary when it is the only row.
                addressContainer.addView(EditLayoutFactory.createEditLayout(getActivity(), EntryType.POSTAL, null));

                final AddPostalAddressEditTextLayout layout = (AddPostalAddressEditTextLayout) addressContainer.getChildAt(addressContainer.getChildCount() - 1);
                setupAddressTextWatchers(layout);
                layout.focusStreet();
                layout.setAddressChangeListener(addressListener);
                if (addressContainer.getChildCount() == 1) {
                    layout.setIsPrimary(true, false);
                }
            }
        });

        addImportantDateField = view.findViewById(R.id.add_important_date_field);

        view.findViewById(R.id.add_tag_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });

        emailSubscriptionContainer = view.findViewById(R.id.customer_creation_email_subscription_container);

        view.findViewById(R.id.customer_creation_email_subscription_info)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailSubscriptionDialog();
            }
        });

        beauteNewsContainer = view.findViewById(R.id.customer_creation_beaute_news_container);
        personalCommunicationContainer = view.findViewById(R.id.customer_creation_personal_communication_container);
        productReorderContainer = view.findViewById(R.id.customer_creation_product_reorder_container);
        shoppingBagContainer = view.findViewById(R.id.customer_creation_shopping_bag_container);

        beauteNewsCheck = (CheckBox) view.findViewById(R.id.customer_creation_beaute_news);
        personalCommunicationCheck = (CheckBox) view.findViewById(R.id.customer_creation_personal_communication);
        productReorderCheck = (CheckBox) view.findViewById(R.id.customer_creation_product_reorder);
        shoppingBagCheck = (CheckBox) view.findViewById(R.id.customer_creation_shopping_bag);

        // Adds a row and moves focus to the newest row.
        addPhoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoneField();
                View view = phoneContainer.getChildAt(phoneContainer.getChildCount() - 1);
                view.requestFocus();
            }
        });

        // Shows or hides the add button as phone rows are added or removed, with three as the cap.
        phoneContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if(phoneContainer.getChildCount() == 3) {
                    addPhoneField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (phoneContainer.getChildCount() < 3) {
                    addPhoneField.setVisibility(View.VISIBLE);
                }
            }
        });

        // add important date
        addImportantDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddImportantDateLayout addImportantDateLayout = new AddImportantDateLayout(getActivity(), dateTypeOptions, null);
                addImportantDateLayout.setAlpha(0);
                importantDateContainer.addView(addImportantDateLayout);

                addImportantDateLayout.animate().alpha(1.0f);
            }
        });

        // Caps the date rows at the number of date type options.
        importantDateContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (importantDateContainer.getChildCount() == dateTypeOptions.getMappingCount()) {
                    addImportantDateField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (importantDateContainer.getChildCount() < dateTypeOptions.getMappingCount()) {
                    addImportantDateField.setVisibility(View.VISIBLE);
                }
            }
        });

        // Provide the first layout for each input type so you cannot remove the last one.
        emailContainer.addView(EditLayoutFactory.createEditLayout(getActivity(), EntryType.EMAIL, null));
        // One spouse row and one note row; saveCustomer reads only child 0 of each.
        spouseContainer.addView(EditLayoutFactory.createEditLayout(getActivity(), EntryType.SPOUSE, null));
        noteContainer.addView(EditLayoutFactory.createEditLayout(getActivity(), EntryType.NOTE, null));

        emailField = (AddSimpleEditTextLayout) emailContainer.getChildAt(0);
        AddSimpleEditTextLayout noteEdit = (AddSimpleEditTextLayout) noteContainer.getChildAt(0);
        // In tablet create mode, focus moves from the email field to the note field.
        if (isTablet() && mode == 2) {
            emailField.getEditText().setNextFocusForwardId(noteEdit.getEditText().getId());
            emailField.getEditText().setNextFocusDownId(noteEdit.getEditText().getId());
        }

        // Ties the checkbox visibility to the email row's text.
        emailField.setOnTextChangedListener(emailTextWatcher);

        // New customers start with every opt-in ticked and empty rows ready.
        if (mode == 2) {
            beauteNewsCheck.setChecked(true);
            personalCommunicationCheck.setChecked(true);
            productReorderCheck.setChecked(true);
            shoppingBagCheck.setChecked(true);

            ensureEmptyRows();

            // Asks for the keyboard to be shown on entry in create mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            first_name_edit.requestFocus();

            // Show the keyboard on first load
            toggleKeyboard();

        } else {
            // Keep the keyboard hidden when editing
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // In edit mode focus still goes to the first name with the keyboard hidden, and the
            // note header is removed because notes are saved only when creating.
            first_name_edit.requestFocus();
            noteHeader.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Hides the keyboard as the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    /**
     * Handles import, done, archive and home. Import and done hide the keyboard first, and done
     * runs the validation and save flow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_import_contact:
                hideKeyboard();
                if(checkContactsPermission()) {
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContactIntent, 1000);
                }
                return true;
            case R.id.action_done:
                hideKeyboard();
                // Clears every error flag so each press reports only its own problems.
                missingNameError = false;
                invalidEmailError = false;
                emailMatchError = false;
                String email = ((AddSimpleEditTextLayout) emailContainer.getChildAt(0)).getTextValue().trim();
                // Done is ignored in edit mode until the customer has loaded.
                if (mode == 1 && customer == null) {
                    return true;
                }
                if (mode == 1 && customer.isRegisteredForPws()) {
                    if (customer.getEmailAddress() != null) {
                        if (!EmailValidator.isValidEmail(email) && !email.equalsIgnoreCase(customer.getEmailAddress())) {
                            showEmailRequiredDialog();
                            return true;
                        }
                    }
                }

                // A non-empty email goes through format and duplicate checks. An empty email runs
                // the length checks and saves only when they pass.
                if (email.length() != 0) {
                    if (checkEmailFormat(email)) {
                        if (mode == 2) {
                            // Check if email matches an existing entry. Will inform user if a match exists.
                            checkEmailMatch(email);
                        } else {
                            // Edit mode looks up duplicates only when the email differs from the
                            // stored one, ignoring case.
                            if (customer != null && !email.equalsIgnoreCase(customer.getEmailAddress())) {
                                // check for email match
                                checkEmailMatch(email);
                            } else {
                                // Everything is good to save
                                saveCustomer();
                            }
                        }
                    } else {
                        // A bad format only refreshes the name flag, so the dialog can report both
                        // problems.
                        checkRequiredNames();
                    }
                }else if (validateAllFields()) {
                    saveCustomer();
                }

                // show validation errors
                showValidationErrors();

                // The dialog above has already reported any errors known so far; a duplicate
                // lookup reports its result on its own.
                return true;
            case R.id.action_archive_customer:
                hideKeyboard();
                showArchiveConfirmation();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles request 1 from checkContactsPermission. An empty result array means the request was
     * cancelled, and only a grant opens the contact picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(pickContactIntent, 1000);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * In edit mode the customer is loaded while none is held, so the load does not repeat once one
     * has arrived.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mode == 1) {
            String logMessage = "mCustomer:" + customer;

            if(customer == null) {
                loadCustomer(customerGuid);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
