/*
 * Shows customers grouped into four retinol phases as an expandable sticky-header list, a
 * total-customer count and a percentage ring chart. Each time the fragment resumes, a cacheable
 * ListFetchTask runs through AgentHub, and dataCallback turns the customer list into a fresh
 * phaseMap. Before that map reaches the adapter, the callback copies each group's expanded flag
 * from the adapter's current sections. The adapter's data observer then refreshes the sticky
 * headers and calls updateCurrentPhase. That method picks the expanded phase, if any, and redraws
 * the labels, the detail panel and the chart from phaseMap, which is shared state the callback
 * must fill first.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.Customer;
import app.sync.customers.ListFetchTask;
import shared.data.app.retinol.model.PhaseEntry;
import shared.data.app.retinol.model.PhaseGroup;
import common.widget.stickyheaders.RecyclerItemClickListener;
import common.widget.stickyheaders.StickyHeaderDecoration;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;
import com.txusballesteros.widgets.FitChart;
import com.txusballesteros.widgets.FitChartValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class RetinolReportFragment extends Fragment {

    private static final String TAG = RetinolReportFragment.class.getSimpleName();

    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private RetinolReportAdapter adapter;
    private StickyHeaderDecoration headerDecoration;
    /**
     * Latest grouping built by dataCallback; null until the first fetch result arrives, and read
     * by updateCurrentPhase and updateChart.
     */
    private LinkedHashMap<String, PhaseGroup> phaseMap;
    private FitChart chart;
    private TextView customersText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.retinol_report_tab, container, false);
        customersText = (TextView) rootView.findViewById(R.id.retinol_customers);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.retinol_recycler_view);
        // The RecyclerView's own size does not depend on its content, so changes inside the
        // adapter need no full re-layout of the list.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RetinolReportAdapter(recyclerView, getActivity());
        recyclerView.setAdapter(adapter);
        // Any full data change, including expanding or collapsing a section, passes through here,
        // so the summary panel and chart always follow the adapter's sections.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // headerDecoration is assigned only after this observer is registered, so an early
                // change notification could find it still null.
                if (headerDecoration != null) {
                    headerDecoration.invalidateHeaders();
                }
                updateCurrentPhase();
            }
        });

        // Instance of StickyHeaderDecoration class for the headers
        headerDecoration = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);

        // Touches are resolved against the sticky headers as well as normal rows, and the adapter
        // is registered as the listener's expandable listener.
        RecyclerItemClickListener onClickListener = new RecyclerItemClickListener(recyclerView, headerDecoration);
        onClickListener.setExpandableListener(adapter);
        recyclerView.addOnItemTouchListener(onClickListener);

        chart = (FitChart) rootView.findViewById(R.id.retinol_chart);
        // The range matches updateChart, which converts phase counts into percentages that sum to
        // 100.
        chart.setMinValue(0.0F);
        chart.setMaxValue(100.0F);

        return rootView;
    }

    /**
     * Nothing happens if the fetch returned no list or the fragment is no longer attached to an
     * activity.
     */
    private Callback<List<Customer>, Void> dataCallback = new SimpleCallback<List<Customer>, Void>() {
        @Override
        public void onResult(String s, final List<Customer> model) {
            if (model != null && getActivity() != null) {
                phaseMap = buildPhaseMap(model);
                if (phaseMap == null) {
                    return;
                }

                // Every refresh builds new groups that all start collapsed, so the user's open
                // section is copied over by key; otherwise each resume would collapse the list.
                LinkedHashMap<String, PhaseGroup> sectionsState = adapter.getSections();
                for (String key : phaseMap.keySet()) {
                    if (sectionsState.containsKey(key)) {
                        PhaseGroup pg = phaseMap.get(key);
                        pg.setExpanded(sectionsState.get(key).isExpanded());
                        phaseMap.put(key, pg);
                    }
                }

                adapter.setSections(phaseMap);
            }
        }
    };

    public void onResume() {
        super.onResume();

        // The request is tagged with this fragment and configured fully, with its success callback
        // and cacheable flag, before build() is called.
        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new ListFetchTask(getActivity().getApplicationContext(), true));
        eb.onSuccess(dataCallback);
        eb.setCacheable(true);
        eb.build();
    }

    /**
     * data must hold all four phase keys; the map from buildPhaseMap always does. selectedPhase is
     * either "" (no phase expanded) or one of those keys.
     */
    private void updateChart(LinkedHashMap<String, PhaseGroup> data, String selectedPhase) {

        // Count the customers of each phase and color its label
        TextView phase1_text = rootView.findViewById(R.id.phase_1_label);
        TextView phase2_text = rootView.findViewById(R.id.phase_2_label);
        TextView phase3_text = rootView.findViewById(R.id.phase_3_label);
        TextView phase4_text = rootView.findViewById(R.id.phase_4_label);

        int phase_1 = countPhaseEntries(data.get("Phase One").getEntries());
        // A phase with no real customers gets the neutral color 0xffA8A8A8 on its label; otherwise
        // it gets the same color as its chart segment.
        if (phase_1 == 0)
            phase1_text.setTextColor(0xffA8A8A8);
        else
            phase1_text.setTextColor(0xffFFA4B4);

        int phase_2 = countPhaseEntries(data.get("Phase Two").getEntries());
        if (phase_2 == 0)
            phase2_text.setTextColor(0xffA8A8A8);
        else
            phase2_text.setTextColor(0xffA48DD1);

        int phase_3 = countPhaseEntries(data.get("Phase Three").getEntries());
        if (phase_3 == 0)
            phase3_text.setTextColor(0xffA8A8A8);
        else
            phase3_text.setTextColor(0xffE24585);

        int phase_4 = countPhaseEntries(data.get("Phase Four").getEntries());
        if (phase_4 == 0)
            phase4_text.setTextColor(0xffA8A8A8);
        else
            phase4_text.setTextColor(0xffE4D5D3);

        // Placeholder rows are not counted, so this is the number of real customers across all
        // four phases.
        float totalCustomers = phase_1 + phase_2 + phase_3 + phase_4;
        customersText.setText(String.valueOf((int) totalCustomers));

        // The factor turns counts into percentages; for example counts 3, 1, 0, 0 give total 4,
        // factor 25 and segments 75, 25, 0, 0. A total of zero gives factor 0 and avoids dividing
        // by zero.
        float sum = totalCustomers == 0 ? 0.0F : 100.0F / totalCustomers;

        float p1 = phase_1 * sum;
        float p2 = phase_2 * sum;
        float p3 = phase_3 * sum;
        float p4 = phase_4 * sum;
        Collection<FitChartValue> values = new ArrayList<>();


        // With no selection every segment keeps its phase color; with a selection only the chosen
        // phase keeps its color and the other three use the neutral color.
        if (selectedPhase.isEmpty()) {
            values.add(new FitChartValue(p1, 0xffFFA4B4));
            values.add(new FitChartValue(p2, 0xffA48DD1));
            values.add(new FitChartValue(p3, 0xffE24585));
            values.add(new FitChartValue(p4, 0xffE4D5D3));
        }
        else {
            values.add(new FitChartValue(p1, selectedPhase.equals("Phase One") ? 0xffFFA4B4 : 0xffA8A8A8));
            values.add(new FitChartValue(p2, selectedPhase.equals("Phase Two") ? 0xffA48DD1 : 0xffA8A8A8));
            values.add(new FitChartValue(p3, selectedPhase.equals("Phase Three") ? 0xffE24585 : 0xffA8A8A8));
            values.add(new FitChartValue(p4, selectedPhase.equals("Phase Four") ? 0xffE4D5D3 : 0xffA8A8A8));
        }

        chart.setValues(values);
    }

    /**
     * Counts only real customer entries, so a group holding just the placeholder counts as 0.
     */
    private int countPhaseEntries(List<PhaseEntry> group) {
        int phases = 0;

        for (PhaseEntry entry: group)
            if (!entry.isPlaceholder())
                phases++;

        return phases;
    }

    /**
     * Builds the four groups in a fixed insertion order (indexes 0 to 3, all collapsed), which
     * sets the order of sections and of the key loops. getCurrentPhase must return one of these
     * four keys or "Phase NA"; "Phase NA" customers are left out.
     */
    private LinkedHashMap<String, PhaseGroup> buildPhaseMap(List<Customer> customers) {
        LinkedHashMap<String, PhaseGroup> map = new LinkedHashMap<>();
        map.put("Phase One", new PhaseGroup("Phase One", 0, false));
        map.put("Phase Two", new PhaseGroup("Phase Two", 1,false));
        map.put("Phase Three", new PhaseGroup("Phase Three", 2,false));
        map.put("Phase Four", new PhaseGroup("Phase Four", 3,false));

        for (Customer customer : customers) {
            String phase = RetinolReminders.getCurrentPhase(customer);

            if (!phase.equals("Phase NA"))
                map.get(phase).addEntry(new PhaseEntry(customer, phase));
        }

        // After grouping, a phase with no customers receives one placeholder entry named after the
        // phase, so every group holds at least one entry.
        for (String key : map.keySet()) {
            if (map.get(key).getEntries().isEmpty()) {
                PhaseEntry empty = new PhaseEntry(key);
                empty.setPlaceholder(true);
                map.get(key).getEntries().add(empty);
            }
        }

        return map;
    }

    private void updateCurrentPhase() {
        TextView phase1_text = rootView.findViewById(R.id.phase_1_label);
        TextView phase2_text = rootView.findViewById(R.id.phase_2_label);
        TextView phase3_text = rootView.findViewById(R.id.phase_3_label);
        TextView phase4_text = rootView.findViewById(R.id.phase_4_label);
        View current_phase = rootView.findViewById(R.id.current_phase_detail);

        // The detail views are looked up before this guard, but nothing changes until the adapter
        // has sections to inspect.
        if (adapter == null || adapter.getSections() == null)
            return;

        // Find which group is expanded
        String phaseKey = null;
        // Uses the first expanded group in section order, from Phase One to Phase Four.
        for (String key: adapter.getSections().keySet()) {
            if (adapter.getSections().get(key).isExpanded()) {
                phaseKey = key;
                break;
            }
        }

        // With no group open, the detail panel hides, the four per-phase labels return and the
        // chart shows every phase in color.
        if (phaseKey == null) {
            current_phase.setVisibility(View.GONE);
            phase1_text.setVisibility(View.VISIBLE);
            phase2_text.setVisibility(View.VISIBLE);
            phase3_text.setVisibility(View.VISIBLE);
            phase4_text.setVisibility(View.VISIBLE);

            updateChart(phaseMap, "");
            return;
        }

        // show current selected phase
        current_phase.setVisibility(View.VISIBLE);

        // The count comes from phaseMap, not from the adapter, and excludes the placeholder, so an
        // empty open phase shows 0.
        int count = countPhaseEntries(phaseMap.get(phaseKey).getEntries());
        TextView curr_phase_count = rootView.findViewById(R.id.current_phase_amount);
        curr_phase_count.setText(String.valueOf(count));

        TextView curr_phase_name = rootView.findViewById(R.id.current_phase_name);
        // getPhaseLabels returns a pair whose first element is the display name shown for the open
        // phase.
        curr_phase_name.setText(RetinolReminders.getPhaseLabels(phaseKey, getContext(), false).first);

        // The per-phase labels give way to the detail panel while a phase is open.
        phase1_text.setVisibility(View.GONE);
        phase2_text.setVisibility(View.GONE);
        phase3_text.setVisibility(View.GONE);
        phase4_text.setVisibility(View.GONE);

        updateChart(phaseMap, phaseKey);
    }


}
