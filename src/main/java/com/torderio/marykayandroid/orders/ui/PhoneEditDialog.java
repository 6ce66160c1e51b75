/*
 * Shows a single phone field and, on accept, passes its text as formatted to the PhoneSaveListener
 * along with the save checkbox state. PhoneNumberFormattingTextWatcher formats the field, while an
 * input filter drops insertions that lack any digit or any of -(). The addPhone argument, read in
 * onCreate, decides whether the save checkbox is shown.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.Spanned;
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

/**
 * Dialog to add or edit a phone number
 */

public class PhoneEditDialog extends BaseDialogFragment {

	private EditText phoneField;
	private CheckBox saveCheckBox;
	private TextView cancelButton;
	private TextView acceptButton;
	private boolean addPhone;
	private String phoneNumber;
	private PhoneSaveListener listener;

	/**
	 * Accepts or rejects each insertion as a whole: pasting a1 keeps both characters because 1 is
	 * a digit, while typing a alone is replaced by nothing. A deletion has an empty source range,
	 * so the loop finds nothing and returns an empty string, which lets the deletion go through.
	 */
	private void applyPhoneFilter(EditText phoneField) {
		phoneField.setFilters(new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start,
											   int end, Spanned dest, int dstart, int dend)
					{
						if(source != null) {
							// accept the input as soon as it holds a digit or one of "-()"
							for (int i = start; i < end; i++) {
								char currentChar = source.charAt(i);
								if (Character.isDigit(currentChar) ||
										"-()".contains(""+currentChar)) {
									return source;
								}
							}
							return "";
						}
						return "";
					}
				}
		});
	}

	public static PhoneEditDialog newInstance(boolean addPhone) {
		Bundle args = new Bundle();
		args.putBoolean("ARG_ADD_PHONE", addPhone);

		PhoneEditDialog fragment = new PhoneEditDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(PhoneSaveListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the phone number entered in this dialog
	 */
	public interface PhoneSaveListener {
		/**
		 * Called when the accept button is clicked.
		 */
		void onSave(String phone, boolean isChecked);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes arguments exist, which newInstance always sets; the flag defaults to false.
		addPhone = getArguments().getBoolean("ARG_ADD_PHONE", false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		View v = inflater.inflate(R.layout.create_phone_dialog, container, false);

		phoneField = v.findViewById(R.id.edit_field_line_phone);

		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		applyPhoneFilter(phoneField);

		saveCheckBox = v.findViewById(R.id.create_phone_dialog_save_number);

		// The phone layout reuses the address dialog's button ids.
		cancelButton = v.findViewById(R.id.create_address_cancel_button);
		acceptButton = v.findViewById(R.id.create_address_accept_button);
		// Outside add mode the checkbox is hidden, but accept still reports its checked state.
		if(!addPhone){
			saveCheckBox.setVisibility(View.GONE);

		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is passed as displayed, formatting characters included, with no
				// validation or trimming.
				phoneNumber = phoneField.getText().toString();

				if (PhoneEditDialog.this.listener != null) {
					PhoneEditDialog.this.listener.onSave(phoneNumber, saveCheckBox.isChecked());
				}
				dismiss();
			}
		});

		// phoneNumber is assigned only by the accept handler, so a freshly created dialog starts
		// with an empty field.
		if(phoneNumber != null){
			phoneField.setText(phoneNumber);
		}

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if(d != null && d.getWindow() != null) {
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}


}
