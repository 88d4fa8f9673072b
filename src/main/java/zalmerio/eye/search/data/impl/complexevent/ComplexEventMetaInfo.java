/*
 * Carries an event's type, which defaults to DEFAULT, flags for start and end events, and an
 * extra-metadata map created on first read. clone copies that map into a new HashMap, so the
 * copy's map can gain or lose keys on its own while the values stay shared.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ComplexEventMetaInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 3103544055872130505L;
    protected ComplexEventType complexEventType = ComplexEventType.DEFAULT;
    protected boolean hasStartEvent = false;
    protected boolean hasEndEvent = false;
    protected Map<String, Serializable> extraMeta;


    public ComplexEventType getComplexEventType() {
        return complexEventType;
    }

    public void setComplexEventType(ComplexEventType complexEventType) {
        this.complexEventType = complexEventType;
    }

    public boolean isHasStartEvent() {
        return hasStartEvent;
    }

    public void setHasStartEvent(boolean hasStartEvent) {
        this.hasStartEvent = hasStartEvent;
    }

    public boolean isHasEndEvent() {
        return hasEndEvent;
    }

    public void setHasEndEvent(boolean hasEndEvent) {
        this.hasEndEvent = hasEndEvent;
    }

    /**
     * Creates the map on first read, so it never returns null; a null set through setExtraMeta is
     * replaced by an empty map on the next read.
     */
    public Map<String, Serializable> getExtraMeta() {
        if (extraMeta == null) {
            extraMeta = new HashMap<>();
        }
        return extraMeta;
    }

    public void setExtraMeta(Map<String, Serializable> extraMeta) {
        this.extraMeta = extraMeta;
    }

    @Override
    public ComplexEventMetaInfo clone() throws CloneNotSupportedException {
        ComplexEventMetaInfo clone = (ComplexEventMetaInfo) super.clone();
        // Reading through getExtraMeta also creates an empty map on the original when it had none.
        clone.setExtraMeta(new HashMap<>(getExtraMeta()));
        return clone;
    }
}
