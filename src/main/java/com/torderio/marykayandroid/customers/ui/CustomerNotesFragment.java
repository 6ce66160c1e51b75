/*
 * Shows one customer's notes in a list grouped by year under sticky headers, each header giving
 * the year and how many notes share it, and on phones a header with the customer's name, initials
 * and photo. onCreate reads the customer guid and the environment config, and onCreateView builds
 * the views, the adapter and its header decoration and starts the loading animation. Each onResume
 * calls refreshData, which reloads the customer (onCustomerLoaded fills the header) and the notes
 * (notesCallback hands the list to the adapter and hides the progress view). Tapping a note or the
 * FAB opens the note editor, and selectedPosition records where the list should scroll once the
 * adapter's data changes.
 */
package com.torderio.marykayandroid.customers.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.squareup.picasso.RequestCreator;
import app.customers.model.Customer;
import app.data.note.model.Note;
import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.sync.task.ProductListFetchTask;
import plugin.registry.PluginRegistry;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.Callback;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.List;

public class CustomerNotesFragment extends CustomerBaseFragment {

  private static final String TAG = CustomerNotesFragment.class.getSimpleName();
  private NotesAdapter notesAdapter;
  private RecyclerView notesRecyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private ImageView headerPhoto;
  private TextView headerInitials;
  private TextView headerName;
  private View customerHeaderContainer;
  private View progressView;
  private Customer customer;
  private String customerGuid;
  private EnvironmentConfig configuration;
  private int selectedPosition = 0; //used to scroll to the appropriate note after each edit
  private LoadingIconController heartLoadingView;

  private void navigateToHomeScreen() {
    navigateHome();
  }

  /**
   * On phones this opens the note editor activity for the given note with a fade transition; on
   * tablets it passes action code 8 and the note guid to the host instead.
   */
  private void startCreateNote(String noteGuid) {
    if (!isTablet()) {
      startActivity(CustomerNotesCreateActivity.createIntentWithNote(getActivity(), customerGuid, noteGuid));
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    } else {
      host.onItemAction(8, noteGuid);
    }
  }

  /**
   * Serves note rows to the RecyclerView and year headers to StickyHeaderDecoration from one
   * shared notes list.
   */
  public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> implements
      StickyHeaderAdapter<NotesAdapter.HeaderViewHolder> {

    private List<Note> notes = new ArrayList<>();

    @Override
    public long getHeaderId(int position) {
      // The header id is the note's year, so the decoration can tell notes of different years
      // apart by this id alone.
      return notes.get(position).getYear();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
      FrameLayout headerView = (FrameLayout) LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_header, parent, false);

      return new HeaderViewHolder(headerView);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder noteViewHolder, int position) {
      Note note = notes.get(position);
      noteViewHolder.primaryHeaderText.setText(String.valueOf(note.getYear()));
      // The count comes from scanning the whole list for notes of the same year, so each header
      // bind costs one pass over all notes; with three notes of one year and one of another, the
      // headers show 3 and 1.
      int points = 0;

      for (Note n : notes) {
        if (n.getYear() == note.getYear()) {
          ++points;
        }
      }

      noteViewHolder.secondaryHeaderText.setText(String.valueOf(points));
    }

    @Override
    public int getItemCount() {
      return notes.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      // create a new view
      View itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.customer_notes_list_item, parent, false);

      return new NoteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, final int position) {
      // position is final so the click listener can store it in selectedPosition, letting the
      // data-change observer scroll back to this note after an edit.
      final Note note = notes.get(position);
      holder.contentText.setText(notes.get(position).getContent());
      holder.dateText.setText(notes.get(position).getNoteDateText());
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectedPosition = position;
          startCreateNote(note.getNoteGuid());
        }
      });

      //if there are more notes in the list && they don't match the current note's year, then hide the dividing line
      //this way we will have a line as the item in the NotesRecyclerView if there is another note in the same year, and no lines for the single entries from each year
      //if there aren't any more entries in the list, then just don't put a bottom divider
      if (position < notes.size() - 1) {
        if (note.getYear() != notes.get(position + 1).getYear()) {
          holder.divider.setVisibility(View.GONE);
        } else {
          holder.divider.setVisibility(View.VISIBLE);
        }

        // Only the last row shows the spacer; every other row hides it.
        holder.fabSpacer.setVisibility(View.GONE);
      } else if (position == notes.size() - 1) {
        holder.divider.setVisibility(View.GONE);
        holder.fabSpacer.setVisibility(View.VISIBLE);
      } else {
        holder.divider.setVisibility(View.VISIBLE);
        holder.fabSpacer.setVisibility(View.GONE);
      }
    }

    /**
     * The old list is cleared and then the adapter keeps a reference to the caller's list rather
     * than a copy. notifyDataSetChanged triggers the observer registered in onCreateView, which
     * redraws headers and scrolls.
     */
    public void setNotes(List<Note> notes) {
      this.notes.clear();
      this.notes = notes;
      notifyDataSetChanged();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {

      public View itemView;
      public TextView dateText;
      public TextView contentText;
      public View divider;
      public View fabSpacer;

      public NoteViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        dateText = (TextView) itemView.findViewById(R.id.customer_note_date);
        contentText = (TextView) itemView.findViewById(R.id.customer_note_content);
        divider = itemView.findViewById(R.id.note_divider);
        fabSpacer = itemView.findViewById(R.id.note_fab_spacer);
      }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

      public TextView primaryHeaderText;
      public TextView secondaryHeaderText;

      public HeaderViewHolder(FrameLayout view) {
        super(view);
        primaryHeaderText = (TextView) view.findViewById(R.id.header_text_view);
        secondaryHeaderText = (TextView) view.findViewById(R.id.secondary_header_text_view);
        // The secondary text is made visible here so the per-year note count set in
        // onBindHeaderViewHolder is shown.
        secondaryHeaderText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * A photo URL wins: Picasso loads it resized to 400 by 400, center-cropped and cut to a circle.
   * Without a URL, a non-empty byte array is decoded and cut to a circle directly. With neither,
   * the image view is left as it is.
   */
  private void loadHeaderImage(Customer customer) {
    //if we have a url, then use picasso to fetch the image
    if (!TextUtils.isEmpty(customer.getPhotoUrl())) {

      String imageUrl = customer.buildPhotoUrl(configuration, getSyncRepository());
      RequestCreator creator = getPicasso().load(imageUrl);
      creator.resize(400, 400);
      creator.centerCrop();
      creator.transform(new CircleTransform());
      creator.into(headerPhoto);

    } else if (customer.getPhotoByteArray().length > 0) {
      //load image from byteArray

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inMutable = true;
      Bitmap bitmap = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0,
          customer.getPhotoByteArray().length, options);
      headerPhoto.setImageBitmap(new CircleTransform().transform(bitmap));

    }
  }

  /**
   * A null result is ignored, so the progress view and heart animation keep running; any non-null
   * list, even an empty one, replaces the adapter data, shows the list and stops the animation.
   */
  private Callback<List<Note>, Void> notesCallback = new Callback<List<Note>, Void>() {
    @Override
    public void onResult(String id, List<Note> notes) {
      if (notes != null) {
        notesAdapter.setNotes(notes);
        progressView.setVisibility(View.GONE);
        notesRecyclerView.setVisibility(View.VISIBLE);
        heartLoadingView.stop();
      }
    }
  };

  /**
   * Does nothing while the fragment is detached, since the task needs the activity's application
   * context. The task is tagged with this fragment, marked cacheable, and its result goes to
   * notesCallback.
   */
  private void loadNotes() {
    if (getActivity() != null) {
      ExecutionBuilder executionBuilder = AgentHub.prepareWithTag(this,
          new ProductListFetchTask(getActivity().getApplicationContext(), customerGuid));
      executionBuilder.onSuccess(notesCallback);
      executionBuilder.setCacheable(true);
      executionBuilder.build();
    }
  }

  /**
   * The guid is stored under "ARG_CUSTOMER_GUID", the key onCreate reads back.
   */
  public static CustomerNotesFragment newInstance(String customerGuid) {

    Bundle args = new Bundle();
    args.putString("ARG_CUSTOMER_GUID", customerGuid);

    CustomerNotesFragment customerNotesFragment = new CustomerNotesFragment();
    customerNotesFragment.setArguments(args);
    return customerNotesFragment;
  }

  @Override
  protected void onCustomerLoaded() {
    // Runs after loadCustomer completes; a null customer leaves the header untouched.
    customer = getCustomerData();
    if (customer != null) {
      headerName.setText(customer.getFullName());
      headerInitials.setText(customer.getInitials());
      loadHeaderImage(customer);
    }
  }

  /**
   * Reloads both the customer header and the notes list on every call.
   */
  public void refreshData(boolean force) {
    loadCustomer(customerGuid);
    loadNotes();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The screen state is tracked before super.onCreate runs.
    getAppSettings().trackState("NoteList");
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    customerGuid = (String) getArguments().get("ARG_CUSTOMER_GUID");
    // This configuration is later used by loadHeaderImage to build the photo URL.
    configuration = (EnvironmentConfig) PluginRegistry
        .resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.customer_base_menu, menu);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.customer_notes_fragment, container, false);

    progressView = rootView.findViewById(R.id.progress_view);
    // The animation runs from view creation until the first non-null notes result arrives.
    heartLoadingView = LoadingIconController.forView(rootView.findViewById(R.id.heart_loading_icon));
    heartLoadingView.start();
    //retrieve ui views
    customerHeaderContainer = rootView.findViewById(R.id.customer_header_container);
    headerPhoto = (ImageView) rootView.findViewById(R.id.customer_header_photo);
    headerInitials = (TextView) rootView.findViewById(R.id.customer_header_initials);
    headerName = (TextView) rootView.findViewById(R.id.customer_header_name);
    // On tablets the customer header container is hidden.
    if (isTablet()) {
      customerHeaderContainer.setVisibility(View.GONE);
    }

    notesRecyclerView = (RecyclerView) rootView.findViewById(R.id.notes_recycler_view);
    notesRecyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(getActivity());
    notesRecyclerView.setLayoutManager(layoutManager);

    notesAdapter = new NotesAdapter();
    final StickyHeaderDecoration decoration = new StickyHeaderDecoration(notesAdapter);
    // After each setNotes, cached headers are invalidated so years and counts are redrawn, and the
    // list scrolls to selectedPosition: 0 after the FAB, or the tapped row after an edit.
    notesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        decoration.invalidateHeaders();
        notesRecyclerView.smoothScrollToPosition(selectedPosition);
      }
    });
    notesRecyclerView.setAdapter(notesAdapter);
    notesRecyclerView.addItemDecoration(decoration);

    // Only phones wire the FAB; it resets selectedPosition to 0 and opens the editor for a new
    // note with section 7.
    if (!isTablet() && getFab() != null) {
      getFab().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectedPosition = 0;
          Intent intent = CustomerNotesCreateActivity.createIntentWithSection(getActivity(), customerGuid, 7);
          startActivity(intent);
          getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
      });
    }

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar home button acts as back, and the home-screen item returns to the app's home
    // screen.
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().onBackPressed();
        return true;
      case R.id.customer_profile_home_screen:
        navigateToHomeScreen();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshing on every resume reloads the notes when the user returns from the editor activity.
    refreshData(false);
  }
}
