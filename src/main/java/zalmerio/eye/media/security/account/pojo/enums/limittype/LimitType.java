/*
 * Classifies limit types as dependent or independent, keyed by their own names; unlike
 * HostPortLimitType.get, get returns null for an unknown name instead of throwing.
 */
package zalmerio.eye.media.security.account.pojo.enums.limittype;

import java.util.HashMap;
import java.util.Map;

public enum LimitType {

    INDEPENDENT("INDEPENDENT"),
    DEPENDENT("DEPENDENT");

    private static Map<String, LimitType> nameToType = new HashMap<>();

    static {
        for (LimitType act : LimitType.values()) {
            nameToType.put(act.name, act);
        }
    }

    private String name;

    LimitType(String name) { this.name = name; }

    public static LimitType get(String name) {
        return nameToType.get(name);
    }

}
