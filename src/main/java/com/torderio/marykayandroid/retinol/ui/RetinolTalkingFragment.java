/*
 * Shows a four-phase customer distribution ring chart with a customer total, plus a button that
 * opens a discussion-guide PDF shipped in the app's assets. Each resume fetches customers through
 * a cacheable ListFetchTask; dataCallback groups them with buildPhaseMap and calls updateChart.
 * The button picks the English or Spanish asset from the app locale and passes it to
 * copyAssetAndOpen. That method copies the asset into internal storage, gets a FileProvider
 * content URI and hands it to openPdf, which starts a viewer or shows a dialog when no app can
 * open PDFs.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import agent.callback.Callback;
import agent.callback.SimpleCallback;
import agent.registry.AgentHub;
import agent.registry.ExecutionBuilder;
import app.customers.model.Customer;
import app.sync.customers.ListFetchTask;
import app.util.misc.IntentUtils;
import shared.data.app.retinol.model.PhaseEntry;
import shared.data.app.retinol.model.PhaseGroup;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.application.TordeRioApplication;
import com.torderio.marykayandroid.core.ui.MessageDialogFragment;
import com.torderio.marykayandroid.retinol.tools.RetinolReminders;
import com.txusballesteros.widgets.FitChart;
import com.txusballesteros.widgets.FitChartValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class RetinolTalkingFragment extends Fragment {

    private static final String TAG = RetinolTalkingFragment.class.getSimpleName();

    private ViewGroup rootView;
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

        rootView = (ViewGroup) inflater.inflate(R.layout.retinol_talking_tab, container, false);
        customersText = (TextView) rootView.findViewById(R.id.retinol_customers);

        View btn = rootView.findViewById(R.id.discussion_guide_pdf_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US.getLanguage() is "en", so the English guide is used only for an
                // English app locale; every other language gets the es-US file.
                if (Locale.US.getLanguage().equals(TordeRioApplication.getLocale().getLanguage()))
                    copyAssetAndOpen("Discussion-Guide-for-MyCustomers-Clinicals-en-US.pdf");
                else
                    copyAssetAndOpen("Discussion-Guide-for-MyCustomers-Clinicals-es-US.pdf");
            }
        });

        chart = (FitChart) rootView.findViewById(R.id.retinol_chart);
        chart.setMinValue(0.0F);
        chart.setMaxValue(100.0F);

        // The icon text is a private-use code point that only renders as intended with the font
        // loaded here.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fa-regular-400.ttf");
        TextView pdf_icon = (TextView) rootView.findViewById(R.id.pdf_icon);
        pdf_icon.setTypeface(font);
        pdf_icon.setText("\uF1C1");

        TextView pdf_title = (TextView) rootView.findViewById(R.id.talking_title);
        SpannableString title= new SpannableString(getString(R.string.retinol_talking_conversation_title));
        // The underline covers the whole title, from index 0 to its length.
        title.setSpan(new UnderlineSpan(), 0, title.length(), 0);
        pdf_title.setText(title);

        return rootView;
    }

    private Callback<List<Customer>, Void> dataCallback = new SimpleCallback<List<Customer>, Void>() {
        @Override
        public void onResult(String s, final List<Customer> model) {
            // phaseMap is built and the chart drawn only when a list arrived and the fragment is
            // still attached; updateChart relies on phaseMap being set.
            if (model != null && getActivity() != null) {
                phaseMap = buildPhaseMap(model);
                updateChart();
            }
        }
    };

    public void onResume() {
        super.onResume();

        ExecutionBuilder eb = AgentHub.prepareWithTag(this, new ListFetchTask(getActivity().getApplicationContext(), true));
        eb.onSuccess(dataCallback);
        eb.setCacheable(true);
        eb.build();
    }

    private void updateChart() {

        // This buildPhaseMap adds no placeholders, so each size is the real number of customers in
        // that phase.
        int phase_1 = phaseMap.get("Phase One").getEntries().size();
        int phase_2 = phaseMap.get("Phase Two").getEntries().size();
        int phase_3 = phaseMap.get("Phase Three").getEntries().size();
        int phase_4 = phaseMap.get("Phase Four").getEntries().size();

        float totalCustomers = phase_1 + phase_2 + phase_3 + phase_4;
        customersText.setText(String.valueOf((int) totalCustomers));

        // Same percentage conversion as the report tab: counts 2, 2, 1, 0 give factor 20 and
        // segments 40, 40, 20, 0; zero customers give all-zero segments.
        float sum = totalCustomers > 0 ? 100.0F / totalCustomers : 0.0F;

        float p1 = phase_1 * sum;
        float p2 = phase_2 * sum;
        float p3 = phase_3 * sum;
        float p4 = phase_4 * sum;
        Collection<FitChartValue> values = new ArrayList<>();

        // Segments are added in phase order, each with its fixed phase color.
        values.add(new FitChartValue(p1, 0xffFFA4B4));
        values.add(new FitChartValue(p2, 0xffA48DD1));
        values.add(new FitChartValue(p3, 0xffE24585));
        values.add(new FitChartValue(p4, 0xffE4D5D3));

        chart.setValues(values);
    }

    /**
     * Groups customers like the report tab but leaves empty phases empty; "Phase NA" customers are
     * skipped, and any other phase string must be one of the four keys.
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

        return map;
    }

    private void openPdf(Uri path) {
        Intent pdfOpenintent = new Intent();
        pdfOpenintent.setAction(Intent.ACTION_VIEW);
        pdfOpenintent.setDataAndType(path, "application/pdf");
        // The viewer app needs this flag to read the FileProvider content URI.
        pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // throws when nothing handles the intent.
        if (IntentUtils.canResolve(getActivity(), pdfOpenintent)) {
            startActivity(pdfOpenintent);
        }
        else {
            showNoAppsDialog("application/pdf");
        }
    }

    private void showNoAppsDialog(final String mimeType)
    {
        // A single OK dialog; the listener dismisses it whatever the result.
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitle(getActivity().getResources().getString(R.string.reports_no_apps_dialog_title));
        dialog.addBodyText(getActivity().getResources().getString(R.string.reports_no_apps_dialog_message));
        dialog.setPositiveText(getActivity().getResources().getString(R.string.ok));
        dialog.setResultListener(new MessageDialogFragment.ResultListener()
        {
            @Override
            public void onDialogResult(MessageDialogFragment.DialogResult result)
            {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "noAppsAvailableDialog");
    }

    /**
     * Every file already in the reports directory is deleted first, so only the guide being opened
     * remains there. The asset is copied in 1024-byte chunks until read returns -1; an exception
     * is only printed before the URI is built.
     */
    private void copyAssetAndOpen(String file) {

        String reportFile = file;
        AssetManager assetManager = getContext().getAssets();
        InputStream in = null;
        OutputStream out = null;
        File outFile = null;
        File mydir = new File(getContext().getFilesDir(), "reports");
        if (mydir.exists()) {
            String[] children = mydir.list();
            for (int i = 0; i < children.length; i++) {
                new File(mydir, children[i]).delete();
            }
        } else {
            mydir.mkdirs();
        }

        outFile = new File(mydir, reportFile);

        try {

            in = assetManager.open(reportFile);
            out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // The authority from the string resource must name a FileProvider whose paths cover the
        // reports directory, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getString(R.string.reports_file_provider_authority),
                outFile
        );

        openPdf(contentUri);
    }

}
