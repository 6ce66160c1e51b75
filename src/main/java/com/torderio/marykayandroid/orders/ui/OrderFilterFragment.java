/*
 * Lets the user build a list of order filter entries from a form and hands that list back to the
 * order list. Arguments from newInstance seed the form in onCreateView, which turns each incoming
 * ScheduleEntry into a checked box, a spinner choice, a date range, a tag list or the archived
 * flag. The date fields, tag labels and includeArchived are shared state that the click listeners
 * and dialogs update. When the done action fires, applyFilters rebuilds the filters list from the
 * form, keeping entries with priority 8 and 7. It then sends the list either to addressHost on
 * tablets or back to the calling activity as a result, while the archived-orders link skips the
 * form entirely.
 */
package com.torderio.marykayandroid.orders.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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
import com.torderio.marykayandroid.core.ui.LabeledEnum;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.core.ui.SpinnerDatePickerDialog;
import com.torderio.marykayandroid.core.ui.TagListDialog;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.db.tag.models.Tag;
import app.db.tag.models.TagListener;
import app.order.model.Order;
import app.order.model.ScheduleEntry;
import app.tasks.ListFetchTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderFilterFragment extends OrderFragment {

    private static final String TAG = OrderFilterFragment.class.getSimpleName();

    /**
     * Formats the start and end labels as full month name, two-digit day and four-digit year in
     * the application's locale; one instance is shared by every fragment.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", TordeRioApplication.getLocale());

    private TextView startDateText;
    private TextView endDateText;
    private View startDatePicker;
    private View endDatePicker;
    private CheckBox orderDateCheck;
    private CheckBox paymentStatusCheck;
    private Spinner paymentStatusSpinner;
    private CheckBox deliveryStatusCheck;
    private Spinner deliveryStatusSpinner;
    private CheckBox orderTypeCheck;
    private Spinner orderTypeSpinner;
    private CheckBox tagCheck;
    private TableRow tagListRow;
    private TextView tagListText;
    private View tagListPicker;
    /**
     * Sort value passed through unchanged to the result; read from the arguments with a default of
     * 1, and set to 1 when there are no arguments.
     */
    private int currentSort;

    /**
     * Mode taken from the arguments and sent back with the result; nothing else in this class
     * reads it.
     */
    private int mode;
    /**
     * Working filter list: seeded from the arguments and restored into the form, then cleared and
     * refilled by applyFilters, which sends this same list out.
     */
    private ArrayList<ScheduleEntry> filters;
    /**
     * Value written into the priority-6 entry; restored from an incoming entry and flipped by the
     * archived-orders link.
     */
    private boolean includeArchived;
    private View archivedOrdersLink;
    /**
     * Labels of the chosen tags; filled directly from an incoming tag entry and replaced by
     * updateTagSelection whenever Tag objects arrive.
     */
    private ArrayList<String> selectedTags;
    /**
     * Set around programmatic tagCheck.setChecked(true) calls so the checkbox listener does not
     * open the tag picker for them.
     */
    private boolean settingTagCheck;

    /**
     * Bounds of the order date range; onCreate defaults them to one month ago and now, and the
     * pickers or an incoming priority-1 entry replace them.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Starts a cacheable background fetch of Tag objects for the given labels; tagsCallback
     * receives the result and refreshes the tag row. It is used when restoring an incoming tag
     * filter, so the row can show those tags.
     */
    private void loadTags(List<String> tagLabels){
        ExecutionBuilder executorBuilder = AgentHub.prepareWithTag(this, new ListFetchTask(tagLabels));
        executorBuilder.onSuccess(tagsCallback);
        executorBuilder.setCacheable(true);
        executorBuilder.build();
    }

    /**
     * Packs mode, sort and the current filter list into the arguments; onCreateView reads them
     * back under the same keys, so the keys must stay in step.
     */
    public static OrderFilterFragment newInstance(int mode, int currentSort, ArrayList<ScheduleEntry> currentFilters) {
        OrderFilterFragment f = new OrderFilterFragment();
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putInt("argCurrentSort", currentSort);
        args.putParcelableArrayList("argCurrentFilterList", currentFilters);
        f.setArguments(args);
        return f;
    }

    private void applyFilters(){

        // Holders for the carried-over entries; if several entries share one of these priorities,
        // only the last one in the list survives.
        ScheduleEntry bcp = null;
        ScheduleEntry mt = null;

        // entries of type 8 and 7 are carried over, all others are rebuilt below
        for(ScheduleEntry e:filters){
            if(e.getPriority() == 8){
                bcp = e;
            }
            else if(e.getPriority() == 7){
                mt = e;
            }
        }

        // Clearing first means every form-driven entry is rebuilt from scratch, so an unchecked
        // box drops its filter.
        filters.clear();
        if(bcp != null){
            filters.add( bcp );
        }
        if(mt != null){
            filters.add( mt );
        }

        if(orderDateCheck.isChecked()){

            ScheduleEntry se = new ScheduleEntry(1);

            // Normalises startDate to midnight of its day and writes the result back to the field.
            Calendar cal = Calendar.getInstance();

            cal.setTime(startDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startDate = cal.getTime();

            // end date covers the whole selected day
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Example: a chosen day at 10:30 becomes that day at 00:00:00.000, then the next day
            // at 00:00:00.000, and minus one millisecond gives the chosen day at 23:59:59.999.
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.MILLISECOND, -1);
            endDate = cal.getTime();

            // The end picker uses startDate only as a bound when it opens, so moving the start
            // later can still put it after the end. On this error nothing is sent and filters
            // holds only the carried-over entries; a later tap on done scans those again and
            // rebuilds the rest.
            if(startDate.getTime() > endDate.getTime()){
                showOrderDateError();
                return;
            }

            se.setDates(startDate, endDate);
            filters.add(se);
        }

        if(paymentStatusCheck.isChecked()){
            ScheduleEntry e = new ScheduleEntry(2);
            String s = "setting filter value:"+paymentStatusSpinner.getSelectedItem().toString();
            // The selected LabeledEnum's value is stored as text in the title, and
            // selectSpinnerValue matches this same string on restore. SpinnerEnableListener
            // unchecks this box when the placeholder at index 0 is selected, so a checked box
            // normally means a real value is selected.
            e.setTitle(((LabeledEnum) paymentStatusSpinner.getSelectedItem()).getValue().toString());
            filters.add(e);
        }

        if(deliveryStatusCheck.isChecked()){
            ScheduleEntry e = new ScheduleEntry(3);
            e.setTitle(((LabeledEnum) deliveryStatusSpinner.getSelectedItem()).getValue().toString());
            filters.add(e);
        }

        if(orderTypeCheck.isChecked()){
            ScheduleEntry e = new ScheduleEntry(4);
            e.setTitle(((LabeledEnum) orderTypeSpinner.getSelectedItem()).getValue().toString());
            filters.add(e);
        }

        // A checked tag box with no labels adds no entry.
        if(tagCheck.isChecked() && (selectedTags.size() > 0)){
            String s = "adding Tag filter... mSelectedTags.size():"+selectedTags.size();
            ScheduleEntry e = new ScheduleEntry(5);
            e.setTags(selectedTags);
            filters.add(e);
        }

        // The archived flag entry is added on every successful apply, whether includeArchived is
        // true or false.
        ScheduleEntry e = new ScheduleEntry(6);
        e.setActive(includeArchived);
        filters.add(e);

        // Tablets with a host get the list through addressHost; otherwise the list goes back to
        // the starting activity as a RESULT_OK intent and this activity closes.
        if(isTablet() && (addressHost != null)){
            addressHost.applyAdjustment(1, mode, currentSort, filters);
        }
        else {
            // setResult does not start the named component; the intent only carries the mode,
            // argFilter and argSort extras to the caller.
            Intent i = new Intent(getActivity(), OrderListActivity.class);
            i.putExtra("mode", mode);
            i.putParcelableArrayListExtra("argFilter", filters);
            i.putExtra("argSort", currentSort);

            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }

    /**
     * Selects the item whose enum value text equals val, matching the titles written by
     * applyFilters. Index 0 is the placeholder built with a null value, so the scan starts at 1.
     * With no match the selection falls back to 0, and with duplicates the last match wins.
     */
    private void selectSpinnerValue(Spinner spinner, String val){
        SpinnerAdapter adapter = spinner.getAdapter();
        int selectedIndex = 0;
        int i = 0;
        for(i=1;i<adapter.getCount();i++){
            LabeledEnum item = (LabeledEnum) adapter.getItem(i);
            if(item.getValue().toString().equals(val)) {
                selectedIndex = i;
            }
        }
        spinner.setSelection(selectedIndex);
    }

    /**
     * Fills each spinner with its enum's values in declaration order, labelled from their string
     * resources, behind a placeholder at index 0 with a null value and the label none. Adapter
     * index i above 0 is therefore values()[i - 1]; for example, index 1 is the first declared
     * constant.
     */
    private void populateSpinners(){
        List<LabeledEnum> paymentStatusList = new ArrayList<>();
        for(Order.PaymentStatus status:Order.PaymentStatus.values()){
            String labelVal = getResources().getString(status.getResId());
            paymentStatusList.add(new LabeledEnum(status, labelVal));
        }
        paymentStatusList.add(0, new LabeledEnum(null, "none"));
        ArrayAdapter<LabeledEnum> paymentStatusAdapter = new ArrayAdapter<LabeledEnum>(getContext(), R.layout.order_filter_spinner_item, paymentStatusList);

        paymentStatusSpinner.setAdapter(paymentStatusAdapter);

        List<LabeledEnum> deliveryStatusList = new ArrayList<>();
        for(Order.DeliveryStatus status:Order.DeliveryStatus.values()){
            String labelVal = getResources().getString(status.getResId());
            deliveryStatusList.add(new LabeledEnum(status, labelVal));
        }
        deliveryStatusList.add(0, new LabeledEnum(null, "none"));
        ArrayAdapter<LabeledEnum> deliveryStatusAdapter = new ArrayAdapter<LabeledEnum>(getContext(), R.layout.order_filter_spinner_item, deliveryStatusList);

        deliveryStatusSpinner.setAdapter(deliveryStatusAdapter);

        List<LabeledEnum> orderTypeList = new ArrayList<>();
        for(Order.OrderType status:Order.OrderType.values()){
            String labelVal = getResources().getString(status.getResId());
            orderTypeList.add(new LabeledEnum(status, labelVal));
        }
        orderTypeList.add(0, new LabeledEnum(null, "none"));
        ArrayAdapter<LabeledEnum> orderTypeAdapter = new ArrayAdapter<LabeledEnum>(getContext(), R.layout.order_filter_spinner_item, orderTypeList);

        orderTypeSpinner.setAdapter(orderTypeAdapter);
    }

    /**
     * Ignores the form: it replaces filters with a single priority-6 entry and sends it with mode
     * 1 and sort 1, by the same two delivery paths as applyFilters. The link's click handler flips
     * includeArchived just before calling this.
     */
    private void openArchivedOrders(){
        filters = new ArrayList<>();
        ScheduleEntry e = new ScheduleEntry(6);
        e.setActive(includeArchived);
        filters.add(e);

        if(isTablet() && (addressHost != null)){
            addressHost.applyAdjustment(1, 1, 1, filters);
        }
        else {
            Intent i = new Intent(getActivity(), OrderListActivity.class);
            i.putExtra("mode", 1);
            i.putParcelableArrayListExtra("argFilter", filters);
            i.putExtra("argSort", 1);

            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }

    /**
     * Shows a one-button message dialog whose only reaction is to dismiss itself on the positive
     * result.
     */
    private void showOrderDateError(){

        final MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.addBodyText(getString(R.string.order_filter_order_date_error_dialog_message));
        dialog.setPositiveText(getString(R.string.ok));

        dialog.setResultListener(new MessageDialogFragment.ResultListener() {

            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult dialogResult) {
                if(dialogResult == MessageDialogFragment.DialogResult.POSITIVE) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "orderDateErrorDialogFrag");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default range is the last month: endDate is now and startDate is the same instant
        // one month earlier. onCreateView overwrites both when an incoming priority-1 entry
        // exists.
        Calendar c = Calendar.getInstance();
        endDate = c.getTime();
        c.add(Calendar.MONTH, -1);
        startDate = c.getTime();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.order_action_menu, menu);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.order_filter_fragment, container, false);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);

        // The toolbar belongs to the host activity. On phones it gets this page's title and a
        // close icon, and the logo and greeting are hidden; tablets leave it untouched.
        if(toolbar!=null && !isTablet()) {
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionbar != null){
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                actionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            TextView tv = (TextView) toolbar.findViewById(R.id.tool_bar_title);
            tv.setText(getResources().getString(R.string.order_filter_page_title));
            tv.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) toolbar.findViewById(R.id.tool_bar_logo);
            img.setVisibility(View.GONE);
            TextView helloMsg = (TextView) toolbar.findViewById(R.id.tool_bar_hello_msg);
            helloMsg.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }

        // The labels show the default range first; the restore loop below rewrites them if an
        // incoming date entry exists.
        startDateText = (TextView) fragView.findViewById(R.id.order_date_start_text);
        startDateText.setText(DATE_FORMAT.format(startDate));
        endDateText = (TextView) fragView.findViewById(R.id.order_date_end_text);
        endDateText.setText(DATE_FORMAT.format(endDate));
        startDatePicker = fragView.findViewById(R.id.order_date_start_picker);
        startDatePicker.setOnClickListener(startDateClickListener);
        endDatePicker = fragView.findViewById(R.id.order_date_end_picker);
        endDatePicker.setOnClickListener(endDateClickListener);

        orderDateCheck = (CheckBox) fragView.findViewById(R.id.filter_check_order_date);
        paymentStatusCheck = (CheckBox) fragView.findViewById(R.id.filter_check_payment_status);
        deliveryStatusCheck = (CheckBox) fragView.findViewById(R.id.filter_check_delivery_status);
        orderTypeCheck = (CheckBox) fragView.findViewById(R.id.filter_check_order_type);
        tagCheck = (CheckBox) fragView.findViewById(R.id.filter_check_tag);
        tagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking clears the stored labels. Checking by the user opens the tag picker so
                // the user chooses tags straight away.
                if(!b) {
                    updateTagSelection(new ArrayList<Tag>());
                }
                else if(!settingTagCheck) {
                    tagListPicker.performClick();
                }
            }
        });
        // Each spinner gets a listener that checks or unchecks its box as the selection moves
        // between real values and the placeholder.
        paymentStatusSpinner = (Spinner) fragView.findViewById(R.id.payment_status_spinner);
        paymentStatusSpinner.setOnItemSelectedListener(new SpinnerEnableListener(paymentStatusCheck));

        deliveryStatusSpinner = (Spinner) fragView.findViewById(R.id.delivery_status_spinner);
        deliveryStatusSpinner.setOnItemSelectedListener(new SpinnerEnableListener(deliveryStatusCheck));

        orderTypeSpinner = (Spinner) fragView.findViewById(R.id.order_type_spinner);
        orderTypeSpinner.setOnItemSelectedListener(new SpinnerEnableListener(orderTypeCheck));

        // Adapters must be set here, before the restore loop below calls selectSpinnerValue on
        // these spinners.
        populateSpinners();

        tagListRow = (TableRow) fragView.findViewById(R.id.tag_list_row);
        tagListText = (TextView) fragView.findViewById(R.id.tag_list_text_view);
        tagListPicker = fragView.findViewById(R.id.tag_list_picker);
        tagListPicker.setOnClickListener(tagListClickListener);

        TextView title = (TextView) fragView.findViewById(R.id.archived_orders_link_title);
        archivedOrdersLink = fragView.findViewById(R.id.archived_orders_link);

        archivedOrdersLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                includeArchived = !includeArchived;
                openArchivedOrders();
            }
        });

        if(getArguments() != null){
            mode = getArguments().getInt("argMode");
            currentSort = getArguments().getInt("argCurrentSort", 1);
            filters = getArguments().getParcelableArrayList("argCurrentFilterList");
            if(filters == null){
                filters = new ArrayList<>();
            }
            selectedTags = new ArrayList<>();

            // restore the form from the incoming filter entries
            for(ScheduleEntry e:filters){

                // Labels go into selectedTags at once, so applying works before the fetch returns.
                // settingTagCheck keeps the checkbox listener from opening the picker, and
                // loadTags later refreshes the row from the fetched Tag objects.
                if(e.getPriority() == 5){
                    loadTags(e.getTags());
                    settingTagCheck = true;
                    tagCheck.setChecked(true);
                    settingTagCheck = false;
                    for(String l:e.getTags()){
                        selectedTags.add(l);
                    }
                }
                else if(e.getPriority() == 1){
                    orderDateCheck.setChecked(true);
                    startDate = e.getStartDate();
                    endDate = e.getEndDate();
                    startDateText.setText(DATE_FORMAT.format(startDate));
                    endDateText.setText(DATE_FORMAT.format(endDate));
                }
                else if(e.getPriority() == 2){
                    // The box is checked before the matching item is selected. When the spinner's
                    // selection callback runs, a real match keeps the box checked, while no match
                    // leaves index 0 selected and the listener unchecks it.
                    paymentStatusCheck.setChecked(true);
                    selectSpinnerValue(paymentStatusSpinner, e.getTitle());
                }
                else if(e.getPriority() == 3){
                    deliveryStatusCheck.setChecked(true);
                    selectSpinnerValue(deliveryStatusSpinner, e.getTitle());
                }
                else if(e.getPriority() == 4){
                    orderTypeCheck.setChecked(true);
                    selectSpinnerValue(orderTypeSpinner, e.getTitle());
                }
                else if(e.getPriority() == 6){
                    // The archived-orders link is hidden while archived orders are already
                    // included, and shown otherwise.
                    includeArchived = e.isActive();
                    if(e.isActive()){
                        archivedOrdersLink.setVisibility(View.GONE);
                    }
                    else {
                        archivedOrdersLink.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else{
            // Without arguments the working list starts empty and sort defaults to 1.
            filters = new ArrayList<>();
            currentSort = 1;
        }

        return fragView;
    }

    /**
     * Replaces selectedTags with the labels of the given tags and shows them joined by commas.
     * Each label is appended with a trailing comma and space, and the last two characters are cut:
     * labels a and b give "a, b, " (length 6), trimmed to "a, b". An empty list leaves the buffer
     * empty, so the text is cleared and the row hidden.
     */
    private void updateTagSelection(List<Tag> tags) {
        selectedTags.clear();
        StringBuffer tagList = new StringBuffer();
        for (Tag t : tags) {
            selectedTags.add(t.getLabel());
            tagList.append(t.getLabel());
            tagList.append(", ");
        }

        if(tagList.length() > 2) {
            tagList.setLength(tagList.length() - 2);
            tagListRow.setVisibility(View.VISIBLE);
            tagListText.setText(tagList.toString());
        }
        else {
            tagListText.setText("");
            tagListRow.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the start date dialog after removing any earlier one with the same tag; the
     * transaction goes on the back stack and show commits it.
     */
    View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag("startDatePickerDialogTag");

            if (fragment != null ) {
                ft.remove(fragment);
            }
            ft.addToBackStack(null);

            // The dialog opens on startDate's day, and the month is passed as Calendar's
            // zero-based value. The range runs from the current moment with its year set to 2010
            // up to one year from now.
            Calendar dueCal = Calendar.getInstance();
            dueCal.setTime(startDate);
            Calendar firstYear = Calendar.getInstance();
            firstYear.set(Calendar.YEAR, 2010);
            Calendar lastYear = Calendar.getInstance();
            lastYear.add(Calendar.YEAR, 1);

            DatePickerDialogFragment newFragment = DatePickerDialogFragment
                    .newInstanceWithRange(Integer.toString(dueCal.get(Calendar.YEAR)),
                            Integer.toString(dueCal.get(Calendar.MONTH)),
                            Integer.toString(dueCal.get(Calendar.DAY_OF_MONTH)),
                            firstYear.getTimeInMillis(),
                            lastYear.getTimeInMillis());
            newFragment.show(ft, "startDatePickerDialogTag");

            newFragment.setListener(new SpinnerDatePickerDialog.DateSetListener(){
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Calendar.getInstance keeps the current milliseconds, because this
                    // six-argument set does not touch that field; applyFilters normalises the time
                    // anyway.
                    Calendar mDueCal = Calendar.getInstance();
                    mDueCal.set(year, month, day, 0 ,0 ,0);
                    startDate = mDueCal.getTime();
                    startDateText.setText(DATE_FORMAT.format(startDate));
                }
            });
        }
    };

    /**
     * Same steps as the start picker under its own tag, except that the current startDate is
     * passed as the lower bound of the range.
     */
    View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag("endDatePickerDialogTag");
            if (fragment != null ) {
                ft.remove(fragment);
            }
            ft.addToBackStack(null);

            Calendar dueCal = Calendar.getInstance();
            dueCal.setTime(endDate);
            Calendar firstYear = Calendar.getInstance();
            firstYear.setTime(startDate);
            Calendar lastYear = Calendar.getInstance();
            lastYear.add(Calendar.YEAR, 1);

            DatePickerDialogFragment newFragment = DatePickerDialogFragment
                    .newInstanceWithRange(Integer.toString(dueCal.get(Calendar.YEAR)),
                            Integer.toString(dueCal.get(Calendar.MONTH)),
                            Integer.toString(dueCal.get(Calendar.DAY_OF_MONTH)),
                            firstYear.getTimeInMillis(),
                            lastYear.getTimeInMillis());
            newFragment.show(ft, "endDatePickerDialogTag");

            newFragment.setListener(new SpinnerDatePickerDialog.DateSetListener(){
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar mDueCal = Calendar.getInstance();
                    mDueCal.set(year, month, day, 0 ,0 ,0);
                    endDate = mDueCal.getTime();
                    endDateText.setText(DATE_FORMAT.format(endDate));
                }
            });
        }
    };


    /**
     * Opens the tag picker preloaded with selectedTags, after removing any earlier tag dialog with
     * the same tag.
     */
    View.OnClickListener tagListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag("tagListDialogTag");
            if (fragment != null ) {
                ft.remove(fragment);
            }
            ft.addToBackStack(null);

            TagListDialog tagListDialog = TagListDialog.newInstanceFromList(selectedTags, false);
            tagListDialog.show(ft, "tagListDialogTag");

            tagListDialog.setSelectionCallback(new TagListener(){
                @Override
                public void onTagsChanged(List<Tag> allSelectedTags, List<Tag> removeAllSelectedTags) {
                    // A non-empty choice updates the row and checks the box under settingTagCheck,
                    // so the picker does not reopen. An empty choice unchecks the box, and if it
                    // was checked its listener clears the selection.
                    if(!allSelectedTags.isEmpty()) {
                        updateTagSelection(allSelectedTags);
                        settingTagCheck = true;
                        tagCheck.setChecked(true);
                        settingTagCheck = false;
                    }
                    else {
                        tagCheck.setChecked(false);
                    }
                }
            });
        }
    };

    /**
     * Receives the Tag objects fetched by loadTags; a null result leaves the labels already copied
     * into selectedTags in place.
     */
    private Callback<List<Tag>, Void> tagsCallback = new SimpleCallback<List<Tag>, Void>() {
        @Override
        public void onResult(String key, List<Tag> tags) {
            if(tags!=null){
                updateTagSelection(tags);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home leaves through the activity's back handling without building a result; done runs
        // applyFilters.
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_done:
                applyFilters();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Ties a filter checkbox to its spinner. A real value checks the box and makes it clickable,
     * while the placeholder at index 0, or no selection, unchecks it and makes it unclickable, so
     * a filter cannot be on without a value.
     */
    private class SpinnerEnableListener implements AdapterView.OnItemSelectedListener {
        private CheckBox checkBox;

        public SpinnerEnableListener(CheckBox box){
            checkBox = box;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
            if(index != 0){
                checkBox.setChecked(true);
                checkBox.setClickable(true);
            }
            else{
                checkBox.setChecked(false);
                checkBox.setClickable(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            checkBox.setChecked(false);
            checkBox.setClickable(false);
        }
    }
}
