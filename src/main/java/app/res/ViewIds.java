/*
 * Holds a single named int value, viewA, in a static non-final field.
 */
package app.res;

public abstract class ViewIds {
    public static int viewA = 2131296311;
}
