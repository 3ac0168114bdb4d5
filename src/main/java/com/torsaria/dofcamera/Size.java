/*
 * Mutable width and height pair, 0 by default, with a copy constructor and a text form such as 640
 * x 480.
 */
package com.torsaria.dofcamera;

public class Size {
    public int width = 0;
    public int height = 0;

    public Size() {
    }

    public Size(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Copies both fields; passing null throws.
     */
    public Size(Size s) {
        this.width = s.width;
        this.height = s.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public String toString() {
        return String.valueOf(width) + " x " + String.valueOf(height);
    }
}
