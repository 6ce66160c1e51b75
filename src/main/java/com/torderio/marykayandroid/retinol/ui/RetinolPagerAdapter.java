/*
 * Supplies the fragment pages and tab header views for the retinol pager. Pages and titles are
 * appended in pairs through addPage, so index i in both lists describes the same tab. getItem and
 * getCount read only the page list. Both tab-view builders inflate the same layout, pick an icon
 * glyph and font by position and set the title; the selected variant also tints icon and title
 * with the brand colour.
 */
package com.torderio.marykayandroid.retinol.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torderio.marykayandroid.R;

import java.util.ArrayList;
import java.util.List;

public class RetinolPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Kept parallel to titles; addPage is the only writer and adds to both, so their sizes stay
     * equal.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    private Context context;
    private Typeface regularTypeface;
    private Typeface solidTypeface;

    /**
     * The icon fonts are loaded once here, so every tab view built later reuses the same Typeface
     * objects instead of reading assets on each inflation.
     */
    RetinolPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        Typeface.createFromAsset(context.getAssets(),"fonts/fa-light-300.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fa-regular-400.ttf");
        solidTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");

    }

    /**
     * Positions 0 and 1 each have their own glyph and font; every other position, including 2 for
     * the third page, falls to the default glyph with the solid font.
     */
    private void applyTabIcon(TextView tabIconView, int position) {
        switch (position) {
            case 0:
                tabIconView.setTypeface(solidTypeface);
                tabIconView.setText("\uf201");
                break;
            case 1:
                tabIconView.setTypeface(regularTypeface);
                tabIconView.setText("\uf15c");
                break;
            default:
                tabIconView.setTypeface(solidTypeface);
                tabIconView.setText("\uf019");
                break;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returning null leaves the tabs made by setupWithViewPager without text of their own; titles
     * reach the screen only through the custom views built below.
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }


    public void addPage(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * titles.get throws IndexOutOfBoundsException when no page was added for tabPosition, so
     * callers must stay below getCount.
     */
    public View createTabView(int tabPosition) {

        View customer_tab = LayoutInflater.from(this.context).inflate(R.layout.retinol_custom_tab, null);
        TextView tabIconView =  customer_tab.findViewById(R.id.tabIcon);
        applyTabIcon(tabIconView, tabPosition);
        TextView tv = customer_tab.findViewById(R.id.tabText);
        tv.setText(titles.get(tabPosition));
        return customer_tab;
    }

    public View createSelectedTabView(int tabPosition) {
        View customer_tab = LayoutInflater.from(this.context).inflate(R.layout.retinol_custom_tab, null);
        TextView tabIconView =  customer_tab.findViewById(R.id.tabIcon);
        applyTabIcon(tabIconView, tabPosition);

        // Resolved on each call and applied to both the icon and the title, which is all that
        // separates this view from createTabView's.
        int brandColor = ContextCompat.getColor(context, R.color.mk_pink01);
        tabIconView.setTextColor(brandColor);
        TextView tv = customer_tab.findViewById(R.id.tabText);
        tv.setText(titles.get(tabPosition));
        tv.setTextColor(brandColor);
        return customer_tab;
    }
}
