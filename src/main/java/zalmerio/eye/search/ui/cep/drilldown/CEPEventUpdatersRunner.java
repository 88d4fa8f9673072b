/*
 * Builds the drilldown UI data for one complex event. Call updateFromSearchModel first to take the
 * model manager, component contexts, complex query and node limit from a search model, and to drop
 * entries with the given key prefixes. Then call init to register an event UI model, and then run.
 * run derives a chart time request from the event's span and applies filters. It then passes the
 * filtered model, or the full one, to a CEPAllNodesUIDataUpdater carrying diagram, details and
 * over-time chart updaters. When filtering yields nothing, the event pass is skipped and metadata
 * and sources updaters are run instead.
 */
package zalmerio.eye.search.ui.cep.drilldown;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.cep.CEPEventMetaUpdater;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeSourcesDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepDetailsUIDataUpdater;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeDiagramUIDataUpdater;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeOverTimeChartUIDataUpdater;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepSourcesUpdater;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.updaters.SearchUIUpatersHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;

public class CEPEventUpdatersRunner implements Runnable{
	public static Logger log = Logger.getLogger(CEPEventUpdatersRunner.class);
	public static final String MODEL_KEY_CEP_PREFIX = "cep_";
	
	/**
	 * The same mode list goes to the filter helper and to the diagram and details updaters.
	 */
	public static final List<CEPFlowViewMode> DEFAULT_CEP_FLOW_MODES = 
			Arrays.asList(CEPFlowViewMode.GROUPS,CEPFlowViewMode.HOSTS,CEPFlowViewMode.LOGS,CEPFlowViewMode.IDS);
	
	protected MetaDataEnrichment metaDataEnrichment = null; // just enrichment holder
	protected ComplexEventInfo complexEventInfo = null;
	protected UIDataModelManager  dataModelsManager = null;
	protected Map<String, SearchComponentContext> componentsContext = null;
	protected SearchDataModelComplexEvent complexEvent = null;
	
	protected boolean refreshDataMode = false;
	protected ComplexSearchQuery complexSearchQuery = null;
	
	/**
	 * Stays -1 until updateFromSearchModel sets it.
	 */
	protected int maxNumOfNodes = -1;
	
	 private static int msSlots[] = null;
     static {
     	try {
     		String[] slotsAsStrs = Configuration.getInstance().getPropertiesManager()
     				.getPropertyAsStringArray("complexQuery.computation.search.complex.trix.cep.msSlots","1,2,4,5,10,20,50,100");
     		msSlots = new int[slotsAsStrs.length];
     		for (int i=0; i < slotsAsStrs.length;i++) {
     			msSlots[i] = Integer.parseInt(slotsAsStrs[i]);
     		}
     	}catch (Throwable t) {
     		msSlots = new int[] {1,2,4,5,10,20,50,100}; 
     	}
    }
	
	/**
	 * The metadata enrichment is read from complexEventInfo only when a complex event is given;
	 * otherwise it stays null.
	 */
	public CEPEventUpdatersRunner(SearchDataModelComplexEvent complexEvent,ComplexEventInfo complexEventInfo) {
		this.complexEvent = complexEvent;
		this.complexEventInfo = complexEventInfo;
		
		if (complexEvent != null)
			this.metaDataEnrichment  = complexEventInfo.getMetaDataEnrichment();
	}
	
	/**
	 * The request is also stored on the node model, so updaters that read the model see the same
	 * time range and step.
	 */
	public static SearchDataResult buildDataResultAndUpdateInModel(SearchResultComplexEventDataModel cepNodesDataModel) {
		SearchDataResult dataResult = buildDataResultFromComplexEvent(cepNodesDataModel.getComplexEvent());
		cepNodesDataModel.setDataResult(dataResult);
		return dataResult;
	}
	
	public static SearchDataResult buildDataResultFromComplexEvent(SearchDataModelComplexEvent complexEvent) {
		SearchDataResult dataResult = new SearchDataResult();
		SearchDataRequest requestForChart = new SearchDataRequest();
		requestForChart.setStartTime(complexEvent.getStartTime());
		// The request ends one unit after the event end, while timeDiff below uses the unadjusted
		// span.
		requestForChart.setEndTime(complexEvent.getEndTime()+1);
		
		int optimalNumberOfTicks = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.complex.trix.cep.optimalNumberOfTicks",200);
		long minDiffForOptimization = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.trix.cep.minDiffForStepOptimization",DateUtil.HOUR);
		
		long step = 1;
		// Spans longer than the threshold, one hour by default, get their step from DateUtil.
		// Shorter spans use calculateStep; for example, a span of 30000 with the default 200 ticks
		// divides exactly and gives 150.
		long timeDiff = complexEvent.getEndTime()-complexEvent.getStartTime();
		// build step and timeframe
		if (timeDiff > minDiffForOptimization)
			step = DateUtil.getSteps(requestForChart.getStartTime(), requestForChart.getEndTime(),-1,-1,optimalNumberOfTicks);
		else
			step = calculateStep(timeDiff,optimalNumberOfTicks);
				
		requestForChart.setStep(step);
		dataResult.setRequest(requestForChart);
		return dataResult;
		
	}
	
	/**
	 * Step for the span and tick count. Example: 1000 ms and 200 ticks divides exactly, returning
	 * 5; 1001 ms returns 6 (5.005 + 1, truncated).
	 */
	private static long calculateStep(long timeDiff,long optimalNumberOfTicks) {
		// A zero span divides exactly and yields the floor of 1.
		if (timeDiff % optimalNumberOfTicks == 0)
			return Math.max(1, timeDiff / optimalNumberOfTicks);
		else
			return (long)((double)timeDiff/optimalNumberOfTicks +1);
	}
	
	public void updateFromSearchModel(SearchModel searchModel) {
		updateFromSearchModel(searchModel, null);
	}
	
	/**
	 * If the search model or its plus model is null, nothing is updated and earlier field values
	 * are kept.
	 */
	public void updateFromSearchModel(SearchModel searchModel,List<String> contextKeyPrefixesToClean) {
		if (searchModel == null)
			return;
		
		SearchPlusModel searchPlusModel = searchModel.getSearchPlusModel();
		if (searchPlusModel == null)
			return;
		
		dataModelsManager = searchPlusModel.getDataModelsManager();
		if (dataModelsManager != null)
			dataModelsManager.removeModelsWithKeyPrefixes(contextKeyPrefixesToClean);
			
		SearchContext context = searchModel.getContext();
		if (context != null) {
			componentsContext = context.getComponentsContext();
			context.removeComponentsWithKeyPrefixes(contextKeyPrefixesToClean);
		}
		
		complexSearchQuery = searchModel.getSearchPlusModel().getComplexSearchQuery();
		// This becomes the node limit used by the filter helper and the diagram updater in run.
		maxNumOfNodes = TrixUtil.getMaxNumOfNodesForCepFlow(searchModel,false); 
	}
	
	public void init() {
		// Creating a manager here lets run work without updateFromSearchModel, but run itself
		// needs init to have been called.
		if (dataModelsManager == null) // use empty one
			dataModelsManager = new UIDataModelManager();
		
		CEPEventUIDataModel cepEventUIDataModel = (CEPEventUIDataModel)dataModelsManager.getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);
		// An existing model is reused only if it holds an equal complex event. Otherwise it is
		// replaced, which also drops its filtered model.
		if (cepEventUIDataModel == null || !sameComplexEvent(cepEventUIDataModel)) {
			cepEventUIDataModel = new CEPEventUIDataModel();
			SearchResultComplexEventDataModel cepDataModel = new SearchResultComplexEventDataModel();
			cepDataModel.setComplexEvent(complexEvent);
			cepDataModel.setComplexEventInfo(complexEventInfo);
			cepEventUIDataModel.setCepNodesDataModel(cepDataModel);
			dataModelsManager.setModel(CEPEventUIDataModel.CEP_EVENT_MODEL, cepEventUIDataModel);
		}
		
	}
	
	private boolean sameComplexEvent(CEPEventUIDataModel cepEventUIDataModel) {
		// Returns false when the stored UI model has no node model.
		return cepEventUIDataModel.getCepNodesDataModel() != null && Objects.equals(complexEvent, cepEventUIDataModel.getCepNodesDataModel().getComplexEvent());
	}

	@Override
	public void run() {
		// The cast expects init to have stored a CEPEventUIDataModel under this key.
		CEPEventUIDataModel uiDataModel = (CEPEventUIDataModel)dataModelsManager.getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);
		CepFilterHelper cepFilterHelper = new CepFilterHelper.CepFilterHelperBuilder()
														.setUiDataModel(uiDataModel)
														.setComplexQuery(complexSearchQuery)
														.setSourcesDataModel((CEPNodeSourcesDataModel)dataModelsManager.getUIDataModel(CepSourcesUpdater.CEP_SOURCES_MODEL))
														.setComponentsContext(componentsContext)
														.setMetaDataEnrichment(metaDataEnrichment)
														.setCepFlowViewModes(DEFAULT_CEP_FLOW_MODES)
														.setMaxNumOfNodes(maxNumOfNodes)
														.createCepFilterHelper();
		
		// The time request is always built from the unfiltered model's event and shared by the
		// diagram and chart updaters.
		SearchDataResult dataResult = buildDataResultAndUpdateInModel(uiDataModel.getCepNodesDataModel());
		// updated filtered 
		SearchResultComplexEventDataModel filteredModel = cepFilterHelper.runFiltersIfNeeded();
		uiDataModel.setFilteredCepNodesDataModel(filteredModel);
		// A null filter result means the full node model is used.
		SearchResultComplexEventDataModel cepDataModel = (filteredModel != null) ? filteredModel : uiDataModel.getCepNodesDataModel();
		if (cepDataModel != null)
			cepDataModel.goStart();
		
		// update details
		try {
			CEPAllNodesUIDataUpdater cepAllNodesUIDataUpdater = new CEPAllNodesUIDataUpdater();
			cepAllNodesUIDataUpdater.setDataModelManager(dataModelsManager);
			cepAllNodesUIDataUpdater.setCepNodesDataModel(cepDataModel);
			cepAllNodesUIDataUpdater.addUpdater(new CepNodeDiagramUIDataUpdater(DEFAULT_CEP_FLOW_MODES,dataResult,maxNumOfNodes));
			cepAllNodesUIDataUpdater.addUpdater(new CepDetailsUIDataUpdater(DEFAULT_CEP_FLOW_MODES));
			cepAllNodesUIDataUpdater.addUpdater(new CepNodeOverTimeChartUIDataUpdater(dataResult));
			// With no filtered model, per-event passes are skipped. Metadata is refreshed, and the
			// sources updater is appended last, so it runs after the others in each phase.
			if (filteredModel == null) {
				cepAllNodesUIDataUpdater.setSkipOverEvents(true);
				
				updateMetaDataForCep(uiDataModel);
				
				cepAllNodesUIDataUpdater.addUpdater(new CepSourcesUpdater()); 
			}
			cepAllNodesUIDataUpdater.update();
		}catch (Exception e) {
			// Failures are logged, not rethrown, so the run ends quietly.
			log.error(" runner failed ", e);
		}

    }

	/**
	 * The old model under the filters key is removed before init, so the metadata updater starts
	 * empty. It then reads the unfiltered complex event.
	 */
	private void updateMetaDataForCep(CEPEventUIDataModel uiDataModel) {
		CEPEventMetaUpdater cepEventMetaUpdater = SearchUIUpatersHelper.createCepEventMetaUpdater();
		cepEventMetaUpdater.setModelKey(SearchConstants.ContextPrefixes.getCepDrillDownViewKey("trix-multi-select-filters"));
		dataModelsManager.removeUIDataModel(cepEventMetaUpdater.getModelKey());
		cepEventMetaUpdater.init(dataModelsManager, null);
		cepEventMetaUpdater.updateWithComplexEvent(null, uiDataModel.getCepNodesDataModel().getComplexEvent());
	}
}
