/*
 * Holds a fixed crop ratio, such as x 4 and y 3, and the string resource id that labels it. The
 * numbers are stored as given, with no reduction or check.
 */
package com.quaratia.film.fuji.camera.models.manual;

/**
 * A crop ratio of x to y, with the string resource that names it.
 */
public class AspectRatio {
    private final int x;
    private final int y;
    private final int name;

    public AspectRatio(int x, int y, int name) {
        this.x = x;
        this.y = y;
        this.name = name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getName() {
        return name;
    }
}
