/*
 * Backs a sticky-header RecyclerView that lists customers grouped by retinol phase, with
 * collapsible groups. setSections takes an ordered map from phase key to group, and rebuildItems
 * flattens it into the row list: an expanded group contributes its entries, a collapsed one a
 * single placeholder row. It also stores each group's starting row. PhaseEntry.isHeader decides a
 * row's view type and which binder fills it. A click on an in-list header expands one group at a
 * time through expandedKey, while a sticky-header click toggles the group with the matching id;
 * both change the shared map and rebuild the rows.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.core.ui.UiUtils;
import com.torderio.marykayandroid.customers.ui.CustomerProfileActivity;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customers.model.Customer;
import shared.data.app.retinol.model.PhaseEntry;
import shared.data.app.retinol.model.PhaseGroup;
import app.base.ServiceLocator;
import app.session.AppSession;
import plugin.registry.PluginRegistry;
import common.widget.stickyheaders.RecyclerItemClickListener.ExpandableListener;
import common.widget.stickyheaders.StickyHeaderAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class RetinolReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<RetinolReportAdapter.RetinolHeaderViewHolder>, ExpandableListener {

    private static final String TAG = "d";

    /**
     * Flattened rows derived from sections; only rebuildItems fills it, and the positions stored
     * in each group are indexes into it.
     */
    private List<PhaseEntry> items = new ArrayList<>();
    /**
     * Key of the group last expanded by an in-list header click; the empty string means none. The
     * sticky-header toggle never updates it.
     */
    private String expandedKey = "";

    /**
     * Insertion order of this map fixes both the on-screen order of groups and the positions
     * rebuildItems assigns.
     */
    private LinkedHashMap<String, PhaseGroup> sections = new LinkedHashMap<>();

    private RecyclerView           recyclerView;
    private Context                context;
    private Typeface               solidTypeface;
    private Typeface               regularTypeface;
    private Picasso                picasso;
    private EnvironmentConfig configController;
    private AppSession customerRepository;

    /**
     * Picasso, the configuration and the session are looked up here, so they must already be
     * registered when the adapter is built; the session and configuration are only used to build
     * photo URLs.
     */
    public RetinolReportAdapter(RecyclerView recyclerView, Context context) {
        this.context = context;
        this.recyclerView = recyclerView;
        picasso = ServiceLocator.get(Picasso.class);
        configController = (EnvironmentConfig) PluginRegistry.resolveModel("TordeRioConfigurationController", EnvironmentRegistry.class);
        customerRepository = ServiceLocator.get(AppSession.class);
        Typeface.createFromAsset(this.context.getAssets(),"fonts/fa-light-300.ttf");
        regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/fa-regular-400.ttf");
        solidTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/fa-solid-900.ttf");
    }

    /**
     * Serves both the in-list placeholder rows and the floating sticky header.
     */
    public class RetinolHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;
        public TextView headerWeekText;
        public TextView headerDetailText;

        public View root;
        public View contentLayout;

        public RetinolHeaderViewHolder(LinearLayout headerLayout) {
            super(headerLayout);
            root = headerLayout;
            contentLayout = headerLayout.findViewById(R.id.content_layout);
            headerText = headerLayout.findViewById(R.id.header_text);
            headerDetailText = headerLayout.findViewById(R.id.header_text_detail);
            headerWeekText = headerLayout.findViewById(R.id.header_text_week);

            ImageView expanderIcon = headerLayout.findViewById(R.id.expander_icon);
        }
    }

    public class RetinolCustomerViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout photoContainer;
        public TextView phaseEndText;
        public TextView initialsText;
        public ImageView photoView;
        public TextView firstNameText;
        public TextView lastNameText;
        public TextView profileButton;
        public TextView callButton;
        public TextView messageButton;
        public TextView emailButton;
        public View bodyLayout;
        public View blankText;

        public RetinolCustomerViewHolder(FrameLayout itemLayout) {

            super(itemLayout);
            photoContainer = itemLayout;

            FrameLayout photoView = itemLayout.findViewById(R.id.customer_photo_container);
            phaseEndText = photoContainer.findViewById(R.id.retinol_item_customer_phase_end);
            initialsText = photoContainer.findViewById(R.id.customer_initials);
            this.photoView = photoContainer.findViewById(R.id.customer_photo);
            firstNameText = photoContainer.findViewById(R.id.retinol_item_customer_first_name);
            lastNameText = photoContainer.findViewById(R.id.retinol_item_customer_last_name);
            profileButton = photoContainer.findViewById(R.id.customer_profile);
            callButton = photoContainer.findViewById(R.id.customer_call);
            messageButton = photoContainer.findViewById(R.id.customer_message);
            emailButton = photoContainer.findViewById(R.id.customer_email);
            bodyLayout = photoContainer.findViewById(R.id.retinol_item_list_body);
            blankText = photoContainer.findViewById(R.id.blank_text);



        }
    }

    /**
     * View type 1 means a customer row; every other value, in practice 0 from getItemViewType,
     * gets the header layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == 1) {
            FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.retinol_list_item, parent, false);
            RetinolCustomerViewHolder vh = new RetinolCustomerViewHolder(frameLayout);
            return vh;
        }
        else {
            LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.retinol_expandable_header_item, parent, false);
            RetinolHeaderViewHolder hh = new RetinolHeaderViewHolder(headerLayout);
            return hh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RetinolHeaderViewHolder) {
            bindHeader((RetinolHeaderViewHolder) holder, position);
        } else {
            bindCustomer((RetinolCustomerViewHolder) holder, position);
        }
    }

    private void bindCustomer(RetinolCustomerViewHolder holder, int position) {
        // Cancels any load still pending for this recycled view, so an earlier customer's photo
        // cannot arrive after the rebind.
        picasso.cancelRequest(holder.photoView);

        // Blank entries show only the placeholder text; returning early leaves the hidden name and
        // button views holding whatever they held before.
        if (getItemAt(position).isBlank()) {
            holder.blankText.setVisibility(View.VISIBLE);
            holder.bodyLayout.setVisibility(View.GONE);
            return;
        }
        else {
            holder.blankText.setVisibility(View.GONE);
            holder.bodyLayout.setVisibility(View.VISIBLE);
        }

        final Customer customer = getItemAt(position).getCustomer();
        holder.firstNameText.setText(customer.getFirstName());
        holder.lastNameText.setText(customer.getLastName());
        holder.profileButton.setTypeface(solidTypeface);
        holder.profileButton.setText("\uf406");

        // The listener captures the customer bound now; each rebind installs a new listener, so a
        // recycled row never opens the wrong profile.
        holder.profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = CustomerProfileActivity.createIntent(context, customer.getCustomerGuid(), 1);
                context.startActivity(intent);
            }
        });

        holder.callButton.setTypeface(solidTypeface);
        holder.callButton.setText("\uf879");
        holder.messageButton.setTypeface(regularTypeface);
        holder.messageButton.setText("\uf075");
        holder.emailButton.setTypeface(regularTypeface);
        holder.emailButton.setText("\uf0e0");

        // Cleared so a recycled row does not keep the previous customer's image when neither photo
        // source below applies.
        holder.photoView.setImageDrawable(null);
        holder.initialsText.setText(customer.getInitials());

        long daysLeft = RetinolReminders.getDaysLeftInPhase(customer);
        String timeText = TordeRioApplication.getAppContext().getString(R.string.retinol_dayse_left,
                Long.toString(daysLeft));

        holder.phaseEndText.setText(timeText);

        // A photo URL wins over stored bytes. The remote image is resized to 400x400,
        // centre-cropped and made circular by Picasso asynchronously, while the byte-array branch
        // decodes and crops synchronously during the bind.
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            String url = customer.buildPhotoUrl(configController, customerRepository);
            RequestCreator creator = picasso.load(url);
            creator.resize(400, 400);
            creator.centerCrop();
            creator.transform(new CircleTransform());

            creator.into(holder.photoView);
        }
        else if (customer.getPhotoByteArray().length > 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(),
                    0, customer.getPhotoByteArray().length, options);

            holder.photoView.setImageBitmap(new CircleTransform().transform(bitmap));
        }
    }

    /**
     * Fills an in-list header row from the group for this row's phase key; if the key is not in
     * sections, the recycled holder keeps its previous text and click listener.
     */
    private void bindHeader(RetinolHeaderViewHolder holder, final int position) {

        final String key = items.get(position).getPhaseKey();
        Pair<String, String> headerTexts = RetinolReminders.getPhaseLabels(key, context, true);

        if (sections.containsKey(key)) {
            final PhaseGroup phase = sections.get(key);
            // Count the number of entries excluding blanks
            Integer itemCount = 0;
            // For example, entries customer, blank, customer give a count of 2.
            for (PhaseEntry p : phase.getEntries()) {
                if (p.isBlank()) continue;

                itemCount++;
            }

            UiUtils.updateExpandableHeader(holder.root, phase.isExpanded());

            holder.headerText.setText(headerTexts.first);

            holder.headerWeekText.setText(headerTexts.second);

            // Formats with the app locale's integer format, so a count such as 1234 may get a
            // grouping separator.
            NumberFormat numberFormat = NumberFormat.getIntegerInstance(TordeRioApplication.getLocale());
            String customerCount = numberFormat.format(itemCount);

            String header = TordeRioApplication.getAppContext().getString(R.string.retinol_report_page_count, customerCount);

            // The detail line is the formatted count text followed by the phase's first label.
            holder.headerDetailText.setText(header + " " + headerTexts.first);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tag = TAG;
                    String message = "Header click changed " + key;
                    // Collapse the previously expanded section
                    // An empty section is never recorded as expanded.
                    if (sections.get(key).getEntries().size() > 0) {
                        // Only one group is meant to stay open through this path, so the previous
                        // one is collapsed first. Clicking the already expanded group marks it
                        // expanded again instead of collapsing it.
                        if (!expandedKey.isEmpty()) {
                            sections.get(expandedKey).setExpanded(false);
                        }
                        expandedKey = key;
                        phase.setExpanded(true);
                        // put with an existing key keeps its place in the LinkedHashMap, so group
                        // order does not change.
                        sections.put(key, phase);
                        rebuildItems();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        if (getItemAt(position).isHeader()) {
            return 0;
        }
        else {
            return 1;
        }
    }

    private PhaseEntry getItemAt(int position) {

        return items.get(position);
    }

    public void setSections(LinkedHashMap<String,PhaseGroup> sections) {
        this.sections = sections;
        rebuildItems();
    }

    public LinkedHashMap<String, PhaseGroup> getSections() {
        return sections;
    }

    /**
     * Each section's position is set to the index of its first row. For example, A collapsed, B
     * expanded with 3 entries and C collapsed give positions 0, 1 and 4. onHeaderClick scrolls to
     * this value.
     */
    public void rebuildItems() {

        items.clear();
        int sorter = 0;

        // Positions come from the running row count, so a group's stored position is only valid
        // until the next rebuild.
        for (String k : this.sections.keySet()) {
            this.sections.get(k).setPosition(sorter);
            if (this.sections.get(k).isExpanded()) {
                items.addAll(this.sections.get(k).getEntries());
                sorter += this.sections.get(k).getEntries().size();
            }
            else {
                // Just an empty header - no customer
                if (k!=null) {
                    items.add(new PhaseEntry(this.sections.get(k).getPhaseKey()));
                    sorter++;
                }
            }
        }
        // A full refresh, because both the number and the types of rows can change with any expand
        // or collapse.
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {

        // Every row of a group returns that group's id, which is how the sticky-header list tells
        // where one group's rows end and the next begin.
        String key = getItemAt(position).getPhaseKey();
        return this.sections.get(key).getId();
    }

    @Override
    public RetinolHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

            LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.retinol_expandable_header_item, parent, false);
            RetinolHeaderViewHolder hh = new RetinolHeaderViewHolder(headerLayout);
            return hh;
    }

    @Override
    public void onHeaderClick(View header, final int position, long id) {

        // Finds the group whose id matches the clicked sticky header. Unlike the in-list click, it
        // only flips that group and leaves expandedKey alone, so several groups can end up
        // expanded.
        Iterator i = sections.keySet().iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            final PhaseGroup phase = sections.get(key);

            // id arrives as the long from getHeaderId and is narrowed to int before the
            // comparison.
            if (phase.getId()!= (int) id) continue;

            // Scrolls using the position stored by the last rebuild, that is, the group's first
            // row as laid out before this toggle.
            recyclerView.scrollToPosition(phase.getPosition());

            phase.setExpanded(!phase.isExpanded());
            sections.put(key, phase);
            rebuildItems();
            break;

        }
    }

    @Override
    public void onBindHeaderViewHolder(RetinolHeaderViewHolder holder, final int position) {

        String key = getItemAt(position).getPhaseKey();
        Pair<String, String> headerTexts = RetinolReminders.getPhaseLabels(key, context, true);

        // When the top row is a collapsed placeholder, that row already shows the header, so the
        // sticky copy hides its content; only expanded groups show labels and a count in the
        // floating header.
        if (getItemAt(position).isHeader()) {
            holder.contentLayout.setVisibility(View.GONE);
        }
        else {
            holder.contentLayout.setVisibility(View.VISIBLE);
            // Count the  number of entries excluding blanks
            if (sections.containsKey(key)) {
                final PhaseGroup phase = sections.get(key);
                // Counted the same way as in bindHeader, skipping blank entries.
                Integer itemCount = new Integer(0);
                for (PhaseEntry p : phase.getEntries()) {
                    if (p.isBlank()) continue;

                    itemCount++;
                }

                boolean isExpanded = phase.isExpanded();

                UiUtils.updateExpandableHeader(holder.root, isExpanded);

                holder.headerText.setText(headerTexts.first);

                holder.headerWeekText.setText(headerTexts.second);


                NumberFormat numberFormat = NumberFormat.getIntegerInstance(TordeRioApplication.getLocale());
                String customerCount = numberFormat.format(itemCount);

                String header = TordeRioApplication.getAppContext().getString(R.string.retinol_report_page_count, customerCount);

                holder.headerDetailText.setText(header + " " + headerTexts.first);

            }
        }
    }
}
