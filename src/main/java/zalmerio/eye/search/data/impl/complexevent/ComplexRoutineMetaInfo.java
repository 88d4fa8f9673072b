/*
 * Carries a routine's start and end flags, a CEP key, and an extra-metadata map created only on
 * the first write. Reads tolerate the missing map: getExtraMetaByKey returns null and hasExtraData
 * returns false until something is put.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ComplexRoutineMetaInfo implements Serializable {
    protected boolean isStartEvent = false;
    protected boolean isEndEvent = false;
    protected String cepKey = null;
    protected Map<String, Serializable> extraMeta = null;
    private static final long serialVersionUID = -1392243961300513031L;

    public boolean isStartEvent() {
        return isStartEvent;
    }

    public void setStartEvent(boolean startEvent) {
        isStartEvent = startEvent;
    }

    public boolean isEndEvent() {
        return isEndEvent;
    }

    public void setEndEvent(boolean endEvent) {
        isEndEvent = endEvent;
    }

    public String getCepKey() {
        return cepKey;
    }

    public void setCepKey(String cepKey) {
        this.cepKey = cepKey;
    }

    /**
     * A null key returns null without consulting the map.
     */
    public Serializable getExtraMetaByKey(String key) {
        return extraMeta != null && key != null ? extraMeta.get(key) : null;
    }

    public void putExtraData(String key, Serializable value) {
        if (extraMeta == null) {
            extraMeta = new HashMap<>();
        }
        extraMeta.put(key, value);
    }

    /**
     * The map is created before putAll runs, so a null argument throws only after the empty map
     * exists.
     */
    public void putAllExtraMeta(Map<String, Serializable> extraMetaAddition) {
        if (extraMeta == null) {
            extraMeta = new HashMap<>();
        }
        extraMeta.putAll(extraMetaAddition);
    }

    public boolean hasExtraData() {
        return extraMeta != null && extraMeta.size() > 0;
    }
}
