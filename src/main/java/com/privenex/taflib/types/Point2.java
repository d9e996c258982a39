/*
 * Mutable integer point with a comma-separated text form. PATTERN accepts both "x,y" and "Point(x,
 * y)" with any spacing, so the output of either toString parses back. Numbers out of int range
 * match the pattern but fail in parseInt and give null.
 */
package com.privenex.taflib.types;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point that is stored as a string. toString() gives "x,y"; fromString() reads that back, and
 * also Android's Point format "Point(x, y)", which is the default stored value.
 */
public class Point2 {

    /** An optional name, an optional "(", two integers separated by a comma, an optional ")". */
    private static final Pattern PATTERN =
            Pattern.compile("^\\s*(?:[A-Za-z]\\w*)?\\s*\\(?\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)?\\s*$");

    public int x;
    public int y;

    public Point2() {
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** A null point gives (0, 0). */
    public Point2(Point p) {
        if (p != null) {
            x = p.x;
            y = p.y;
        }
    }

    /**
     * Parses a string made by toString() or by android.graphics.Point.toString() into a new
     * Point2. Returns null for a null or malformed string, or numbers out of int range.
     */
    public Point2 fromString(String str) {
        if (str == null)
            return null;

        Matcher m = PATTERN.matcher(str);
        if (!m.matches())
            return null;

        try {
            // For example, "Point(12, -3)" gives the groups "12" and "-3", while "99999999999,0"
            // matches but makes Integer.parseInt throw, so null is returned.
            return new Point2(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // No spaces, e.g. "12,-3", which PATTERN reads back.
        return x + "," + y;
    }
}
