/*
 * Maps the configured limitation-type strings to enum constants and classifies each constant as a
 * dependent or independent LimitType. That classification selects the statistics updater. Lookup
 * goes by the lower-case configuration string, not by the constant name.
 */
package zalmerio.eye.media.security.account.pojo.enums.limittype;

import java.util.HashMap;
import java.util.Map;

public enum HostPortLimitType implements LimitTypeConvertible {
    HOST_ONLY("host"),
    PORT_ONLY("port"),
    HOST_PER_PORT("host_per_port"),
    PORT_PER_HOST("port_per_host"),
    HOST_AND_PORT("host_and_port");

    private static Map<String, HostPortLimitType> nameToType = new HashMap<>();

    static {
        for (HostPortLimitType act : HostPortLimitType.values()) {
            nameToType.put(act.name, act);
        }
    }

    private String name;

    HostPortLimitType(String name) {
        this.name = name;
    }

    /**
     * An unknown or null name throws IllegalArgumentException instead of returning null.
     */
    public static HostPortLimitType get(String name) {
        if (!nameToType.containsKey(name)) {
            throw new IllegalArgumentException("HostPortLimitType '" + name + "' is not supported");
        }
        return nameToType.get(name);
    }

    @Override
    public LimitType getLimitType() {

        // Only HOST_PER_PORT and PORT_PER_HOST are dependent; the other three constants are
        // independent.
        switch (this){

            // Dependent types
            case HOST_PER_PORT:
            case PORT_PER_HOST:
                return LimitType.DEPENDENT;

            // Independent types
            default:
                return LimitType.INDEPENDENT ;
        }
    }

}
