/*
 * Mutable pair of public width and height ints, with no range checks.
 */
package com.torrenix.xiaoba.dto;

/**
 * 宽高尺寸
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
