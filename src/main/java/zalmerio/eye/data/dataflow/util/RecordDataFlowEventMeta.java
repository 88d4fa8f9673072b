/*
 * Bundles the record mask, customization manager and log browsing manager of one log, as filled by
 * DataFlowUtil.createRecordDataFlowMeta and read when building column metadata and record events.
 */
package zalmerio.eye.data.dataflow.util;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;

public class RecordDataFlowEventMeta implements Cloneable {
    protected RecordMask recordMask = null;
    protected CustomizationManager customizationMgr = null;
    protected LogBrowsingManager lbm = null;

    public RecordMask getRecordMask() {
        return recordMask;
    }

    public void setRecordMask(RecordMask recordMask) {
        this.recordMask = recordMask;
    }

    public CustomizationManager getCustomizationMgr() {
        return customizationMgr;
    }

    public void setCustomizationMgr(CustomizationManager customizationMgr) {
        this.customizationMgr = customizationMgr;
    }

    public LogBrowsingManager getLbm() {
        return lbm;
    }

    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }

    @Override
    public RecordDataFlowEventMeta clone() throws CloneNotSupportedException {
        return (RecordDataFlowEventMeta) super.clone();
    }
}
