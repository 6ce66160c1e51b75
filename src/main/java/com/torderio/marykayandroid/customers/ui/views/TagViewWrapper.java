/*
 * A single tag view that shows its label, shortened when long, and a remove control that reports
 * clicks to the ViewClickListener set with setRemover. The neededToBeRemoved flag lets a container
 * mark the view during removal and delete it later.
 */
package com.torderio.marykayandroid.customers.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.ViewClickListener;

import com.torderio.marykayandroid.R;

public class TagViewWrapper extends LinearLayout {

    private ViewClickListener remover;

    private String tagText;

    private boolean tagEditable;

    private boolean neededToBeRemoved = false;

    public TagViewWrapper(Context context, String tag, boolean tagEditable) {
        super(context);
        tagText = tag;
        this.tagEditable = tagEditable;
        initViews();
    }

    private void initViews() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tag_view, this, true);
        TextView tv = (TextView) findViewById(R.id.tag_text);
        // For example, a 45-character label shows its first 40 characters followed by "...", while
        // a 40-character one is shown whole. tagText itself stays complete.
        String tagTextShort = tagText.length() > 40 ? tagText.substring(0, 40) + "..." : tagText;
        tv.setText(tagTextShort);
        View tagX = findViewById(R.id.tag_x);
        // When tagEditable is true, the remove control is hidden and gets no handler. Otherwise
        // remover must be set before the control is clicked.
        if (tagEditable) {
            tagX.setVisibility(GONE);
        } else {
            tagX.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    remover.onViewClick(TagViewWrapper.this);
                }
            });
        }
    }

    public void setRemover(ViewClickListener remover) {
        this.remover = remover;
    }

    public boolean isNeededToBeRemoved() {
        return neededToBeRemoved;
    }

    public String getTagText() {
        return tagText;
    }

    public void setNeededToBeRemoved(boolean neededToBeRemoved) {
        this.neededToBeRemoved = neededToBeRemoved;
    }
}
