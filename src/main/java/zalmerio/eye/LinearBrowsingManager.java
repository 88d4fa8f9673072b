/*
 * Holds the state of one browsable linear log and turns navigation requests into record pages for
 * the log view. Settings are read from an XML element in setBasicConfiguration and written back in
 * initBasicElementWithAttributes. setAll builds the record mask, customization manager, filter
 * manager and data builder from child elements, in that order, because the two managers take the
 * mask. Each get*Entries call builds a LinearDataQuery through createQuery and passes it to
 * getEntries, which runs either the quick-search path in getSearchEntries or getEntries0. Both
 * paths read through getRecordsResult and getLinearDataBuilder, and they share lastQuery,
 * searchFilter and lastFilterInfo. The manager also produces and consumes LogManagerInfoCache
 * snapshots.
 */
package zalmerio.eye;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import omega.ui.models.OTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.consumers.DataConsumerManager;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearQueryStatus;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.linear.LinearRecordsResult;
import zalmerio.eye.data.linear.ProxyLinearDataBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.logview.LogEyeCellRenderer;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.logview.LogEyeRowRenderer;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.logcache.LogBasicInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.eye.util.search.SearchTerm;

public class LinearBrowsingManager extends DataBrowsingManager {

	/**
	 * Read once per instance when it is constructed. Together with the logger's debug level it
	 * gates the timing messages in getRecordsResult, so both must be on for those messages to
	 * appear.
	 */
	public final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode", false);

	/**
	 * These attribute names are shared by setBasicConfiguration, which reads them, and
	 * initBasicElementWithAttributes, which writes them. DEFAULT_LEAP_ATT and
	 * INDEX_NULL_VALUES_ATT are written but never read back here: the leap always comes from the
	 * logview.defaultLeapSize property.
	 */
	public static final String DEFAULT_LEAP_ATT = "default_leap";
	public static final String SEARCH_FILTER_DEF_ATT = "SearchAndFilterDefinition";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerio_pattern";
	public static final String IS_IMPORTED_ATT = "isImported";
	public static final String IS_ONLINE_ATT = "isOnline";
	public static final String CHARSET_ATT = "charset";
	public static final String IS_TAIL_SUPPORTED_ATT = "isTailSupported";
	public static final String USE_INDEXING_ATT = "useIndexing";
	public static final String USE_INDEXING_FOR_DATE_SEARCH_ATT = "useIndexingForDateSearch";
	public static final String INDEX_NULL_VALUES_ATT = "indexNullValues";
	public static final String USE_PROXY_ATT = "useProxy";
	public static final String USE_IN_SEARCH_ENGINE_ATT = "useInSearchEngine";
	public static final String USE_QUICK_FILTER_ATT = "useQuickFilter";
	public static final String USE_WHOLE_WORDS_ATT = "useWholeWords";
	public static final String CONSOLIDATION_ATT = "consolidation";
	public static final String COMPUTE_STATISTICS_ATT = "computeStatistics";
	public static final String USE_IN_DASHBOARD_ATT = "useInDashboard";
	public static final String USE_IN_DASHBOARD_TASK_ATT = "useInDashboardTask";
	public static final String USE_SEARCH_SUGGESTIONS_ATT = "useSearchSuggestions";
	public static final String COLLECTION_UNITS_ATT = "collectionUnits";
	public static final String SOURCE_LOG_ID_ATT = "sourceLogId";
	
	public static final String HOST_ATT = "host";
	public static final String CUSTOM_HOST_ATT = "customHost";
	public static final String SCANNER_ROOT_ATT = "scannerRoot";
	public static final String SCANNER_NAME_ATT = "scannerName";
	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	public static final String DATA_VERSION_ATT = "dataVersion";
	public static final String TAGS_ATT = "tags";
	public static final String SYSTEM_TAGS_ATT = "systemTags";
	public static final String SOURCE_TYPES_ATT = "sourceTypes";
	public static final String SOURCE_TYPES_IDS_ATT = "sourceTypesIds";
	public static final String SOURCE_TYPES_GROUP_ATT = "sourceTypesGroup";
	public static final String COLLECT_ALL_DATA_ATT = "collectAllData";
	public static final String ALLOW_DUPLICATED_RECORDS_ATT = "allowDuplicatedRecords";
	public static final String APP_TAGS_ATT = "appTags";
	public static final String TEMPLATE_TAGS_ATT = "template";
	
	
	/**
	 * Set to a new legend in the constructor. cloneManager clones it without a null check, so it
	 * must stay non-null whenever a clone is taken.
	 */
	protected LogViewLegend legend = null;

	/**
	 * The builder that actually reads records. initDataBuilder and setLinearDataBuilder set it,
	 * and dispose releases it.
	 */
	protected LinearDataBuilder dataBuilder = null;
	/**
	 * ProxyLinearDataBuilder wrapping dataBuilder, created by setLinearDataBuilder.
	 * getLinearDataBuilder returns it in place of dataBuilder while proxy use is on and not
	 * ignored.
	 */
	protected LinearDataBuilder dataBuilderProxy = null;
	protected RecordMask masker = null;
	protected CustomizationManager cusmang = null;
	protected FilterManager filtermang = null;
	protected SearchManager searchmang = null;

	/**
	 * The current quick search; null means no quick search is active. setQuickSearch replaces it
	 * only when the search text or the regExp flag changes, so the last data reference stored in
	 * it survives repeated searches for the same text.
	 */
	protected QuickSearchFilter searchFilter;

	protected String charset;
	/**
	 * Stays empty until setBasicConfiguration runs; a blank attribute then falls back to the
	 * searchAndFilterDef property, whose default is START.
	 */
	protected String searchAndFilterDef = "";

	protected boolean useQuickFilter = false;
	/**
	 * The property gives the starting value; a non-blank useWholeWords attribute overrides it.
	 * setQuickSearch passes this value into each new QuickSearchFilter.
	 */
	protected boolean useWholeWords = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useWholeWordsInQuickFilter", true);
	/**
	 * updateSearchingQuery sets indexing flags on a query only while this is true and useIndexing
	 * is on.
	 */
	protected boolean local = true;

	protected LinearBrowsingManager zoomOutLbm = null;
	protected boolean computeStatistics = true;
	protected boolean computeKnowledge = true;
	protected boolean computeAnalytics = true;

	// signalize when lbm should be available in dashboard
	protected boolean useInDashboard = true;

	protected boolean useInDashboardTask = true;

	// signalize when log should be available in dashboard search log field
	protected boolean useSearchSuggestions = true;

	protected String host = null;
	protected boolean customHost;

	protected String scannerRoot = null;
	protected String scannerName = null;
	/**
	 * Starts at 1; setBasicConfiguration also uses 1 when the dataVersion attribute is absent.
	 */
	protected int dataVersion = 1;

	protected boolean isDataStoreLog = false;
	protected String listenerAccountInfoId = null;
	protected String collectionSourceId = null;

	protected boolean liveMode = false;

	protected String tags = null;
	protected String systemTags = null;
	protected String sourceTypes = null;
	protected String sourceTypesGroup = null;
	protected String sourceTypesIds = null;
	protected String appTags = null;
	protected String template = null;
	
	protected boolean collectAllData = true;

	/**
	 * Holds one of the three DUPLICATED_RECORDS_* constants below; isAllowedDuplicatedRecords
	 * resolves the system-default case against a global property.
	 */
	protected int allowDuplicatedRecords = DUPLICATED_RECORDS_USE_SYSTEM_DEFAULT;

	/**
	 * Zero defers to the data.store.collection.allowDuplicatedRecords property, 1 always allows
	 * duplicates and 2 never allows them.
	 */
	public static final int DUPLICATED_RECORDS_USE_SYSTEM_DEFAULT = 0; 
	public static final int DUPLICATED_RECORDS_ALLOWED = 1;
	public static final int DUPLICATED_RECORDS_NOT_ALLOWED = 2; 
	
	/**
	 * Column index in the unmapped record layout, set by setSorterColumn after translation through
	 * the customization manager; -1 means no sort column has been chosen.
	 */
	protected int sortIndex = -1;

	/**
	 * Stays -1 until setBasicConfiguration or setDefaultLeap assigns a value.
	 */
	protected int defleap = -1;

	/**
	 * When false, createQuery gives queries no filter at all, so the active filter manager is
	 * bypassed.
	 */
	protected boolean isFilterActive = true;
	/**
	 * Position of the first record of the last non-empty filtered read, together with the filter
	 * id that produced it. getEntries0 sets or clears it, and getLastFilterEntries consumes it to
	 * return to that spot.
	 */
	protected LastFilterInfo lastFilterInfo = null;

	protected boolean addOrigDataToResult = false;
	protected boolean maskData = true;

	/**
	 * Query currently being served. getQueryStatus reports its status, and clearLastQuery cancels
	 * the builder while it is set.
	 */
	protected LinearDataQuery lastQuery;

	protected boolean isImported = false;

	protected boolean isOnline = true;

	/**
	 * Default true, so reads go through dataBuilderProxy once a builder has been set; ignoreProxy
	 * below can override this without changing it.
	 */
	protected boolean isUsingProxy = true;
	protected boolean ignoreProxy = false;

	/**
	 * Renderers are created once and then re-pointed at new models by getCellRenderer and
	 * getRowRenderer instead of being rebuilt.
	 */
	protected LogEyeCellRenderer celrend = null;
	protected LogEyeRowRenderer rowrend = null;

	/**
	 * Cached by getLogEyeModel, which updates this same instance on later calls.
	 */
	protected LogEyeModel logeyemodel = null;

	protected boolean isTailSupported = true;

	protected boolean isTemporary = false;

	protected boolean isSnapshot = false;
	
	protected boolean isOlapView = false;
	
	protected boolean useFastDate = true;
	
	protected boolean consolidation = false;
	
	protected boolean disposed = false;
	

	/**
	 * Last value fetched by updateIndexStatus; null until then or when no default index adapter
	 * exists.
	 */
	protected IndexStatus indexStatus;
	/**
	 * Created lazily by getLogsIndexerRunner and dropped by clearIndexRunner, so dispose cancels
	 * any run still in progress.
	 */
	protected LogsIndexerRunner indexRunner;
	
	protected boolean useIndexing = false;
	
	protected boolean useIndexingForDateSearch = false;
	
	protected boolean indexNullValues = true;

	protected String sourceLogId = null;
	
	protected boolean forceSearchResultsUsage = false;
	
	/**
	 * When true, updateSearchingQuery skips all filter and indexing setup for queries. Marked
	 * transient, so it is not kept by Java serialization.
	 */
	protected transient boolean forceNoFilterUsage = false;
    
    protected boolean showDashboardInLogView = true;
    
    /**
     * Both fields stay -1 until set from outside.
     */
    protected long firstDate = -1;
    protected long firstDateChecked = -1;
    
    /**
     * Cache for isTextIndexed: 0 means not yet asked, 1 means indexed and 2 means not indexed.
     * setTextIndexed stores 1 or 2 directly.
     */
    protected transient int textIndexedState = 0;
    
    /**
     * Never null: setSortintManager ignores null. getEntries0 and getCellRenderer dereference it
     * without checks.
     */
    protected SortingManager sortManager = new SortingManager();
    
    protected String logCollectionPolicyId;
    
    protected ClientDataQueryInfo clientQueryInfo = null;

	/**
	 * The policy id starts as defaultPolicy. setBasicConfiguration later replaces it with the
	 * attribute value, or with defaultLogCollectionPolicy when the attribute is absent.
	 */
	public LinearBrowsingManager() {
		super();
		legend = new LogViewLegend();
		this.logCollectionPolicyId = "defaultPolicy";
	}

	/**
	 * A null argument leaves the current manager in place.
	 */
	public void setSortintManager(SortingManager sortMan){
		if(sortMan == null) return;
		this.sortManager = sortMan;
	}
	
	public SortingManager getSortingManager(){
		return sortManager;
	}

	/**
	 * Reads the manager's own attributes after the base class has read its own. Most boolean flags
	 * treat exactly "true" as true and anything else as false. A blank or absent attribute leaves
	 * the field default alone, except for the few fields that are given property-based or fixed
	 * defaults here.
	 */
	@Override
	protected void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);

		// The leap size always comes from the logview.defaultLeapSize property, default 25,
		// whatever the element says.
		defleap = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logview.defaultLeapSize", 25);
		searchAndFilterDef = elem.getAttribute(SEARCH_FILTER_DEF_ATT);
		if (searchAndFilterDef == null || searchAndFilterDef.length() == 0) {
			searchAndFilterDef = Configuration.getInstance().getPropertiesManager().getProperty("searchAndFilterDef", "START");
		}

		// DOM getAttribute returns an empty string for an absent attribute, so a missing
		// isImported sets false. Other flags in this method keep their defaults when the attribute
		// is blank.
		String ism = elem.getAttribute(IS_IMPORTED_ATT);
		if (ism != null)
			setImported(ism.equals("true"));

		setOnline(XMLUtil.getAttribute(elem, IS_ONLINE_ATT, true));

		// A blank charset is stored as null. initBasicElementWithAttributes then omits the
		// attribute, and the cache key records the charset as null.
		charset = elem.getAttribute(CHARSET_ATT);
		if (charset != null) {
			if (charset.trim().length() == 0)
				charset = null;
			else
				setCharset(charset);
		}

		// Example: isTailSupported="TRUE" is non-blank but not equal to "true", so tail support is
		// set to false.
		String str = elem.getAttribute(IS_TAIL_SUPPORTED_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setTailSupported(b);
		}

		str = elem.getAttribute(USE_INDEXING_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setUseIndexing(b);
		}
		
		// The element attribute wins. Only when it is blank does the global
		// useIndexingForDateSearch property apply, and then only a value of "true" turns the flag
		// on; otherwise the field keeps its current value.
		str = elem.getAttribute(USE_INDEXING_FOR_DATE_SEARCH_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setUseIndexingForDateSearch(b);
		} else {
			str = Configuration.getInstance().getPropertiesManager().getProperty("useIndexingForDateSearch", null);
			if (str != null && str.equals("true")){
				setUseIndexingForDateSearch(true);
			}
		}
		
		str = elem.getAttribute(USE_PROXY_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setUsingProxy(b);
		}

		str = elem.getAttribute(USE_QUICK_FILTER_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setUseQuickFilter(b);
		}

		str = elem.getAttribute(USE_WHOLE_WORDS_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setUseWholeWords(b);
		}

		str = elem.getAttribute(CONSOLIDATION_ATT);
		if (str != null && str.trim().length() > 0) {
			boolean b = str.equals("true");
			setConsolidation(b);
		}

		// These string settings take null when the attribute is absent, so
		// initBasicElementWithAttributes later skips writing them.
		setTags(XMLUtil.getAttribute(elem, TAGS_ATT, (String) null));
		setSystemTags(XMLUtil.getAttribute(elem, SYSTEM_TAGS_ATT, (String) null));
		setSourceTypes(XMLUtil.getAttribute(elem, SOURCE_TYPES_ATT, (String) null));
		setSourceTypesIds(XMLUtil.getAttribute(elem, SOURCE_TYPES_IDS_ATT, (String) null));
		setSourceTypesGroup(XMLUtil.getAttribute(elem, SOURCE_TYPES_GROUP_ATT, (String) null));
		setComputeStatistics(XMLUtil.getAttribute(elem, COMPUTE_STATISTICS_ATT, true));
		setAppTags(XMLUtil.getAttribute(elem, APP_TAGS_ATT, null));
		setTemplate(XMLUtil.getAttribute(elem, TEMPLATE_TAGS_ATT, null));
		
		// Defaults for the three dashboard and suggestion flags come from properties:
		// useInDashboard defaults to true, useInDashboardTask to false and
		// logview.useSearchSuggestions to true. An attribute on the element overrides each of
		// them.
		boolean defUseInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
		setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, defUseInDashboard));
		
		boolean defUseInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
		setUseInDashboardTask(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_TASK_ATT, defUseInDashboardTask));
		
		boolean defUseSearchSuggestions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.useSearchSuggestions", true);
		setUseSearchSuggestions(XMLUtil.getAttribute(elem, USE_SEARCH_SUGGESTIONS_ATT, defUseSearchSuggestions));

		setSourceLogId(XMLUtil.getAttribute(elem, SOURCE_LOG_ID_ATT, null));
		
		XMLUtil.getAttribute(elem, COLLECTION_UNITS_ATT, null);
		
		
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		setCustomHost(XMLUtil.getAttribute(elem, CUSTOM_HOST_ATT, false));
		setScannerRoot(XMLUtil.getAttribute(elem, SCANNER_ROOT_ATT, null));
		
		// Interned so that managers configured with the same scanner name share one String
		// instance.
		String scannerName = XMLUtil.getAttribute(elem, SCANNER_NAME_ATT, null);
		if(scannerName != null) scannerName = scannerName.intern();
		setScannerName(scannerName);
		setDataVersion(XMLUtil.getAttribute(elem, DATA_VERSION_ATT, 1));

		// The default policy id is used when the attribute is missing, then interned like the
		// scanner name.
		String policyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, "defaultLogCollectionPolicy");
		if(policyId != null) policyId = policyId.intern();
		setLogCollectionPolicyId(policyId);
		
		setCollectAllData(XMLUtil.getAttribute(elem, COLLECT_ALL_DATA_ATT, true));
		
		// A missing attribute yields DUPLICATED_RECORDS_USE_SYSTEM_DEFAULT, deferring to the
		// global property.
		setAllowDuplicatedRecords(XMLUtil.getAttribute(elem, ALLOW_DUPLICATED_RECORDS_ATT, DUPLICATED_RECORDS_USE_SYSTEM_DEFAULT));
	}

	public boolean isImported() {
		return isImported;
	}

	public void setImported(boolean status) {
		isImported = status;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}

	public void setLegend(LogViewLegend _legend) {
		legend = _legend;
	}

	public LogViewLegend getLegend() {
		return legend;
	}

	/**
	 * Returns an empty array, never null.
	 */
	public File[] getDataSoucreAsFiles() {
		return new File[0];
	}

	/**
	 * Garbage collection also runs dispose, after the superclass finalizer.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}
	
	
	/**
	 * Releases both builders and cancels a running indexer before marking the manager disposed.
	 * The builders are only disposed when set; the fields themselves keep their references.
	 */
	public void dispose(){
		if(dataBuilder != null){
			dataBuilder.dispose();
		}
		if( dataBuilderProxy != null){
			dataBuilderProxy.dispose();
		}
		clearIndexRunner();
		setDisposed(true);
	}

	/**
	 * Writes the settings back in the attribute form that setBasicConfiguration reads. Optional
	 * strings are written only when non-null, customHost only when true and collectAllData only
	 * when false, so reading the element back with the default values restores the same state.
	 */
	@Override
	protected void initBasicElementWithAttributes(Element elem) {
		
		super.initBasicElementWithAttributes(elem);
		// The leap is written here even though setBasicConfiguration reads it from a property
		// instead.
		elem.setAttribute(DEFAULT_LEAP_ATT, String.valueOf(defleap));
		elem.setAttribute(SEARCH_FILTER_DEF_ATT, searchAndFilterDef);
		elem.setAttribute(IS_IMPORTED_ATT, String.valueOf(isImported()));
		elem.setAttribute(IS_ONLINE_ATT, String.valueOf(isOnline()));
		if (charset != null)
			elem.setAttribute(CHARSET_ATT, charset);
		elem.setAttribute(IS_TAIL_SUPPORTED_ATT, String.valueOf(isTailSupported()));
		elem.setAttribute(USE_INDEXING_ATT, String.valueOf(isUseIndexing()));
		elem.setAttribute(USE_INDEXING_FOR_DATE_SEARCH_ATT, String.valueOf(isUseIndexingForDateSearch()));
		elem.setAttribute(INDEX_NULL_VALUES_ATT, String.valueOf(isIndexNullValues()));
		elem.setAttribute(USE_PROXY_ATT, String.valueOf(isUsingProxy()));
		elem.setAttribute(USE_QUICK_FILTER_ATT, String.valueOf(isUseQuickFilter()));
		elem.setAttribute(USE_WHOLE_WORDS_ATT, String.valueOf(isUseWholeWords()));
		elem.setAttribute(CONSOLIDATION_ATT, String.valueOf(isConsolidation()));
		elem.setAttribute(COMPUTE_STATISTICS_ATT, String.valueOf(isComputeStatistics()));
		elem.setAttribute(USE_IN_DASHBOARD_ATT, isUseInDashboard() ? "true" : "false");
		elem.setAttribute(USE_IN_DASHBOARD_TASK_ATT, isUseInDashboardTask() ? "true" : "false");
		elem.setAttribute(USE_SEARCH_SUGGESTIONS_ATT, String.valueOf(isUseSearchSuggestions()));
		if (getTags() != null){
			elem.setAttribute(TAGS_ATT, getTags());
		}
		if (getSystemTags() != null){
			elem.setAttribute(SYSTEM_TAGS_ATT, getSystemTags());
		}
		if (getSourceTypes() != null){
			elem.setAttribute(SOURCE_TYPES_ATT, getSourceTypes());
		}
		if(getSourceTypesGroup() != null){
			elem.setAttribute(SOURCE_TYPES_GROUP_ATT, getSourceTypesGroup());
		}
		if(getSourceTypesIds() != null){
			elem.setAttribute(SOURCE_TYPES_IDS_ATT, getSourceTypesIds());
		}
		
		if (getSourceLogId() != null){
			elem.setAttribute(SOURCE_LOG_ID_ATT, getSourceLogId());
		}
		
		if (host != null){
			elem.setAttribute(HOST_ATT, host);
		}
		if (customHost){
			elem.setAttribute(CUSTOM_HOST_ATT, String.valueOf(customHost));
		}
		if(getScannerRoot() != null){
			elem.setAttribute(SCANNER_ROOT_ATT, getScannerRoot());
		}
		if(getScannerName() != null){
			elem.setAttribute(SCANNER_NAME_ATT, getScannerName());
		}
		if (getAppTags() != null){
			elem.setAttribute(APP_TAGS_ATT, getAppTags());
		}
		if (getTemplate() != null){
			elem.setAttribute(TEMPLATE_TAGS_ATT, getTemplate());
		}
		elem.setAttribute(DATA_VERSION_ATT, String.valueOf(getDataVersion()));
		if(getLogCollectionPolicyId() != null){
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, getLogCollectionPolicyId());
		}
		
		if (!isCollectAllData()){
			elem.setAttribute(COLLECT_ALL_DATA_ATT, String.valueOf(isCollectAllData()));
		}
		elem.setAttribute(ALLOW_DUPLICATED_RECORDS_ATT, String.valueOf(getAllowDuplicatedRecords()));
	}

	/**
	 * Appends the child configurations after the base class elements. dataBuilder must be set,
	 * because it is used without a null check; the mask, customization and filter managers are
	 * optional.
	 */
	@Override
	protected void addAllElements(Document doc, Element elem) {
		super.addAllElements(doc, elem);
		// The DataBuilder element written here is the one initDataBuilder looks up by tag name
		// when the configuration is loaded.
		elem.appendChild(dataBuilder.getConfiguration(doc));
		if (masker != null)
			elem.appendChild(masker.getConfiguration(doc));
		if (cusmang != null) {
			elem.appendChild(cusmang.getConfiguration(doc));
		}
		if (filtermang != null) {
			elem.appendChild(filtermang.getConfiguration(doc));
		}
	}

	public FilterManager getFilterManager() {
		return filtermang;
	}

	public int getDefaultLeap() {
		return defleap;
	}

	public void setDefaultLeap(int defleap) {
		this.defleap = defleap;
	}

	public String getSearchAndFilterDef() {
		return searchAndFilterDef;
	}

	public void setSearchAndFilterDef(String searchAndFilterDef) {
		this.searchAndFilterDef = searchAndFilterDef;
	}

	/**
	 * Keeps the record mask's browser id in step with the manager id.
	 */
	@Override
	public void setID(String id) {
		super.setID(id);
		if (masker != null)
			masker.setLogBrowserID(id);
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Each non-null builder gets a new ProxyLinearDataBuilder wrapper from createDataBuilderProxy.
	 */
	public void setLinearDataBuilder(LinearDataBuilder builder) {
		dataBuilder = builder;
		if (builder != null) {
			setDataBuilderProxy(createDataBuilderProxy(builder));
		}
	}

	public void setCustomizationManager(CustomizationManager cusmang) {
		this.cusmang = cusmang;
	}

	public void setFilterManager(FilterManager filtermang) {
		this.filtermang = filtermang;
	}

	public void setRecordMask(RecordMask masker) {
		this.masker = masker;
	}

	public void setSearchManager(SearchManager searchmang) {
		this.searchmang = searchmang;
	}

	/**
	 * Order matters: the mask must exist before initCustomizationManager and initFilterManager
	 * read it through getRecordMask, and the data builder is created last.
	 */
	@Override
	protected void setAll(Element e, LbmRequest lbmRequest) {
		initRecordMask(e);
		initCustomizationManager(e);
		initFilterManager(e);
		initDataBuilder(e, lbmRequest);
	}

	public RecordMask getRecordMask() {
		return masker;
	}

	protected Element getElementByTag(Element e, String name) {
		return XMLUtil.getFirstElementByTagName(e, name);
	}

	/**
	 * The builder class is chosen by the classKey attribute, looked up under DATA_BUILDER in the
	 * class resource manager. If no class is found, the manager keeps its previous builder.
	 */
	protected void initDataBuilder(Element e, LbmRequest lbmRequest) {
		Element elem = getElementByTag(e, "DataBuilder");
		if (elem != null) {
			LinearDataBuilder builder = (LinearDataBuilder) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER", elem.getAttribute("classKey"));
			if (builder != null) {
				// For an online data source with a known manager id, the request carries this
				// log's source types into the builder configuration.
				if(lbmRequest.getLbmId() != null && lbmRequest.isUseOnlineDataSource()){
					lbmRequest.setLogTypes(getSourceTypes());
				}
				builder.setConfiguration(elem, lbmRequest);
				// The ProxyDataBuilder receives the current default builder as its remote one.
				// This must happen before setLinearDataBuilder replaces dataBuilder with the new
				// builder.
				if(builder instanceof ProxyDataBuilder){
					((ProxyDataBuilder) builder).setRemoteBuilder(getDefaultLinearDataBuilder());
				}
				setLinearDataBuilder(builder);
			}
		}
	}

	/**
	 * Protected so that subclasses can supply another wrapper; setLinearDataBuilder calls it for
	 * each non-null builder.
	 */
	protected LinearDataBuilder createDataBuilderProxy(LinearDataBuilder builder) {
		ProxyLinearDataBuilder proxy = new ProxyLinearDataBuilder();
		proxy.setLinearDataBuilder(builder);
		return proxy;
	}

	protected void setDataBuilderProxy(LinearDataBuilder proxy) {
		dataBuilderProxy = proxy;
	}

	/**
	 * Runs after initRecordMask in setAll, so an existing mask is attached to the new manager.
	 */
	protected void initCustomizationManager(Element e) {
		Element elem = getElementByTag(e, "CustomizationManager");
		if (elem != null) {
			cusmang = new CustomizationManager();
			cusmang.setConfiguration(elem);
			RecordMask mask = getRecordMask();
			if (mask != null) {
				cusmang.setMask(mask);
			}
		}
	}

	/**
	 * The mask is passed in twice: to setConfiguration, and again with the manager id through
	 * setMask. The time zone comes from the base class.
	 */
	protected void initFilterManager(Element e) {
		Element elem = getElementByTag(e, "FilterManager");
		if (elem != null) {
			filtermang = new FilterManager();
			filtermang.setConfiguration(elem, getRecordMask());
			filtermang.setTimeZone(getTimeZone());
			RecordMask mask = getRecordMask();
			if (mask != null)
				filtermang.setMask(mask, getId());
		}
	}

	/**
	 * The mask takes the current id field; setID keeps it updated later.
	 */
	protected void initRecordMask(Element e) {
		Element elem = getElementByTag(e, "RecordMask");
		if (elem != null) {
			masker = new RecordMask();
			masker.setConfiguration(elem);
			masker.setLogBrowserID(id);
		}
	}

	/**
	 * Requires a customization manager. The view column index is translated into the underlying
	 * column index before it is stored.
	 */
	public void setSorterColumn(int index) {
		sortIndex = cusmang.getIndexFromCustomizedCol(index);
	}

	public boolean isFilterActive() {
		return isFilterActive;
	}

	public void setFilterActivity(boolean isActive) {
		isFilterActive = isActive;
	}

	public String getLastActiveFilter() {
		return lastFilterInfo != null ? lastFilterInfo.filterId : null;
	}

	protected LastFilterInfo getLastFilterInfo() {
		return lastFilterInfo;
	}

	protected void setLastFilterInfo(LastFilterInfo info) {
		lastFilterInfo = info;
	}

	public void setLastFilterInfo(String lastFilterKey, String filterId) {
		LastFilterInfo lastFilterInfo = new LastFilterInfo(lastFilterKey, filterId);
		setLastFilterInfo(lastFilterInfo);
	}

	/**
	 * Side effect: reactivates the remembered filter id on the shared filter manager before
	 * returning it. Returns null when nothing is remembered.
	 */
	public FilterManager getLastFilterManager() {
		if (lastFilterInfo == null)
			return null;
		filtermang.setActiveFilterId(lastFilterInfo.filterId);
		return filtermang;
	}

	/**
	 * True when a filter position is remembered but no filter is active now, either because there
	 * is no filter manager or because its active id is null.
	 */
	public boolean isHavingLastFilterView() {
		return (getLastFilterInfo() != null && (filtermang == null || filtermang.getActiveFilterId() == null));
	}

	public void clearLastFilterView() {
		lastFilterInfo = null;
	}

	/**
	 * Runs a quick search in two steps. First a one-record probe query, which bypasses the proxy,
	 * looks for the next hit, starting from the reference left by the previous hit. Then, on a
	 * hit, a page around that hit is read through getEntries0 and the records the combined filter
	 * accepts are marked. Any exception is logged and yields an empty model.
	 */
	protected RecordsMaskTableModel getSearchEntries(LinearDataQuery query) {
		try {

			// The probe is a clone, so changing its filter and record count leaves the caller's
			// query intact for the page read.
			LinearDataQuery firstQuery = (LinearDataQuery) query.clone();
			firstQuery.setIgnoreProxy(true);

			// A clone of the quick filter is used, and it is saved back into searchFilter only
			// after a hit, so a search with no hit does not move the stored reference.
			QuickSearchFilter qf = (QuickSearchFilter) searchFilter.clone();
			qf.setExternalFilter(query.getFilter());

			// With an active filter collection, a cloned collection gets the quick filter added
			// and is put into a cloned manager, so a record must pass both. Otherwise the quick
			// filter alone is used, with the query filter set as its external filter.
			if (query.getFilter() != null && query.getFilter() instanceof FilterManager) {

				FilterManager fManager = (FilterManager) ((FilterManager) query.getFilter()).clone();
				String id = fManager.getActiveFilterId();
				if (id != null && id.length() > 0) {
					FilterCollection fc = fManager.getFilterCollectionById(id);
					if (fc != null) {
						fc = (FilterCollection) fc.clone();
						fc.addFilter(qf);
						fManager.addFilterCollection(fc);
						firstQuery.setFilter(fManager);
					} else {
						firstQuery.setFilter(qf);
					}
				} else {
					firstQuery.setFilter(qf);
				}
			} else {
				firstQuery.setFilter(qf);
			}

			// One record is enough to find where the next hit is.
			firstQuery.setRecordsNumber(1);

			// During the probe, lastQuery is a clone of the original query with the original
			// record count, so getQueryStatus shows progress for the full request.
			clearLastQuery();
			lastQuery = (LinearDataQuery) query.clone();
			lastQuery.getQueryStatus().setRecordsToRead(query.getRecordsNumber());

			// Moving the builder to the last hit makes each repeated search continue after the
			// previous match instead of finding it again.
			DataReference ref = qf.getLastReference();
			if (ref != null) {
				getLinearDataBuilder().goToDataBuilderReference(ref);
			}

			RecordsResult records = getRecordsResult(firstQuery);
			// With lastQuery null, the clearLastQuery call inside getEntries0 skips
			// cancelOperation on the builder that was just positioned.
			lastQuery = null;

			// The builder's reference after the hit becomes the start point of the next search for
			// the same text.
			if (records.getRecords().size() > 0) {
				ref = getLinearDataBuilder().getDataBuilderReference();
				qf.setLastReference(ref);

				searchFilter = qf;

				// Rewrites the caller's query into type 5, the type getZoomInEntries uses, centred
				// on the hit key with a start offset of 10.
				query.setType(5);
				query.setStartInRecord(10);
				String key = ((LinearRecord) records.getRecords().get(0)).getKey();
				query.setDataReference(key);
				RecordsMaskTableModel rcResult = getEntries0(query);
				if (rcResult != null) {
					updateRecordsSpecialType(rcResult, firstQuery);
				}
				return rcResult;
			} else {
				// No hit: the query itself becomes lastQuery with operation status 2 and its full
				// record count, and an empty model is returned below.
				query.getQueryStatus().setRecordsToRead(query.getRecordsNumber());
				query.setOperationStatus(2);
				lastQuery = query;
			}
		} catch (Exception e) {
			log.error("Failed to get data builder reference", e);
		}
		// Also reached after a probe with no hit.
		return new RecordsMaskTableModel(new RecordsResult(), masker, cusmang, null);
	}

	public RecordsMaskTableModel getEntries(LinearDataQuery query, String searchStr) {
		return getEntries(query, searchStr, false);
	}

	/**
	 * A null or blank search string clears the quick search, so the call falls through to the
	 * plain read.
	 */
	public RecordsMaskTableModel getEntries(LinearDataQuery query, String searchStr, boolean regExp) {
		setQuickSearch(searchStr, regExp);
		if (isUsingQuickSearch()) {
			return getSearchEntries(query);
		}
		return getEntries(query);
	}

	public RecordsMaskTableModel getResultFromData(Object obj) {
		RecordsResult records = getLinearDataBuilder().getRecordsFromData(obj);
		return createTableModel(records, masker, cusmang, null);
	}

	public RecordsMaskTableModel getResultFromStringData(String str) {
		RecordsResult records = getLinearDataBuilder().getRecordsFromStringData(str);
		return createTableModel(records, masker, cusmang, null);
	}
	
	public RecordsMaskTableModel getResultFromStringData(String str, DataReference ref) {
		RecordsResult records = getLinearDataBuilder().getRecordsFromStringData(str, ref);
		return createTableModel(records, masker, cusmang, null);
	}
	

	/**
	 * Any plain navigation ends a quick search, so getNewEntries and the move and zoom methods
	 * never run in search mode.
	 */
	public RecordsMaskTableModel getEntries(LinearDataQuery query) {
		clearQuickSearch();
		return getEntries0(query);
	}

	/**
	 * Shared reader for both paths. It records the query as lastQuery, reads the records, updates
	 * the last-filter position and wraps the records in a table model, sorted when the sorting
	 * manager asks for it.
	 */
	protected RecordsMaskTableModel getEntries0(LinearDataQuery query) {

		// A record count of zero or less, or an invalid license, returns an empty model without
		// touching the builder. For example, getLastEntries(0) comes straight back empty.
		if (query.getRecordsNumber() > 0 && SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {

			if (log.isDebugEnabled())
				log.debug("(" + id + ") Get Entries for type " + query.getType());

			// Any previous query is cancelled before this one is started.
			clearLastQuery();
			lastQuery = query;

			RecordsResult records = getRecordsResult(query);
			// The query filter must be a FilterManager or null; queries from createQuery carry a
			// clone of filtermang.
			FilterManager fManager = (FilterManager) query.getFilter();
			// With an active filter, a non-empty result remembers the first record's key and the
			// filter id, and an empty result clears any earlier memory.
			if (fManager != null && fManager.getActiveFilterId() != null) {
				if (records.getRecords().size() > 0) {
					setLastFilterInfo(new LastFilterInfo(((LinearRecord) records.getRecords().get(0)).getKey(), fManager.getActiveFilterId()));
				} else
					clearLastFilterView();
			}
			RecordsMaskTableModel model = createTableModel(records, masker, cusmang, fManager);
			
			// Sorting is applied to the model after the read, so only the rows on this page are
			// reordered.
			if(sortManager.isSorting()){
				if(sortManager.isDirectionGreatFirst()){
					model.sortGreatFirst(sortManager.getSortColumnIndex());
				}else{
					model.sortGreatLast(sortManager.getSortColumnIndex());
				}
			}

			return model;
		}
		return new RecordsMaskTableModel(new RecordsResult(), masker, cusmang, null);
	}

	/**
	 * updateSearchingQuery changes the query's flags before the builder reads it, so the same
	 * query object carries the indexing choices onward.
	 */
	public RecordsResult getRecordsResult(LinearDataQuery query) {

		RecordsResult records = null;

		long startTime = 0;

		// Timing is measured only when both the debug logger and isDebugMode are on.
		if (log.isDebugEnabled() && isDebugMode) {
			startTime = System.currentTimeMillis();
			log.debug("(" + id + ") start get records action");
		}

		updateSearchingQuery(query);
		records = getLinearDataBuilder().getLinearRecords(query);

		if (log.isDebugEnabled() && isDebugMode) {
			long endTime = System.currentTimeMillis();
			log.debug("(" + id + ") finish get records action in " + (endTime - startTime) + " ms");
		}

		return records;
	}

	/**
	 * Synchronized so that concurrent calls do not clone the filter manager at the same time. When
	 * the filter is active, filtermang must be non-null. The clone keeps later changes to
	 * filtermang out of queries that are already built.
	 */
	public synchronized LinearDataQuery createQuery(int number, int type) {

		RecordFilter filter = null;
		if (isFilterActive()) {
			filter = (FilterManager) filtermang.clone();
		}
		LinearDataQuery query = new LinearDataQuery(type, filter, getId(), number);
		
		query.setDoingUpdate(true);
		query.setAddOriginalDataToResult(isAddOrigDataToResult());
		query.setConsolidation(isConsolidation());
		query.setMaskData(isMaskData());
		query.setClientQueryInfo(getClientQueryInfo());
		return query;
	}

	/**
	 * Sets search options on filtered queries. The fast-date, date-index and reference-by-time
	 * flags are set first. A filter with no search term and no entries returns early, before any
	 * text-index flags are set. Queries without a filter get only the force-search-results flag,
	 * and only when it is enabled here.
	 */
	public void updateSearchingQuery(LinearDataQuery query) {
		if (query != null && query.isUsingFilter() && !isForceNoFilterUsage()) {
			RecordFilter filter = query.getFilter();
			if(filter == null) return;

			query.setUseFastDate(isUseFastDate());
			
			// Date indexing needs all four conditions: a local manager, useIndexing,
			// useIndexingForDateSearch and a date index reported by the search adapter.
			if(local && isUseIndexing() && isUseIndexingForDateSearch() && isDateIndexed()){
				query.setUseIndexing(true);
				query.setDateIndexed(true);
			}
			// Live mode turns off reference by time.
			query.setUseReferenceByTime(!isLiveMode());

			// An empty term means an empty string form. Only when the plain entries are also empty
			// does the method stop, since then there is no text to search.
			SearchTerm st = filter.getFilterEntriesAsSearchTerm();
			if (st == null || st.toString().length() == 0) {
				String filterEntries = filter.getFilterEntries();
				
				if (filterEntries == null || filterEntries.length() == 0) {
					return;
				}
			}


			// Text indexing is requested for local indexed logs. textIndexed is added only when
			// isTextIndexed confirms that an index exists.
			if(local && isUseIndexing()){
				query.setUseIndexing(true);
				if(isTextIndexed()){
					query.setTextIndexed(true);
				}
			}
		} else if (query != null && isForceSearchResultsUsage()){
			// Reached when the query does not use a filter or filter use is forced off; then only
			// this flag may be set.
			query.setForceSearchResultsUsage(true);
		}
	}

	/**
	 * Like createQuery, but also anchors the query at the record key.
	 */
	public LinearDataQuery createQuery(int number, int type, String key) {
		LinearDataQuery query = createQuery(number, type);
		query.setDataReference(key);
		return query;
	}

	public void updateMappingFromCustomization() {

	}

	protected RecordsMaskTableModel createTableModel(RecordsResult records, RecordMask masker, CustomizationManager cusmang, FilterManager fManager) {

		return new RecordsMaskTableModel(records, masker, cusmang, fManager);
	}

	/**
	 * The navigation methods below differ only in the query type they give createQuery: current 2,
	 * next 0, previous 1, last 3, first 4 and new 6. The variants with minSearchRef also set a
	 * minimum reference for the search.
	 */
	public RecordsMaskTableModel getCurrentEntries(int number, String searchStr) {
		return getEntries(createQuery(number, 2), searchStr, false);
	}

	public RecordsMaskTableModel getCurrentEntries(int number, String searchStr, boolean re) {
		return getEntries(createQuery(number, 2), searchStr, re);
	}

	public RecordsMaskTableModel getCurrentEntries(int number) {
		return getCurrentEntries(number, null);
	}

	public RecordsMaskTableModel getNextEntries(int number) {
		return getNextEntries(number, null);
	}

	public RecordsMaskTableModel getNextEntries(int number, String searchStr) {
		return getEntries(createQuery(number, 0), searchStr, false);
	}

	public RecordsMaskTableModel getNextEntries(int number, String searchStr, boolean re) {
		return getEntries(createQuery(number, 0), searchStr, re);
	}

	public RecordsMaskTableModel getNextEntries(int number, String searchStr, boolean re, DataReference minSearchRef) {
		LinearDataQuery query = createQuery(number, 0);
		query.setMinRefForSearch(minSearchRef);

		return getEntries(query, searchStr, re);
	}

	public RecordsMaskTableModel getPrevEntries(int number) {
		return getPrevEntries(number, null);
	}

	public RecordsMaskTableModel getPrevEntries(int number, String searchStr) {
		return getEntries(createQuery(number, 1), searchStr, false);
	}

	public RecordsMaskTableModel getPrevEntries(int number, String searchStr, boolean re) {
		return getEntries(createQuery(number, 1), searchStr, re);
	}

	public RecordsMaskTableModel getPrevEntries(int number, String searchStr, boolean re, DataReference minSearchRef) {
		LinearDataQuery query = createQuery(number, 1);
		query.setMinRefForSearch(minSearchRef);

		return getEntries(query, searchStr, re);
	}

	public RecordsMaskTableModel getLastEntries(int number) {
		return getLastEntries(number, null);
	}

	public RecordsMaskTableModel getLastEntries(int number, String searchStr) {
		return getEntries(createQuery(number, 3), searchStr, false);
	}

	public RecordsMaskTableModel getLastEntries(int number, String searchStr, boolean re, DataReference minSearchRef) {
		LinearDataQuery query = createQuery(number, 3);
		query.setMinRefForSearch(minSearchRef);

		return getEntries(query, searchStr, re);
	}

	public RecordsMaskTableModel getLastEntries(int number, String searchStr, boolean re) {
		return getEntries(createQuery(number, 3), searchStr, re);
	}

	public RecordsMaskTableModel getFirstEntries(int number) {
		return getFirstEntries(number, null);
	}

	public RecordsMaskTableModel getFirstEntries(int number, String searchStr) {
		return getEntries(createQuery(number, 4), searchStr, false);
	}

	public RecordsMaskTableModel getFirstEntries(int number, String searchStr, boolean re) {
		return getEntries(createQuery(number, 4), searchStr, re);
	}

	public RecordsMaskTableModel getFirstEntries(int number, String searchStr, boolean re, DataReference minSearchRef) {
		LinearDataQuery query = createQuery(number, 4);
		query.setMinRefForSearch(minSearchRef);
		return getEntries(query, searchStr, re);
	}

	/**
	 * Goes straight to the plain getEntries, so it also clears any quick search.
	 */
	public RecordsMaskTableModel getNewEntries(int number) {
		return getEntries(createQuery(number, 6));
	}

	/**
	 * The sign picks the direction. For example, moveNumber -5 reads backwards with a move of 5,
	 * and 0 counts as forwards.
	 */
	public RecordsMaskTableModel getMoveEntries(int number, int moveNumber) {
		if (moveNumber >= 0)
			return getMoveForwardsEntries(number, moveNumber);
		else
			return getMoveBackwordsEntries(number, -moveNumber);
	}

	/**
	 * Type 8 starts at number minus moveNumber. For example, a page of 25 moved 10 forwards starts
	 * at record 15.
	 */
	public RecordsMaskTableModel getMoveForwardsEntries(int number, int moveNumber) {
		LinearDataQuery query = createQuery(number, 8);
		query.setStartInRecord(number - moveNumber);
		return getEntries(query);
	}

	/**
	 * Type 9 starts at moveNumber itself.
	 */
	public RecordsMaskTableModel getMoveBackwordsEntries(int number, int moveNumber) {
		LinearDataQuery query = createQuery(number, 9);
		query.setStartInRecord(moveNumber);
		return getEntries(query);
	}

	public RecordsMaskTableModel getZoomInEntries(int number, String key) {
		return getZoomInEntries(number, key, null);
	}

	public RecordsMaskTableModel getZoomInEntries(int number, String key, Filter validateFilter) {
		return getZoomInEntries(number, key, validateFilter, true);
	}

	/**
	 * Reads the page around a key. When a validation filter is given and no row on the page passes
	 * it, the result is replaced by getLastEntries(0).
	 */
	public RecordsMaskTableModel getZoomInEntries(int number, String key, Filter validateFilter, boolean clearFilter) {
		// Clearing the active filter on the shared manager before createQuery means that this and
		// later queries carry no active filter.
		if (filtermang != null && clearFilter) {
			filtermang.setActiveFilterId(null);
		}
		RecordsMaskTableModel model = getEntries(createQuery(number, 5, key));
		// The check stops at the first row the validation filter accepts.
		if (model != null && validateFilter != null) {
			boolean find = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				zalmerio.eye.data.Record rec = model.getRecordAt(i);
				if (rec != null && validateFilter.isRecordAccepted(rec)) {
					find = true;
					break;
				}
			}
			// getLastEntries(0) asks for zero records, so getEntries0 returns an empty model and
			// the caller gets an empty page.
			if (!find) {
				model = getLastEntries(0);
			}
			return model;
		}
		return model;
	}

	public RecordsMaskTableModel getGoToEntries(int number, String key) {
		return getGoToEntries(number, key, null);
	}

	/**
	 * Type 7 anchored at the key with a start offset of 10, with the same empty-page fallback as
	 * getZoomInEntries.
	 */
	public RecordsMaskTableModel getGoToEntries(int number, String key, Filter validateFilter) {
		LinearDataQuery query = createQuery(number, 7, key);
		query.setStartInRecord(10);
		RecordsMaskTableModel model = getEntries(query);
		if (model != null && validateFilter != null) {
			boolean find = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				zalmerio.eye.data.Record rec = model.getRecordAt(i);
				if (rec != null && validateFilter.isRecordAccepted(rec)) {
					find = true;
					break;
				}
			}
			if (!find) {
				model = getLastEntries(0);
			}
			return model;
		}
		return model;
	}

	/**
	 * The remembered position is taken once. Memory is cleared before use, then the filter is
	 * reactivated and the next records are read from its key. With nothing remembered it returns
	 * the current entries.
	 */
	public RecordsMaskTableModel getLastFilterEntries(int number) {
		LastFilterInfo info = lastFilterInfo;
		// Cleared before the read, although getEntries0 may store a new position from the result.
		clearLastFilterView();
		if (info != null) {
			filtermang.setActiveFilterId(info.filterId);
			return getEntries(createQuery(number, 0, info.lastFilterKey));
		}
		return getCurrentEntries(number);
	}

	protected void setQuickSearch(String search) {
		setQuickSearch(search, false);
	}

	/**
	 * Builds a new QuickSearchFilter only when the text or the regExp flag differs from the
	 * current one, so repeated calls with the same search keep its progress reference.
	 */
	protected void setQuickSearch(String search, boolean regExp) {
		if (search != null && search.trim().length() > 0) {

			// Example: searching "err" twice keeps the first filter; switching regExp from false
			// to true for "err" builds a new one.
			if (searchFilter == null || !search.equals(searchFilter.getSearchString()) || regExp != searchFilter.isRegExp()) {
				QuickSearchFilter quickFilter = new QuickSearchFilter(search, regExp, isUseWholeWords(), getRecordMask());
				// With indexing on, the record mask must be set, because it is dereferenced here
				// to limit the search to the indexed columns.
				if(isUseIndexing() && getRecordMask().isUseIgnoreColIndex()){
					quickFilter.setForColumns(getRecordMask().getUseIndexColumns());
				}
				
				searchFilter = quickFilter;
			}
		} else {
			// A null or whitespace-only search ends quick search mode.
			clearQuickSearch();
		}
	}

	public void clearQuickSearch() {
		searchFilter = null;
	}

	protected QuickSearchFilter getQuickSearchFilter() {
		return searchFilter;
	}

	/**
	 * Returns an empty string, not null, when no quick search is active.
	 */
	public String getQuickSearch() {
		if (isUsingQuickSearch()) {
			return searchFilter.getSearchString();
		}
		return "";
	}

	public void cancelOperation() {
		getLinearDataBuilder().cancel();
	}

	/**
	 * Null when no query is in progress.
	 */
	public LinearQueryStatus getQueryStatus() {
		return lastQuery == null ? null : lastQuery.getQueryStatus();
	}

	/**
	 * Queries that are still in no-operation state get status 3. The builder is cancelled whenever
	 * a last query existed, and then it is forgotten.
	 */
	public void clearLastQuery() {
		if (lastQuery != null) {
			if (lastQuery != null && lastQuery.isNoOperation()) {
				lastQuery.setOperationStatus(3);
			}
			cancelOperation();
			lastQuery = null;
		}
	}

	public boolean isUsingQuickSearch() {
		return searchFilter != null;
	}

	public void setUsingProxy(boolean state) {
		isUsingProxy = state;
	}

	public boolean isUsingProxy() {
		return isUsingProxy;
	}

	public LinearDataBuilder getDefaultLinearDataBuilder() {
		return dataBuilder;
	}

	/**
	 * The proxy is used only when proxy use is on, the proxy is not being ignored and a proxy
	 * exists; otherwise the plain builder is used.
	 */
	public LinearDataBuilder getLinearDataBuilder() {
		return isUsingProxy() && !isIgnoreProxy() && dataBuilderProxy != null ? dataBuilderProxy : dataBuilder;
	}

	public RecordsMaskTableModel refreshModel(OTableModel model) {
		return null;
	}

	public RecordsMaskTableModel refreshCurrent() {
		return null;
	}

	public CustomizationManager getCustomizationManager() {
		return cusmang;
	}

	public SearchManager getSearchManager() {
		return searchmang;
	}

	/**
	 * Goes through getLinearDataBuilder, so the proxy's data source is used while proxy use is
	 * active.
	 */
	public void setRootDirectory(File f) {
		getLinearDataBuilder().getLinearDataSource().setRootDirectory(f);
	}

	public boolean isAddOrigDataToResult() {
		return addOrigDataToResult;
	}

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		this.addOrigDataToResult = addOrigDataToResult;
	}

	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}

	/**
	 * Reuses a single renderer and re-points it at the given model, search manager and sorting
	 * manager.
	 */
	public LogEyeCellRenderer getCellRenderer(LogEyeModel model, SearchManager searchManager) {
		if (celrend != null) {
			celrend.setModel(model);
			celrend.setSearchManager(searchManager);
			celrend.setSortingManager(sortManager);
		} else
			celrend = new LogEyeCellRenderer(model, searchManager, sortManager);
		
		// The filter manager comes from the model's records, not from this manager. With
		// markAllFilters on, it is first passed through FilterHelper.updateFilters.
		if (model != null && model.getRecordsMaskTableModel() != null) {
			FilterManager filterMgr = model.getRecordsMaskTableModel().getFilterManager();
			if (filterMgr != null && LogEyeCellRenderer.markAllFilters) {
				filterMgr = FilterHelper.updateFilters(filterMgr);
			}	
			celrend.setFilterManager(filterMgr);
			// Mark this it is not neccessary to update FilterManager instance
			celrend.setFilterManagerUpdated(false);
		}
		return celrend;
	}

	/**
	 * Reuses a single row renderer, pointing it at the latest model.
	 */
	public LogEyeRowRenderer getRowRenderer(LogEyeModel model) {
		if (rowrend != null) {
			rowrend.setModel(model);
		} else {
			rowrend = new LogEyeRowRenderer(model);
		}
		return rowrend;
	}

	public LogEyeModel createLogEyeModel(String baseDirectory) {
		RecordsMaskTableModel RMModel = new RecordsMaskTableModel(new RecordsResult(), masker, cusmang, null);
		return getLogEyeModel(baseDirectory, RMModel);
	}

	/**
	 * The first call creates the model; later calls update and return the same instance, so every
	 * caller shares it.
	 */
	public LogEyeModel getLogEyeModel(String baseDirectory,RecordsMaskTableModel RMModel){
		if (logeyemodel != null) {
			logeyemodel.setCustomizationManager(getCustomizationManager());
			logeyemodel.setRecordMaskModel(RMModel);
			logeyemodel.setBaseDirectory(baseDirectory);
			logeyemodel.update(this);
		} else
			logeyemodel = new LogEyeModel(baseDirectory, getCustomizationManager(), RMModel, this);

		return logeyemodel;
	}
	
	
	public LogEyeModel getLogEyeModel() {
		return logeyemodel;
	}

	public boolean isTailSupported() {
		return isTailSupported;
	}

	public void setTailSupported(boolean isTailSupported) {
		this.isTailSupported = isTailSupported;
	}

	/**
	 * Returns one row per FilterCollection child in the form id, name. The result is empty when
	 * there is no FilterManager element, and absent attributes come back as empty strings.
	 */
	public String[][] getFilterIdsByElement(Element e) {
		String[][] result = new String[0][0];

		Element elem = XMLUtil.getElementByTagName(e, "FilterManager");
		if (elem != null) {
			List list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");
			result = new String[list.size()][2];
			for (int i = 0; i < result.length; i++) {
				Element filterElem = (Element) list.get(i);
				String id = filterElem.getAttribute("id");
				String name = filterElem.getAttribute("name");
				result[i][0] = id;
				result[i][1] = name;
			}
		}

		return result;
	}

	public boolean isUseIndexing() {
		return useIndexing;
	}

	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	
	/**
	 * True when a consumer is registered for all data, or when any comma-separated source type is
	 * "*" or a consumer's log type.
	 */
	public boolean isUseDataConsumer() {
		DataConsumerManager instance = DataConsumerManager.getInstance();
		if(instance.hasAllConsumer()){
			return true;
		}
		// Entries are not trimmed, so for "a, b" the value " b" is what gets looked up.
		if(sourceTypes != null) {
			String[] logTypes = sourceTypes.split(",");
			Set<String> consumerLogTypes = DataConsumerManager.getInstance().getConsumerLogTypes();
			for (String logType : logTypes) {
				// Example: sourceTypes "app,*" returns true at the "*" entry whatever consumer
				// types are registered.
				if(logType.equals("*") || consumerLogTypes.contains(logType)) {
					return true;
				}
			}
			
		}
		return false;
	}

	public boolean isUseIndexingForDateSearch() {
		return useIndexingForDateSearch;
	}

	public void setUseIndexingForDateSearch(boolean useIndexingForDateSearch) {
		this.useIndexingForDateSearch = useIndexingForDateSearch;
	}

	public boolean isIndexNullValues() {
		return indexNullValues;
	}

	public void setIndexNullValues(boolean indexNullValues) {
		this.indexNullValues = indexNullValues;
	}

	public IndexStatus getIndexStatus() {
		return indexStatus;
	}
	
	/**
	 * Created on first use in synchronous mode and then reused until clearIndexRunner drops it.
	 */
	public LogsIndexerRunner getLogsIndexerRunner(){
		if(indexRunner == null){
			indexRunner = new LogsIndexerRunner();
			indexRunner.setSynchronic(true);
		}
		return indexRunner;
	}
	
	/**
	 * Cancels a running indexer; the next getLogsIndexerRunner call creates a fresh one.
	 */
	public void clearIndexRunner(){
		if(indexRunner != null){
			if(indexRunner.isRunning()){
				indexRunner.cancel();
			}
			indexRunner = null;
		}
	}

	/**
	 * Stores and returns null when no default index adapter is registered.
	 */
	public IndexStatus updateIndexStatus() {
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		indexStatus = indexer == null ? null : indexer.getIndexStatus(getIndexedObject());
		return indexStatus;
	}

	/**
	 * Overrides the cached answer of isTextIndexed.
	 */
	public void setTextIndexed(boolean textIndexed){
		this.textIndexedState = textIndexed ? 1 : 2;
	}
	
	/**
	 * The adapter is asked only once and the answer is cached. For example, with no default search
	 * adapter the first call stores 2 and every later call returns false without asking again,
	 * until setTextIndexed changes it.
	 */
	public boolean isTextIndexed() {
		if(textIndexedState > 0){
			return textIndexedState == 1;
		}
		SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		boolean result = searcher != null ? searcher.isIndexed(getIndexedObject()) : false;
		textIndexedState = result ? 1 : 2;
		return result;
	}

	/**
	 * Not cached: the search adapter is asked by manager id on every call, including each filtered
	 * query.
	 */
	public boolean isDateIndexed(){
		SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		return searcher != null ? searcher.dateSearchSupported(getId()) : false;
	}

	public boolean indexingAllowed(){
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		return indexer != null ? indexer.isIndexedAllowed(getIndexedObject()) : false;
	}

	/**
	 * A new wrapper around this manager is built on each call.
	 */
	public IndexedObject getIndexedObject() {
		return new IndexedObject(this);
	}
	
	public boolean isOlapView() {
		return isOlapView;
	}

	public void setOlapView(boolean isOlapView) {
		this.isOlapView = isOlapView;
	}

	/**
	 * Inner class so that clone can log with the outer manager's logger, name and id.
	 */
	class LastFilterInfo implements Cloneable {
		String lastFilterKey;
		String filterId;

		public LastFilterInfo(String lastFilterKey, String _filterId) {
			this.lastFilterKey = lastFilterKey;
			filterId = _filterId;
		}

		/**
		 * Takes the key of the result's start reference.
		 */
		public LastFilterInfo(LinearRecordsResult records, String _filterId) {
			this(records.getStartDataRef().getKey(), _filterId);
		}

		/**
		 * A shallow copy is enough because both fields are strings; on failure it logs and returns
		 * null.
		 */
		@Override
		public Object clone() {
			LastFilterInfo result = null;
			try {
				result = (LastFilterInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone " + this + " of log " + getName() + " (" + getId() + ")", e);
			}
			return result;
		}

		@Override
		public String toString() {
			return "LastFilterInfo [ filterId=" + filterId + ", filterKey=" + lastFilterKey + " ]";
		}
	}

	public FilterCollection getStatisticsFilterCollection() {
		return null;
	}

	public FilterCollection getKnowledgeFilterCollection() {
		return null;
	}

	public FilterCollection[] getColumnsStatisticsFilterCollections() {
		return null;
	}
	
	public boolean isUseFastDate() {
		return useFastDate;
	}

	public void setUseFastDate(boolean useFastDate) {
		this.useFastDate = useFastDate;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isUseQuickFilter() {
		return useQuickFilter;
	}

	public void setUseQuickFilter(boolean useQuickFilter) {
		this.useQuickFilter = useQuickFilter;
	}

	public boolean isUseWholeWords() {
		return useWholeWords;
	}

	public void setUseWholeWords(boolean useWholeWords) {
		this.useWholeWords = useWholeWords;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isConsolidation() {
		return consolidation;
	}

	public void setConsolidation(boolean consolidation) {
		this.consolidation = consolidation;
	}

	public boolean isIgnoreProxy() {
		return ignoreProxy;
	}

	public void setIgnoreProxy(boolean ignoreProxy) {
		this.ignoreProxy = ignoreProxy;
	}

	public LinearBrowsingManager getZoomOutLbm() {
		return zoomOutLbm;
	}

	public void setZoomOutLbm(LinearBrowsingManager zoomOutLbm) {
		this.zoomOutLbm = zoomOutLbm;
	}

	public boolean isComputeStatistics() {
		return computeStatistics;
	}

	public void setComputeStatistics(boolean computeStatistics) {
		this.computeStatistics = computeStatistics;
	}
	
	public boolean isComputeKnowledge() {
		return computeKnowledge;
	}

	public void setComputeKnowledge(boolean computeKnowledge) {
		this.computeKnowledge = computeKnowledge;
	}
	
	public boolean isComputeAnalytics() {
		return computeAnalytics;
	}

	public void setComputeAnalytics(boolean computeAnalytics) {
		this.computeAnalytics = computeAnalytics;
	}

	/**
	 * Returns -1 when there is no filter manager.
	 */
	public long getLastRiskUpdate() {
		if (filtermang != null) {
			return filtermang.getLastRiskUpdate();
		}
		return -1;
	}

	public long getLastStatisticsColumnUpdate() {
		if (masker != null) {
			return masker.getLastStatisticsColumnUpdate();
		}
		return -1;
	}

	/**
	 * The stored flag alone is not enough: the manager's type must also pass
	 * ZalmerioUtil.isLogUseInDashboard.
	 */
	public boolean isUseInDashboard() {
		return useInDashboard && ZalmerioUtil.isLogUseInDashboard(getType());
	}

	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}
	
	public boolean isUseInDashboardTask() {
		return useInDashboardTask;
	}

	public void setUseInDashboardTask(boolean useInDashboardTask) {
		this.useInDashboardTask = useInDashboardTask;
	}
	
	public boolean isUseSearchSuggestions() {
		return useSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean useSearchSuggestions) {
		this.useSearchSuggestions = useSearchSuggestions;
	}

	/**
	 * Checks the plain builder, not the proxy, and returns false when no builder is set.
	 */
	public boolean isDataSourceClosed() {
		if(getDefaultLinearDataBuilder() != null){
			return getDefaultLinearDataBuilder().getDataSource().isClosed();
		}
		return false;
	}
	
	/**
	 * Marks each record the query filter accepts with MARKED_SPECIAL_TYPE, so quick-search hits
	 * stand out among the surrounding rows. The query must have a filter.
	 */
	protected void updateRecordsSpecialType(RecordsMaskTableModel recordsModel, LinearDataQuery query) {
		if (recordsModel != null && query != null) {	
			List records = recordsModel.getRecords();
			for (Iterator iter = records.iterator(); iter.hasNext();) {
				zalmerio.eye.data.Record rec = (zalmerio.eye.data.Record) iter.next();
				if (rec != null) {
					if (query.getFilter().isRecordAccepted(rec)) {
						rec.setSpecialType(zalmerio.eye.data.Record.MARKED_SPECIAL_TYPE);
					}
				}
			}
			return;
		}
		return;
	}
	
	/**
	 * Copies the manager and gives the copy its own legend, mask, customization manager, filter
	 * manager and search manager, all of which must be non-null. Fields not reassigned here, such
	 * as the builders, renderers and log view model, point to the same objects as in this manager.
	 * On failure it logs and returns null.
	 */
	public LinearBrowsingManager cloneManager() {
		LinearBrowsingManager result = null;
		try {
			// Object.clone copies every field value, including the primitive settings.
			result = (LinearBrowsingManager) super.clone();
			result.legend = (LogViewLegend) legend.clone();
			result.masker = (RecordMask) masker.clone();
			result.cusmang = (CustomizationManager) cusmang.clone();
			result.filtermang = (FilterManager) filtermang.clone();
			result.searchmang = (SearchManager) searchmang.clone();
			result.searchFilter = searchFilter != null ? (QuickSearchFilter) searchFilter.clone() : null;
			
			result.lastFilterInfo = lastFilterInfo != null ? (LastFilterInfo) lastFilterInfo.clone() : null;
			result.lastQuery = lastQuery != null ? (LinearDataQuery) lastQuery.clone() : null;
			result.indexStatus = indexStatus != null ? (IndexStatus) indexStatus.clone() : null;
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone lbm " + getName() + " (" + getId() + ")");
		}

		return result;
	}
	
	/**
	 * Copies the manager, applies the cached settings when basic info is present, and gives the
	 * copy a builder cloned from the cache. Through setLinearDataBuilder that builder also gets
	 * its own new proxy.
	 */
	public LinearBrowsingManager cloneFromInfoCache(LogManagerInfoCache infoCache) {
		LinearBrowsingManager result = null;
		try {
			result = (LinearBrowsingManager) super.clone();

			if (infoCache != null && infoCache.getBasicLogInfo() != null) {
				cloneBasicFromInfoCache(result, infoCache.getBasicLogInfo());
				cloneExtraFromInfoCache(result, infoCache);
			}
			
			// Without a builder, the copy keeps the references it got from clone.
			LinearDataBuilder linearBuilder = getDefaultLinearDataBuilder();
			if (linearBuilder != null) {
				result.setLinearDataBuilder(linearBuilder.cloneFromInfoCache(infoCache));
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone lbm " + getName() + " (" + getId() + ")");
		}

		return result;
	}

	/**
	 * Only the basic fields below are taken from the cache; all others keep the values copied by
	 * clone.
	 */
	protected void cloneBasicFromInfoCache(LinearBrowsingManager result, LogBasicInfoCache basicInfoCache) {
		result.setID(basicInfoCache.getLogId());
		result.setName(basicInfoCache.getLogName());
		result.setDescription(basicInfoCache.getLogDesc());
		result.setComputeAnalytics(basicInfoCache.isComputeAnalytics());	
		result.setComputeKnowledge(basicInfoCache.isComputeKnowledge());
		result.setComputeStatistics(basicInfoCache.isComputeStatistics());		
		result.setConsolidation(basicInfoCache.isConsolidation());
		result.setDataVersion(basicInfoCache.getDataVersion());
		result.setDefaultLeap(basicInfoCache.getDefleap());
		result.setHost(basicInfoCache.getHost());
		result.setIndexNullValues(basicInfoCache.isIndexNullValues());
		result.setLogCollectionPolicyId(basicInfoCache.getLogCollectionPolicyId());
		result.setOnline(basicInfoCache.isOnline());
		result.setScannerName(basicInfoCache.getScannerName());
		result.setScannerRoot(basicInfoCache.getScannerRoot());
		result.setSourceLogId(basicInfoCache.getSourceLogId());
		result.setTags(basicInfoCache.getTags());
		result.setSystemTags(basicInfoCache.getSystemTags());
		result.setSourceTypes(basicInfoCache.getSourceTypes());
		result.setSourceTypesGroup(basicInfoCache.getSourceTypesGroup());
		result.setSourceTypesIds(basicInfoCache.getSourceTypesIds());
		result.setUseIndexing(basicInfoCache.isUseIndexing());
	}

	/**
	 * Gives the copy a filter manager rebuilt from the cache; with no filter manager here, the
	 * copy keeps the shared reference.
	 */
	protected void cloneExtraFromInfoCache(LinearBrowsingManager result, LogManagerInfoCache infoCache) {
		if (filtermang != null) {
			result.filtermang = filtermang.cloneFromInfoCache(infoCache);
		}
	}
	
	/**
	 * Builds a cache entry whose key is assembled piece by piece. The manager writes the basic
	 * key, the filter manager adds its part and the builder adds the rest. Returns null if
	 * customization does not allow caching or if the entry is unsupported after either step.
	 */
	public LogManagerInfoCache getLogInfoCache(){
		LogManagerInfoCache result = new LogManagerInfoCache();

		CustomizationManager cus = getCustomizationManager();
		// A missing customization manager does not block caching; only one that reports no cache
		// support does.
		if(cus != null && !cus.isSupportLogCache()){
			return null;
		}
		// Example start of the key for a manager that is not imported and has no charset: "ty:"
		// plus the type, then "cs:null;", "tz:" plus the zone id and "im:1;".
		StringBuffer buffer = new StringBuffer();
		updateBasicInfoKey(buffer);

		LogBasicInfoCache basicInfo = createBasicInfo();
		updateBasicInfo(basicInfo);
		updateExtraInfo(result, basicInfo, buffer);
		result.setBasicLogInfo(basicInfo);
		// Checked twice because both the filter manager and the builder can mark the entry
		// unsupported.
		if (!result.isSupported()) {
			return null;
		}
		LinearDataBuilder linearBuilder = getDefaultLinearDataBuilder();
		if (linearBuilder != null) {
			linearBuilder.getLogInfoCache(result, buffer);
		}
		if (!result.isSupported()) {
			return null;
		}
		result.setKey(buffer.toString());
		return result;
	}
	
	/**
	 * The time zone must be set, since its id is read without a check.
	 */
	protected void updateBasicInfoKey(StringBuffer buffer) {
		buffer.append("ty:").append(getType()).append(";");
		buffer.append("cs:").append(getCharset()).append(";");
		buffer.append("tz:").append(getTimeZone().getID()).append(";");
		
		// An imported manager writes 0 and one that is not imported writes 1.
		buffer.append("im:").append(isImported() ? "0" : "1").append(";");
		
		// The substring test is only a quick pre-check. "au:1;" is added only when a trimmed entry
		// equals "audit" exactly, so "auditlog" alone adds nothing.
		if(sourceTypes != null && sourceTypes.contains("audit")){
			List<String> sourceTypesList = getSourceTypesList();
			if(sourceTypesList != null){
				for (String s : sourceTypesList) {
					if(s.equals("audit")) {
						buffer.append("au:").append("1").append(";");
						break;
					}
				}
			}
		}
	}

	

	/**
	 * Copies the settings into the basic info entry; cloneBasicFromInfoCache reads them back into
	 * a copy.
	 */
	protected void updateBasicInfo(LogBasicInfoCache basicInfo) {
		basicInfo.setLogId(getId());
		
		String name = getName();
		if(name != null){
			// The name passes through the LogsManager log cache under the key "ln_" plus the name,
			// with the name as the value given.
			name = (String) LogsManager.getInstance().getLogCacheObject("ln_"+name, name);
		}
		basicInfo.setLogName(name);
		basicInfo.setLogDesc(getDescription());
		basicInfo.setComputeAnalytics(isComputeAnalytics());
		basicInfo.setUseIndexingForDateSearch(isUseIndexing());
		basicInfo.setComputeKnowledge(isComputeKnowledge());	
		basicInfo.setComputeStatistics(isComputeStatistics());	
		basicInfo.setConsolidation(isConsolidation());
		basicInfo.setDataVersion(getDataVersion());
		basicInfo.setDefleap(getDefaultLeap());
		basicInfo.setHost(getHost());
		basicInfo.setIndexNullValues(isIndexNullValues());
		basicInfo.setLogCollectionPolicyId(getLogCollectionPolicyId());
		basicInfo.setOnline(isOnline());
		basicInfo.setScannerName(getScannerName());
		basicInfo.setScannerRoot(getScannerRoot());
		basicInfo.setSourceLogId(getSourceLogId());
		basicInfo.setTags(getTags());
		basicInfo.setSystemTags(getSystemTags());
		basicInfo.setSourceTypes(getSourceTypes());
		basicInfo.setSourceTypesGroup(getSourceTypesGroup());
		basicInfo.setSourceTypesIds(getSourceTypesIds());
		basicInfo.setUseIndexing(isUseIndexing());
	}

	/**
	 * Without a filter manager the entry carries only the basic information.
	 */
	protected void updateExtraInfo(LogManagerInfoCache logInfo, LogBasicInfoCache basicInfo, StringBuffer buffer) {
		if (filtermang != null) {
			filtermang.getLogInfoCache(logInfo, basicInfo, buffer);
		}
	}
	
	protected LogBasicInfoCache createBasicInfo(){
		return new LogBasicInfoCache();
	}

	/**
	 * Examples: stored 1 returns true; stored 2 returns false; stored 0 returns the
	 * data.store.collection.allowDuplicatedRecords property, which defaults to true.
	 */
	public boolean isAllowedDuplicatedRecords() {
		boolean systemDefaultAllowedDuplicatedRecords = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowDuplicatedRecords", true);
		return getAllowDuplicatedRecords() == DUPLICATED_RECORDS_ALLOWED
				|| (getAllowDuplicatedRecords() == DUPLICATED_RECORDS_USE_SYSTEM_DEFAULT && systemDefaultAllowedDuplicatedRecords);
	}

	public String getSourceLogId() {
		return sourceLogId;
	}

	public void setSourceLogId(String sourceLogId) {
		this.sourceLogId = sourceLogId;
	}

	public boolean isForceSearchResultsUsage() {
		return forceSearchResultsUsage;
	}

	public void setForceSearchResultsUsage(boolean forceSearchResultsUsage) {
		this.forceSearchResultsUsage = forceSearchResultsUsage;
	}

	public boolean isSnapshot() {
		return isSnapshot;
	}

	public void setSnapshot(boolean isSnapshot) {
		this.isSnapshot = isSnapshot;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	public boolean isShowDashboardInLogView() {
		return showDashboardInLogView;
	}

	public void setShowDashboardInLogView(boolean showDashboardInLogView) {
		this.showDashboardInLogView = showDashboardInLogView;
	}

	public long getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(long firstDate) {
		this.firstDate = firstDate;
	}

	public long getFirstDateChecked() {
		return firstDateChecked;
	}

	public void setFirstDateChecked(long firstDateChecked) {
		this.firstDateChecked = firstDateChecked;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getScannerRoot() {
		return scannerRoot;
	}

	public void setScannerRoot(String scannerRoot) {
		this.scannerRoot = scannerRoot;
	}

	public String getScannerName() {
		return scannerName;
	}

	public void setScannerName(String scannerName) {
		this.scannerName = scannerName;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public boolean isDataStoreLog() {
		return isDataStoreLog;
	}

	public void setDataStoreLog(boolean isDataStoreLog) {
		this.isDataStoreLog = isDataStoreLog;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public String getListenerLogSourceId() {
		return collectionSourceId;
	}

	public void setListenerLogSourceId(String collectionSourceId) {
		this.collectionSourceId = collectionSourceId;
	}

	public boolean isLiveMode() {
		return liveMode;
	}

	public void setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
	}
	
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
	public String getTags() {
		return tags;
	}
	
	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getSystemTags() {
		return systemTags;
	}

	public void setSystemTags(String systemTags) {
		this.systemTags = systemTags;
	}

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}

	public String getSourceTypes() {
		return sourceTypes;
	}

	/**
	 * Splits on commas, trims, and drops empty entries. For example, "a, ,b" gives ["a","b"]; null
	 * or empty gives an empty array.
	 */
	public String[] getSourceTypesArr() {
		ArrayList<String> result = new ArrayList<String>();
		if(sourceTypes != null && sourceTypes.length() > 0){
			String[] arr = sourceTypes.split(",");
			if (arr.length > 0){
				for (int j = 0; j < arr.length; j++) {
					String str = arr[j].trim();
					if(str.length() > 0) result.add(str);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Same parsing as getSourceTypesArr, returned as a modifiable list.
	 */
	public List<String> getSourceTypesList(){
		ArrayList<String> result = new ArrayList<String>();
		if(sourceTypes != null && sourceTypes.length() > 0){
			String[] arr = sourceTypes.split(",");
			if (arr.length > 0){
				for (int j = 0; j < arr.length; j++) {
					String str = arr[j].trim();
					if(str.length() > 0) result.add(str);
				}
			}
		}
		return result;
	}

	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}
	
	public int getAllowDuplicatedRecords() {
		return allowDuplicatedRecords;
	}

	public void setAllowDuplicatedRecords(int allowDuplicatedRecords) {
		this.allowDuplicatedRecords = allowDuplicatedRecords;
	}

	public String getSourceTypesGroup() {
		return sourceTypesGroup;
	}

	public void setSourceTypesGroup(String sourceTypesGroup) {
		this.sourceTypesGroup = sourceTypesGroup;
	}

	public String getSourceTypesIds() {
		return sourceTypesIds;
	}

	public void setSourceTypesIds(String sourceTypesIds) {
		this.sourceTypesIds = sourceTypesIds;
	}
	
	/**
	 * Returns null when no ids are set; otherwise returns a list, possibly empty, of the system
	 * names looked up for the ids that start with "system#".
	 */
	public List<String> getSystemsTypesName(){
		String sourceTypesIdsStr = getSourceTypesIds();
		if(sourceTypesIdsStr != null){
			List<String> list = new ArrayList<String>();
			String[] sourceTypesIds = sourceTypesIdsStr.split(",");
			for(String sourceTypesId : sourceTypesIds){
				// Example: for "system#12,app#3" only "12" is looked up; a blank suffix or an
				// empty name is skipped.
				if(sourceTypesId.startsWith("system#")) {
					sourceTypesId = sourceTypesId.substring("system#".length());
					if(sourceTypesId.length() > 0){
						String system = PatternWizardManager.getInstance().getSystemName(sourceTypesId);
						if(system != null && system.length() > 0) {
							list.add(system);
						}
					}
				}
			}
			return list;	
		}
		return null;
	}
	
	public String getAppTags() {
		return appTags;
	}

	public void setAppTags(String appTags) {
		this.appTags = appTags;
	}
	
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean isCustomHost() {
		return customHost;
	}

	public void setCustomHost(boolean customHost) {
		this.customHost = customHost;
	}
	
	public ClientDataQueryInfo getClientQueryInfo() {
		return clientQueryInfo;
	}

	public void setClientQueryInfo(ClientDataQueryInfo clientQueryInfo) {
		this.clientQueryInfo = clientQueryInfo;
	}

	/**
	 * Checked in updateSearchingQuery before any filter handling.
	 */
	public boolean isForceNoFilterUsage() {
		return forceNoFilterUsage;
	}

	public void setForceNoFilterUsage(boolean forceNoFilterUsage) {
		this.forceNoFilterUsage = forceNoFilterUsage;
	}
	

}
