package it.elsaza.apmcore.sweep;

/**
 * A complex number: a real and an imaginary part.
 */
public class Complex {

    /**
     * Both parts are final and set only by the constructor, so a value never changes.
     */
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }
}
