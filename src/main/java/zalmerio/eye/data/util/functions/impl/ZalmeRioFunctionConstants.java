/*
 * Shared constants: the symbol name that switches aggregate functions into merge mode, and the
 * marker Variant they treat as NULL.
 */
package zalmerio.eye.data.util.functions.impl;

import com.japisoft.formula.Variant;

public class ZalmeRioFunctionConstants {
    public static final String XPLG_MERGE_VARIABLE = "xplgMerge";
    public static final Variant NULL_VAR = new Variant("XPLG_NULL");
}
