/*
 * Turns the verifiers known to the VerifierManager into Monitors keyed by verifier id, links
 * multi-verifier children to their parent, and marks monitors selected by filter. buildModel makes
 * two passes over the verifiers: the first converts the supported kinds and the second sets parent
 * ids, so a child listed before its parent still gets linked. filter only flips the selected flag
 * on the cached map. attachApptag writes metadata through the site's MetaDataManager and leaves
 * the model unchanged.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.Monitor;
import zalmerio.middleware.common.ZalmeRioResponse;

public class MonitorsRepository extends ModelRepository<Map<String,Monitor>>{

    private static final Logger log =  Logger.getLogger(MonitorsRepository.class);
    private static final String CACHE_KEY = "Monitors";
    private VerifierManager verifierMngr;


    public MonitorsRepository(UserData userData) {
        super(userData,CACHE_KEY);
    }


    @Override
    public Map<String, Monitor> buildModel() throws Exception {
        Map<String,Monitor> monitors = new HashMap<>();
        verifierMngr = VerifierManager.getInstance();
        Verifier[] verifiers = verifierMngr.getAllVerifiers();

        // Only log, search and multi verifiers produce a monitor; other kinds are left out of the
        // map.
        for(Verifier verifier : verifiers){
           Monitor monitor = convertModel(verifier);
            if(monitor != null){
                monitors.put(verifier.getId(),monitor);
            }
        }
        for(Verifier verifier : verifiers){
            // Only multi verifiers that were converted pass on their id, and updateMonitorsChilds
            // ignores child ids that are absent from the map.
            if(monitors.containsKey(verifier.getId()) && verifier instanceof MultiVerifier) {
                    MultiVerifier multiVerifier = (MultiVerifier) verifier;
                    // Children get the parent id once every monitor is in the map, whatever
                    // their order.
                    updateMonitorsChilds(verifier.getId(),  multiVerifier.getVerifiersIds(), monitors);
            }
        }
        return monitors;
    }

    @Override
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        // Selection is recomputed for every monitor on each call, so a monitor selected earlier is
        // cleared once it no longer matches.
        for(Iterator<Map.Entry<String, Monitor>> it = model.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Monitor> entry = it.next();
            String id =  entry.getKey();
            Monitor monitor = entry.getValue();
            if(runFilters(filters,monitor.getId())){
                monitor.setSelected(true);
            }else{
                monitor.setSelected(false);
            }
        }
        return model;
    }

    /**
     * Tags each monitor id with the apptag through metadata of type Verifier. The method always
     * returns true and does not update the cached model.
     */
    public boolean attachApptag(String[] monitorIds, String apptagId) {
        MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
        for(String monitorId : monitorIds){
            mngr.addXplgObjMetaData("Verifier", monitorId, apptagId, true);
        }
        return true;
    }

    /**
     * A child named by several multi verifiers keeps the parent id of the last one processed in
     * verifier order.
     */
    private void updateMonitorsChilds(String fatherId, String[] ids, Map<String,Monitor> monitors) {
        for(String id : ids){
            if(monitors.containsKey(id)){
                Monitor childMonitor = monitors.get(id);
                childMonitor.setParentId(fatherId);
            }
        }
    }

    /**
     * A missing external result gives -1 and therefore a null last-execution date, as does an
     * update time of exactly -1. Any other update time is taken as milliseconds since the epoch;
     * for example, 0 becomes the epoch start.
     */
    private Monitor convertModel(Verifier verifier) {

        Monitor monitor = null;
        long lastExecutionL = verifier.getExternalResult()!=null ? verifier.getExternalResult().getUpdateTime() : -1;
        Date lastExecutionD = lastExecutionL!=-1 ? new Date(lastExecutionL):null;
        // Log monitors carry the log id and search monitors carry the search query, in the same
        // constructor slot.
        if(verifier instanceof LogVerifier){
            LogVerifier logVerifier = (LogVerifier) verifier;
            monitor = new Monitor(verifier.getId(),verifier.getName(),verifier.getDescription(), verifier.getType(),logVerifier.getLogId(),lastExecutionD);

        } else if(verifier instanceof SearchVerifier){
            SearchVerifier searchVerifier = (SearchVerifier) verifier;
            monitor = new Monitor(verifier.getId(),verifier.getName(),verifier.getDescription(), verifier.getType(),searchVerifier.getSearchQuery(),lastExecutionD);
        } else if (verifier instanceof MultiVerifier){
            MultiVerifier multiVerifier = (MultiVerifier) verifier;
            monitor = new Monitor(verifier.getId(),verifier.getName(),verifier.getDescription(), verifier.getType(),lastExecutionD);
            // Multi monitors also list their child verifier ids as sub-monitors.
            monitor.setSubMonitors(multiVerifier.getVerifiersIds());
        }
        return monitor;
    }
}
