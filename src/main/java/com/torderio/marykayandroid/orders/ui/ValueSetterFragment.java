/*
 * Collects one numeric value from the user and hands it back to the host activity as its result.
 * The integer mode argument picks the use: a tax rate, an item price, an order discount, a
 * payment, a cash payment with check number, an adjustment, or an amount to charge. onCreate reads
 * the arguments, and onCreateView builds the matching UI. onCreateView also attaches one of two
 * TextWatchers, which rewrite the field on every edit as a percent or as US currency. The done
 * menu item or the keyboard's Done action calls submitValue. It parses the field, puts the value
 * into result extras and finishes the activity.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * This class is lone Fragment to set various value types for a client order.
 * The user can enter in a Price, Payment, Tax Amount, or Discount value.
 * The class alters its UI accordingly per the use case via the Bundle data
 * passed at construction from the calling class. When the user is done
 * inputting a value, submitValue() is called from which the value is passed
 * as an Extra via an intent for the caller to use it, and for the tax rate
 * it may also be stored as the default tax rate.
 */

/* Type 1: Tax rate.
 * Type 2: Simple price with item id and part number.
 * Type 3: Order discount update.
 * Type 4: Add payment.
 * Type 5: Cash payment with check number.
 * Type 6: Payment or refund adjustment.
 * Type 7: Amount to charge.
 */
public class ValueSetterFragment extends BaseFragment {
    private static final String TAG = ValueSetterFragment.class.getSimpleName();

    /* Value of the % or $ currently in the field to be edited */
    private double resultValue = 0;

    /**
     * When true in tax-rate mode, onCreateView checks and hides the tax checkbox, so submitValue
     * stores every submitted rate as the default.
     */
    private boolean inSettings = false;
    /**
     * Values 1 to 7 select both the UI built in onCreateView and the extras built in submitValue;
     * the argument defaults to 0, for which no branch in either method runs.
     */
    private int mode;
    private NumberPicker numberPicker;

    /**
     * Starts as the caller's rate in mode 1 and holds the parsed rate after submit; -1 marks input
     * that could not be parsed, and a starting value of -1 or lower leaves the field empty.
     */
    private double taxRate = 0;
    private NumberFormat currencyFormat;
    private DecimalFormat decimalFormat;
    /**
     * Discount kind that is currently active; submitValue returns it as the "discountMode" extra
     * and uses it to choose between the percent and the amount.
     */
    private int discountType = OrderDiscount.MODE_PERCENT;
    private String itemId, partNumber;
    /**
     * Base value from the arguments: the suggested retail price in mode 2, the total a percent is
     * taken from in mode 3, and the prefilled amount in mode 7.
     */
    private double startingValue = 0;
    /**
     * Last percent chosen on the picker; stays -1 until applyPercent runs, and is what a percent
     * discount returns.
     */
    private double discountPercent = -1;
    private EditText valueEntryBox, checkNumberEditText;
    private CheckBox taxCheckBox;
    private TextView modalPrompt, suggestedRetailDesc, checkNumberLabel, suggestedRetailValue, taxDefaultText;
    /**
     * Slides a view in from one full width to its right; the same relative units are used for the
     * highlight animations below and the picker's slide up from its own height.
     */
    private TranslateAnimation slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private TranslateAnimation slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private TranslateAnimation slideInFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Hidden when the menu is created and shown by the watchers or the picker once the user
     * changes the value.
     */
    private MenuItemImpl doneMenuItem;
    private View buttonHighlight;
    private RelativeLayout discountButtonContainer;
    /**
     * Discount mode the caller passed in, or -1; together with discountAmount it preselects the
     * starting state once and is then cleared by resetDiscountState.
     */
    private int discountMode = -1;
    private TextView percentageButton;
    private TextView amountButton;
    private LinearLayout taxCheckboxRow;

    private double discountAmount = 0;
    /**
     * Guards for the two switch methods, so tapping the button of the mode already active does not
     * rebuild the UI.
     */
    boolean percentMode = false, amountMode = false;

    /* TextWatcher to monitor any modifications to the EditText field, enforcing a character limit */
    private TextWatcher percentWatcher = new TextWatcher() {

        // Last text the watcher accepted and displayed; it is restored when a new edit breaks the
        // digit limits.
        private String lastText = "";
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //No need to do anything here for this usage of TextWatcher
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //No need to do anything here for this usage of TextWatcher
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher already fires when onCreateView sets the starting tax rate, which can
            // happen before the options menu exists, so the item may still be null.
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(true);
            }
            //We need to remove the listener so we can set the text value without
            //triggering the afterTextChanged method again.
            valueEntryBox.removeTextChangedListener(this);

            String inputText = s.toString();
            // Detects a backspace that removed only the trailing percent sign; the watcher would
            // add the sign straight back, so one more character is dropped instead. For example,
            // with lastText "7.25%" and new input "7.25", the input becomes "7.2".
            if (this.lastText.equals(inputText + "%") && inputText.indexOf('%') < 0)
            {
                 // we're deleting the % so trim everything and remove the last character
                 inputText = inputText.trim();
                 if (!inputText.isEmpty()){
                     inputText = inputText.substring(0, inputText.length() - 1);
                 }
            }
            // Strips any percent signs and spaces, leaving only the number the user typed.
            String trimmedInput = inputText.replaceAll("[% ]", "").trim();

            String wholeNumberPart = trimmedInput;
            String decimalPart = "";
            // Splits at the first dot; a second dot stays inside decimalPart and counts toward its
            // length.
            if (trimmedInput.indexOf('.') > -1){
                wholeNumberPart = trimmedInput.substring(0, trimmedInput.indexOf('.'));
                decimalPart = trimmedInput.substring(trimmedInput.indexOf('.') + 1, trimmedInput.length());
            }

            // Allows at most three whole digits and four decimals: "12.3456" is kept, while "1234"
            // or "12.34567" are rejected and the previous text returns.
            if (wholeNumberPart.length() > 3 || decimalPart.length() > 4) {
                //Set new text to old str
                valueEntryBox.setText(lastText);
                //Reset listener
                valueEntryBox.addTextChangedListener(this);
                // Places the cursor in front of the percent suffix rather than after it; Math.min
                // keeps the position within the text.
                valueEntryBox.setSelection(Math.min(lengthWithoutPercent(lastText), valueEntryBox.getText().toString().length()));
                return;
            } else { // set display text to the trimmed version
                // Rewraps the cleaned number in the percent string resource, which adds the
                // displayed sign.
                String newString = getString(R.string.percent_sign_postfix, trimmedInput);
                valueEntryBox.setText(newString);
                lastText = valueEntryBox.getText().toString();
            }

            //Set cursor to the maximum length of the string
            valueEntryBox.setSelection(Math.min(lengthWithoutPercent(lastText), valueEntryBox.getText().toString().length()));

            //Reset listener
            valueEntryBox.addTextChangedListener(this);
        }
    };

    /**
     * Returns the length of the text with percent signs removed and trimmed, which is the cursor
     * position just before the suffix. For "7.25%" this is 4; null gives 0.
     */
    private int lengthWithoutPercent(String str) {
        if (str != null) {
            return str.replaceAll("[%]", "").trim().length();
        } else return 0;
    }

    /**
     * Packs the arguments into the Bundle that onCreate reads back; the key strings here and in
     * onCreate must match.
     */
    public static ValueSetterFragment newInstance(boolean inSettings, int mode, double startingValue, String id, String partNumber) {
        ValueSetterFragment fragment = new ValueSetterFragment();
        Bundle args = new Bundle();
        args.putBoolean("isInSettings", inSettings);
        args.putInt("mode", mode);
        args.putDouble("startingValue", startingValue);
        args.putString("id", id);
        args.putString("partNumber", partNumber);
        fragment.setArguments(args);
        return fragment;
    }

    //Also passes the discount mode and amount to use as initial state instead of the default discount mode.
    public static ValueSetterFragment newInstanceWithDiscount(boolean inSettings, int mode, double startingValue, String id, String partNumber, int discountMode, double discountAmount) {
        ValueSetterFragment fragment = new ValueSetterFragment();
        Bundle args = new Bundle();
        args.putBoolean("isInSettings", inSettings);
        args.putInt("mode", mode);
        args.putDouble("startingValue", startingValue);
        args.putString("id", id);
        args.putString("partNumber", partNumber);
        args.putInt("discount_mode", discountMode);
        args.putDouble("discount_amount", discountAmount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the caller's initial discount, so it only seeds the first mode shown; later switches
     * start from zero or from startingValue.
     */
    private void resetDiscountState(){
        this.discountAmount = 0;
        this.discountMode = -1;
    }

    /**
     * Makes the field editable and hides the percent picker. It fills the field with the caller's
     * amount only if that amount was an amount discount above zero, and otherwise with $0.00.
     */
    private void switchToAmountMode(){
        if (amountMode == false) {
            discountType = OrderDiscount.MODE_AMOUNT;
            valueEntryBox.setFocusable(true);
            valueEntryBox.setFocusableInTouchMode(true);

            buttonHighlight.startAnimation(slideOutToRight);
            percentageButton.setTypeface(null, Typeface.NORMAL);
            amountButton.setTypeface(null, Typeface.BOLD);
            percentMode = false;
            amountMode = true;
            numberPicker.setVisibility(View.GONE);
            // The watcher is detached while the new text is set, so this programmatic value does
            // not count as an edit that reveals the done item.
            valueEntryBox.removeTextChangedListener(currencyWatcher);
            if(discountAmount > 0d && discountMode == OrderDiscount.MODE_AMOUNT){
                valueEntryBox.setText(currencyFormat.format(discountAmount));
            }else {
                valueEntryBox.setText((currencyFormat.format(0)));
            }
            valueEntryBox.requestFocus();
            valueEntryBox.setHint("");
            // Shows the keyboard 100 ms after focus is requested rather than in the same pass.
            valueEntryBox.postDelayed(new Runnable() {
                public void run() {
                    showKeyboard(valueEntryBox);
                }
            }, 100);
            valueEntryBox.addTextChangedListener(currencyWatcher);
            modalPrompt.setText(getResources().getString(R.string.order_discount_prompt_amount));
        }
        // Runs even when amount mode was already active, so the caller's starting amount is used
        // at most once.
        resetDiscountState();
    }

    /**
     * Makes the field read-only and shows startingValue until a percent is picked from the wheel.
     * It resets discountPercent to -1, hides the keyboard, and rebuilds the picker.
     */
    private void switchToPercentMode(){

        if (percentMode == false) {
            discountType = OrderDiscount.MODE_PERCENT;
            buttonHighlight.startAnimation(slideInFromRight);
            percentageButton.setTypeface(null, Typeface.BOLD);
            amountButton.setTypeface(null, Typeface.NORMAL);
            percentMode = true;
            amountMode = false;
            // As in switchToAmountMode, setting the text with the watcher detached keeps the done
            // item hidden.
            valueEntryBox.removeTextChangedListener(currencyWatcher);
            valueEntryBox.setFocusable(false);
            discountPercent = -1;
            valueEntryBox.setText(currencyFormat.format(startingValue));
            valueEntryBox.addTextChangedListener(currencyWatcher);

            final InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(percentageButton.getWindowToken(),0);

            modalPrompt.setText(getResources().getString(R.string.order_discount_prompt_percent));
            setupPercentPicker();
        }
        resetDiscountState();
    }

    /**
     * Shows the total after taking the percent off startingValue. For example, a startingValue of
     * 80 at 15 gives 80 - 12 = 68, displayed as "$68.00". Only the percent itself is returned by
     * submitValue.
     */
    private void applyPercent(double percent) {
        discountPercent = percent;
        resultValue = startingValue - (percent * startingValue / 100);
        valueEntryBox.setText(currencyFormat.format(resultValue));
    }

    /**
     * Returns the rate at once when it is -1 or between 1 and 12. A rate below 1 or above 12 first
     * shows a dialog, whose text uses the "low" string when the rate is below 1 and the "high"
     * string otherwise. For example, 0.5 and 15 both prompt, but 7 does not.
     */
    private void confirmTaxAndFinish(){
        String taxRateCertainty = getString((taxRate < 1) ? R.string.tax_amount_confirmation_dialog_low : R.string.tax_amount_confirmation_dialog_high);

        if (taxRate != -1 && (taxRate < 1 || taxRate > 12)){
            String dialogString = getString(R.string.tax_amount_confirmation_dialog_message, decimalFormat.format(taxRate), taxRateCertainty);
            showErrorDialogWithListener(getString(R.string.tax_amount_confirmation_dialog_title),
                    dialogString,
                    "taxVerificationDialog",
                    new MessageDialogFragment.ResultListener() {
                        @Override
                        public void onDialogResult(MessageDialogFragment.DialogResult result) {
                            // The dialog result can arrive after the fragment has left its
                            // activity, so there may be no activity to return the result to.
                            if (getActivity() != null) {
                                Intent returnIntent = new Intent();
                                // The listener returns the rate for any dialog result; it does not
                                // check which button was chosen.
                                returnIntent.putExtra("value", taxRate);

                                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                getActivity().finish();
                            }
                        }
                    });
        }else{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("value", taxRate);

            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    }

    //Submit the value in the EditText when the user clicks Done
    void submitValue() {
        // An empty field submits nothing and leaves the activity open.
        if (valueEntryBox.getText() == null || valueEntryBox.length() <= 0) return;

        //Hide the keypad
        hideKeyboard(valueEntryBox);
        boolean shouldFinishActivity = true;
        String valueEntryString = valueEntryBox.getText().toString();

        if (mode == 1) { //Tax Amount
            // Strips the percent sign and spaces added by percentWatcher, so "7.25%" parses as
            // 7.25.
            String noOperatorString = valueEntryString.replaceAll("%", "");
            noOperatorString = noOperatorString.replaceAll(" ", "");
            try{
                taxRate = Double.parseDouble(noOperatorString);
            }catch(NumberFormatException x){
                // Failed to parse, default is -1
                taxRate = -1;
            }
            // The default rate is saved before the confirmation dialog appears, so it is stored
            // whatever happens in that dialog.
            if (taxCheckBox.isChecked()) {
                getSyncRepository().setTaxRate(taxRate);
            }
            // Confirm the tax rate if it is outside 1% to 12%
            shouldFinishActivity = false;
            confirmTaxAndFinish();
        }
        else if (mode == 2) { //Simple price request
            try {
                // currencyFormat expects the US form "$12.50"; if parsing fails, resultValue keeps
                // its previous value.
                resultValue = currencyFormat.parse(valueEntryString).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("value", resultValue);//sends type double
            returnIntent.putExtra("id", itemId);//sends type string
            returnIntent.putExtra("partNumber", partNumber);  //sends type string
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
        else if (mode == 3) { //Order discount
            try {
                resultValue = currencyFormat.parse(valueEntryString).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Intent returnIntent = new Intent();
            // A percent discount returns the percent, such as 15.0, or -1 if nothing was picked,
            // not the discounted total. An amount discount returns the dollars typed.
            if (discountType == OrderDiscount.MODE_PERCENT){
                returnIntent.putExtra("value", discountPercent);
            }else {
                returnIntent.putExtra("value", resultValue);
            }
            returnIntent.putExtra("discountMode", discountType);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
        else if (mode == 6) {
            try {
                resultValue = currencyFormat.parse(valueEntryString).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("value", resultValue);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
        else if (mode == 4 || mode == 7) {
            try {
                resultValue = currencyFormat.parse(valueEntryString).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("value", resultValue);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        } else if (mode == 5) {
            try {
                resultValue = currencyFormat.parse(valueEntryString).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The check number is sent as typed and may be an empty string.
            startingValue = resultValue;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("value", startingValue);
            returnIntent.putExtra("checkNumber", checkNumberEditText.getText().toString());
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        }
        //Close the activity
        if (shouldFinishActivity){
            getActivity().finish();
        }
    }

    //Set up the percentage picker
    void setupPercentPicker() {

        //Set Number of Values
        final int numberOfStrings = 21;

        // Only this slide-up animation gets a duration here; the horizontal slides get theirs in
        // onCreateView.
        slideInFromBottom.setDuration(1000);
        numberPicker.startAnimation(slideInFromBottom);
        numberPicker.setVisibility(View.VISIBLE);
        numberPicker.setWrapSelectorWheel(true);

        //List to store strings to represent the numbers
        String[] percentValueStrings = new String[numberOfStrings];

        //Store the intended numeric value for measurement
        final int[] percentValues = new int[numberOfStrings];
        int percentIndex = 0;

        for (int i = 0; i < numberOfStrings; i++) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            percentValueStrings[i] = String.format(Locale.US, "%d%%", i * 5);
            percentValues[i] = i * 5;
            // The caller's percent is preselected only if it equals a multiple of 5 exactly. For
            // example, 25 selects index 5, while 12 matches nothing and leaves the wheel at 0%.
            if (discountMode == OrderDiscount.MODE_PERCENT && discountAmount > 0 && percentValues[i] == discountAmount) {
                percentIndex = i;
            }
        }

        numberPicker.setMaxValue(numberOfStrings - 1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(percentValueStrings);
        // Index 0 is treated as no preselection, so a caller's 0% is not applied. A match is
        // applied once, and the caller's state is then cleared so a later switch back to percent
        // starts fresh.
        if (percentIndex > 0){
            numberPicker.setValue(percentIndex);
            applyPercent(percentValues[percentIndex]);
            resetDiscountState();
        } else {
            numberPicker.setValue(0);
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                doneMenuItem.setVisible(true);

                // Each wheel change recomputes the displayed total and records the chosen percent
                // for submitValue.
                applyPercent(percentValues[newVal]);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //We want to obtain a top level double value, even with more than three decimal places. This little trick ensures that.
        decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        // The "0" pattern has no grouping and no fixed decimals, so 8.0 shows as "8". The fraction
        // cap of 100 lets 7.125 show in full instead of being rounded.
        decimalFormat.setMaximumFractionDigits(100);

        /* Type 1: Tax rate.
         * Type 2: Simple price with item id and part number.
         * Type 3: Order discount update.
         * Type 4: Add payment.
         * Type 5: Cash payment with check number.
         * Type 6: Payment or refund adjustment.
         * Type 7: Amount to charge.
         */
        inSettings = getArguments().getBoolean("isInSettings", false);
        mode = getArguments().getInt("mode", 0);
        startingValue = getArguments().getDouble("startingValue", 0);
        itemId = getArguments().getString("id");
        partNumber = getArguments().getString("partNumber");
        discountMode = getArguments().getInt("discount_mode", -1);
        if(getArguments().containsKey("discount_amount")){
            discountAmount = getArguments().getDouble("discount_amount");
        }

        // Without this call, onCreateOptionsMenu is not invoked and there would be no done item.
        setHasOptionsMenu(true);

        // US currency output such as "$1,234.50" is what currencyWatcher strips back to digits and
        // what submitValue parses.
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears any items already in the menu, so only the done item from this layout shows.
        menu.clear();
        inflater.inflate(R.menu.include_check_button_menu, menu);
        // The found item is kept so the watchers can reveal it once a value has been entered.
        doneMenuItem = (MenuItemImpl) menu.findItem(R.id.action_done);
        //hide done button until a value is entered
        doneMenuItem.setVisible(false);
    }

    /**
     * Treats every digit in the field as cents, filled from the right. For example, "$0.00" plus a
     * typed 5 gives "$0.005", which becomes "5" and displays "$0.05". Typing 3 next gives "0053",
     * which displays "$0.53", and a backspace takes it back to "$0.05".
     */
    private TextWatcher currencyWatcher = new TextWatcher() {
        private String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //No need to do anything here for this usage of TextWatcher
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //No need to do anything here for this usage of TextWatcher

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skips the text this watcher just wrote, since lastText holds exactly that string.
            if(!s.toString().equals(lastText)){
                doneMenuItem.setVisible(true);
                //We need to remove the listener so we can set the text value without
                //triggering the afterTextChanged method again.
                valueEntryBox.removeTextChangedListener(this);

                //Set either price or payment string
                //Cursor defaults to the end of the string, which is where we want it for currency entry

                String str = s.toString();

                // Handles a digit typed in front of the initial value. For example, "7$0.00"
                // becomes "7" and displays $0.07, where the plain digit stripping would read 7000
                // cents as $70.00.
                if (str.contains("$0.00")) {
                    str = str.replace("$0.00", "");
                }

                //Throw out any grammar symbols so we're left with just numerics in the given string
                str = str.replaceAll("[$,.]","");

                //Parse the digits as a number of cents, to be converted into a currency String below
                double parsedValue;
                try {
                    parsedValue = Double.parseDouble(str);
                    // Caps the value at one million dollars by dropping the newest digit. For
                    // example, typing 9 after "$999,999.99" gives 999999999 cents, or
                    // 9,999,999.99, so one digit is dropped and $999,999.99 stays.
                    if ((parsedValue / 100) > 1000000){
                        parsedValue = Double.parseDouble(str.substring(0, str.length() - 1));
                    }
                } catch (NumberFormatException x) {
                    // Empty or non-numeric leftovers, such as after deleting every digit, become
                    // $0.00.
                    parsedValue = 0f;
                }
                parsedValue /= 100;
                lastText = currencyFormat.format(parsedValue);
                //Set the formatted text
                valueEntryBox.setText(lastText);
                //Set cursor at the end of the string
                valueEntryBox.setSelection(lastText.length());

                //Reset listener
                valueEntryBox.addTextChangedListener(this);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.value_setter_fragment, container, false);

        valueEntryBox = (EditText) v.findViewById(R.id.value_entry_box);
        taxCheckBox = (CheckBox) v.findViewById(R.id.tax_checkbox);
        taxDefaultText = (TextView) v.findViewById(R.id.tax_default_text);
        modalPrompt = (TextView) v.findViewById(R.id.order_modal_prompt);
        discountButtonContainer = (RelativeLayout) v.findViewById(R.id.discount_button_container);
        percentageButton = (TextView) v.findViewById(R.id.order_percentage_button);
        amountButton = (TextView) v.findViewById(R.id.order_amount_button);
        suggestedRetailDesc = (TextView) v.findViewById(R.id.suggested_retail_desc);
        suggestedRetailValue = (TextView) v.findViewById(R.id.suggested_retail_value);
        buttonHighlight = v.findViewById(R.id.order_button_highlight);
        taxCheckboxRow = (LinearLayout) v.findViewById(R.id.tax_checkbox_row);
        numberPicker = (NumberPicker) v.findViewById(R.id.order_number_picker);
        checkNumberLabel = (TextView) v.findViewById(R.id.check_number_label);
        checkNumberEditText = (EditText) v.findViewById(R.id.check_number_edit_text);
        // Tints the field's background white with SRC_ATOP.
        valueEntryBox.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.mk_white), PorterDuff.Mode.SRC_ATOP);

        valueEntryBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on an Enter key press or on the keyboard's Done action; returning true
                // consumes every editor action, including ones that do not submit.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                        submitValue();
                }
                return true;
            }
        });

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TimesNewRoman_Italic.ttf");
        valueEntryBox.setTypeface(typeFace);

        //Set up UI for our chosen mode

        // Tax rate screen
        if (mode == 1) {
            taxCheckboxRow.setVisibility(View.VISIBLE);
            taxCheckBox.setVisibility(View.VISIBLE);

            // The watcher is attached before the text is set, so the starting rate passes through
            // percentWatcher and gains its percent suffix.
            taxRate = startingValue;
            valueEntryBox.addTextChangedListener(percentWatcher);
            modalPrompt.setText(getResources().getString(R.string.tax_rate_prompt));
            valueEntryBox.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


            if (taxRate > -1){
                valueEntryBox.setText(decimalFormat.format(taxRate));
            }else{
                valueEntryBox.setText("");
            }
        }

        // Modify order item price
        else if (mode == 2) {
            // The field starts empty with only a hint, while the suggested retail value shows
            // startingValue for reference.
            suggestedRetailDesc.setVisibility(View.VISIBLE);
            suggestedRetailValue.setVisibility(View.VISIBLE);

            valueEntryBox.setHintTextColor(ContextCompat.getColor(getContext(), R.color.mk_white));
            suggestedRetailValue.setText(currencyFormat.format(startingValue));
            modalPrompt.setText(getResources().getString(R.string.item_price_prompt_amount));
            valueEntryBox.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            valueEntryBox.setSelection(valueEntryBox.length());
            valueEntryBox.addTextChangedListener(currencyWatcher);
        }

        // Discount view
        else if (mode == 3) {
            discountButtonContainer.setVisibility(View.VISIBLE);
            // Starting in percent marks percent mode as active, so the first tap on its button
            // does nothing. Starting in amount leaves it false, so switchToAmountMode below runs
            // in full.
            percentMode = discountMode != OrderDiscount.MODE_AMOUNT;

            // fillAfter keeps the highlight where the slide ends instead of snapping back.
            slideOutToRight.setDuration(1000);
            slideOutToRight.setFillAfter(true);
            slideInFromRight.setDuration(1000);
            slideInFromRight.setFillAfter(true);

            percentageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToPercentMode();
                }
            });

            amountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToAmountMode();
                }
            });

            if(discountMode == OrderDiscount.MODE_AMOUNT) {
                switchToAmountMode();
            }else{
                // Builds the percent UI directly rather than through switchToPercentMode. The
                // total is shown only as a hint, and the watcher is attached after the picker, so
                // a preselected percent does not reveal the done item.
                percentageButton.setTypeface(null, Typeface.BOLD);
                valueEntryBox.setFocusable(false);
                final InputMethodManager inputMethodManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(percentageButton.getWindowToken(),0);
                modalPrompt.setText(getResources().getString(R.string.order_discount_prompt_percent));
                valueEntryBox.setHint(currencyFormat.format(startingValue));
                valueEntryBox.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.mk_white));
                setupPercentPicker();
                valueEntryBox.addTextChangedListener(currencyWatcher);
            }
        }

        else if (mode == 6) {
            // Adjustment mode starts with an empty field and opens the keyboard right away.
            valueEntryBox.setHintTextColor(ContextCompat.getColor(getContext(), R.color.mk_white));
            modalPrompt.setText(getResources().getString(R.string.order_adjustment_prompt));
            valueEntryBox.requestFocus();
            showKeyboard(valueEntryBox);
            valueEntryBox.setSelection(valueEntryBox.length());
            valueEntryBox.addTextChangedListener(currencyWatcher);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Add payment method
        else if (mode == 4) {
            modalPrompt.setText(getResources().getString(R.string.order_add_payment_prompt));
            // $0.00 is set before the watcher is attached, so the done item stays hidden until the
            // user types.
            valueEntryBox.setText(currencyFormat.format(0.0));
            valueEntryBox.addTextChangedListener(currencyWatcher);
            valueEntryBox.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Quick pay charge
        else if (mode == 7) {
            modalPrompt.setText(getResources().getString(R.string.order_amount_to_charge_prompt));
            // The amount to charge is prefilled with startingValue but can be edited like any
            // currency entry.
            valueEntryBox.setText(currencyFormat.format(startingValue));
            valueEntryBox.addTextChangedListener(currencyWatcher);
            valueEntryBox.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Enter cash payment and check number
        else if (mode == 5) {
            modalPrompt.setText(getResources().getString(R.string.order_add_payment_prompt));
            checkNumberLabel.setVisibility(View.VISIBLE);
            // Tapping the label moves focus to the check number field under it.
            checkNumberLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNumberEditText.requestFocus();
                }
            });
            checkNumberEditText.setVisibility(View.VISIBLE);
            valueEntryBox.setText(currencyFormat.format(0.0));
            valueEntryBox.addTextChangedListener(currencyWatcher);
            valueEntryBox.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // In settings the rate is always saved as the default, so the choice is made for the user
        // and the checkbox is hidden.
        if (mode == 1 && inSettings) {
            taxCheckBox.setChecked(true);
            taxCheckBox.setVisibility(View.GONE);
            taxDefaultText.setText(R.string.tax_default_text);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            // The keyboard is hidden only when the field has text; the activity's back handling
            // runs either way.
            if (valueEntryBox.getText() != null && valueEntryBox.length() > 0) {
                hideKeyboard(valueEntryBox);
            }
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.action_done) {
            // The done item and the keyboard's Done action share submitValue, so both follow the
            // same validation and result building.
            submitValue();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
