/*
 * A mutable pair of public int fields, width and height, with no checks and no equality.
 */
package com.privenex.taflib.types;

/**
 * A width and height in pixels.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
