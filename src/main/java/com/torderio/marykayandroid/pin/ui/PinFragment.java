package com.torderio.marykayandroid.pin.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import app.auth.model2.UserProfile;
import app.prompts.FeedbackPrompter;
import app.session.SessionStore;

import com.dynatrace.android.agent.Dynatrace;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.EventAlarmReceiver;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.auth.ui.LoginWebViewActivity;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.home.ui.HomeActivity;
import com.torderio.marykayandroid.retinol.tools.AlarmReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Screen for a 4-digit PIN. In create mode the PIN is typed twice and then stored; otherwise it is
 * checked against the stored PIN. Digits are typed into a hidden EditText and mirrored into four
 * boxes.
 */
public class PinFragment extends BaseFragment
{

	private static final String TAG = PinFragment.class.getSimpleName();
	private TextView[] pinDigits = new TextView[4];
	private boolean create = false;
	private boolean editPin = false;
	private boolean editPinSettings = false;
	private View rootView;
	private LinearLayout pinBoxContainer;
	private TextView pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    private EditText pinInput;
    InputMethodManager inputMethodManager;
	private TextView instructionsText, forgotPinText;
	private char[] firstPin, confirmPin;
    int failedAttempts;
	SessionStore pinManager;

	private ArrayList<String> bannedPins;

	private boolean layoutReady;
	private boolean keyboardVisible = false;

    private boolean confirmingPin = false;
    public static PinFragment newInstance(boolean pinModeCreate, boolean editPinView, boolean returnToSettings)
	{
    	PinFragment fragment = new PinFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_IS_CREATE_PIN_MODE", pinModeCreate);
        args.putBoolean("ARG_IS_EDITING_PIN", editPinView);
        args.putBoolean("ARG_RETURN_TO_SETTINGS", returnToSettings);
        fragment.setArguments(args);
		return fragment;
    }

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.pinManager = new SessionStore(getActivity().getApplicationContext());
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getAppSettings().trackState("PinEntry");

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            create = getArguments().getBoolean("ARG_IS_CREATE_PIN_MODE");
			editPin = getArguments().getBoolean("ARG_IS_EDITING_PIN");
			editPinSettings = getArguments().getBoolean("ARG_RETURN_TO_SETTINGS");
        }

		if(!editPin) {
			FeedbackPrompter.handleStartup(getActivity());
		}
		TordeRioApplication.startupPending.set(false);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        rootView = inflater.inflate(R.layout.pin_fragment, container, false);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	     @Override
    	     public void onGlobalLayout() {
    	    	 layoutReady = true;
    	         Rect r = new Rect();
    	         rootView.getWindowVisibleDisplayFrame(r);
    	         int screenHeight = rootView.getRootView().getHeight();
    	         // Example: a root height of 2000 with a visible frame bottom of 1200 leaves 800
    	         // px hidden. That is above the 300 px limit, so the keyboard counts as visible.
    	         int keypadHeight = screenHeight - r.bottom;

    	         // keyboard is considered open when it covers more than 15% of the screen
    	         keyboardVisible = (keypadHeight > screenHeight * 0.15);
    	     }
    	});

        instructionsText = rootView.findViewById(R.id.pin_login_instructions);
        forgotPinText = rootView.findViewById(R.id.pin_forgot_pin_text);
        // The link is hidden in create mode, so this reset path is only reachable while entering
        // an existing PIN.
        forgotPinText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotPinDialog();
			}
		});


		pinInput = rootView.findViewById(R.id.hiddenPinEditText);
        pinInput.setFocusableInTouchMode(true);
        pinInput.requestFocus();
        pinInput.addTextChangedListener(pinTextWatcher);
        pinInput.setOnEditorActionListener(editorActionListener);
        pinInput.setSelected(true);

		if (create) {
            if (inputMethodManager != null)
            {
				if (editPinSettings) {
					// The layout listener may not have measured the keyboard yet. Setting the flag
					// here stops a digit-box tap from toggling the keyboard back off.
					inputMethodManager.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_FORCED);
					if (!keyboardVisible) {
						keyboardVisible = true;
					}
				}
            }

			// Loaded only in create mode. isPinNotBanned is only reached in that mode, so the list
			// is set whenever it is read.
			bannedPins = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.banned_login_pins)));

            String message = getString(R.string.pin_login_create_pin_message);
            instructionsText.setText(message);
            forgotPinText.setVisibility(View.GONE);
        }

		pinBoxContainer = rootView.findViewById(R.id.pin_box_container);
		pinDigit1 = rootView.findViewById(R.id.pin_digit_1);
		pinDigit2 = rootView.findViewById(R.id.pin_digit_2);
		pinDigit3 = rootView.findViewById(R.id.pin_digit_3);
		pinDigit4 = rootView.findViewById(R.id.pin_digit_4);
		pinDigits[0]= pinDigit1;	
		pinDigits[1]= pinDigit2;
		pinDigits[2]= pinDigit3;
		pinDigits[3]= pinDigit4;

		for (int i = 0; i < pinDigits.length; i++) {
			pinDigits[i].setEnabled(i == 0); // enable only the first digit box
			pinDigits[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toggleSoftInput would hide a keyboard that is already up, so it only runs
					// when no keyboard is detected.
					if (inputMethodManager != null && !keyboardVisible) {
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Keep focus on the hidden field so keystrokes keep feeding the digit boxes when the
		// screen comes back.
		pinInput.requestFocus();
	}
	
	private TextWatcher pinTextWatcher = new TextWatcher() 
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{			
			// This also fires when the field is cleared with setText(""), which empties the boxes.
			// onPinEntered runs only at exactly 4 characters.
			updatePinDigits(s.toString());	
			if(pinInput.getText().length()==4)
			{
				onPinEntered();
		     }
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE && pinInput.getText().length() == 4) {

				onPinEntered();
			} else if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN && pinInput
					.getText().length() == 4)) {

				onPinEntered();
			}
			// Every editor action is consumed, even with fewer than 4 digits, so Done never
			// triggers its default handling.
			return true;
		}
	};

	/**
	 * Handles a full input of the PIN by the user, and decides action based on whether we are on PIN creation mode or PIN entry mode
	 */

	private void onPinEntered()
	{
		if (create)
		{
			// The first pass saves the PIN and asks for it again; the second pass compares the
			// two. A mismatch drops back to the first pass, and the next entry overwrites
			// firstPin.
			if (confirmingPin)
			{
				// Have both PINs for verification
				confirmPin = pinInput.getText().toString().toCharArray();

				if (pinsMatch())
				{
					// The PINs entered match - create the PIN
					pinManager.storeLoginPin(firstPin);

					// When opened from settings, finish the activity to go back there instead of
					// going home.
					if (editPinSettings)
					{
						if(getActivity() != null && getActivity().getCurrentFocus() != null) {
							hideKeyboard(getActivity().getCurrentFocus());
							getActivity().getCurrentFocus().clearFocus();
						}
						getActivity().finish();

					}
					else
					{
						navigateToHome();
					}

				}
				else
				{
					confirmingPin = false;
					instructionsText.setText(getString(R.string.pin_login_create_pin_message));
					showAlert(null, getString(R.string.pin_login_pins_dont_match));
					showWrongPinFeedback();

				}
			}
			else
			{
			    if (isPinNotBanned())
			    {
			    	// We have the original PIN for comparison
		   			confirmingPin = true;
		   			firstPin = pinInput.getText().toString().toCharArray();
		            // Clearing the field re-enters the watcher with length 0. The boxes reset and
		            // onPinEntered is not called again.
		            pinInput.setText("");
		            String message = getString(R.string.pin_login_verify_pin_message);
		            instructionsText.setText(message);
			    }
			    else
			    {
					showAlert(getString(R.string.pin_login_select_different_pin_title),
							getString(R.string.pin_login_select_different_pin_message));
					showWrongPinFeedback();
			    }
			}
		}
		else if (isPinCorrect())
		{
			// Correct PIN - switch to creating a new PIN when editing, otherwise navigate to home
			if (editPin)
			{
				// Once the old PIN checks out, swap in a create-mode fragment that returns to
				// settings after the new PIN is stored. The new fragment's failedAttempts starts
				// at 0.
				getFragmentManager().beginTransaction()
						.replace(R.id.content_frame, PinFragment.newInstance(true, false, true))
						.commit();
			}
			else
			{
				navigateToHome();
			}

		}
		else
		{
			// Only wrong PINs in entry mode raise the counter. Create-mode errors also reach
			// handleFailedAttempt through showWrongPinFeedback, but leave the count unchanged.
			failedAttempts++;
			showWrongPinFeedback();
		}
	}

	/**
	 * Provide some feedback to the user that they have entered a wrong PIN
	 */
	private void showWrongPinFeedback()
	{
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		shake.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				//Clear current PIN entered to allow the user to reenter to PIN. Doing this so the
				//keyboard does not disappear
				pinInput.setText("");
			}
		});

		pinBoxContainer.startAnimation(shake);
		
		final Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// short delay on the vibration to synchronize better with the visual shake
		getMainHandler().postDelayed(new Runnable() 
		{
		     public void run() 
		     {
		    	 // A 150 ms vibration, started 50 ms after the shake begins.
		    	 vibe.vibrate(150);
		     }
		}, 50); 
		handleFailedAttempt();
	}
	
	
	/**
	 * Method that update all the digit boxes on PIN entry, where appropriate.
	 * @param pin
	 */
	private void updatePinDigits(String pin)
	{
		if(pin==null)
		{
			pin = "";
		}

		boolean enableNext = true;
		char [] pinCharArray = pin.toCharArray();
		
		// A null pin counts as empty. Example for "12": boxes 1 and 2 show the digits, box 3 is
		// empty but enabled as the next slot, and box 4 is empty and disabled.
		for(int i = 0;i<pinDigits.length;i++)
		{
			if(i<pinCharArray.length)
			{
				pinDigits[i].setEnabled(true);
				pinDigits[i].setText(String.valueOf(pinCharArray[i]));
				enableNext = true;
			}
			else
			{
				pinDigits[i].setText("");
				pinDigits[i].setEnabled(enableNext);
				enableNext = false;
			}
		}
	}
	

	
	/**
	 * Method to determine if the two PINs entered by the user matches during PIN creation mode.
	 * This is used as a verification process
	 */
	private boolean pinsMatch()
	{
		
		// Both arrays hold 4 chars because onPinEntered runs only at length 4, so indexing
		// confirmPin by firstPin's length stays in range.
		for(int i = 0; i < firstPin.length;i++)
		{
			
			if(firstPin[i]!=confirmPin[i])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Method to determine if the PIN provided by the user is not banned.
	 */
	private boolean isPinNotBanned()
	{
		char[] input = pinInput.getText().toString().toCharArray();

		String userPin = new String(input);

		return !bannedPins.contains(userPin);
	}
	
	/**
	 * This method determines whether the PIN inputted by the user matches the PIN saved.
	 */
	private boolean isPinCorrect()
	{
		char [] input = pinInput.getText().toString().toCharArray();

		return pinManager.verifyLoginPin(input);
	}

	/**
	 * Method used to navigate to the home page when a user has either created their PIN, or entered it successfully
	 */
	private void navigateToHome()
	{
		// Upon a successful PIN entry we should identify the user in Dynatrace.
		UserProfile profile = getSyncRepository().getConsultant();

		// The analytics user id is the profile locale, and the login event records this class name
		// as its method.
		if(profile!=null && !profile.getLocale().isEmpty()) {
			Dynatrace.identifyUser(profile.getLocale());
			TordeRioApplication.firebaseAnalytics.setUserId(profile.getLocale());
			Bundle bundle = new Bundle();
			bundle.putString("method", TAG);
			TordeRioApplication.firebaseAnalytics.logEvent("login", bundle);
		}

		// Report the notification permission state, and schedule the reminder alarm when allowed
		if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
			TordeRioApplication.firebaseAnalytics.logEvent("notification_allow",null);
			scheduleReminderAlarm();
		}
		else {
			TordeRioApplication.firebaseAnalytics.logEvent("notification_deny",null);
		}

		// Schedule the items alarms
		scheduleEventAlarm();

		startActivity(new Intent(getActivity(), HomeActivity.class));
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		getActivity().finish();
	}

	/**
	 * Schedule the event alarm to run at 5am.
	 */
	private void scheduleEventAlarm()
	{
		Calendar curCal = Calendar.getInstance();
		curCal.setTimeInMillis(System.currentTimeMillis());

		Calendar scheduledCal = Calendar.getInstance();
		scheduledCal.setTimeInMillis(System.currentTimeMillis());
		scheduledCal.set(Calendar.HOUR_OF_DAY, 5);
		scheduledCal.set(Calendar.MINUTE, 0);
		scheduledCal.set(Calendar.SECOND, 00);

		// Example: at 07:30 today's 05:00 has passed, so the alarm is set for 05:00 tomorrow; at
		// 04:30 it stays today. Milliseconds are not cleared, so the time keeps the current
		// millisecond part.
		if (curCal.after(scheduledCal))
			scheduledCal.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getContext(), EventAlarmReceiver.class);
		// Request code 0 is shared with the reminder alarm, but the receiver classes differ, so
		// the two PendingIntents stay separate. Scheduling again with an equal PendingIntent
		// replaces the earlier alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
		// From API 23 the AllowWhileIdle variant is needed for the exact alarm to fire during
		// Doze.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pendingIntent);
		}
		else
		{
			am.setExact(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pendingIntent);
		}
	}

	/**
	 * Schedule the reminder alarm to run at 9am.
	 */
	private void scheduleReminderAlarm() {
		Calendar curCal = Calendar.getInstance();
		curCal.setTimeInMillis(System.currentTimeMillis());

		Calendar scheduledCal = Calendar.getInstance();
		scheduledCal.setTimeInMillis(System.currentTimeMillis());
		scheduledCal.set(Calendar.HOUR_OF_DAY, 9);
		scheduledCal.set(Calendar.MINUTE, 0);
		scheduledCal.set(Calendar.SECOND, 00);

		// Same roll-over as the 5am alarm: at 10:00 the reminder moves to 09:00 tomorrow. It is
		// only scheduled when notifications are enabled.
		if (curCal.after(scheduledCal))
			scheduledCal.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getContext(), AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pendingIntent);
		}
		else
		{
			am.setExact(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pendingIntent);
		}
	}

	/**
	 * A null title shows the dialog without one. The OK button has no listener and only dismisses.
	 */
	private void showAlert(String title, String msg)
	{
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity(), R.style.TordeRioAlertDialog);
		builder.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(getString(R.string.ok), null);
		builder.show();
	}
	
	/**
	 * Method invoked when a user confirms that they would like to reset their PIN
	 */
	void onResetPinConfirmed()
	{
		// Both the PIN and the token are cleared before leaving. When editing, the login screen is
		// reopened with the editing flag; otherwise goToLogin takes over.
		pinManager.clearLoginPin();
		pinManager.clearToken();
		if (editPin)
		{
			Intent intent = new Intent(getActivity(), LoginWebViewActivity.class);
			intent.putExtra("EXTRA_IS_EDITING_PIN", true);
			startActivity(intent);

			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			getActivity().finish();
		}
		else
		{
			goToLogin();
		}
	}
	
	/**
	 * Method to show the users a PIN Reset Dialogue. This is different from the Forgot PIN dialog.
	 * This is invoked when the user has to reset their PIN, and presented a different warning, and operation after the dialogue is dismissed.
	 */
	void showTroubleDialog()
	{
		// Only a positive button is set, and any other result does nothing.
		final MessageDialogFragment trouble = new MessageDialogFragment();
		trouble.setTitle(getString(R.string.pin_trouble_title));
		trouble.addBodyText(getString(R.string.pin_reset));
		trouble.setPositiveText(getString(R.string.pin_continue));
		trouble.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					onResetPinConfirmed();
				}
			}
		});
		trouble.show(getFragmentManager(), TAG);
	}

	void showForgotPinDialog()
	{
		final MessageDialogFragment forgotpin = new MessageDialogFragment();
		forgotpin.setTitle(getString(R.string.pin_login_forgot_pin));
		forgotpin.addBodyText(getString(R.string.pin_warning));
		forgotpin.setNegativeText(getString(R.string.pin_cancel));
		forgotpin.setPositiveText(getString(R.string.pin_continue));
		forgotpin.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					onResetPinConfirmed();
				} else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
					forgotpin.dismiss();
				}
			}
		});
		forgotpin.show(getFragmentManager(), TAG);
	}
	/**
	 * Method to handle failed PIN attempt.
	 * After the third failed attempt the failed attempts dialog is shown.
	 * After any further failed attempt the PIN reset dialog is shown instead.
	 */
	void handleFailedAttempt()
	{
	 // At a count of exactly 3 the dialog with a Cancel choice appears. From the 4th failure on,
	 // every wrong PIN shows the reset dialog instead.
	 if (failedAttempts == 3) {
		 showFailedAttemptsDialog();
	 } else if (failedAttempts > 3) {
		 showTroubleDialog();
	 }
	}

	/**
	 * Method to show a dialog when the user enters their PIN failed the third time. This is different from the Forgot PIN dialog.
	 */
	void showFailedAttemptsDialog()
	{

		final MessageDialogFragment trouble = new MessageDialogFragment();
		trouble.setTitle(getString(R.string.pin_trouble_title));
		trouble.addBodyText(getString(R.string.pin_trouble_body));
		trouble.setNegativeText(getString(R.string.pin_cancel));
		trouble.setPositiveText(getString(R.string.pin_continue));
		trouble.setResultListener(new MessageDialogFragment.ResultListener() {
			@Override
			public void onDialogResult(MessageDialogFragment.DialogResult result) {
				if (result == MessageDialogFragment.DialogResult.POSITIVE) {
					pinManager.clearLoginPin();
					pinManager.clearToken();
					if (editPin) {
						Intent intent = new Intent(getActivity(), LoginWebViewActivity.class);
						intent.putExtra("EXTRA_IS_EDITING_PIN", true);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
						getActivity().finish();
					} else {
						goToLogin();
					}
				} else if (result == MessageDialogFragment.DialogResult.NEGATIVE) {
					trouble.dismiss();
				}
			}
		});
		trouble.show(getFragmentManager(),TAG);
	}

}
