/*
 * Hosts BubbleView full-screen and saves its bubbles through AgentHub tasks. A load marks the
 * slots with no stored text as "+" and then merges the stored rows into the view. A single save
 * tries an update and inserts only when no row was updated. A submit saves the bubbles one after
 * another, then deletes the non-recurring rows and closes. While the tutorial is open the view is
 * paused.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import app.prefs.AppPreferences;
import app.teltetix.task.AddItemTask;
import app.teltetix.task.DeleteBubbleTask;
import app.teltetix.task.DeleteNonRecurringTask;
import app.teltetix.task.LoadAllTask;
import app.teltetix.task.UpdateItemTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;
import com.torderio.marykayandroid.teltetix.model.Bubble;

/**
 * The six things board. BubbleView draws the stored bubbles; creating, editing, finishing and
 * deleting one is saved at once. Leaving the board drops every bubble that is neither recurring
 * nor kept once.
 */
public class TelteTixActivity extends BaseActivity implements BubbleView.BubbleListener,
        BubbleCreationFragment.BubbleCreationListener, BubbleSelectionFragment.BubbleSelectionListener,
        TutorialFragment.TutorialListener {

    /**
     * Created in onCreate. Other methods read its bubbles list, which may be null and is checked
     * before use.
     */
    BubbleView bubbleView;

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added at index 0 so it is drawn beneath any fragment later placed in content_frame, such
        // as the tutorial.
        bubbleView = new BubbleView(this);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(bubbleView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tutorial is added only on a fresh start, because a restored back stack already
        // brings it back. Putting it on the back stack lets Back remove it first.
        if (savedInstanceState == null && AppPreferences.isShowTutorial(this)) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, TutorialFragment.newInstance())
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment on the back stack is popped first. With no bubbles there is nothing to reset,
        // so Back leaves as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || bubbleView.bubbles == null) {
            super.onBackPressed();
        } else {
            // Otherwise Back does not close the board; it hands over to the view's reset
            // confirmation.
            bubbleView.confirmReset();
        }
    }

    /**
     * Slots with no stored text become "+" slots; the stored bubbles fill the others.
     */
    @Override
    public void loadBubbles(final boolean flat) {
        // Returns without loading when the view has no slots to merge into.
        if (bubbleView.bubbles == null) {
            return;
        }
        // Runs LoadAllTask with this activity as the tag. The success callback receives the stored
        // bubbles.
        AgentHub.prepareWithTag(this, new LoadAllTask()).onSuccess(new SimpleCallback<List<Bubble>, Void>() {
            @Override
            public void onResult(String key, List<Bubble> stored) {
                for (Bubble slot : bubbleView.bubbles) {
                    boolean found = false;
                    for (Bubble bubble : stored) {
                        // A slot counts as filled only when some row has its id and non-empty
                        // text. |= keeps scanning every row, so duplicate rows are harmless. For
                        // example, a row with id 3 and text "" still leaves slot 3 as a "+".
                        found |= bubble.bubbleId == slot.bubbleId && bubble.text != null && !bubble.text.isEmpty();
                    }
                    if (!found) {
                        bubbleView.markAsPlus(slot.bubbleId);
                    }
                }
                // Runs after the "+" marks, so the merge works on slots that are already reset;
                // flat is passed through unchanged.
                bubbleView.mergeBubbles(stored, flat);
            }
        }).build();
    }

    @Override
    public void notifyChanged(boolean flat) {
        // Rebuilds the options menu so it matches the changed bubbles.
        invalidateOptionsMenu();
    }

    /**
     * Saves the bubbles (the kept ones carry the pinned flag), then leaves the board.
     */
    @Override
    public void submitBubbles(List<Bubble> bubbles) {
        // Works on a copy so that changes to the caller's list cannot shift the indexes
        // saveInOrder walks.
        saveInOrder(new ArrayList<>(bubbles), 0);
    }

    /**
     * Each save's completion starts the next one, so saves run one at a time in list order.
     * onFinish runs only after the last save. With three bubbles the order is index 0, 1, 2, then
     * onFinish at index 3; an empty list goes straight to onFinish.
     */
    private void saveInOrder(final List<Bubble> bubbles, final int index) {
        if (index == bubbles.size()) {
            onFinish();
            return;
        }
        saveBubble(bubbles.get(index), new Runnable() {
            @Override
            public void run() {
                saveInOrder(bubbles, index + 1);
            }
        });
    }

    @Override
    public void onFinish() {
        // Closes the activity only from the success callback of the non-recurring delete.
        AgentHub.prepareWithTag(this, new DeleteNonRecurringTask()).onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String key, Boolean deleted) {
                finish();
            }
        }).build();
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void saveBubble(Bubble bubble) {
        // A single save with no follow-up step.
        saveBubble(bubble, null);
    }

    /**
     * Updates the stored row of this bubble id, or inserts one when there is none.
     */
    private void saveBubble(final Bubble bubble, final Runnable then) {
        // The update comes first. TRUE means an existing row changed and the chain moves on; FALSE
        // or null (Boolean.TRUE.equals handles null) falls back to inserting.
        AgentHub.prepareWithTag(this, new UpdateItemTask(bubble)).onSuccess(new SimpleCallback<Boolean, Void>() {
            @Override
            public void onResult(String key, Boolean updated) {
                if (Boolean.TRUE.equals(updated)) {
                    if (then != null) {
                        then.run();
                    }
                    return;
                }
                // Inserts with the application context rather than the activity. The chain then
                // continues whatever the add returned.
                AgentHub.prepareWithTag(TelteTixActivity.this, new AddItemTask(getApplicationContext(), bubble))
                        .onSuccess(new SimpleCallback<Boolean, Void>() {
                            @Override
                            public void onResult(String key, Boolean added) {
                                if (then != null) {
                                    then.run();
                                }
                            }
                        }).build();
            }
        }).build();
    }

    @Override
    public void deleteBubble(Bubble bubble) {
        // Deletes the stored row by id; no success callback is attached.
        AgentHub.prepareWithTag(this, new DeleteBubbleTask(bubble.bubbleId)).build();
    }

    @Override
    public void onBubbleCreated(Bubble b, boolean alreadyExists) {
        // Creation and update both push the bubble into the view with the same true flag, and
        // alreadyExists is not used.
        bubbleView.syncBubbleState(b, true);
    }

    @Override
    public void onBubbleUpdated(Bubble b) {
        bubbleView.syncBubbleState(b, true);
    }

    @Override
    public void onBubbleDeleted(int bubbleId) {
        // Turns the deleted bubble's slot back into an empty "+" slot.
        bubbleView.markAsPlus(bubbleId);
    }

    @Override
    public void setTutorialActive(boolean active) {
        // Pauses the view while the tutorial shows and resumes it when the tutorial closes.
        if (active) {
            bubbleView.pause();
        } else {
            bubbleView.resume();
        }
    }
}
