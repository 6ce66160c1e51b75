/*
 * Hosts a three-page swipeable screen whose tabs are drawn as custom views supplied by the pager
 * adapter. onCreateView inflates the layout, registers the report, guide and downloads pages in
 * that order, links the tab strip to the pager and highlights the first tab. Each later page
 * change logs a screen view and redraws the tabs so that only the chosen one uses the highlighted
 * view.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.analytics.firebase.AnalyticsEvents;
import com.torderio.marykayandroid.core.ui.BaseFragment;

public class RetinolFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewGroup container;
    private ViewPager viewPager;
    private RetinolPagerAdapter pagerAdapter;

    /**
     * Gives every tab the plain custom view, then replaces the one at selectedTab with the
     * highlighted view, so the previous highlight is always cleared. Setting null first detaches
     * the old view before the new one is attached. selectedTab must be a valid tab index, or
     * getTabAt yields no tab to update.
     */
    private void selectTab(int selectedTab) {

        for (int index=0;index<tabLayout.getTabCount();index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            tab.setCustomView(null);
            tab.setCustomView(pagerAdapter.createTabView(index));
        }

        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        tab.setCustomView(null);
        tab.setCustomView(pagerAdapter.createSelectedTabView(selectedTab));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        container = (ViewGroup) inflater.inflate(R.layout.retinol_fragment, parent, false);

         viewPager = (ViewPager) container.findViewById(R.id.retinol_view_pager);
         tabLayout = (TabLayout) container.findViewById(R.id.retinol_tab_layout);

        pagerAdapter = new RetinolPagerAdapter(getChildFragmentManager(), getContext());
        pagerAdapter.addPage(new RetinolReportFragment(), getString(R.string.retinol_tab_title_reports));
        pagerAdapter.addPage(new RetinolTalkingFragment(), getString(R.string.retinol_tab_title_guide));
        pagerAdapter.addPage(new RetinolDownloadFragment(), getString(R.string.retinol_tab_title_downloads));

        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter, so custom views only stick if
        // they are applied after it, which is why selectTab(0) follows.
        tabLayout.setupWithViewPager(viewPager);
        selectTab(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The screen name is the page fragment's simple class name, for example
                // RetinolTalkingFragment when position is 1.
                AnalyticsEvents.trackScreen(pagerAdapter.getItem(position).getClass().getSimpleName());
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }
        });

        return container;
    }

}
