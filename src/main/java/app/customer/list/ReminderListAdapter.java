/*
 * Shows customer reminders as a flat RecyclerView list of section headers, each followed by its
 * reminder rows while open. Opening a header splices the section's items into the backing list
 * right after it, and closing removes them. Each header holder records whether it is open and how
 * many rows it added. Tapping a row passes its reminder to ItemSelectListener. Checking its box
 * marks the reminder complete or not and hands it to an ItemUpdateTask. recyclerView, captured on
 * attach, supplies each header's current position for these list edits.
 */
package app.customer.list;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import agent.callback.Callback;
import app.customers.model.CustomerItem;
import app.customers.model.CustomerSection;
import app.listener.ItemSelectListener;
import app.listener.ListItem;
import app.reminder.model.Reminder;
import app.reminders.sync.ItemUpdateTask;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReminderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "b";


    /**
     * Position of a header whose next bind must show it as open, or -1; read only while
     * pendingExpand is true.
     */
    private int expandedPosition = -1;
    private boolean pendingExpand = false;
    /**
     * CustomerSection headers and CustomerItem rows in display order.
     */
    private List<ListItem> items;
    private ItemSelectListener listener;
    private RecyclerView recyclerView;
    /**
     * Recorded as the author of any reminder the user checks as complete.
     */
    private String customerId;

    public ReminderListAdapter(String userGuid, Context context, ItemSelectListener listener) {
        items = new ArrayList<>();
        this.listener = listener;
        this.customerId = userGuid;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    public void expandAll() {
        // Every header then binds as expanded, as its items follow it in the list.
        for (int i = items.size() - 1; i >= 0; i--) {
            // Every entry must be a CustomerSection when this runs. Going from the end means each
            // insertion after i leaves the indexes of earlier headers unchanged; e.g. with headers
            // at 0 and 1, section 1's items go in at 2 before section 0's go in at 1. No change
            // notification is sent.
            final CustomerSection customerSection = (CustomerSection) items.get(i);
            List<CustomerItem> objectList = customerSection.getItems();
            items.addAll(i + 1, objectList);
        }
    }

    public List<ListItem> getItems() {
        return items;
    }

    public void setItems(List<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        // The holder's own context supplies the resources handed to toggleGroup.
        final Context context = holder.itemView.getContext();
        final Resources resources = context.getResources();
        switch (viewType) {
            case ReminderHeaderViewHolder.VIEW_TYPE:
                final ReminderHeaderViewHolder headerViewHolder = (ReminderHeaderViewHolder) holder;
                final CustomerSection customerSection = (CustomerSection) items.get(position);
                headerViewHolder.titleView.setText(items.get(position).getTitle());

                headerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Header taps always animate the insert or removal.
                        toggleGroup(headerViewHolder, customerSection, resources, true);
                    }
                });

                // A pending forced open sets the header's state without editing the list, then
                // clears the flag so it applies to one bind only.
                if (pendingExpand && expandedPosition == position) {
                    pendingExpand = false;
                    expandedPosition = -1;
                    headerViewHolder.childCount = customerSection.getItems().size();
                    headerViewHolder.expanded = true;
                    UiUtils.updateExpandableHeader(headerViewHolder.headerView, true);
                } else {
                    // A recycled holder takes its state from the list: rows below the header mean it is open.
                    boolean open = position + 1 < items.size() && getItemViewType(position + 1) != ReminderHeaderViewHolder.VIEW_TYPE;
                    headerViewHolder.childCount = open ? customerSection.getItems().size() : 0;
                    headerViewHolder.expanded = open;
                    UiUtils.updateExpandableHeader(headerViewHolder.headerView, open);
                }
                break;
            case ReminderViewHolder.VIEW_TYPE:
                final ReminderViewHolder reminderViewHolder = (ReminderViewHolder) holder;
                final CustomerItem customerItem = (CustomerItem) items.get(position);
                reminderViewHolder.titleView.setText(customerItem.getTitle());
                String dateString = customerItem.getCustomer().getDueDateString();
                // An empty due date hides the view and clears its text, so a recycled row keeps
                // none.
                if (!TextUtils.isEmpty(dateString)) {
                    reminderViewHolder.dateView.setText(dateString);
                    reminderViewHolder.dateView.setVisibility(View.VISIBLE);
                } else {
                    reminderViewHolder.dateView.setText(null);
                    reminderViewHolder.dateView.setVisibility(View.GONE);
                }
                reminderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onCustomerSelected(customerItem.getCustomer());
                    }
                });
                // Detach the listener of a recycled holder so setChecked does not update its previous reminder.
                reminderViewHolder.completeCheckBox.setOnCheckedChangeListener(null);
                reminderViewHolder.completeCheckBox.setChecked(customerItem.getCustomer().isComplete());

                reminderViewHolder.completeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Timestamp and author are read before any change so that unchecking can
                        // put them back.
                        Reminder customer = customerItem.getCustomer();
                        long timestamp = customer.getTimestamp();
                        String authorGuid = customer.getAuthorGuid();

                        // Checking sets push status 2, marks complete, sets last-modified and
                        // completion time to now and the author to customerId. Unchecking sets
                        // push status 0, clears complete, restores the saved last-modified and
                        // author, and leaves the completion date as it was.
                        if (checked) {
                            customer.setPushStatus(2);
                            customer.setComplete(true);
                            customer.setLastModified(System.currentTimeMillis());
                            customer.setCompletedDate(System.currentTimeMillis());
                            customer.setAuthorGuid(customerId);
                        } else {
                            customer.setPushStatus(0);
                            customer.setComplete(false);
                            customer.setLastModified(timestamp);
                            customer.setAuthorGuid(authorGuid);
                        }

                        // The reminder has been edited in place above before it is wrapped in the
                        // update task; the success callback ignores the result.
                        ExecutionBuilder executionBuilder = ((AgentHub) null).prepareWithTag(this, new ItemUpdateTask(customer));
                        executionBuilder.onSuccess(new Callback<Boolean, Void>() {
                            @Override
                            public void onResult(String input, Boolean data) {
                            }
                        });
                        executionBuilder.setCacheable(true);
                        executionBuilder.build();
                    }
                });
                // A divider shows only when the next row is another reminder, not a header or the
                // end of the list.
                if (position + 1 < getItemCount() && getItemViewType(position + 1) != ReminderHeaderViewHolder.VIEW_TYPE) {
                    reminderViewHolder.divider.setVisibility(View.VISIBLE);
                } else {
                    reminderViewHolder.divider.setVisibility(View.GONE);
                }
                break;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ReminderHeaderViewHolder.VIEW_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);
                return new ReminderHeaderViewHolder(view);
            case ReminderViewHolder.VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_reminder_list_item, parent, false);
                return new ReminderViewHolder(view);
        }
        // Any view type other than 100 or 200 yields null.
        return null;
    }

    /**
     * Opens or closes the section under viewHolder by editing the backing list; with animate
     * false, no change notification is sent.
     */
    private void toggleGroup(ReminderHeaderViewHolder viewHolder, CustomerSection customerSection, Resources resources, boolean animate) {
        if (!viewHolder.expanded) {
            // childCount records how many rows were inserted, so closing removes that many.
            viewHolder.childCount = customerSection.getItems().size();
            viewHolder.expanded = true;
            UiUtils.updateExpandableHeader(viewHolder.headerView, true);
            // Taken from the current layout position, e.g. a header at 3 with 2 items inserts at 4
            // and 5.
            int start = recyclerView.getChildLayoutPosition(viewHolder.itemView) + 1;
            getItems().addAll(start, customerSection.getItems());
            if (animate) {
                notifyItemRangeInserted(start, customerSection.getItems().size());
            }
        } else {
            final int startPos = recyclerView.getChildLayoutPosition(viewHolder.itemView) + 1;
            viewHolder.expanded = false;
            UiUtils.updateExpandableHeader(viewHolder.headerView, false);
            Iterator<ListItem> iterator = getItems().iterator();
            int pos = 0;
            while (iterator.hasNext()) {
                iterator.next();
                // Removes childCount entries after the header, e.g. startPos 4 with childCount 2
                // removes indexes 4 and 5.
                if (pos >= startPos && pos < startPos + viewHolder.childCount) {
                    iterator.remove();
                }
                pos++;
            }
            if (animate) {
                notifyItemRangeRemoved(startPos, viewHolder.childCount);
            }
            // Reset so the holder records no child rows once closed.
            viewHolder.childCount = 0;
        }
    }

    public class ReminderViewHolder extends RecyclerView.ViewHolder {
        /**
         * getViewType of a reminder row must return 200, and of a section header 100, for the
         * right holder to be built.
         */
        public static final int VIEW_TYPE = 200;
        public TextView titleView;
        public TextView dateView;
        public View divider;
        public CheckBox completeCheckBox;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            completeCheckBox = (CheckBox) itemView.findViewById(R.id.is_complete_check_box);
            titleView = (TextView) itemView.findViewById(R.id.customer_reminder_title);
            dateView = (TextView) itemView.findViewById(R.id.customer_reminder_date);
            divider = itemView.findViewById(R.id.reminder_divider);
            itemView.findViewById(R.id.reminder_fab_spacer);
        }
    }

    public class ReminderHeaderViewHolder extends RecyclerView.ViewHolder {

        public static final int VIEW_TYPE = 100;
        private TextView titleView;
        private View headerView;
        /**
         * These live on the holder, so onBindViewHolder rebuilds them on every bind, since a
         * recycled holder may have served another header.
         */
        private boolean expanded = false;
        private int childCount = 0;

        public ReminderHeaderViewHolder(View itemView) {
            super(itemView);
            headerView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.header_text);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.expander_icon);
        }
    }

}
