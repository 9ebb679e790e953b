// Stand-in for Audience Network's banner sizes (com.facebook.ads.AdSize), which are not available
// here. Only the size MainActivity's exit ad asks for is given: the 300 x 250 dp rectangle.
package com.facebook.ads;

public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
