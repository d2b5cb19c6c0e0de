/*
 * Immutable value for a colored span from start to stop; the bounds are boxed Doubles and the
 * constructor does not check them for null.
 */
package com.rallelio.waveformandroid.waveform;

public class Segment {

   private final int color;
   private final Double start;
   private final Double stop;

    public Segment(Double start, Double stop, int color) {
        this.start = start;
        this.stop = stop;
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }

    public final Double getStart() {
        return this.start;
    }

    public final Double getStop() {
        return this.stop;
    }
}
