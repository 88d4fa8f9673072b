/*
 * Carries the record mask to extraction init and lazily derives from it two lookup maps, one from
 * field types and one from column names to column indexes. Each getter fills its map on first call
 * and returns an empty map when there is no mask or the mask supplies none, so callers never
 * receive null.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.RecordMask;

public class GeneralListenerRecordHandlerInfoInitRequest {
    protected RecordMask recordMask;
    protected Map<String, Integer> ftypesMap = null;
    protected Map<String, Integer> nameMap = null;

    public RecordMask getRecordMask() {
        return recordMask;
    }

    public void setRecordMask(RecordMask recordMask) {
        this.recordMask = recordMask;
    }

    /**
     * Once a map is cached, even an empty one, setting a different record mask later does not
     * replace it.
     */
    public Map<String, Integer> getFtypesMap() {
        if(ftypesMap == null && recordMask != null){
            ftypesMap = recordMask.getFieldTypesToIndexes();
        }
        if(ftypesMap == null){
            ftypesMap = new HashMap<>();
        }
        return ftypesMap;
    }

    public void setFtypesMap(Map<String, Integer> ftypesMap) {
        this.ftypesMap = ftypesMap;
    }

    public Map<String, Integer> getNameMap() {
        if(nameMap == null && recordMask != null){
            nameMap = recordMask.getColumnsNamesToIndexes();
        }
        if(nameMap == null){
            nameMap = new HashMap<>();
        }
        return nameMap;
    }

    public void setNameMap(Map<String, Integer> nameMap) {
        this.nameMap = nameMap;
    }
}
