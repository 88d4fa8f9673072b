package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;

public class DataMapping {

    private static DataMapping current = new DataMapping();
    protected AtomicConfigurationManager config = null;
    /**
     * Several paradigms can share one data source id, so each id maps to a list.
     */
    protected HashMap map = null; // DataSourceId -> list of atomic paradigms

    protected DataMapping() {
    }

    public static synchronized DataMapping getInstance() {
        return current;
    }

    /**
     * Setting the manager rebuilds the map at once, so the mapping follows the latest
     * configuration.
     */
    public void setAtomicConfigurationManager(AtomicConfigurationManager _config) {
        config = _config;
        init();
    }

    public void init() {
        // With no manager the old map is kept and lookups return null.
        if (config == null) {
            return;
        }
        // get all paradigms 
        ZalmeRioAtomicParadigm atomic[] = config.getParadigms();
        // init map
        map = new HashMap();
        List list = null;
        for (int i = 0; i < atomic.length; i++) {
            String id = atomic[i].getDataSourceId();
            list = (List) map.get(id);
            if (list == null) {
                list = new ArrayList();
                list.add(atomic[i]);
                map.put(id, list);
            } else {
                list.add(atomic[i]);
            }
        }
    }

    /**
     * Get data src id from dobj and return list of all paradigms
     *
     * @param dobj
     * @return
     */
    public ZalmeRioAtomicParadigm[] getParadigmForData(DataObj dobj) {
        if (config == null || map == null) {
            return null;
        }
        AtomicMetaDataModel mdata = dobj.getMetaData();
        // DS_ID may list several ids split by ';'; for example "a;b" collects the paradigms of a
        // and then of b, and duplicates stay.
        String dsId = mdata.getProperty("DS_ID");
        // For given data get its data source IDs (';' separated) --> then collect the paradigms mapped to each id
        List allList = new ArrayList();
        // A missing DS_ID gives an empty array, not null. Metadata itself must not be null.
        String[] sources = dsId == null ? new String[]{} : dsId.split(";");
        for (int i = 0; i < sources.length; i++) {
            List list = (List) map.get(sources[i]);
            if (list != null) {
                allList.addAll(list); 
            }
        }
        return (ZalmeRioAtomicParadigm[]) allList.toArray(new ZalmeRioAtomicParadigm[allList.size()]);
    }
}
