/*
 * Three public static int arrays of resource ids with no behavior; final fixes the references,
 * while array elements stay writable.
 */
package app.agreement.dialog;

// Groups of attribute resource ids
public final class DisableModeClickListener {
    public static  final int[] attrs={2130903475, 2130903476, 2130903477};
    public final static int[] attrsSecond={2130903350, 2130903549};
    public final static int[] attrsThird={2130903597, 2130903598};
}
