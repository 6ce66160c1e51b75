package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.torderio.marykayandroid.R;

import java.util.Date;
import java.util.UUID;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.Customer;
import app.data.note.model.Note;
import app.sync.task.ProductFetchTask;
import app.sync.task.ProductUpdateTask;
import app.sync.task.SingleProductUpdateTask;

/**
 * Allows the user to create a new note or edit an existing one.
 */
public class CustomerNoteCreateFragment extends CustomerBaseFragment  {

    private static final String TAG51 = CustomerNoteCreateFragment.class.getSimpleName();

  	/**
  	 * Cache keys for the background save and delete tasks. onActivityCreated uses them to pick up
  	 * a result that finished while the fragment was being recreated.
  	 */
  	private static final String insertAuthAction = CustomerNoteCreateFragment.class.getCanonicalName()+".insertOneTimeAuthentication";

  	private static final String deleteAuthAction = CustomerNoteCreateFragment.class.getCanonicalName()+".deleteOneTimeAuthentication";

    private static final String argNoteGuid = "argNoteGuid";
    private static final String argCustomerGuid = "argCustomerGuid";
    private static final String argPreviousProfileSection = "argPreviousProfileSection";

    /**
     * The mode is decided in onCreate: a null or empty note guid means create, anything else means
     * edit.
     */
    private static int MODE_CREATE = 1;
    private static int MODE_EDIT = 2;
    private int mode;

    // whether a result has already been set on the activity
    private boolean saved = false;

    // the note currently being edited
    private Note note;

    // the guid of the note currently being edited
    private String noteGuid;

    // the guid of the customer that this note belongs to
    private String customerGuid;

    // for tracking which section the user came from, we can go back to it
    private int previousProfileSection;

    private TextView dateView;
    private EditText contentEditText;
    private String originalContent = "";
    private MenuItem doneMenuItem;
    private TextView nameView;
    private TextView initialsView;
    
    /**
     * Returns a new instance of this fragment for creating or editing a note.
     *
     * @param noteGuid The guid of the note to edit, or empty if this is a new note
     * @param customerGuid The guid of the customer that this note belongs to
     * @param prevSection The customer profile section that came before this note in the back stack
     *
     * @return a new instance with the attributes specified.
     */
    public static CustomerNoteCreateFragment newInstance(String noteGuid, String customerGuid, int prevSection) {
        Bundle args = new Bundle();
        args.putString(argNoteGuid, noteGuid);
        args.putString(argCustomerGuid, customerGuid);
        args.putInt(argPreviousProfileSection, prevSection);
        CustomerNoteCreateFragment cncf = new CustomerNoteCreateFragment();
        cncf.setArguments(args);
        return cncf;
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    getAppSettings().trackState("EditNote");
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    if (getArguments() != null) {
        noteGuid = (String) getArguments().get(argNoteGuid);
        if (TextUtils.isEmpty(noteGuid)){
            mode = MODE_CREATE;
        } else {
            mode = MODE_EDIT;
        }
        customerGuid = (String) getArguments().get(argCustomerGuid);
        previousProfileSection = getArguments().getInt(argPreviousProfileSection);
    }


  }


  //	Callback responsible for executing one-time  authentication-protected sync task across orientation. (for delete)
  Callback<Boolean, Void> deleteAuthCallback = new SimpleCallback<Boolean, Void>() {
    @Override public void onCompletion(String key, Boolean result) {
      // unregister on completion event
      AgentHub.setDefaultKey(deleteAuthAction);
      hideKeyboard();
      // Only a successful delete navigates away; on false the screen stays open.
      if (result == true) {
        if (host != null) {
          // After a successful save or delete the host is sent 7, whereas cancel sends
          // previousProfileSection.
          host.onItemSelected(7);
        } else {
          getActivity().onBackPressed();
        }
      }
    }
  };


	//	Callback responsible for executing one-time  authentication-protected sync task across orientation. (for insert)
	Callback<Boolean, Void> insertAuthCallback = new SimpleCallback<Boolean, Void>() {
		@Override public void onCompletion(String key, Boolean result) {
			// unregister on completion event
			AgentHub.setDefaultKey(insertAuthAction);
			hideKeyboard();
      // The result code is set before checking success, so the activity gets RESULT_FIRST_USER
      // even when the save reports false.
      finishWithResult(Activity.RESULT_FIRST_USER);
			if (result == true) {
        if (host != null) {
          host.onItemSelected(7);
        } else {
          getActivity().onBackPressed();
        }
      }
		}
	};

  private Callback<Note, Void> noteCallback = new SimpleCallback<Note, Void>(){
    @Override
    public void onCompletion(String key, Note result) {
      if(result != null){
        note = result;
        // originalContent is the baseline the text watcher compares against to enable Done.
        originalContent = note.getContent();

        dateView.setText(note.getNoteDateText());
        contentEditText.setText(note.getContent());
        // Places the cursor at the end of the loaded text.
        contentEditText.setSelection(contentEditText.length());
        contentEditText.requestFocus();
        toggleKeyboard();
      }

    }
  };

  /**
   * Asks the user to confirm the delete; the note is deleted in the background
   * if the positive button is selected.
   */
  private void showDeleteConfirmDialog(){
      new AlertDialog.Builder(getActivity())
              .setMessage(R.string.customer_note_delete_confirm_msg)
              .setPositiveButton(getString(R.string.customer_note_delete_confirm_button),
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              ExecutionBuilder builder = AgentHub.prepareWithTag(CustomerNoteCreateFragment.this, new ProductUpdateTask(
                                        getActivity(), noteGuid) );
                              builder.onSuccess( deleteAuthCallback );
                              builder.setCacheKey( deleteAuthAction );
                              // The result is cached under deleteAuthAction so it survives
                              // recreation of the fragment.
                              builder.setCacheable( true );
                              builder.build();
                          }
                      })
              .setNegativeButton(getString(R.string.customer_note_delete_cancel_button), null)
              .show();
  }

  private void hideKeyboard() {
    if(contentEditText != null){
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }
  }

  private void loadNote() {

      ExecutionBuilder builder = AgentHub.prepareWithTag(this, new ProductFetchTask(getActivity().getApplicationContext(), noteGuid));
      builder.onSuccess(noteCallback);
      builder.setCacheable(true);
      builder.build();
  }

  /**
   * Saves the note. A new note or a note with changed content is marked for push
   * and saved in the background; otherwise the screen is simply closed.
   */
  private void saveNote() {
    Note note;
    // push status 1 marks a new note, 2 a changed one
    if (mode == MODE_CREATE) {
      note = new Note();
      note.setNoteGuid(UUID.randomUUID().toString());
      note.setCustomerGuid(customerGuid);

      // set the default date value
      note.setNoteDate2(System.currentTimeMillis());
      note.setPushStatus(1);
    } else {
      if (this.note == null) {
        return;
      }
      note = this.note;
      // Only the trimmed text is compared, so whitespace-only edits do not mark the note changed.
      // A loaded note that already has push status 1 or 2 is saved again even when its text is
      // unchanged. A new note not yet pushed keeps status 1, so the push still creates it.
      if (note.getPushStatus() != 1 && !note.getContent().equals(contentEditText.getText().toString().trim())) {
        note.setPushStatus(2);
      }
    }

    if (note.getPushStatus() == 1 || note.getPushStatus() == 2) {

      // The stored content is always trimmed, and the author is reset to the current user on every
      // save.
      note.setLastModified(System.currentTimeMillis());
      note.setContent(contentEditText.getText().toString().trim());
      note.setAuthorGuid(getSyncRepository().getAuthorGuid());

      ExecutionBuilder builder = AgentHub.prepareWithTag(CustomerNoteCreateFragment.this, new SingleProductUpdateTask(note) );
      builder.onSuccess( insertAuthCallback );
      builder.setCacheKey( insertAuthAction );
      builder.setCacheable( true );
      builder.build();

    } else {

      // make sure keyboard is hidden
      hideKeyboard();
      finishWithResult(Activity.RESULT_FIRST_USER);
      if (host != null) {
        host.onItemSelected(7);
      } else {
        // Only with no host, in create mode, and with previousProfileSection -1, is the notes list
        // opened before this activity finishes.
        if ( previousProfileSection != -1 || mode!=MODE_CREATE ) {
          //nothing to do
        } else {
          Intent intent = CustomerNotesActivity.createIntent( getActivity(), customerGuid );
          getActivity().startActivity( intent );
        }
        getActivity().finish();
      }

    }


  }

  /**
   * Notifies the listening parent activity container that we are done, so it can always
   * finish() the parent activity container in the correct result code.
   */
  private void finishWithResult(int resultCode) {
    // Marks the result as set so onDestroy does not overwrite it.
    saved = true;
    getActivity().setResult(resultCode);
  }

    @Override
    protected void onCustomerLoaded() {

        // setup the header for the customer of this note
        final Customer customer = getCustomerData();
        initialsView.setText(customer.getInitials());
        nameView.setText(customer.getFullName());
        // In create mode the header date shows today.
        dateView.setText(Note.DATE_FORMAT.format(new Date()));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Reconnects the callbacks to task results cached while the fragment was recreated, for
      // example on rotation during a save or delete.
      AgentHub.getCachedResult(this, insertAuthAction, insertAuthCallback);
      AgentHub.getCachedResult(this, deleteAuthAction, deleteAuthCallback);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        hideKeyboard();

        // if on a tablet and no result was set yet, set one now
        if (!saved && isTablet()) {
            finishWithResult(Activity.RESULT_FIRST_USER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // must intercept the back button and return with RESULT_CANCELED instead
            case android.R.id.home:

            // The home button falls through to cancel, so both return RESULT_CANCELED.
            case R.id.action_cancel:
                hideKeyboard();
                finishWithResult(Activity.RESULT_CANCELED);
                if (host != null) {
                    host.onItemSelected(previousProfileSection);
                } else {
                    getActivity().onBackPressed();
                }
                return true;

            case R.id.action_done:

                // update the note AND go back to the profile fragment
                saveNote();

                return true;

            case R.id.action_delete:

                showDeleteConfirmDialog();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load the note based on the guid, if the note guid is not set
        // then the view is in "Add" mode, else it is "Edit" mode
        if (mode==MODE_EDIT) {
            // The note is loaded only once; later resumes keep the edited state.
            if (this.note==null) {
                loadNote();
            }
        }
        else {
            loadCustomer(customerGuid);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.customer_note_create_menu, menu);
    doneMenuItem = menu.findItem( R.id.action_done );

    // Done starts disabled and is enabled only by the text watcher.
    doneMenuItem.setEnabled( false );

    MenuItem deleteMenuIem = menu.findItem( R.id.action_delete);
    if (mode==MODE_CREATE) {
        deleteMenuIem.setVisible(false);
    }

  // This needs contentEditText, which onCreateView sets. A new watcher is added each time the menu
  // is created.
  contentEditText.addTextChangedListener( new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      // In create mode, any non-blank text enables Done. In edit mode, the trimmed text must
      // differ from the loaded content: with "Hi" loaded, typing "Hi " leaves Done disabled.
      if (mode==MODE_CREATE && s.toString().trim().length() > 0) {
        doneMenuItem.setEnabled( true );
      } else if ( mode==MODE_EDIT && !s.toString().trim().equals( originalContent ) ) {
        doneMenuItem.setEnabled( true );
      } else {
        doneMenuItem.setEnabled( false );
      }
    }

    @Override public void afterTextChanged(Editable s) {
    }
  } );


  }




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.customer_notes_create_fragment, container, false);
        View header = v.findViewById(R.id.customer_header_container);
        contentEditText = (EditText) v.findViewById(R.id.note_content);
        dateView = (TextView) v.findViewById(R.id.note_date);

    if (mode==MODE_EDIT) {
      // we hide the header on edit
      header.setVisibility( View.GONE );
      contentEditText.setOnClickListener( new View.OnClickListener() {
        @Override public void onClick(View view) {
          // In edit mode the cursor is shown only once the field is tapped.
          contentEditText.setCursorVisible( true );
        }
      } );

    } else {
        initialsView = (TextView) v.findViewById( R.id.customer_header_initials );
        nameView = (TextView) v.findViewById( R.id.customer_header_name );
        // In create mode the keyboard opens right away; in edit mode it opens after the note
        // loads.
        contentEditText.requestFocus();
        toggleKeyboard();
    }

    return v;
  }

}
