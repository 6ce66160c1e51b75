/*
 * Shows a form for a street, unit, city, two-letter state and postal code, either empty or
 * prefilled from an Address2 passed in the arguments, and hands a newly built Address2 to the
 * registered AddressSaveListener when accepted. Text watchers on every field keep the accept
 * button enabled only while some field holds non-blank text, and the street, unit and city
 * watchers also check length limits as the user types. Those three watchers register their fields
 * in fieldViews, which validateAll walks on accept. validateField shares lastEditEnd with the
 * watchers so it can undo an over-limit keystroke, and it shows at most one error dialog at a
 * time.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseDialogFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

import app.customers.model.Address2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dialog to add or edit an address
 */

public class AddressEditDialog extends BaseDialogFragment {

	private TextView streetField;
	private TextView unitField;
	private TextView cityField;
	private TextView stateField;
	private TextView postalCodeField;
	private CheckBox saveCheckBox;
	private TextView cancelButton;
	private TextView acceptButton;
	private MessageDialogFragment errorDialog;
	/**
	 * Filled only by the AddressFieldWatcher constructor, so it holds street, unit and city in
	 * that order; validateAll checks just these fields.
	 */
	private List<TextView> fieldViews;
	private TextView titleView;

	/**
	 * Stays empty in add mode; in edit mode onCreateView sets it to the original address's
	 * getFullAddress() value, and onSave receives it unchanged.
	 */
	private String addressId = "";

	/**
	 * End position of the latest text change in an address field.
	 */
	private int lastEditEnd = 0;

	/**
	 * Read from the arguments in onCreate to choose edit mode, then replaced by a fresh Address2
	 * when accept succeeds.
	 */
	private Address2 address;
	private AddressSaveListener listener;

	/**
	 * Creates the dialog in add mode: the arguments exist but hold no address, so onCreate leaves
	 * address null.
	 */
	public static AddressEditDialog newInstance() {
		Bundle args = new Bundle();

		AddressEditDialog fragment = new AddressEditDialog();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the dialog in edit mode; the address travels as a Serializable argument under
	 * argAddress and is read back in onCreate.
	 */
	public static AddressEditDialog newInstance(Address2 address) {
		Bundle args = new Bundle();
		args.putSerializable("argAddress", address);

		AddressEditDialog fragment = new AddressEditDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(AddressSaveListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the address entered in this dialog
	 */
	public interface AddressSaveListener {
		/**
		 * Called when the accept button is clicked.
		 */
		void onSave(Address2 address, boolean isAddressNeedToSave, String addressId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			address = (Address2) getArguments().getSerializable("argAddress");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The no-title feature is requested before the inflated view is returned, since Android
		// accepts window features only before the content is set.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		View v = inflater.inflate(R.layout.create_address_dialog, container, false);

		// Rebuilt on every view creation; the AddressFieldWatcher constructors below add to it.
		fieldViews = new ArrayList<>();

		titleView = v.findViewById(R.id.create_address_dialog_title);
		streetField = v.findViewById(R.id.edit_field_line_street);
		// Each limited field is tagged with its hint string, and validateField compares against
		// that tag to pick the length limit; state and postal code carry no tag and are never
		// passed to validateField.
		streetField.setTag(getResources().getString(R.string.customer_creation_hint_postal_street));

		unitField = v.findViewById(R.id.edit_field_line_unit);
		unitField.setTag(getResources().getString(R.string.customer_creation_hint_postal_unit));

		cityField = v.findViewById(R.id.edit_field_line_city);
		cityField.setTag(getResources().getString(R.string.customer_creation_hint_postal_city));

		stateField = v.findViewById(R.id.edit_field_line_state);
		postalCodeField = v.findViewById(R.id.edit_field_line_postal_code);

		saveCheckBox = v.findViewById(R.id.create_address_dialog_save_address);

		// Street, unit and city get a watcher that also validates length; state and postal code
		// only refresh the accept button.
		streetField.addTextChangedListener(new AddressFieldWatcher(streetField));
		unitField.addTextChangedListener(new AddressFieldWatcher(unitField));
		cityField.addTextChangedListener(new AddressFieldWatcher(cityField));
		stateField.addTextChangedListener(enableWatcher);
		postalCodeField.addTextChangedListener(enableWatcher);

		cancelButton = v.findViewById(R.id.create_address_cancel_button);
		acceptButton = v.findViewById(R.id.create_address_accept_button);
		// Disabled until a watcher sees non-blank input; in edit mode the prefill below triggers
		// the watchers and enables it.
		acceptButton.setEnabled(false);

		// Upper-cases state input and caps it at two characters, so typing tx gives TX.
		stateField.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(2) });

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new Address2 with a random GUID is built on each accept, even in edit mode,
				// and every field value is trimmed.
				if (validateAll()) {
					AddressEditDialog.this.address = new Address2();
					AddressEditDialog.this.address.setAddressGuid(UUID.randomUUID().toString());
					AddressEditDialog.this.address.setStreet(streetField.getText().toString().trim());
					AddressEditDialog.this.address.setUnitNumber(unitField.getText().toString().trim());
					AddressEditDialog.this.address.setCity(cityField.getText().toString().trim());
					AddressEditDialog.this.address.setRegionCode(stateField.getText().toString().trim());
					AddressEditDialog.this.address.setPostalCode(postalCodeField.getText().toString().trim());
					AddressEditDialog.this.address.setCountry("USA");

					if (AddressEditDialog.this.listener != null) {
						// The checkbox state tells the listener whether to persist the address;
						// with no listener the values are dropped and the dialog still closes.
						AddressEditDialog.this.listener.onSave(AddressEditDialog.this.address, saveCheckBox.isChecked(), addressId);
					}
					dismiss();
				}
			}
		});

		// The prefill runs after the watchers are attached, so each setText triggers validation; a
		// prefilled street, unit or city longer than one character validates with shouldShowDialog
		// true.
		if(address != null){
			titleView.setText(getResources().getString(R.string.order_details_edit_address_dialog_title));
			streetField.setText(address.getStreet());
			unitField.setText(address.getUnitNumber());
			cityField.setText(address.getCity());
			stateField.setText(address.getRegionCode());
			postalCodeField.setText(address.getPostalCode());
			addressId = address.getFullAddress();
		}

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if(d != null && d.getWindow() != null) {
			// Widens the dialog to the screen width while keeping its height to its content.
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}


	/**
	 * Records the length before each change so onTextChanged can tell two cases apart: text going
	 * from empty to more than one character at once, as from a paste or setText, shows the error
	 * dialog, and a change that grew the text by exactly one character has that character removed
	 * if the field is now over its limit.
	 */
	private class AddressFieldWatcher implements TextWatcher{
		TextView field;
		int lastLength = 0;


		public AddressFieldWatcher(TextView field) {
			this.field = field;
			fieldViews.add(field);
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { lastLength = s.length(); }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			acceptButton.setEnabled(hasAnyInput());
			// Saved before validateField runs because the trim step reads it; typing at index 3
			// gives start 3 and count 1, so lastEditEnd is 4.
			lastEditEnd = start + count;
			validateField(field, s.toString(), lastLength == 0 && s.length() > 1, lastLength+1 == s.length() );
		}

		@Override public void afterTextChanged(Editable s) {}

	}

	/**
	 * Trimmed text is tested, so fields holding only spaces do not enable accept.
	 */
	private boolean hasAnyInput(){
		boolean hasInput = false;

		hasInput = hasInput || !TextUtils.isEmpty(streetField.getText().toString().trim());
		hasInput = hasInput || !TextUtils.isEmpty(unitField.getText().toString().trim());
		hasInput = hasInput || !TextUtils.isEmpty(cityField.getText().toString().trim());
		hasInput = hasInput || !TextUtils.isEmpty(stateField.getText().toString().trim());
		hasInput = hasInput || !TextUtils.isEmpty(postalCodeField.getText().toString().trim());

		return hasInput;
	}

	private final TextWatcher enableWatcher = new TextWatcher() {

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			acceptButton.setEnabled(hasAnyInput());
		}

		@Override public void afterTextChanged(Editable s) {}

	};

	/**
	 * Validates with the dialog on and trimming off, stopping at the first failure so only one
	 * error is reported; an empty fieldViews yields true.
	 */
	private boolean validateAll() {
		boolean result = true;

		for (TextView field : fieldViews) {
			result = validateField(field, field.getText().toString(), true, false);
			// break on the first invalid field
			if (!result)
				break;
		}

		return result;
	}

	/**
	 * Picks the length limit from resource integers by matching the field's tag against hint
	 * strings; the tags differ, so at most one address check applies to a field. Returns true when
	 * the text is within the limit.
	 */
	private boolean validateField(TextView field, String fieldText, boolean shouldShowDialog, boolean shouldTrimLast){
		boolean isInvalid = false;
		String errorText = "";

		if ((field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_first_name)) ||
				field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_middle_name)) ||
				field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_last_name)))
				&& fieldText.length()>this.getResources().getInteger(R.integer.customer_limit_name)) {
			errorText = this.getResources().getText(R.string.customer_create_name_limit).toString();
			isInvalid = true;
		}

		if ((field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_postal_street)))
				&& fieldText.length()>this.getResources().getInteger(R.integer.address_limit_street) ) {
			errorText = this.getResources().getText(R.string.customer_create_address_limit).toString();
			isInvalid = true;
		}

		if ((field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_postal_unit)))
				&& fieldText.length()>this.getResources().getInteger(R.integer.address_limit_apt_number) ) {
			errorText = this.getResources().getText(R.string.customer_create_address_limit).toString();
			isInvalid = true;
		}

		if ((field.getTag().toString().equals(this.getResources().getString(R.string.customer_creation_hint_postal_city)))
				&& fieldText.length()>this.getResources().getInteger(R.integer.address_limit_city) ) {
			errorText = this.getResources().getText(R.string.customer_create_address_limit).toString();
			isInvalid = true;
		}

		// errorDialog doubles as a guard: while one is showing, further errors only trim and do
		// not stack dialogs, and its result listener clears it.
		if(isInvalid) {
			if (errorDialog == null && shouldShowDialog) {
				errorDialog = new MessageDialogFragment();
				errorDialog.addBodyText(errorText);
				errorDialog.setNeutralText(getResources().getString(R.string.got_it));
				errorDialog.setResultListener(new MessageDialogFragment.ResultListener() {
					@Override
					public void onDialogResult(MessageDialogFragment.DialogResult result) {
						errorDialog = null;
					}
				});

				errorDialog.show(getActivity().getSupportFragmentManager(), "TAG_VALIDATION_ERROR");

				// force cursor back to end of text
				((EditText)field).setSelection(fieldText.length());
				field.requestFocus();

			}
			if(shouldTrimLast) {
				// remove the typed character and keep the cursor where it was typed
				int cut = lastEditEnd - 1;
				// Example: typing x at index 3 of a full field gives abcxd, so lastEditEnd is 4
				// and cut is 3, and abc plus d is restored with the cursor at 3. This setText
				// re-runs the watcher, but since lastLength is then 5 and the new length is 4, it
				// neither trims nor shows a dialog.
				field.setText(fieldText.substring(0,cut) + fieldText.substring(cut+1));
				((EditText)field).setSelection(cut);
			}
		}

		return !isInvalid;

	}
}
