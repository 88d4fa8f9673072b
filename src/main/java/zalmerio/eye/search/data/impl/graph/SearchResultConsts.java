/*
 * Deprecated holder of five public static String values: time, user, system, action and src.
 */
package zalmerio.eye.search.data.impl.graph;

@Deprecated
public class SearchResultConsts {
    public static String TIME = "time";
    public static String USER = "user";
    public static String SYSTEM = "system";
    public static String ACTION = "action";
    public static String SRC = "src";
}
