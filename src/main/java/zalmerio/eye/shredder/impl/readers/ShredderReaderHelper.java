/*
 * Turns a ShredderQueryReaderCreateRequest into runnable query objects. The list of log ids comes
 * from the logs configured for the source, or else from parsing the search query: either the
 * sources the query names or all indexed managers. Ignore lists from configuration are removed
 * from that list before any query is built. Each remaining log id becomes one
 * ShredderReaderRunnerLogQeury inside a single query. A separate method writes timing messages to
 * the audit log.
 */
package zalmerio.eye.shredder.impl.readers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.site.SystemUserConext;

public class ShredderReaderHelper {

    /**
     * Puts the single query and the request's repository path into a new run query; returns null
     * when no single query could be built.
     */
    public static ShredderReaderRunnerQeury createShredderRunnerQuery(ShredderQueryReaderCreateRequest request) throws Exception{

        ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery = createShredderRunnerSingleQuery( request );
        if(shredderRunnerSingleQuery != null) {
            ShredderReaderRunnerQeury result = new ShredderReaderRunnerQeury();
            result.setRepositoryPath( request.getRepositoryPath() );
            result.addSingleQuery( shredderRunnerSingleQuery );
            return result;
        }
        return null;
        
    }
    
    /**
     * Returns null when the configuration is missing, when parsing fails, or when no logs remain
     * after filtering.
     */
    public static ShredderReaderRunnerSingleQeury createShredderRunnerSingleQuery(ShredderQueryReaderCreateRequest request) throws Exception{

        ShredderReaderRunnerSingleQeury result = new ShredderReaderRunnerSingleQeury();
        result.setSource( request.getSource() );
        
        ShredderConfigurationManager configMgr = ShredderManager.getInstance().getConfigurationManager();
        if(configMgr == null) {
            return null;
        }
        ShredderConfgurationRepository confgurationRepository = configMgr.getConfgurationRepository();
        if(confgurationRepository == null) {
            return null;
        }
        
        // If the source has configured logs, they are used directly and the search query is never
        // parsed.
        Set<String> allLogsBySource = confgurationRepository.getAllLogsBySource( request.getSource() );
        
        // A null response, or one with a non-empty error message, means the query could not be
        // parsed.
        if(allLogsBySource == null) {
            SearchQueryParseResponse response = 
                    SearchUtil.getSearchQueryParseResponse( request.getUserContext(), request.getSearchQuery() );
            
            if(response == null  || (response.getErrorMessage() != null && response.getErrorMessage().length() >0) ) {
                return null;
            }

            HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();
            
            String allQuery = response.getAllQuery();
            
            HashSet<String> usingIgnoreSources = null;
            // Ignore lists apply only when the query names no sources. On this path getSource()
            // must be non-null, because startsWith is called on it.
            if(!response.isUsingSources()) {
                if(request.getSource().startsWith( "Verifier" )) {
                    usingIgnoreSources = confgurationRepository.getIgnoreMonitorSources();
                }else {
                    usingIgnoreSources = confgurationRepository.getIgnoreSources();
                }
            }

            
            response.getSourcesToQueries();
            String[] lbms = null;
            // Uses the named sources only when there is no all-sources part to the query; in every
            // other case it lists all indexed log browsing managers.
            if( sourcesToQueries != null && (allQuery == null  || allQuery.length() <= 0) ) {
                Set<String> lbmIds = sourcesToQueries.keySet();
                lbms = lbmIds.toArray( new String[lbmIds.size()] );
            }else {
                
                lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers( request.getUserContext(),
                                                                                 true,
                                                                                 false, true );
            }
            lbms = updateLbmsList( lbms, usingIgnoreSources );
            
            // An empty list after filtering gives null instead of an empty query.
            if(lbms == null || lbms.length == 0){
                return null;
            }
            
            allLogsBySource = Arrays.stream(lbms).collect(Collectors.toSet());
        }
        
        // The map inside the single query is keyed by log id, so each id gets one log query.
        for (String log : allLogsBySource) {
            ShredderReaderRunnerLogQeury logQuery = new ShredderReaderRunnerLogQeury( log );
            result.addShredderReaderRunnerLogQeury( logQuery );
        }
        
        return result;
    }
    
    /**
     * Returns the same array when there is nothing to remove; otherwise builds a new array that
     * keeps the order. Example: ["a","b","c"] with ignore set {"b"} gives ["a","c"].
     */
    protected static String[] updateLbmsList(String[] lbms, HashSet<String> ignoreSources){
        if(lbms == null || lbms.length <= 0 || ignoreSources == null || ignoreSources.isEmpty() ) {
            return lbms;
        }
        
        List<String> list = new ArrayList<String>();
        
        for(int i =0 ; i < lbms.length; i++) {
            if(ignoreSources.contains( lbms[i] )) {
                continue;
            }
            list.add( lbms[i] );
        }
        
        lbms = list.toArray( new String[list.size()] );
        return lbms;
    }
    
    /**
     * A null info becomes "". The text follows "message in time ms with info info", for example
     * "Read done in 120 ms with info x", and it is recorded under the system user context.
     */
    public static void printAudit(String message, long time, String info) {
        
        if(info == null) {
            info = "";
        }
        
        AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,
                SystemUserConext.getSystemUserContext(),
                "VIEW",
                "Shredder Reader",
                "SHREDDER",
                message +" in " + time + " ms with info " + info));
    }
    
    
}
