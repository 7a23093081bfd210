/*
 * Holds three fixed integer constants for other code to refer to by name.
 */
package widget;

public final class TripleResIds {

    public static final int firstResId = 2131493007;

    public static final int secondResId = 2131493008;

    public static final int thirdResId = 2131493021;
}
