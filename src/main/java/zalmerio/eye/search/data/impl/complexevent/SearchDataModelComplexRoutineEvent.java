/*
 * Routine event that carries complex-event meta information (start and end flags, a key and extra
 * entries) and answers some getExtEventData keys from it, passing other keys to the parent class.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.util.Arrays;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.IdsComplexEventEnrichment;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;

public class SearchDataModelComplexRoutineEvent extends SearchDataModelRoutineEvent {

    private static final long serialVersionUID = -2273991713849949819L;

    /**
     * Created by the default constructor; toString and getExtEventData read it without a null
     * check.
     */
    protected ComplexRoutineMetaInfo metaInfo = null;

    public SearchDataModelComplexRoutineEvent() {
        metaInfo = new ComplexRoutineMetaInfo();
    }


    public ComplexRoutineMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(ComplexRoutineMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }


    @Override
    public String toString() {
        return super.toString() +
                ", is start event " + metaInfo.isStartEvent +
                ", is end event " + metaInfo.isEndEvent +
                ", key :" + getMetaInfo().cepKey;
    }

    @Override
    public Object getExtEventData(String extKey) {
        // Suffix match, so any key ending in "groups", such as "user.groups", reads the single
        // "groups" entry.
        if (extKey.endsWith("groups")) {
            return getMetaInfo().getExtraMetaByKey("groups");
        } else if (extKey.equalsIgnoreCase("type")) {
            return getMetaInfo().getExtraMetaByKey(extKey);
        } else if (extKey.equalsIgnoreCase(IdsComplexEventEnrichment.IDS_ENRICHMENT_META_QUERY.getColumnName())) {
            // The ids query yields the CEP key split into parts as a list, or null when the split
            // gives none.
            String[] partsFromKey = ComplexEventKey.getPartsFromKey(getMetaInfo().getCepKey());
            if (partsFromKey==null) return null;

            return Arrays.asList(partsFromKey);
        }
        return super.getExtEventData(extKey);
    }
}
