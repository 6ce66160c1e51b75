/*
 * Hosts the editor for one customer note, in new-note mode when no note guid arrives and in edit
 * mode otherwise. Each factory covers one case: one carries the customer guid and the previous
 * profile section, the other the customer and note guids. onCreate derives the mode, titles the
 * toolbar to match, and on first creation passes both guids and the section to the note fragment.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.BaseActivity;

public class CustomerNotesCreateActivity extends BaseActivity {

    private static final String TAG = CustomerNotesCreateActivity.class.getSimpleName();
    private String customerGuid;
    private String noteGuid;
    // 1 new note, 2 edit note
    private int editMode;
    /**
     * Profile section from the Intent, or -1 when the Intent came from createIntentWithNote, which
     * does not set it.
     */
    private int previousSection;

    /**
     * New-note entry: no note guid is set, so onCreate picks mode 1.
     */
    public static Intent createIntentWithSection(Context context, String customerGuid, int section) {
        Intent intent = new Intent(context.getApplicationContext(), CustomerNotesCreateActivity.class);
        intent.putExtra("argCustomerGuid", customerGuid);
        intent.putExtra("argPreviousCustomerProfileSection", section);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.base_activity_no_fab;
    }

    /**
     * Edit entry: no section is set, so previousSection falls back to -1.
     */
    public static Intent createIntentWithNote(Context context, String customerGuid,
            String noteGuid) {

        Intent intent = new Intent(context.getApplicationContext(), CustomerNotesCreateActivity.class);
        intent.putExtra("argCustomerGuid", customerGuid);
        intent.putExtra("argNoteGuid", noteGuid);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        noteGuid = getIntent().getStringExtra("argNoteGuid");
        customerGuid = getIntent().getStringExtra("argCustomerGuid");
        previousSection = getIntent().getIntExtra("argPreviousCustomerProfileSection", -1);

        // TextUtils.isEmpty treats both null and an empty string as absent, so either gives mode
        // 1, and any non-empty guid gives mode 2.
        if (TextUtils.isEmpty(noteGuid)) {
            editMode = 1;
        } else {
            editMode = 2;
        }

        Toolbar toolbar = findViewById(R.id.tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // Title and header changes run only when both the toolbar view and the support action bar
        // exist.
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            TextView textView = toolbar.findViewById(R.id.tool_bar_title);
            if (editMode == 1) {
                textView.setText(getResources().getString(R.string.customer_note_new_note_page_title));
            }else {
                textView.setText(getResources().getString(R.string.customer_note_edit_note_page_title));
            }
            textView.setVisibility(View.VISIBLE);
            ImageView mylHeaderLogo = toolbar.findViewById(R.id.tool_bar_logo);
            mylHeaderLogo.setVisibility(View.GONE);
            TextView helloHeader = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloHeader.setVisibility(View.GONE);
        }

        // The fragment receives the note guid as read, which is null when the Intent came from
        // createIntentWithSection.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().
                    add(R.id.content_frame, CustomerNoteCreateFragment.newInstance(noteGuid, customerGuid, previousSection),
                            "customerNotesCreateFragment").commit();
        }
    }
}
