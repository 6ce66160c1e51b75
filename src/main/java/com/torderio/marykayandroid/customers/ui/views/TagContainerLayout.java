/*
 * Lays out tags as rows of horizontal LinearLayouts, each row a child of this container. setTags
 * stores a copy of the list and starts a chain: addTag measures one tag and places it in the first
 * row with room, or in a new row. focusNextTag then adds the following tag from the stored list
 * until the end, when the TagListener hears onTagsEmptied. Clicking a tag's remove control reports
 * its label through onTagAdded and removes it via removeTagAt, which pulls the first tag of each
 * following row up when it fits.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.db.tag.models.Tag;
import app.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends LinearLayout implements ViewClickListener {

    public interface TagListener {
        void onTagAdded(Tag tag);
        void onTagsEmptied();
    }

    /**
     * Source list for the addTag chain. It must be set by setTags before addTag runs, since
     * focusNextTag indexes it.
     */
    private List<Tag> tags;
    private TagListener listener;

    private boolean tagEditable = false;
    public TagContainerLayout(Context context) {
        super(context);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Finds the tag's position and adds the one after it. For tags [A, B, C], laying out A adds B,
     * and after C the index is 3, equal to the size, so the listener is told and focus returns to
     * the container. A tag missing from the list gives indexOf -1, so index 0, which also ends the
     * chain.
     */
    private void focusNextTag(Tag tag) {
        int index = tags.indexOf(tag);
        index += 1;
        if (index > 0 && index < tags.size()) {
            addTag(tags.get(index));
        } else {
            if (listener != null) {
                listener.onTagsEmptied();
            }
            requestFocus();
        }
    }

    /**
     * Remove tag and move overflowed tags into next row
     */
    private void removeTagAt(int rowPos, int childPos) {
        // The row count is taken before any removal. The first pass below never removes views, so
        // indexes stay valid there.
        final int rowCount = getChildCount();

        //Remove the tag specified by the input parameters.
        TagViewWrapper tv = (TagViewWrapper)((LinearLayout)getChildAt(rowPos)).getChildAt(childPos);
        // Only marks the tag. Actual removal waits for the final pass, so the width sums below can
        // skip it.
        tv.setNeededToBeRemoved(true);

        //Iterate over all of the tags in this row. For the later rows, 
        // determine whether there is enough room to move the next overflowed tag into this row.
        for (int i = rowPos; i < rowCount - 1; i++) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            int tagCount = ll.getChildCount();
            // Free space starts as the row width and loses the width of every tag that stays. For
            // example, a 600px row with tags of 200, 150 (marked) and 200 leaves 200px free.
            int currentRowWidth = ll.getWidth();
            for (int j = 0; j < tagCount; j++) {
                TagViewWrapper outgoingTag = (TagViewWrapper) ll.getChildAt(j);
                if (!outgoingTag.isNeededToBeRemoved()) {
                    currentRowWidth = currentRowWidth - outgoingTag.getWidth();
                } else {
                    outgoingTag.setNeededToBeRemoved(true);
                }
            }
            TagViewWrapper newTag = (TagViewWrapper) ((LinearLayout) getChildAt(i + 1)).getChildAt(0);
            // Only the first tag of the next row is considered, so at most one tag moves up per
            // row. A 180px tag fits in 200px of free space: it is marked in its old row and a
            // fresh copy with the same text is appended here, because the original view still
            // belongs to the next row until the last pass.
            if (newTag.getWidth() < currentRowWidth) {
                newTag.setNeededToBeRemoved(true);
                TagViewWrapper addedTag =
                        new TagViewWrapper(getContext(), newTag.getTagText(), tagEditable);
                addedTag.setRemover(this);
                ll.addView(addedTag);
            }
        }

        //Remove the marked tags and any rows left empty
        for (int i = rowCount - 1; i >= 0; i--) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            int tagCount = ll.getChildCount();
            for (int j = tagCount - 1; j >= 0; j--) {
                TagViewWrapper outgoingTag = (TagViewWrapper) ll.getChildAt(j);
                if (outgoingTag.isNeededToBeRemoved()) {
                    ll.removeView(outgoingTag);
                    if (ll.getChildCount() == 0) {
                        removeView(ll);
                    }
                }
            }
        }
    }

    @Override
    public void onViewClick(View view) {
        // The listener is told before removal, receiving a new Tag that carries only the clicked
        // view's full label.
        if (listener != null && view instanceof TagViewWrapper) {
            Tag tag = new Tag();
            tag.setLabel(((TagViewWrapper)view).getTagText());
            listener.onTagAdded(tag);
        }
        final int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            int tagCount = ll.getChildCount();
            for (int j = 0; j < tagCount; j++) {
                if (view.equals(ll.getChildAt(j))) {
                    // Returns after the first match, so one position is removed per click. A view
                    // found in no row removes nothing.
                    removeTagAt(i, j);
                    return;
                }
            }
        }
    }

    /**
     * Adds a tag into our container.
     */
    public void addTag(final Tag tag) {
        // This first view is only a probe. Added directly to the container at wrap-content size,
        // it gets a real width on the next layout pass, and the listener then detaches itself so
        // it runs once.
        final TagViewWrapper tagView = new TagViewWrapper(getContext(), tag.getLabel(), tagEditable);
        //Measures the added view and adjusts the layout accordingly
        tagView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tagView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int widthInPixels = tagView.getWidth();
                        // The probe is a direct child of the container rather than of a row, so it
                        // is removed and a new view is placed into a row instead.
                        removeView(tagView);
                        TagViewWrapper updatedTagView =
                                new TagViewWrapper(getContext(), tag.getLabel(), tagEditable);
                        updatedTagView.setRemover(TagContainerLayout.this);
                        updatedTagView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams. WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        //Num elements in container
                        int countChildren = getChildCount();
                        if (countChildren == 0) { //Starting off fresh
                            LinearLayout row = new LinearLayout(getContext());
                            row.setOrientation(HORIZONTAL);
                            updatedTagView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams. WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            row.addView(updatedTagView);
                            addView(row);
                            focusNextTag(tag);
                            return;
                        }
                        //Check if there is space for the element to fit in an existing row or if it needs to be added to a new row
                        for (int i = 0; i < countChildren; i++) {
                            LinearLayout ll = (LinearLayout) getChildAt(i);
                            int rowSpaceUsed = 0;
                            int rowChildCount = ll.getChildCount();
                            for (int j = 0; j < rowChildCount; j++) {
                                rowSpaceUsed += ll.getChildAt(j).getWidth();
                            }
                            // For example, a 600px row holding tags of 200 and 250 has 150 free. A
                            // 120px tag goes here, but a 150px one does not, because the test is
                            // strictly less than.
                            int availableRowSpace = ll.getWidth() - rowSpaceUsed;
                            if (widthInPixels < availableRowSpace) {
                                updatedTagView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams. WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                ll.addView(updatedTagView);
                                focusNextTag(tag);
                                return;
                            }
                        }
                        //The element didnt fit in any of the previous rows. Need to make a new row for this element
                        LinearLayout ll1 = new LinearLayout(getContext());
                        ll1.setOrientation(HORIZONTAL);
                        ll1.addView(updatedTagView);
                        addView(ll1);
                        // Placing this tag triggers the next one in the chain, and each new tag
                        // waits for its own layout pass to be measured.
                        focusNextTag(tag);
                    }
                });

        tagView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams. WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(tagView);
    }

    /**
     * Takes input, clears existing tags, and adds the input list's tags to the container.
     */
    public void setTags(List<Tag> newTags) {
        // Clears every row, then copies newTags, so later changes to the caller's list do not
        // alter the chain. An empty list leaves the container empty without calling onTagsEmptied.
        removeAllViews();
        tags = new ArrayList<>();
        for (Tag tag : newTags) {
            tags.add(tag);
        }
        if (tags.size() > 0) {
            addTag(tags.get(0));
        }
    }

    /**
     * @return all the tags as strings
     */
    public ArrayList<String> getTags() {
        // Labels come from the tag views, so they are full texts rather than the shortened
        // display, and they include only tags laid out so far.
        ArrayList<String> tags = new ArrayList<>();
        final int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            int tagCount = ll.getChildCount();
            for (int j = 0; j < tagCount; j++) {
                TagViewWrapper tv = (TagViewWrapper) ll.getChildAt(j);
                tags.add(tv.getTagText());
            }
        }
        return tags;
    }

    /**
     * Sets whether tag views created from now on hide their remove button.
     */
    public void setTagEditable(boolean tagEditable) {
        this.tagEditable = tagEditable;
    }

    public void setListener(TagListener listener) {
        this.listener = listener;
    }
}
