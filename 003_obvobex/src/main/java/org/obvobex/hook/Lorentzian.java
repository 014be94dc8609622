package org.obvobex.hook;

public final class Lorentzian implements Curve {
    /** Peak width. */
    private double width;

    /** Peak center. */
    private double center;

    /** Peak height. */
    private double height;

    public Lorentzian() {
        this.width = 1.0;
        this.center = 0.0;
        this.height = 1.0;
    }

    /**
     * Computes height / (pi * width * (1 + dx^2)). At x = center this is height / (pi * width),
     * which is 1/pi with the defaults.
     */
    public final double valueAt(final double x) {
        final double dx = (x - this.center) / this.width;
        final double denominator = Math.PI * this.width * (1.0 + dx * dx);
        return this.height / denominator;
    }

    /**
     * Sets a fixed width; the argument is ignored.
     */
    public final void resetWidth(double y) {
        this.width = 0.005;
    }

    public final void setCenter(double center) {
        this.center = center;
    }

    /**
     * Sets a fixed height; the argument is ignored.
     */
    public final void resetHeight(double y) {
        this.height = 100;
    }

}
