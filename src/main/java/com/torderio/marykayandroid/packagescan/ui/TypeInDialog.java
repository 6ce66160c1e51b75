/*
 * Shows a dialog where the user types a barcode by hand and hands the text to a registered
 * listener. onCreateView drops the title bar, keeps the soft keyboard shown, and wires the
 * buttons: accept reports the text and then dismisses, while cancel only dismisses. onStart then
 * widens the window to full screen width. With no listener set, input is read but goes nowhere.
 */
package com.torderio.marykayandroid.packagescan.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseDialogFragment;

public class TypeInDialog extends BaseDialogFragment
{

	public interface TypeInListener {
		void onBarcodeEntered(String barcode);

		void cancel();
	}

	private TypeInListener listener;

	private EditText barcodeInput;
	private TextView cancelButton;
	private TextView acceptButton;

	private String barcode;

	public void setListener(TypeInListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The title feature must be requested before the dialog's content is set, which is why it
		// happens here and not in onStart.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		final View view = inflater.inflate(R.layout.type_in_dialog, container, false);

		barcodeInput = view.findViewById(R.id.edit_barcode);
		cancelButton = view.findViewById(R.id.type_in_cancel_button);
		acceptButton = view.findViewById(R.id.type_in_accept_button);


		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TypeInDialog.this.dismiss();
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is passed on as typed, so an empty field reports an empty string.
				barcode = barcodeInput.getText().toString();

				if (listener != null) {
					listener.onBarcodeEntered(barcode);
				}

				TypeInDialog.this.dismiss();
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		// This runs on any pause, including the one that follows either button's dismiss, so the
		// listener gets cancel() even after onBarcodeEntered.
		super.onPause();

		if (listener != null) {
			listener.cancel();
		}
	}

	@Override
    public void onStart()
    {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
			// Done in onStart because the window exists and is shown by then; it makes the dialog
			// full width with its height fitted to the content.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
