/*
 * Builds a list of CustomerListFilter objects from checkboxes for last order date, birthday,
 * anniversary and tags, plus an archived-customers toggle, and returns it with the mode and sort
 * order. onCreateView seeds the form from newInstance arguments, where each filter's getLimit()
 * code from 1 to 5 ticks its box or restores dates, tags and the archive flag. The date and tag
 * picker dialogs write into the shared fields startDate, endDate and selectedTags, and
 * applyFilters reads those fields when done is chosen. On a tablet with a host, the result goes to
 * host.onModeChanged; otherwise it becomes the activity result and the activity finishes.
 */
package com.torderio.marykayandroid.customers.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.DatePickerDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.core.ui.TagListDialog;
import com.torderio.marykayandroid.reports.ui.ReportInputsActivity;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.CustomerListFilter;
import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.tasks.ListFetchTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Allow users to filter their customer list according to certain criteria.
 */
public class CustomerFilterFragment extends BaseCustomerFragment {

    /**
     * Passed through unchanged into the result; defaults to 1 when the arguments lack it or are
     * absent.
     */
    private int sortOrder;

    /**
     * The working list is seeded from the arguments in onCreateView, cleared and rebuilt by
     * applyFilters, and replaced outright by applyArchivedFilter; it is null until onCreateView
     * runs.
     */
    private ArrayList<CustomerListFilter> filters;

    private CheckBox birthdayCheckBox;

    private CheckBox anniversaryCheckBox;

    private CheckBox lastOrderDateCheckBox;

    private CheckBox tagCheckBox;

    private TextView startDateText;

    private TextView endDateText;

    private TableRow tagListRow;

    private TextView tagListText;

    /**
     * Mode 6 (report inputs) shows the toolbar even on tablets, hides the archive link, and sends
     * the result to ReportInputsActivity.
     */
    private int mode;

    /**
     * The inflated root is kept so the tag checkbox listener can find and click the tag picker row
     * later.
     */
    View filterView;

    /**
     * Written into the code 5 filter by both apply methods; restored from that filter in
     * onCreateView.
     */
    private boolean archivedIncluded;

    /**
     * Range for the code 1 filter: onCreate sets it to one month ago through now, then a restored
     * filter or the date pickers overwrite it.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Null until onCreateView creates it; it is then filled with keys from the arguments and
     * replaced with labels by updateTagSummary.
     */
    private ArrayList<String> selectedTags;

    /**
     * Labels read as the full month name, a two-digit day, a comma and a four-digit year, in the
     * application's locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", TordeRioApplication.getLocale());

    /**
     * Opens the start picker preset to startDate, with a selectable range from today's month and
     * day in 2010 up to one year from now. Any earlier dialog with the same tag is removed in the
     * same transaction that shows the new one.
     */
    View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment datePickerFragment = fragmentManager.findFragmentByTag("startDatePickerDialogTag");

            if(datePickerFragment != null) {
                transaction.remove(datePickerFragment);
            }

            // The back stack entry lets Back pop the transaction and so dismiss the dialog.
            transaction.addToBackStack(null);

            // Create new listener and detect initial date
            SpinnerDatePickerDialog.DateSetListener dateSetListener;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            Calendar start = Calendar.getInstance();
            // Only the year field changes, so the lower bound keeps today's month, day and time of
            // day, moved to 2010.
            start.set(Calendar.YEAR, 2010);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            // The month is passed as Calendar's zero-based value (0 for January), as a string like
            // the year and day.
            DatePickerDialogFragment dialog =
                    DatePickerDialogFragment.newInstanceWithRange(Integer.toString(calendar.get
                                    (Calendar.YEAR)),
                            Integer.toString(calendar.get(Calendar.MONTH)),
                            Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)),
                            start.getTimeInMillis(),
                            end.getTimeInMillis());

            // Create the listener
            dateSetListener = new SpinnerDatePickerDialog.DateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance();
                    // The time of day is reset to 00:00:00, and the month stays zero-based as the
                    // date picker reports it and Calendar.set expects.
                    calendar.set(year, month, day, 0, 0, 0);
                    startDate = calendar.getTime();
                    startDateText.setText(DATE_FORMAT.format(startDate));
                }
            };

            dialog.show(transaction, "startDatePickerDialogTag");
            dialog.setListener(dateSetListener);
        }
    };

    /**
     * Same flow as the start picker, but for endDate: the earliest selectable day is the current
     * startDate, so the picker cannot choose an end before the start, and the upper bound is still
     * one year from now.
     */
    View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment datePickerFragment = fragmentManager.findFragmentByTag("endDatePickerDialogTag");

            if(datePickerFragment != null) {
                transaction.remove(datePickerFragment);
            }

            transaction.addToBackStack(null);

            // Create new listener and detect initial date
            SpinnerDatePickerDialog.DateSetListener dateSetListener;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            Calendar start = Calendar.getInstance();
            // The lower bound is taken from startDate at the moment of the click; moving startDate
            // later does not change an endDate that was already chosen.
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            DatePickerDialogFragment dialog =
                    DatePickerDialogFragment.newInstanceWithRange(Integer.toString(calendar.get
                                    (Calendar.YEAR)),
                            Integer.toString(calendar.get(Calendar.MONTH)),
                            Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)),
                            start.getTimeInMillis(),
                            end.getTimeInMillis());

            // Create the listener
            dateSetListener = new SpinnerDatePickerDialog.DateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, day, 0, 0, 0);
                    endDate = calendar.getTime();
                    endDateText.setText(DATE_FORMAT.format(endDate));
                }
            };

            dialog.show(transaction, "endDatePickerDialogTag");
            dialog.setListener(dateSetListener);
        }
    };

    /**
     * Opens the tag list dialog seeded with selectedTags; its callback replaces the selection and
     * ticks the tag checkbox only when at least one tag remains.
     */
    View.OnClickListener tagPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment tagListFragment = fragmentManager.findFragmentByTag("tagListDialogTag");

            if (tagListFragment != null) {
                transaction.remove(tagListFragment);
            }

            transaction.addToBackStack(null);

            TagListDialog dialogFragment = TagListDialog.newInstanceFromList(selectedTags, false);
            dialogFragment.show(transaction, "tagListDialogTag");

			dialogFragment.setSelectionCallback(new TagListener() {
				@Override
				public void onTagsChanged(List<Tag> addedTags, List<Tag> removedTags) {
					// Only addedTags is used, and it replaces the whole selection; removedTags is
					// ignored.
					updateTagSummary(addedTags);

					if (addedTags.size() > 0) {
						tagCheckBox.setChecked(true);
					} else {
						// Unticking fires the checkbox listener, which calls updateTagSummary with
						// an empty list again. Ticking an already ticked box fires nothing, and on
						// a fresh tick selectedTags is already filled, so the picker does not
						// reopen.
						tagCheckBox.setChecked(false);
					}
				}
			});
        }
    };

    /**
     * Swaps the restored tag keys for the labels of the loaded Tag objects in both selectedTags
     * and the summary row; a null result leaves the keys from the arguments in place.
     */
    private Callback<List<Tag>, Void> tagCallback = new SimpleCallback<List<Tag>, Void>() {
        @Override
        public void onResult(String taskId, List<Tag> result) {
            if(result != null) {
                updateTagSummary(result);
            }
        }
    };

    /**
     * Runs a ListFetchTask for the keys through AgentHub, tagged to this fragment and marked
     * cacheable, with success routed to tagCallback.
     */
    private void loadSelectedTags(List<String> keys) {
        ExecutionBuilder executionBuilder =
                AgentHub.prepareWithTag(this, new ListFetchTask(keys));
        executionBuilder.onSuccess(tagCallback);
        executionBuilder.setCacheable(true);
        executionBuilder.build();
    }

    /**
     * Stores mode, sort order and current filters under the keys that onCreate and onCreateView
     * read back.
     */
    public static CustomerFilterFragment newInstance(int mode, int sortOrder, ArrayList<CustomerListFilter> currentFilters) {
        CustomerFilterFragment fragment = new CustomerFilterFragment();
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putInt("argCurrentSort", sortOrder);
        args.putParcelableArrayList("argCurrentFilterList", currentFilters);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Combines all the user selections into a list of filters and passes it on, either to the
     * host on tablets or back to the calling activity as the result.
     */
    private void applyFilters() {
        // The list is reused, so entries from an earlier round are dropped before the current
        // checkboxes are read.
        filters.clear();

        // 1: last order date
        if (lastOrderDateCheckBox.isChecked()) {
            CustomerListFilter filter = new CustomerListFilter(1);
            filter.setDateRange(startDate, endDate);
            filters.add(filter);
        }

        // 2: birthday
        if (birthdayCheckBox.isChecked()) {
            CustomerListFilter filter = new CustomerListFilter(2);
            filters.add(filter);
        }

        // 3: anniversary
        if (anniversaryCheckBox.isChecked()) {
            CustomerListFilter filter = new CustomerListFilter(3);
            filters.add(filter);
        }

        // 4: tags
        if(tagCheckBox.isChecked() && selectedTags.size() > 0) {
            // Reached only when the box is ticked and at least one tag is selected; a ticked box
            // with no tags adds no tag filter.
            CustomerListFilter filter = new CustomerListFilter(4);
            filter.setTags(selectedTags);
            filters.add(filter);
        }

        // 5: include archived customers
        CustomerListFilter filter = new CustomerListFilter(5);
        // The archive filter is added every time, so the result always has at least one entry;
        // with nothing ticked, this is the only one.
        filter.setIncludeInactive(archivedIncluded);
        filters.add(filter);

        // On a tablet with a host, the host receives the list and the activity stays open; the
        // leading 1 is fixed here and in applyArchivedFilter.
        if(isTablet() && host != null) {
            host.onModeChanged(1, mode, sortOrder, filters);
            return;
        }
        // Mode 6 is the report inputs mode
        if(mode == 6) {
            // Both branches put the same extras into the result intent; only the target class
            // differs.
            Intent refreshIntent = new Intent(getActivity(), ReportInputsActivity.class);
            refreshIntent.putExtra("mode", mode);
            refreshIntent.putParcelableArrayListExtra("argFilter", filters);
            refreshIntent.putExtra("argSort", sortOrder);
            getActivity().setResult(Activity.RESULT_OK, refreshIntent);
            getActivity().finish();
            // Called after finish so the close fades instead of using the default animation.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            Intent refreshIntent = new Intent(getActivity(), CustomerListActivity.class);
            refreshIntent.putExtra("mode", mode);
            refreshIntent.putParcelableArrayListExtra("argFilter", filters);
            refreshIntent.putExtra("argSort", sortOrder);
            getActivity().setResult(Activity.RESULT_OK, refreshIntent);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Refreshes the customer from an archive filter
     *
     */
    private void applyArchivedFilter() {
        // Unlike applyFilters, this discards every other selection and the passed sort order: the
        // result holds only the archive filter, with sort 1.
        filters = new ArrayList<>();
        CustomerListFilter filter = new CustomerListFilter(5);
        filter.setIncludeInactive(archivedIncluded);
        filters.add(filter);

        if(isTablet() && host != null) {
            host.onModeChanged(1, mode, 1, filters);
            return;
        }
        // In mode 6 onCreateView hides the archive link, so this result names CustomerListActivity
        // without a report branch.
        Intent refreshIntent = new Intent(getActivity(), CustomerListActivity.class);
        refreshIntent.putExtra("mode", mode);
        refreshIntent.putParcelableArrayListExtra("argFilter", filters);
        refreshIntent.putExtra("argSort", 1);
        getActivity().setResult(Activity.RESULT_OK, refreshIntent);
        getActivity().finish();
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Replaces selectedTags with the given tags' labels and shows them joined by ", " in the tag
     * row. For example, labels A and B build "A, B, ", and cutting the last two characters leaves
     * "A, B"; an empty list leaves length 0, which clears the text and hides the row.
     */
    private void updateTagSummary(List<Tag> tags) {
        selectedTags.clear();
        StringBuilder builder = new StringBuilder();
        for(Tag tag : tags) {
            selectedTags.add(tag.getLabel());
            builder.append(tag.getLabel());
            builder.append(", ");
        }
        // Each appended tag adds ", ", so length above 2 means at least one tag. A single tag with
        // an empty label gives exactly 2, so the row is hidden even though the label stays in
        // selectedTags.
        if(builder.length() > 2) {
            builder.setLength(builder.length() - 2);
            tagListRow.setVisibility(View.VISIBLE);
            tagListText.setText(builder.toString());
        } else {
            tagListText.setText("");
            tagListRow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial date range is from one month ago to today
        Calendar calendar = Calendar.getInstance();
        endDate = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        startDate = calendar.getTime();

        if(getArguments() != null) {
            // onCreateView reads mode again together with the other arguments.
            mode = getArguments().getInt("argMode");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_action_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        filterView = inflater.inflate(R.layout.customer_filter_fragment, container, false);
        Toolbar toolbar = getActivity().findViewById(R.id.tool_bar);
        // The toolbar becomes a close-button page on phones, and on any device in mode 6; on a
        // tablet outside mode 6 it is left as it is.
        if (toolbar != null && (!isTablet() || mode == 6)) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            TextView title = toolbar.findViewById(R.id.tool_bar_title);
            title.setText(getResources().getString(R.string.customer_filter_page_title));
            title.setVisibility(View.VISIBLE);
            ImageView logo = toolbar.findViewById(R.id.tool_bar_logo);
            logo.setVisibility(View.GONE);
            TextView helloMessage = toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloMessage.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        startDateText = (TextView) filterView.findViewById(R.id.last_order_date_start_text);
        // The labels first show the onCreate defaults; a restored code 1 filter overwrites them
        // further down.
        startDateText.setText(DATE_FORMAT.format(startDate));
        endDateText = (TextView) filterView.findViewById(R.id.last_order_date_end_text);
        endDateText.setText(DATE_FORMAT.format(endDate));
        filterView.findViewById(R.id.last_order_date_start_picker).setOnClickListener(startDateClickListener);
        filterView.findViewById(R.id.last_order_date_end_picker).setOnClickListener(endDateClickListener);

        lastOrderDateCheckBox = (CheckBox) filterView.findViewById(R.id.filter_check_last_order_date);
        birthdayCheckBox = (CheckBox) filterView.findViewById(R.id.filter_check_birthday);
        anniversaryCheckBox = (CheckBox) filterView.findViewById(R.id.filter_check_anniversary);
        tagCheckBox = (CheckBox) filterView.findViewById(R.id.filter_check_tag);
        // Unchecking clears the selected tags. Checking with no tags selected opens the tag picker
        // by clicking its row.
        tagCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This also fires on programmatic setChecked calls, such as from the restore loop
                // or the tag dialog callback, whenever the state actually changes.
                if(!b) {
                    updateTagSummary(new ArrayList<Tag>());
                } else if(selectedTags == null || selectedTags.isEmpty()) {
                    filterView.findViewById(R.id.tag_list_picker).performClick();
                }
            }
        });

        tagListRow = (TableRow) filterView.findViewById(R.id.tag_list_row);
        tagListText = (TextView) filterView.findViewById(R.id.tag_list_text_view);

        filterView.findViewById(R.id.tag_list_picker).setOnClickListener(tagPickerClickListener);

        final View divider = filterView.findViewById(R.id.archive_divider);
        final View archiveButton = filterView.findViewById(R.id.archived_customers_link);
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and applies it at once, without the done action; the restore loop
                // hides this link whenever archived customers are already included.
                archivedIncluded = !archivedIncluded;
                applyArchivedFilter();
            }
        });

        // Restore the mode, sort order and filters passed in the arguments
        if(getArguments() != null) {
            mode = getArguments().getInt("argMode");
            sortOrder = getArguments().getInt("argCurrentSort", 1);
            filters = getArguments().getParcelableArrayList("argCurrentFilterList");

            if(filters == null) {
                filters = new ArrayList<>();
            }

            // Created only here, so selectedTags stays null when there are no arguments.
            selectedTags = new ArrayList<>();

            // Each code is the one applyFilters passed to the CustomerListFilter constructor;
            // filters with other codes are skipped.
            for(CustomerListFilter filter : filters) {
                if(filter.getLimit() == 4) {
                    loadSelectedTags(filter.getTags());
                    // Keys are copied in before the box is ticked, so the checkbox listener sees a
                    // non-empty selection and does not open the picker; tagCallback later swaps
                    // the keys for loaded labels.
                    for(String tag : filter.getTags()) {
                        selectedTags.add(tag);
                    }
                    tagCheckBox.setChecked(true);
                } else if(filter.getLimit() == 2) {
                    birthdayCheckBox.setChecked(true);
                } else if(filter.getLimit() == 3) {
                    anniversaryCheckBox.setChecked(true);
                } else if(filter.getLimit() == 1) {
                    lastOrderDateCheckBox.setChecked(true);
                    // The restored dates replace the onCreate defaults and become the pickers'
                    // presets and the end picker's lower bound.
                    startDate = filter.getStartDate();
                    endDate = filter.getEndDate();
                    startDateText.setText(DATE_FORMAT.format(startDate));
                    endDateText.setText(DATE_FORMAT.format(endDate));
                } else if(filter.getLimit() == 5) {
                    // The archive link and its divider are hidden when the restored filter already
                    // includes archived customers.
                    archivedIncluded = filter.isIncludeInactive();
                    if(filter.isIncludeInactive()) {
                        divider.setVisibility(View.GONE);
                        archiveButton.setVisibility(View.GONE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                        archiveButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Mode 6 hides the link whatever flag was restored.
            if(mode == 6) {
                divider.setVisibility(View.GONE);
                archiveButton.setVisibility(View.GONE);
            }
        } else {
            // With no arguments: filters is empty, sort is 1, mode stays at 0, and selectedTags
            // stays null.
            filters = new ArrayList<>();
            sortOrder = 1;
        }

        return filterView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_done:
                // Done rebuilds the filter list from the form and hands it on.
                applyFilters();
                return true;
            case android.R.id.home:
                // Home, shown as the close icon set in onCreateView, goes back without applying
                // the form.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
