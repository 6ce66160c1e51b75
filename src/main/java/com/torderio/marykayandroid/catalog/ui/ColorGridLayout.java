/*
 * Compound view that inflates a small grid of colour swatches into itself and shows one to four
 * colours. Every constructor calls setView, which inflates item_shade_display_grid and caches the
 * swatch and right-container views. setColorGrid depends on those cached views. It first restores
 * visibility so a reused instance does not keep views hidden by an earlier call.
 */
package com.torderio.marykayandroid.catalog.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.torderio.marykayandroid.R;

public class ColorGridLayout extends LinearLayout {

    /**
     * All five are assigned in setView. They stay null until it runs, and setColorGrid reads all
     * of them.
     */
    private View rightContainer, colorOne, colorTwo, colorThree, colorFour;

    public ColorGridLayout(Context context) {
        super(context);
        setView(context);
    }

    /**
     * Public method to set the colors.
     * 1 <= colorPool <= 4
     */
    public void setColorGrid(int... colorPool) {
        // Resets the three views that a shorter pool may hide. Without this, a view given one
        // colour and then four would keep colorTwo and the right side gone.
        colorTwo.setVisibility(VISIBLE);
        colorFour.setVisibility(VISIBLE);
        rightContainer.setVisibility(VISIBLE);
        // With 3 colours, swatches one to three are filled and only colorFour is hidden, so the
        // right container stays visible showing colorThree. With 2 colours the whole right
        // container is hidden. More than four colours uses the first four. An empty array reaches
        // default and throws ArrayIndexOutOfBoundsException at index 0.
        switch (colorPool.length) {
            case 1:
                colorOne.setBackgroundColor(colorPool[0]);
                colorTwo.setVisibility(GONE);
                rightContainer.setVisibility(GONE);
                break;
            case 2:
                colorOne.setBackgroundColor(colorPool[0]);
                colorTwo.setBackgroundColor(colorPool[1]);
                rightContainer.setVisibility(GONE);
                break;
            case 3:
                colorOne.setBackgroundColor(colorPool[0]);
                colorTwo.setBackgroundColor(colorPool[1]);
                colorThree.setBackgroundColor(colorPool[2]);
                colorFour.setVisibility(GONE);
                break;
            default:
                colorOne.setBackgroundColor(colorPool[0]);
                colorTwo.setBackgroundColor(colorPool[1]);
                colorThree.setBackgroundColor(colorPool[2]);
                colorFour.setBackgroundColor(colorPool[3]);
                break;
        }
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this LinearLayout
     * and the findViewById calls below search them.
     */
    public void setView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.item_shade_display_grid, this, true);
        colorOne = findViewById(R.id.color_grid_color_one);
        colorTwo = findViewById(R.id.color_grid_color_two);
        colorThree = findViewById(R.id.color_grid_color_three);
        colorFour = findViewById(R.id.color_grid_color_four);
        findViewById(R.id.color_grid_left_container);
        rightContainer = findViewById(R.id.color_grid_right_container);
    }

    public ColorGridLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setView(context);

    }

    public ColorGridLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setView(context);
    }


}
