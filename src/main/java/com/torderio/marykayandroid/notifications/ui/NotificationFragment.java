/*
 * Shows notifications in two collapsible groups: retinol reminders paired with their customers,
 * and messages from the Airship inbox. Each resume shows a loading view and runs a notifications
 * task. Its success callback sorts the customer-reminder pairs by due date, builds the groups,
 * keeps each group's earlier expanded state, and hands the groups to the adapter. The adapter
 * flattens the groups into one row list and rebuilds it after every expand or collapse, while a
 * sticky header decoration draws the group titles. Tapping a reminder marks it complete and opens
 * the customer's profile once the update succeeds; tapping a message opens it through the Airship
 * inbox.
 */
package com.torderio.marykayandroid.notifications.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import app.order.model.Order;
import app.reminders.sync.ItemUpdateTask;
import common.app.data.notifications.tasks.NotificationsTask;
import common.widget.stickyheaders.RecyclerItemClickListener;
import common.widget.stickyheaders.StickyHeaderAdapter;
import common.widget.stickyheaders.StickyHeaderDecoration;

import app.customers.model.Customer;
import app.reminder.model.Reminder;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.BaseFragment;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerProfileActivity;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class NotificationFragment extends BaseFragment {

    private ViewGroup rootLayout;
    /**
     * Stays null until onCreateView creates it, and the adapter observer registered before that
     * point checks for null.
     */
    @Nullable
    private StickyHeaderDecoration headerDecoration;


    /**
     * These views and controllers are assigned in onCreateView; onResume and loadCallback use
     * them, so they need the view to have been created first.
     */
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private View progressView;
    private LoadingIconController heartLoader;

    /**
     * Runs when the notifications task succeeds: it sorts the pairs, builds the sections, carries
     * over the old expanded flags, updates the adapter and hides the loading views.
     */
    private final Callback<List<Pair<Customer, Reminder>>, Void> loadCallback =
            new SimpleCallback<List<Pair<Customer, Reminder>>, Void>() {
                @Override
                public void onResult(String taskTag,
                                     List<Pair<Customer, Reminder>> result) {
                    // Sorts the list in place, latest due date first: with due dates 100 and 200,
                    // compare returns 1, so the pair due at 200 comes first.
                    Collections.sort(result,
                            new Comparator<Pair<Customer, Reminder>>() {
                                public int compare(
                                        Pair<Customer, Reminder> reminder1,
                                        Pair<Customer, Reminder> reminder2) {
                                    // Compare the due dates so the adding to
                                    // the groups is sorted
                                    if (reminder1.second.getDueDate() < reminder2.second.getDueDate()) {
                                        return 1;
                                    } else if (reminder1.second.getDueDate() == reminder2.second.getDueDate()) {

                                        return 0;
                                    } else if (reminder1.second.getDueDate() > reminder2.second.getDueDate()) {

                                        return -1;
                                    }
                                    return 0;
                                }
                            });

                    // Copies the built map into a new LinkedHashMap, which keeps the insertion
                    // order of retinol first and Airship second.
                    LinkedHashMap<String, NotificationGroup> newSections = new LinkedHashMap<>(buildSections(result));
                    // This is the adapter's live map; on the first load it is empty, so no
                    // expanded state is carried over.
                    LinkedHashMap<String, NotificationGroup> oldSections = adapter.getSections();

                    // Set the old values
                    for (String key : newSections.keySet()) {
                        // Re-putting an existing key replaces only the value, so the LinkedHashMap
                        // keeps its order and the keySet iteration does not fail. The point is to
                        // keep the user's expanded or collapsed choice for each group across
                        // reloads; a group left with no items stays collapsed.
                        if (oldSections.containsKey(key)) {
                            NotificationGroup group = newSections.get(key);
                            // Example: a group the user had expanded that now has zero items
                            // becomes collapsed, while one the user had collapsed stays collapsed
                            // even if it now has items.
                            group.setExpanded(oldSections.get(key).isExpanded() && !group.getItems().isEmpty());
                            newSections.put(key, group);
                        }
                    }

                    // setSections also rebuilds the flat row list and notifies the RecyclerView.
                    adapter.setSections(newSections);

                    // The loader stops only in this success path.
                    heartLoader.stop();
                    progressView.setVisibility(View.GONE);
                }
            };

    /**
     * Builds the retinol group from the given pairs and the Airship group from the inbox's current
     * messages; each group's constructor position becomes its fixed id.
     */
    LinkedHashMap<String, NotificationGroup> buildSections(
            List<Pair<Customer, Reminder>> pairs) {
        // Map to hold final list of processed reminders and Airship Notifications
        LinkedHashMap<String, NotificationGroup> newSections = new LinkedHashMap<>();
        // Get all Airship Notifications
        List<RichPushMessage> richPushMessages = UAirship.shared().getInbox().getMessages();
        // Add Retinol Reminders group to the List
        String retinolReminderGroupTitle = getContext().getString(
                R.string.retinol_notification_list_header);
        // Counter used as the id of each group as it is created.
        int position = 0;
        Date now = new Date();

        // The map is new, so this check always passes; the retinol group therefore always gets id
        // 0.
        if (!newSections.containsKey(retinolReminderGroupTitle)) {
            // The initial expanded flag depends on whether any pairs exist; it is replaced below
            // once filtering is done.
            newSections.put(retinolReminderGroupTitle, new NotificationGroup(
                    retinolReminderGroupTitle, position, !pairs.isEmpty()));
            // Make sure Airship List goes underneath
            position++;
        }
        for (Pair<Customer, Reminder> customerReminderPair : pairs) {
            Customer customer = customerReminderPair.first;
            Reminder reminder = customerReminderPair.second;
            // Pairs with a null customer or null reminder are skipped.
            if (customer != null && reminder != null) {
                // Compare the current date against 110 days after the Customer's
                // retinol start date. If it's after 110 days, it's valid
                Calendar retinolExpireDate = Calendar.getInstance();
                retinolExpireDate
                        .setTime(new Date(customer.getRetinolStartDate()));
                // Example: a start date on day 0 gives an expiry on day 110.
                retinolExpireDate.add(Calendar.DATE, 110);
                // Customer's Retinol Expire date
                Date retinolExpire = retinolExpireDate.getTime();
                // Reminder's due date
                Date dueOn = new Date(reminder.getDueDate());
                // Both bounds are strict: with expiry on day 110 and due date on day 130, "now" on
                // day 120 adds the pair, but day 100 or day 130 does not.
                if (now.after(retinolExpire) && now.before(dueOn)) {
                    newSections.get(retinolReminderGroupTitle).addItem(new NotificationItem(customerReminderPair, retinolReminderGroupTitle));
                }
            }
        }
        // Collapse the group if no reminder fell inside the display window.
        newSections.get(retinolReminderGroupTitle).setExpanded(!newSections.get(retinolReminderGroupTitle).getItems().isEmpty());
        // Add Airship Notifications to the List
        String notificationGroupTitle = getContext().getString(
                R.string.airship_notification_list_header);
        // When its title differs from the retinol title, the Airship group gets id 1 and is
        // expanded only if the inbox holds messages.
        if (!newSections.containsKey(notificationGroupTitle)) {
            newSections.put(notificationGroupTitle, new NotificationGroup(
                    notificationGroupTitle, position, !richPushMessages
                    .isEmpty()));
        }

        // Every inbox message is added in the order the inbox returns it, with no filtering.
        for (RichPushMessage pushMessage : richPushMessages) {
            newSections.get(notificationGroupTitle).addItem(
                    new NotificationItem(pushMessage, notificationGroupTitle));
        }

        return newSections;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, then wires together the RecyclerView, adapter, sticky header decoration
     * and touch listener; the decoration and listener both depend on the adapter existing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the Root View
        rootLayout = (ViewGroup) inflater.inflate(
                R.layout.new_notification_fragment, container, false);

        // Initialize the RecycleView
        recyclerView = (RecyclerView) rootLayout
                .findViewById(R.id.notification_recycler_view);
        // Declares that content changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
        // rebuild always calls notifyDataSetChanged, which reaches onChanged here, so the cached
        // sticky headers are redrawn after every data change.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (headerDecoration != null)
                    headerDecoration.invalidateHeaders();
            }
        });
        headerDecoration = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);

        // The touch listener is given the decoration so it can resolve taps on sticky headers, and
        // the adapter is registered as its expandable listener.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(
                recyclerView, headerDecoration);
        recyclerItemClickListener.setExpandableListener(adapter);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // Loader and progress view are hidden again in loadCallback.
        heartLoader = LoadingIconController.forView(rootLayout.findViewById(R.id.heart_loading_icon));
        progressView = rootLayout.findViewById(R.id.progress_view);
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data reloads on every resume, and the progress view is shown until loadCallback
        // runs.
        progressView.setVisibility(View.VISIBLE);
        heartLoader.start();
        // The task is tagged with this fragment; its success result goes to loadCallback.
        ExecutionBuilder fetchPostExecuter =
                AgentHub.prepareWithTag(
                        this,
                        new NotificationsTask());
        fetchPostExecuter.onSuccess(loadCallback);
        fetchPostExecuter.setCacheable(true);
        fetchPostExecuter.build();
    }

    /**
     * One row of the adapter list: either a reminder pair, an Airship message, or, when neither is
     * set, a placeholder header for a collapsed group. header always holds the owning group's
     * title, which is the key into the adapter's sections.
     */
    public class NotificationItem {
        @Nullable
        private Pair<Customer, Reminder> pair;
        @Nullable
        private RichPushMessage airshipNotification;

        private String header;

        public NotificationItem(String header) {
            this.header = header;
        }

        public NotificationItem(Pair<Customer, Reminder> pair, String header) {
            this.pair = pair;
            this.header = header;
        }

        public NotificationItem(RichPushMessage airshipNotification, String header) {
            this.airshipNotification = airshipNotification;
            this.header = header;
        }

        @Nullable
        public RichPushMessage getAirshipNotification() {
            return airshipNotification;
        }

        public String getHeader() {
            return header;
        }

        @Nullable
        public Pair<Customer, Reminder> getPair() {
            return pair;
        }

        /**
         * True only for the title-only constructor form, which rebuild uses for collapsed groups.
         */
        public boolean isHeader() {
            return airshipNotification == null && pair == null;
        }
    }

    /**
     * A titled group of items; id is fixed when the group is created, and position is recomputed
     * by rebuild as the index of the group's first row.
     */
    public static final class NotificationGroup {
        private int position;
        private int id;
        private String title;
        private List<NotificationItem> items = new ArrayList<>();
        private boolean expanded = true;

        /**
         * The position argument goes into id; the position field stays 0 until rebuild sets it.
         */
        public NotificationGroup(String title, int position, boolean expanded) {
            this.title = title;
            this.expanded = expanded;
            this.id = position;
        }

        public void addItem(NotificationItem title) {
            items.add(title);
        }

        public int getPosition() {
            return position;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public List<NotificationItem> getItems() {
            return items;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Flattens sections into items: expanded groups contribute their item rows and collapsed
     * groups contribute one header placeholder, while the sticky decoration groups rows by header
     * id.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            StickyHeaderAdapter<NotificationAdapter.HeaderViewHolder>, RecyclerItemClickListener.ExpandableListener {

        /**
         * items is derived from sections and is only refilled by rebuild.
         */
        private List<NotificationItem> items = new ArrayList<>();
        private LinkedHashMap<String, NotificationGroup> sections = new LinkedHashMap<>();

        private NotificationItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Every row of a group returns the same id, which is how the decoration knows where a
         * header starts; the row's header must be a key in sections.
         */
        @Override
        public long getHeaderId(int position) {
            String sectionTitle = items.get(position).getHeader();
            return sections.get(sectionTitle).getId();
        }

        /**
         * Finds the group whose id matches the tapped header, scrolls to that group's first row,
         * toggles it and rebuilds; the loop stops at the first match.
         */
        @Override
        public void onHeaderClick(View header, int position, long headerId) {

            for (String sectionTitle : sections.keySet()) {
                NotificationGroup group = sections.get(sectionTitle);
                // Group ids are small ints assigned in buildSections, so narrowing the long id is
                // lossless here.
                if (group.getId() == (int) headerId) {
                    recyclerView.scrollToPosition(group.getPosition());
                    group.setExpanded(!group.isExpanded());
                    sections.put(sectionTitle, group);
                    rebuild();
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Type 0 marks a collapsed-group placeholder and type 1 marks a content row;
         * onCreateViewHolder uses the same two values.
         */
        @Override
        public int getItemViewType(int position) {
            if (getItem(position).isHeader()) {
                return 0;
            }
            return 1;
        }

        /**
         * Stores the map itself rather than a copy, so later changes made through getSections
         * affect the adapter.
         */
        public void setSections(LinkedHashMap<String, NotificationGroup> sections) {
            this.sections = sections;
            rebuild();
        }

        public LinkedHashMap<String, NotificationGroup> getSections() {
            return sections;
        }

        /**
         * Example: retinol expanded with 3 items and Airship collapsed gives rows of the 3
         * reminders followed by 1 Airship placeholder, with positions 0 and 3. An expanded group
         * with no items adds no rows.
         */
        public void rebuild() {
            items.clear();
            int position = 0;

            for (String title : sections.keySet()) {
                sections.get(title).setPosition(position);

                if (sections.get(title).isExpanded()) {
                    items.addAll(sections.get(title).getItems());
                    position += sections.get(title).getItems().size();
                } else if (title != null) {
                    items.add(new NotificationItem(sections.get(title).getTitle()));
                    position++;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows get HeaderViewHolder and content rows get ItemViewHolder, following
            // getItemViewType.
            if (holder instanceof HeaderViewHolder)
                bindHeaderViewHolder((HeaderViewHolder) holder, position);
            else
                bindItemViewHolder((ItemViewHolder) holder, position);
        }

        /**
         * Fills a content row from whichever of the pair or the message is set; the pair takes
         * precedence.
         */
        private void bindItemViewHolder(ItemViewHolder holder, int position) {
            final RichPushMessage airshipNotification = items.get(position).getAirshipNotification();
            final Pair<Customer, Reminder> retinolPair = items.get(position).getPair();
            if (retinolPair != null) {
                final Customer customer = retinolPair.first;
                final Reminder reminder = retinolPair.second;
                final String customerGuid = customer.getCustomerGuid();
                String startDate = Order.DATE_FORMAT.format(new Date(customer.getRetinolStartDate()));
                String text1 = getContext().getString(R.string.retinol_notification_item_retinol_start_date, startDate);
                // Reminder end date is 76 days before the due date
                Calendar actualReminderEndDate = Calendar.getInstance();
                actualReminderEndDate.setTimeInMillis(reminder.getDueDate());
                // Example: a due date on day 200 shows an end date of day 124.
                actualReminderEndDate.add(Calendar.DATE, -76);
                String endDateText = Order.DATE_FORMAT.format(actualReminderEndDate.getTime());
                String text2 = getContext().getString(R.string.retinol_notification_item_reminder_end_date, endDateText);
                // Set message status read/unread
                if (reminder.isComplete()) {
                    holder.unreadIndicator.setVisibility(View.INVISIBLE);
                } else {
                    holder.unreadIndicator.setVisibility(View.VISIBLE);

                }
                holder.titleText.setText(customer.getFullName());
                holder.datesText.setText(text1 + "\n" + text2);
                holder.contentView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Marks the reminder complete and sets its push status before saving it
                        // with the update task; the profile opens only when that task succeeds.
                        reminder.setComplete(true);
                        reminder.setPushStatus(2);
                        ExecutionBuilder fetchPostExecuter =
                                AgentHub.prepareWithTag(
                                        this,
                                        new ItemUpdateTask(reminder, true));
                        fetchPostExecuter.onSuccess(new Callback<Boolean, Void>() {
                            @Override
                            public void onResult(String key, Boolean result) {
                                // Opens the profile of the customer captured at bind time.
                                getActivity()
                                        .startActivity(
                                                CustomerProfileActivity
                                                        .createIntent(
                                                                getActivity(),
                                                                customerGuid, 1));
                            }
                        });
                        fetchPostExecuter.setCacheable(true);
                        fetchPostExecuter.build();
                    }
                });
            } else if (airshipNotification != null) {
                // The id is captured now so the click opens the message that was bound to this
                // row.
                final String id = airshipNotification.getMessageId();
                holder.titleText.setText(airshipNotification.getTitle());
                holder.datesText.setText(Order.DATE_FORMAT.format(new Date(airshipNotification.getSentDateMS())));
                if (airshipNotification.isRead()) {
                    holder.unreadIndicator.setVisibility(View.INVISIBLE);
                } else {
                    holder.unreadIndicator.setVisibility(View.VISIBLE);
                }
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openNotification(id);
                    }
                });
            }
        }

        /**
         * Opens the inbox message by id and replaces the activity transition with a fade.
         */
        private void openNotification(String messageId) {
            UAirship.shared().getInbox().startMessageActivity(messageId);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Draws a collapsed group's placeholder row with the expander state and the group's item
         * count formatted in the app locale.
         */
        private void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
            String sectionTitle = items.get(position).getHeader();
            if (sections.containsKey(sectionTitle)) {
                final NotificationGroup group = sections.get(sectionTitle);
                final String finalTitle = sectionTitle;
                Integer size = group.getItems().size();
                UiUtils.updateExpandableHeader(holder.root, group.isExpanded());
                holder.headerText.setText(sectionTitle + " (" + NumberFormat.getIntegerInstance(TordeRioApplication.getLocale()).format(size)
                        + ")");
                // Example: a collapsed group with 4 items gets a click that expands it, while one
                // with 0 items gets no listener, so there is nothing to open.
                if (size > 0) {
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This click only expands the group; collapsing goes through
                            // onHeaderClick.
                            group.setExpanded(true);
                            sections.put(finalTitle, group);
                            rebuild();
                        }
                    });
                } else {
                    holder.root.setOnClickListener(null);
                }
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout root;
            public View contentView;
            public TextView titleText;
            public TextView datesText;
            public View unreadIndicator;

            public ItemViewHolder(LinearLayout v) {
                super(v);

                root = v;
                contentView = v.findViewById(R.id.notification_content);
                unreadIndicator = root.findViewById(R.id.notification_unread);
                titleText = (TextView) root.findViewById(R.id.notification_title);
                datesText = (TextView) root.findViewById(R.id.notification_dates);

            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View root;
            public View contentLayout;
            public TextView headerText;

            public HeaderViewHolder(LinearLayout v) {
                super(v);
                root = v;
                contentLayout = v.findViewById(R.id.content_layout);
                headerText = (TextView) v.findViewById(R.id.header_text);
                ImageView expanderIcon = (ImageView) v.findViewById(R.id.expander_icon);

            }
        }

        /**
         * viewType 1 inflates a content row; any other value inflates the expandable header layout
         * used for placeholders.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == 1) {
                LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, parent, false);
                ItemViewHolder vh = new ItemViewHolder(v);

                return vh;
            } else {
                LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);
                HeaderViewHolder vh = new HeaderViewHolder(v);
                return vh;
            }
        }

        /**
         * Creates the view for the sticky header, using the same layout as placeholder rows.
         */
        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_header_item, parent, false);
            HeaderViewHolder vh = new HeaderViewHolder(v);
            return vh;
        }

        /**
         * When the row at position is itself a collapsed placeholder, hides the sticky header's
         * content because the row already shows the title; otherwise shows the group title and
         * item count.
         */
        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
            String sectionTitle = items.get(position).getHeader();
            if (items.get(position).isHeader()) {
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);
                if (sections.containsKey(sectionTitle)) {
                    final NotificationGroup group = sections.get(sectionTitle);
                    Integer size = group.getItems().size();
                    UiUtils.updateExpandableHeader(holder.root, group.isExpanded());
                    holder.headerText.setText(sectionTitle + " (" + NumberFormat.getIntegerInstance(TordeRioApplication.getLocale()).format(size)
                            + ")");
                }
            }
        }
    }
}
