/*
 * Shows a configurable message dialog. Callers set a title, body strings, an optional
 * string-resource message, a list of items, up to three buttons and a progress indicator through
 * setters, then show the fragment. onCreateDialog removes the window title and applies
 * cancelability. onCreateView inflates one layout and reveals only the parts that were configured.
 * Button clicks report their result through dismissWithResult and set the dismissed flag first, so
 * the onDismiss that follows does not also report DISMISS. Any other close is reported as DISMISS.
 */
package com.torderio.marykayandroid.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.List;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Shared by both lists: when topListShown and bottomListShown are both true, the same items
     * appear twice.
     */
    private List<String> listItems;
    private String title;
    private int messageResId;
    private String positiveText;
    private String neutralText;
    private String negativeText;
    /**
     * Configuration fields are read only in onCreateDialog and onCreateView, so setters must be
     * called before the fragment is shown; later changes do not update a view that is already
     * built.
     */
    private boolean topListShown = false;
    private boolean bottomListShown = false;
    /**
     * Defaults to false, so the back press and outside touches do not close the dialog unless
     * setCancelableEnabled(true) is called first.
     */
    private boolean cancelable = false;
    private boolean progressShown = false;
    private boolean verticalButtons = false;
    private boolean negativeBold = false;
    private boolean positiveBold = false;
    /**
     * Each string becomes its own TextView in the body container, in the order it was added.
     */
    private List<String> bodyTexts = new ArrayList<>();
    private List<String> bodyPart2Texts = new ArrayList<>();
    private DialogTextSize textSize = DialogTextSize.NORMAL;

    private ResultListener resultListener;
    /**
     * Set before the listener is notified in dismissWithResult; onDismiss checks it so that a
     * button-driven close is not reported a second time as DISMISS.
     */
    private boolean dismissed;

    /**
     * DISMISS is reported for any close that did not come from one of the three buttons.
     */
    public enum DialogResult {
        DISMISS,
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    public enum DialogTextSize {
        SMALL,
        NORMAL
    }

    public interface ResultListener {
        void onDialogResult(DialogResult result);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView valueView;

        public ItemViewHolder(View view) {
            super(view);

            valueView = view.findViewById(R.id.mary_kay_dialog_list_item_value);
        }

        public void bind(String text) {
            valueView.setText(text);
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * The empty initial list is replaced in the constructor; the adapter keeps a reference to
         * the list it is given.
         */
        protected List<String> items = new ArrayList<>();

        public ItemAdapter(List<String> ingredients) {
            this.items = ingredients;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;

            // Depends on the outer flag, not on which RecyclerView holds the adapter, so with both
            // lists shown the top list also uses the small item layout.
            if (bottomListShown) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mary_kay_dialog_list_item_small, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mary_kay_dialog_list_item, parent, false);
            }

            return new ItemViewHolder(view);
        }
    }

    /**
     * Only SMALL changes the size, reading the dimension in pixels and applying it with
     * COMPLEX_UNIT_PX; NORMAL keeps the size set in the layout.
     */
    private void applyTextSize(TextView text) {
        switch (textSize) {
            case SMALL:
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_med_small));

                break;
            default: // NORMAL
                break;
        }
    }

    public void addBodyText(String text) {
        bodyTexts.add(text);
    }

    public void addBodyPart2Text(String text) {
        bodyPart2Texts.add(text);
    }

    public void setMessageResId(int resId) {
        messageResId = resId;
    }

    public void clearBodyTexts() {
        bodyTexts.clear();
    }

    /**
     * The listener runs before dismiss(), while the fragment is still attached; dismiss() is
     * skipped when there is no fragment manager to remove it from.
     */
    protected void dismissWithResult(DialogResult result) {
        dismissed = true;
        if (resultListener != null) {
            resultListener.onDialogResult(result);
        }
        if (getFragmentManager() != null) {
            dismiss();
        }
    }

    /* Sets the text size used for the dialog button labels.
     */
    public void setTextSize(DialogTextSize size) {
        this.textSize = size;
    }

    /**
     * Only switches the button container to vertical in onCreateView, so it must be called before
     * the view is built.
     */
    public void useVerticalButtons() {
        verticalButtons = true;
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void setCancelableEnabled(boolean enabled) {
        cancelable = enabled;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void makePositiveBold() {
        positiveBold = true;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void showBottomList(boolean show) {
        bottomListShown = show;
    }

    public void setProgressVisible(boolean visible) {
        progressShown = visible;
    }

    public void showTopList(boolean show) {
        topListShown = show;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setListItems(List<String> listItems) {
        this.listItems = listItems;
    }

    /**
     * Same effect as setProgressVisible(true).
     */
    public void showProgress() {
        progressShown = true;
    }

    @Override
    public void onClick(View v) {
        // Only the three button ids map to a result; a click on any other view does nothing.
        // Buttons get this listener only when their text is non-empty.
        switch (v.getId()) {
            case R.id.mary_kay_dialog_button_negative:
                dismissWithResult(DialogResult.NEGATIVE);
                break;
            case R.id.mary_kay_dialog_button_neutral:
                dismissWithResult(DialogResult.NEUTRAL);
                break;
            case R.id.mary_kay_dialog_button_positive:
                dismissWithResult(DialogResult.POSITIVE);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Applied here rather than in the setter, so setCancelableEnabled has effect only before
        // the dialog is created.
        setCancelable(cancelable);
        // Keeps this instance, with its fields and listener, across configuration changes, since
        // none of the configuration is written to a Bundle.
        setRetainInstance(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each optional section below is revealed only when its data is present; otherwise it
        // keeps the visibility given in the layout.
        View root = inflater.inflate(R.layout.mary_kay_dialog_fragment, container, false);

        if (verticalButtons) {
            LinearLayout buttonsContainer = root.findViewById(R.id.mary_kay_dialog_buttons_layout);
            buttonsContainer.setOrientation(LinearLayout.VERTICAL);
        }

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = root.findViewById(R.id.mary_key_dialog_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // Needs both a non-empty list and the flag; a null or empty list leaves the view as laid
        // out, even if the flag is set.
        if (listItems != null && listItems.size() > 0 && topListShown) {
            RecyclerView listView = root.findViewById(R.id.mary_kay_dialog_recyclerview_top);
            listView.setVisibility(View.VISIBLE);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setAdapter(new ItemAdapter(listItems));
        }
        // Part-two texts go into their own container; each gets a new TextView with the DialogBody
        // style and a top margin from dialog__body_part_top_margin.
        if (bodyPart2Texts != null && bodyPart2Texts.size() > 0) {
            LinearLayout bodyContainer = root.findViewById(R.id.mary_kay_dialog_body_container_part2);
            bodyContainer.setVisibility(View.VISIBLE);
            for (String message : bodyPart2Texts) {
                TextView messageView = new TextView(getActivity());
                messageView.setText(message);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog__body_part_top_margin), 0, 0);
                messageView.setLayoutParams(layoutParams);
                TextViewCompat.setTextAppearance(messageView, R.style.DialogBody);
                bodyContainer.addView(messageView);
            }
        }
        // Shares its container with the resource message below, which is added after these strings
        // and so appears last.
        if (bodyTexts != null && bodyTexts.size() > 0) {
            LinearLayout bodyContainer = root.findViewById(R.id.mary_kay_dialog_body_container);
            bodyContainer.setVisibility(View.VISIBLE);
            for (String message : bodyTexts) {
                TextView messageView = new TextView(getActivity());
                messageView.setText(message);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog__body_part_top_margin), 0, 0);
                messageView.setLayoutParams(layoutParams);
                TextViewCompat.setTextAppearance(messageView, R.style.DialogBody);
                bodyContainer.addView(messageView);
            }
        }
        // Zero means unset, because valid resource ids are non-zero; getText keeps any styling
        // stored in the resource.
        if (messageResId > 0) {
            LinearLayout bodyContainer = root.findViewById(R.id.mary_kay_dialog_body_container);
            bodyContainer.setVisibility(View.VISIBLE);
            TextView messageView = new TextView(getActivity());
            messageView.setText(getText(messageResId));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog__body_part_top_margin), 0, 0);
            messageView.setLayoutParams(layoutParams);
            TextViewCompat.setTextAppearance(messageView, R.style.DialogBody);

            bodyContainer.addView(messageView);
        }

        if (listItems != null && listItems.size() > 0 && bottomListShown) {
            RecyclerView listView = root.findViewById(R.id.mary_kay_dialog_recyclerview_bottom);
            listView.setVisibility(View.VISIBLE);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setAdapter(new ItemAdapter(listItems));
        }

        // Each button stays hidden unless its text is non-empty; with no button text, the dialog
        // can close only by cancel, if enabled, or from code.
        if (!TextUtils.isEmpty(neutralText)) {
            View neutralButton = root.findViewById(R.id.mary_kay_dialog_button_neutral);
            neutralButton.setOnClickListener(this);

            TextView text = root.findViewById(R.id.mary_kay_dialog_button_neutral_text);
            text.setText(neutralText);

            applyTextSize(text);

            neutralButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(negativeText)) {
            View negativeButton = root.findViewById(R.id.mary_kay_dialog_button_negative);
            negativeButton.setOnClickListener(this);

            TextView text = root.findViewById(R.id.mary_kay_dialog_button_negative_text);
            text.setText(negativeText);

            applyTextSize(text);

            if (negativeBold) {
                text.setTypeface(text.getTypeface(), Typeface.BOLD_ITALIC);
            }

            negativeButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(positiveText)) {
            View positiveButton = root.findViewById(R.id.mary_kay_dialog_button_positive);
            positiveButton.setOnClickListener(this);

            TextView text = root.findViewById(R.id.mary_kay_dialog_button_positive_text);
            text.setText(positiveText);

            applyTextSize(text);

            if (positiveBold) {
                text.setTypeface(text.getTypeface(), Typeface.BOLD_ITALIC);
            }

            positiveButton.setVisibility(View.VISIBLE);
        }

        // Only reveals the progress view; nothing in this class hides it again.
        if (progressShown) {
            root.findViewById(R.id.dialog_frag_progress_view).setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (!dismissed) {
            dismissWithResult(DialogResult.DISMISS);
        }
    }

}
