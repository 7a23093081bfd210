/*
 * Holds one fixed integer constant for other code to refer to by name.
 */
package widget;

public final class SingleResIds {

    public static final int resourceId = 2130969381;
}
