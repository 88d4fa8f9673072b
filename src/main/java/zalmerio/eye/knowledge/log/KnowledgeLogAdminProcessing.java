/*
 * Runs log administration requests against knowledge adapters obtained from the KnowledgeEngine
 * singleton. processRequest picks adapter factories, either all of the engine's factories or only
 * those named by the request's knowledge types. It creates and initialises one
 * LogAdminKnowledgeAdapter per factory with one shared KnowledgeSharedData, lets
 * processAdapterRequest collect their responses, and disposes the adapters afterwards.
 * processDetectionRequest goes straight to the "logAdmin" factory instead, and checkForChanged
 * calls isChanged(true) on the selected factories.
 */
package zalmerio.eye.knowledge.log;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgeProcessing;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;

/**
 * Process log administration requests
 *
 */
public class KnowledgeLogAdminProcessing extends KnowledgeProcessing {
    
    /**
     * Reassigned from KnowledgeEngine.getInstance() at the start of each public method, so it
     * holds the engine seen by the latest call.
     */
    protected KnowledgeEngine engine;
    
    public KnowledgeLogAdminProcessing() {
    }
    /**
     * Check if any of the Knowledge Files changed
     */
    public void checkForChanged( String[] types )
    {
        engine = KnowledgeEngine.getInstance();
        List adaptersFactory = engine.getAdaptersList();

        // A null or empty types array keeps the engine's full adapter list; otherwise only
        // factories the engine finds by name are kept, so unknown names are dropped and a list of
        // only unknown names selects no factory at all.
        if( types != null && types.length > 0 ) {
                adaptersFactory = new ArrayList();
                for( int i=0;i< types.length;i++ ) {

                        KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory( types[ i ] );
                        if( adapter != null )
                                adaptersFactory.add( adapter );
                }
        }
        for( int i=0;i< adaptersFactory.size();i++ ) {
                KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory)adaptersFactory.get( i );
                // The boolean result is not used here.
                adapterFactory.isChanged( true );
        }    
    }
    /**
     * Process a Knowledge request
     */
    public KnowledgeResponse processRequest( LogAdminRequest req,JobStatus status )
    {
        engine = KnowledgeEngine.getInstance();
        KnowledgeResponse result = new KnowledgeResponse();
        String[] types = req.getKnowledgeTypes();
        List adaptersFactory = engine.getAdaptersList();
        // Same selection as in checkForChanged: with types {"a","unknown"} only the factory found
        // for "a" is used.
        if( types != null && types.length > 0 ) {
                adaptersFactory = new ArrayList();
                for( int i=0;i< types.length;i++ ) {

                        KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory( types[ i ] );
                        if( adapter != null )
                                adaptersFactory.add( adapter );
                }
        }
        KnowledgeSharedData sharedData = new KnowledgeSharedData();
		// Every selected factory must create a LogAdminKnowledgeAdapter, or the cast below throws
		// ClassCastException.
		LogAdminKnowledgeAdapter[] adapters = new LogAdminKnowledgeAdapter[ adaptersFactory.size()];
		try {

	        for( int i=0;i< adaptersFactory.size();i++ ) {
	                KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory)adaptersFactory.get( i );
	                adapters[ i ] = (LogAdminKnowledgeAdapter)adapterFactory.createKnowledgeAdapter(req);
	                // init must run before processAdapterRequest, and all adapters of one request
	                // receive the same sharedData instance.
	                adapters[ i ].init( sharedData,req );
	        }

	        // process all the adapters
	        KnowledgeResponseData resData = processAdapterRequest( adapters,req );
	        result.addResponseData( resData );
		}
		finally {
			// If creation or init throws partway, the later slots are still null, hence the null
			// check; every adapter that was created is disposed whether processing succeeds or
			// not.
			for( int i=0;i< adapters.length;i++ ) {
				if (adapters[i] != null) {
					adapters[i].dispose();
				}
			}
		}
        return result;
    }
    /**
     * Process all the adapters of the knowledge
     */
    public KnowledgeResponseData processAdapterRequest( LogAdminKnowledgeAdapter[] adapters,LogAdminRequest req )
    {
        KnowledgeResponseData resData = new KnowledgeResponseData();
        for( int i=0;i< adapters.length;i++ )  {
                KnowledgeAdapterResponse adapterResponse = adapters[ i ].processKnowledgeRequest( req );
                // Null responses are skipped; the rest keep the adapter order.
                if( adapterResponse != null )
                        resData.addAdapterResponse( adapterResponse );
        }
        return resData;
    }
    /**
     * Process a Log admin detection request
     */
    public DetectionLogAdminResponse[] processDetectionRequest( DetectionLogAdminRequest req,JobStatus status )
    {
    	engine = KnowledgeEngine.getInstance();
    	// Stays the empty array when there is no "logAdmin" factory or when processing throws, so
    	// this method never returns null from its own code.
    	DetectionLogAdminResponse[] result = new DetectionLogAdminResponse[0];
        KnowledgeAdapterFactory adapterFactory = engine.getKnowledgeAdapterFactory( "logAdmin" );
        if( adapterFactory != null ) {
        	LogAdminKnowledgeAdapter adapter = new LogAdminKnowledgeAdapter();
        	adapter.initWithFactory( adapterFactory );
        	try {
        		result = adapter.processDetectionRequest( req );
        	}
        	catch( Exception e ) {
        		// The exception is swallowed after the adapter is disposed.
        		if (adapter != null) {
        			adapter.dispose();
        		}
        	}
        }
        return result;
    }
}
