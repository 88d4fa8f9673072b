/*
 * Runs a data request through a set of adapters picked by the request's knowledge types, one
 * adapter for each type that has a factory in the engine. processRequest builds the adapters
 * itself unless init was already called. It gives each adapter the same shared data, then sends
 * every request item to every adapter in order. Each item yields one response data object that
 * collects the non-null adapter answers, and these are added to the response in item order.
 */
package zalmerio.eye.knowledge.common;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgeProcessing;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.KnowledgeSharedData;

public class KnowledgeDataProcessing extends KnowledgeProcessing {
	protected KnowledgeEngine engine;
	protected KnowledgeDataAdapter[] adapters;
	protected KnowledgeSharedData sharedData = null;
	
	/**
	 * Types with no registered factory are skipped, so for {"syntax", "x"} with no factory for "x"
	 * only one adapter is built.
	 */
	public void init(KnowledgeDataRequest req ){
		engine = KnowledgeEngine.getInstance();
		String[] types = req.getKnowledgeTypes();
		List adaptersFactory = engine.getAdaptersList();
		if(types == null || types.length == 0 ){
			//by default use syntax
			types = new String[]{"syntax"}; //$NON-NLS-1$
		}
		
		if(types != null && types.length > 0 ) {
			adaptersFactory = new ArrayList();
			for(int i=0; i < types.length; i++ ) {
				KnowledgeAdapterFactory adapter = engine.getKnowledgeAdapterFactory(types[i]);
				if(adapter != null ) {
					adaptersFactory.add(adapter);
				}
			}
		}
		
		adapters = new KnowledgeDataAdapter[adaptersFactory.size()];
		for(int i=0; i < adaptersFactory.size(); i++ ) {
			KnowledgeAdapterFactory adapterFactory = (KnowledgeAdapterFactory)adaptersFactory.get(i);
			adapters[i] = (KnowledgeDataAdapter)adapterFactory.createKnowledgeAdapter(req);
		}
		
	}
	public void dispose(){
		for(int i=0; adapters != null && i < adapters.length; i++ ) {
			if(adapters[i] != null ) {
				adapters[i].dispose();
			}
		}
		
		engine = null;
		sharedData = null;
	}
	
	public KnowledgeResponse processRequest(KnowledgeDataRequest req, JobStatus status){
		// A non-null engine means the caller ran init, so the caller also owns dispose. Otherwise
		// this call creates the adapters itself and disposes them in the finally block, even when
		// processing fails.
		boolean externalInit = engine != null;
		if(!externalInit) {
			init(req);
		}
		
		KnowledgeResponse result = new KnowledgeResponse();
		
		// Kept across calls until dispose, so adapters built by one init share the same data.
		if(sharedData == null ) {
			sharedData = new KnowledgeSharedData();
		}
		
		for(int i=0; i < adapters.length; i++ ) {
			adapters[i].init(sharedData, req);
		}
		
		try {
			KnowledgeRequestData[] dataArr = req.getRequestDataArr();
			for(int i=0; i < dataArr.length; i++ ) {
				KnowledgeResponseData resData = processAdapterRequest(adapters, dataArr[i]);
				result.addResponseData(resData);
			}
		}finally {
			if(!externalInit) {
				dispose();
			}
		}
		
		return result;
	}
	
	public KnowledgeResponseData processAdapterRequest(KnowledgeDataAdapter[] adapters, KnowledgeRequestData data) {
		KnowledgeResponseData resData = new KnowledgeResponseData();
		for(int i=0; adapters != null && i < adapters.length; i++ ) {
			KnowledgeAdapterResponse adapterResponse = adapters[i].processKnowledgeRequest(data);
			if(adapterResponse != null ){
				resData.addAdapterResponse(adapterResponse);
			}
		}
		
		
		return resData;
	}
	
}
