/*
 * Carries a named change in an adapters container, either an empty container or an added adapter,
 * which is tested by comparing the event string.
 */
package zalmerio.eye.data.store.collection.core;

/**
 * AdaptersContainerEvent
 */
public class AdaptersContainerEvent {

    public final static String IS_EMTPY = "IS_EMPTY";
    public final static String ADAPTER_ADDED = "ADAPTER_ADDED";
    
    protected String event = null;

    public AdaptersContainerEvent(String event) {
        super();
        this.event = event;
    }
    
    /**
     * A null event string makes both checks false.
     */
    public boolean isEmpty() {
        return (event != null) && (event.equals(IS_EMTPY));
    }
    
    public boolean isAdapterAdded() {
        return (event != null) && (event.equals(ADAPTER_ADDED));
    }

    
}
