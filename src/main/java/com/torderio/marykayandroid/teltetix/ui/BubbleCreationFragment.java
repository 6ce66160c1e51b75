/*
 * Lets the user type a new bubble's text or edit an existing bubble's text, then hands the result
 * back to the host activity. newInstance packs the bubble into arguments, onCreate rebuilds a
 * Bubble from them, and onCreateView shows the text on a background in the bubble's colour. The
 * keyboard's Done or Enter key and the check menu item both lead to submitBubble, which reports to
 * the listener and pops the back stack. When the bubble already existed, submitting also refreshes
 * the BubbleSelectionFragment found under the tag "bubbleSelectionFragment" and pops back through
 * the "returnToBase" entry.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.teltetix.model.Bubble;
import com.torderio.marykayandroid.teltetix.model.EditTextWithActionDone;

public class BubbleCreationFragment extends BaseFragment
{
    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface BubbleCreationListener
    {
        /**
         * alreadyExists repeats the preExists flag given to newInstance, so the host can tell an
         * edit from a new bubble.
         */
        void onBubbleCreated(Bubble b, boolean alreadyExists);
    }

    BubbleCreationListener listener;

    private EditTextWithActionDone editText;

    Bubble bubble;
    boolean preExists;
    int color;

    /**
     * The bubble's visible flag is stored under the key "isEmpty", and onCreate reads it back from
     * that same key.
     */
    public static BubbleCreationFragment newInstance(Bubble bubble, boolean alreadyExists)
    {
        BubbleCreationFragment f = new BubbleCreationFragment();
        Bundle b = new Bundle();
        b.putInt("bubbleId", bubble.bubbleId);
        b.putBoolean("isEmpty", bubble.visible);
        b.putString("bubbleText", bubble.text);
        b.putBoolean("recurring", bubble.recurring);
        b.putBoolean("hidden", bubble.hidden);
        b.putBoolean("preExists", alreadyExists);
        b.putInt("color", bubble.paint.getColor());
        f.setArguments(b);
        return f;
    }

    /**
     * Input made only of whitespace is ignored and the fragment stays open. Otherwise the stored
     * text is the untrimmed input.
     */
    void submitBubble()
    {
        String text = editText.getText().toString();
        if (text.trim().length() > 0)
        {
            // The bubble now has text, so it is no longer reported with visible set to true.
            bubble.visible = false;
            bubble.text = text;
            listener.onBubbleCreated(bubble, preExists);
            hideKeyboard(getView());
            // An edited bubble is shown by the selection fragment, so its canvas is redrawn and
            // the back stack is popped through the "returnToBase" entry inclusive. A new bubble
            // only pops the top entry, and only when there is one.
            if (preExists && getActivity() != null)
            {
                BubbleSelectionFragment f = (BubbleSelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("bubbleSelectionFragment");
                f.updateBubble(bubble);
                getActivity().getSupportFragmentManager().popBackStack("returnToBase", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            else if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Fails fast with a ClassCastException that names the context when the host activity does not
     * implement BubbleCreationListener.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (BubbleCreationListener) context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement BubbleCreationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets this window's soft input state to hidden. The edit text still requests focus in
        // onCreateView.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bubble = new Bubble();
        bubble.bubbleId = getArguments().getInt("bubbleId");
        bubble.visible = getArguments().getBoolean("isEmpty");
        // Text, recurring and hidden are read only for a bubble whose visible flag is false.
        // Otherwise they keep Bubble's defaults.
        if (!bubble.visible)
        {
            bubble.text = getArguments().getString("bubbleText");
            bubble.recurring = getArguments().getBoolean("recurring");
            bubble.hidden = getArguments().getBoolean("hidden");
        }
        preExists = getArguments().getBoolean("preExists");
        color = getArguments().getInt("color");
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes any items added by the activity or by other fragments, so only
        // the check button is shown.
        menu.clear();
        inflater.inflate(R.menu.include_check_button_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.six_things_item_creation_fragment, container, false);

        v.setBackgroundColor(color);

        editText = v.findViewById(R.id.six_things_creation_edit_text);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Accepts either a hardware Enter key or the IME Done action. When a key event
                // exists, only ACTION_DOWN counts, so Enter's down and up pair submits once rather
                // than twice.
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    submitBubble();
                }
                // Returning true for every action also stops the default editor handling of
                // ignored events such as Enter's ACTION_UP.
                return true; // consume.
            }
        });
        editText.requestFocus();

        if (!bubble.visible)
        {
            editText.setText(bubble.text);
            // Puts the cursor after the existing text; for example, text "Call mom" has length 8,
            // so the cursor lands after the final "m".
            editText.setSelection(bubble.text.length());
        }

        setupActionBar();
        return v;
    }

    private void setupActionBar()
    {
        // Assumes the host is an AppCompatActivity. The cast throws if it is not.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //for menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Hides the keyboard explicitly before going back, so it does not stay open over the
            // previous screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            getActivity().onBackPressed();
            return true;
        }
        else if (itemId == R.id.action_done)
        {
            submitBubble();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
}
