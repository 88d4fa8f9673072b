/*
 * Orders monitor risk levels from NONE to CRITICAL, carrying ints 0 through 5.
 */
package zalmerio.eye.verifiers;

public enum MonitorRisk {
    NONE(0), LOW(1), MEDIUM(2), HIGH(3), VERY_HIGH(4), CRITICAL(5);
    
    private final int value; 
    
    MonitorRisk(int value) {
        this.value = value; 
    }

    public int getValue() {
        return value;
    }
}
