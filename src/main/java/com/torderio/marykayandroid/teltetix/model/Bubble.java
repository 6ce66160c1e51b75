/*
 * Holds one bubble's stored fields together with its on-screen circle. getValues and fromCursor
 * map the same five columns to and from a database row. paint, visible, centre, radius and
 * sortOrder are in neither mapping, so they live only in memory.
 */
package com.torderio.marykayandroid.teltetix.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Paint;

/**
 * One of the six things: its stored text and flags, and where BubbleView draws it.
 */
public class Bubble {

    public int bubbleId;
    public String text;
    /** True while the slot is an empty "+" placeholder. */
    public boolean visible;
    public boolean recurring;
    public boolean hidden;
    /** Stored in the keepOnce column. */
    public boolean pinned;
    public Paint paint;
    public float centerX;
    public float centerY;
    public int radius;
    /** Direction of travel, 0-7. */
    public int sortOrder;

    /**
     * Compares the squared distance with the squared radius, which avoids a square root. With
     * centre (0,0) and radius 10, the point (6,8) gives 100 <= 100, so a point on the edge counts
     * as inside.
     */
    public boolean containsPoint(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        return dx * dx + dy * dy <= (float) radius * radius;
    }

    /**
     * Gives the x of the rim point at an angle in degrees measured from the positive x-axis. 0
     * gives centerX + radius and 180 gives centerX - radius.
     */
    public float getXOnCircle(int degrees) {
        return (float) (centerX + radius * Math.cos(Math.toRadians(degrees)));
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("bubbleId", bubbleId);
        values.put("bubbleText", text);
        // The booleans go in as ContentValues booleans, which SQLite stores as 1 or 0; fromCursor
        // reads them back with != 0.
        values.put("recurring", recurring);
        values.put("hidden", hidden);
        values.put("keepOnce", pinned);
        return values;
    }

    public static Bubble fromCursor(Cursor cursor) {
        Bubble bubble = new Bubble();
        bubble.bubbleId = cursor.getInt(cursor.getColumnIndexOrThrow("bubbleId"));
        bubble.text = cursor.getString(cursor.getColumnIndexOrThrow("bubbleText"));
        bubble.recurring = cursor.getInt(cursor.getColumnIndexOrThrow("recurring")) != 0;
        bubble.hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) != 0;
        bubble.pinned = cursor.getInt(cursor.getColumnIndexOrThrow("keepOnce")) != 0;
        return bubble;
    }
}
