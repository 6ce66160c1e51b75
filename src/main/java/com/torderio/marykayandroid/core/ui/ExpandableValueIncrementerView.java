/*
 * Counter widget that shows an integer total. Tapping the total expands it into minus and plus
 * buttons, and in order mode it collapses again 2.2 seconds after the last tap. Every change goes
 * through setTotal, which clamps to the minimum value and refreshes the text; increment, decrement
 * and setManually then report the new total to the IncrementListener with the id and tag given in
 * setListener. Expansion drives a background transition, button visibility and a text color
 * animation. These are undone by the delayed collapse runnable or by collapse(). Only the total
 * survives an instance-state save and restore.
 */
package com.torderio.marykayandroid.core.ui;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;

/**
 * Custom view that manages updating a total value either through expansion (allowing decrement
 * of the total) or through direct user call (automatic value increment).
 */
public class ExpandableValueIncrementerView extends LinearLayout {
    private Context context;
    private boolean changed = true;
    private int total = 0;
    private int minValue = 0;
    private ImageView decrementView;
    private ImageView incrementView;
    private TextView totalView;
    /**
     * expand() acts only from CLOSED, so repeated taps on the total while expanded fire no further
     * expansion callbacks.
     */
    private ExpansionState expansionState = ExpansionState.CLOSED;
    /**
     * ORDER shows the total and counts locally. PREORDER hides the total and turns the plus button
     * into a preorder request.
     */
    private DisplayState displayState = DisplayState.ORDER;
    /**
     * When false, a tap on the total still reports onExpansionChanged(true, ...) to the listener
     * but leaves the view closed.
     */
    private boolean expansionEnabled = true;
    private String listenerId;
    private String listenerTag;
    private IncrementListener listener;
    /**
     * One handler is shared by the three child views and dispatched on view id.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A disabled widget ignores taps entirely, including the collapse scheduling below.
            if (!isEnabled()) return;
            switch (v.getId()) {
                case R.id.item_total:
                    expand();
                    break;
                case R.id.decrement_value:
                    decrement(1);
                    break;
                case R.id.increment_value:
                    if (displayState == DisplayState.ORDER) {
                        increment(1);
                    } else {
                        // In PREORDER the plus button asks the listener for a preorder instead of
                        // changing the total.
                        listener.onPreorderRequested(
                                listenerId,
                                listenerTag
                        );
                    }
                    break;
            }
            // In order mode every handled tap restarts the collapse timer, so the buttons stay
            // open while the user keeps tapping.
            if (displayState == DisplayState.ORDER) {
                scheduleCollapse();
            }
        }
    };
    /**
     * The listener hears of the collapse first, with the total as it stands when the timer fires.
     */
    private Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onExpansionChanged(
                        false,
                        getTotal(),
                        listenerId,
                        listenerTag
                );
            }
            // The state can be CLOSED here. For example, a tap on the total with expansion
            // disabled still schedules this runnable without expanding.
            boolean wasExpanded = expansionState == ExpansionState.EXPANDED;
            expansionState = ExpansionState.CLOSED;
            StateListDrawable background = (StateListDrawable) getBackground();
            // The selector's current drawable depends on view state and may not be a
            // TransitionDrawable. Only a transition that expand() started is reversed.
            if (wasExpanded && background.getCurrent() instanceof TransitionDrawable) {
                TransitionDrawable currentDrawable = (TransitionDrawable) background.getCurrent();
                currentDrawable.reverseTransition(200);
            }
            decrementView.setVisibility(GONE);
            incrementView.setVisibility(GONE);
            animateTextColor(ContextCompat.getColor(context, R.color.mk_pink01));
        }
    };

    public ExpandableValueIncrementerView(Context context) {
        super(context);
        setupView(context);
    }

    public ExpandableValueIncrementerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public ExpandableValueIncrementerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);

    }

    /**
     * Animates the total's text color from its current color to toColor over 200 ms. ArgbEvaluator
     * blends each color channel separately, which a plain int evaluation of the packed value would
     * not.
     */
    private void animateTextColor(int toColor) {
        // This Property lets ObjectAnimator read and write the TextView color through explicit get
        // and set methods.
        Property<TextView, Integer> textColor = new Property<TextView, Integer>(int.class, "textColor") {
            @Override
            public Integer get(TextView object) {
                return object.getCurrentTextColor();
            }

            @Override
            public void set(TextView object, Integer value) {
                object.setTextColor(value);
            }
        };
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(totalView, textColor, toColor);
        objectAnimator.setDuration(200);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setInterpolator(new DecelerateInterpolator(2f));
        objectAnimator.start();
    }

    private void scheduleCollapse() {
        // Removing any pending run first turns this into a restart and leaves at most one collapse
        // queued.
        removeCallbacks(collapseRunnable);
        postDelayed(
                collapseRunnable,
                2200
        );
    }

    private void refreshText() {
        totalView.setText(String.valueOf(total));
    }

    private void setupView(Context context) {
        // Only the application context is kept. It serves the color lookups in the animations.
        this.context = context.getApplicationContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the children straight into this LinearLayout, so the findViewById calls below
        // resolve against it.
        inflater.inflate(R.layout.expandable_incremental_view, this, true);
        setBackground(ContextCompat.getDrawable(context, R.drawable.expandable_incrementer_bg_selector));
        // Animates the buttons appearing and disappearing as their visibility toggles.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(200);
        setLayoutTransition(transition);
        decrementView = findViewById(R.id.decrement_value);
        incrementView = findViewById(R.id.increment_value);
        totalView = findViewById(R.id.item_total);
        totalView.setOnClickListener(clickListener);
        decrementView.setOnClickListener(clickListener);
        incrementView.setOnClickListener(clickListener);

        totalView.getKeyListener();
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public String getListenerId() {
        return listenerId;
    }

    public int getTotal() {
        return total;
    }

    /**
     * The result is clamped by setTotal. With minValue 0 and total 0, decrement(1) leaves 0 and
     * still notifies the listener with 0.
     */
    public void decrement(int number) {
        changed = true;
        setTotal(getTotal() - number);
        if (listener != null) {
            listener.onTotalChanged(listenerId, listenerTag, getTotal());
        }
    }

    public void expand() {
        switch (expansionState) {
            case CLOSED:
                if (listener != null) {
                    listener.onExpansionChanged(true, getTotal(), listenerId, listenerTag);
                }
                if (expansionEnabled) {
                    expansionState = ExpansionState.EXPANDED;
                    // The selector's current drawable is cast to TransitionDrawable without a
                    // check, so the background must be in a state whose drawable is a
                    // TransitionDrawable when the view expands.
                    TransitionDrawable currentDrawable =
                            (TransitionDrawable) ((StateListDrawable) getBackground()).getCurrent();
                    currentDrawable.startTransition(200);
                    decrementView.setVisibility(VISIBLE);
                    incrementView.setVisibility(VISIBLE);
                    animateTextColor(ContextCompat.getColor(context, R.color.mk_black));
                }
                break;
            case EXPANDED:
                break;
        }
    }

    /**
     * No upper limit is applied; only setTotal's minimum clamp is enforced.
     */
    public void increment(int number) {
        changed = true;
        setTotal(getTotal() + number);
        if (listener != null) {
            listener.onTotalChanged(listenerId, listenerTag, getTotal());
        }
    }

    /**
     * Closes at once. It cancels a pending timed collapse, snaps the background back with
     * resetTransition instead of animating, and does not notify the listener, unlike the timed
     * path.
     */
    public void collapse() {
        removeCallbacks(collapseRunnable);
        expansionState = ExpansionState.CLOSED;
        StateListDrawable background = (StateListDrawable) getBackground();
        if (background.getCurrent() instanceof TransitionDrawable) {
            TransitionDrawable currentDrawable = (TransitionDrawable) background.getCurrent();
            currentDrawable.resetTransition();
        }
        decrementView.setVisibility(GONE);
        incrementView.setVisibility(GONE);
        animateTextColor(ContextCompat.getColor(context, R.color.mk_pink01));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending collapse so it cannot run after the view has left its window.
        removeCallbacks(collapseRunnable);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Uses setTotal rather than setManually, so restoring updates the text without a
            // listener callback. The minValue set at restore time applies.
            setTotal(ss.getTotal0());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent's state so onRestoreInstanceState can unwrap it again.
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.setTotal0(getTotal());
        return savedState;
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        // The padding is read in pixels. In PREORDER the plus button is the only child shown and
        // is padded on all four sides; in ORDER its left padding is zero.
        int padding = (int) getResources().getDimension(R.dimen.expandable_value_plus_minus_padding);
        switch (this.displayState) {
            case ORDER:
                totalView.setVisibility(VISIBLE);
                decrementView.setVisibility(GONE);
                incrementView.setVisibility(GONE);
                incrementView.setPadding(0, padding, padding, padding);
                break;
            case PREORDER:
                totalView.setVisibility(GONE);
                decrementView.setVisibility(GONE);
                incrementView.setVisibility(VISIBLE);
                incrementView.setPadding(padding, padding, padding, padding);
                break;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled shows mk_pink01 text and disabled shows mk_black. The click listener ignores
        // taps while the view is disabled.
        if (enabled) {
            animateTextColor(ContextCompat.getColor(context, R.color.mk_pink01));
        } else {
            animateTextColor(ContextCompat.getColor(context, R.color.mk_black));
        }
    }

    public void setExpansionEnabled(boolean expansionEnabled) {
        this.expansionEnabled = expansionEnabled;
    }

    /**
     * The id and tag are passed back unchanged in every listener callback, so one listener can
     * serve many instances.
     */
    public void setListener(IncrementListener listener, String id, String tag) {
        listenerId = id;
        listenerTag = tag;
        this.listener = listener;
    }

    /**
     * Same as setTotal, plus a report of the possibly clamped result to the listener.
     */
    public void setManually(final int newValue) {
        setTotal(newValue);
        if (listener != null) {
            listener.onTotalChanged(listenerId, listenerTag, getTotal());
        }
    }

    /**
     * Takes effect only on the next setTotal; the current total is not clamped again.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * Values below minValue are raised to it, so with minValue 1, setTotal(-3) stores 1. This
     * method alone does not notify the listener.
     */
    public void setTotal(int number) {
        if (number < minValue) {
            total = minValue;
        } else {
            total = number;
        }
        refreshText();
    }

    public interface IncrementListener {
        void onExpansionChanged(boolean expanded, int total, String id, String tag);

        void onPreorderRequested(String id, String tag);

        void onTotalChanged(String id, String tag, int total);
    }

    private enum ExpansionState {
        EXPANDED, CLOSED
    }

    public enum DisplayState {
        PREORDER, ORDER
    }

    /**
     * Carries only the total across save and restore, written after the parent's state.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int total;

        public int getTotal0() {
            return total;
        }

        public void setTotal0(int total) {
            this.total = total;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            super.writeToParcel(out, i);
            out.writeInt(getTotal0());
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the order writeToParcel wrote them: the parent's state first,
         * then the total.
         */
        private SavedState(Parcel in) {
            super(in);
            this.setTotal0(in.readInt());
        }
    }
}
