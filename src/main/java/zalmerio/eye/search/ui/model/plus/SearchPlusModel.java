/*
 * Holds the state behind a search-refinement panel: the raw query and its parsed form, one source
 * list per source type, candidate column and analytics entries, and an ordered list of the user's
 * selections. Each add or remove of a selection rebuilds a refined query string and
 * ComplexSearchQuery through updateSearchPlusSearchQuery. Selecting a source also recomputes the
 * filtered and visible log-id sets, and from them the visibility of the other source panels, the
 * columns and the analytics entries. The *LastUpdate counters grow on each change so views can
 * tell when to redraw. setSearchQuery and setComplexSearchQuery must run before any selection, or
 * the query rebuild returns without changing anything.
 */
package zalmerio.eye.search.ui.model.plus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.UpdateQueryFilter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.analytics.SearchPlusSelectedAnalyticsModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceFunction;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusColumnSourceModel;
import zalmerio.eye.search.ui.model.plus.column.SearchPlusSelectedColumnModel;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusAnalyticsLayerQueryModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusEventTermQueryModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusQueryModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusSelectedAnalyticsLayerQueryModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSelectedSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourcesModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Cloneable so a copy of the whole refinement state can be taken; clone replaces the mutable
 * containers with copies instead of keeping the shallow references that Object.clone gives.
 */
public class SearchPlusModel implements Cloneable {
	private static final Logger log = Logger.getLogger(SearchPlusModel.class);

	/**
	 * These values index sourcesModels and the selectedTypes flags in updateVisibleSources, so
	 * they must stay within 0 to 3.
	 */
	public static final int SOURCE_TYPE_LOG = 0, SOURCE_TYPE_FOLDER = 1, SOURCE_TYPE_APPLICATION = 2, SOURCE_TYPE_SERVER = 3;
	/**
	 * Only the length of this array is used in this class: it sizes sourcesModels here and in
	 * clone, giving four slots, one per SOURCE_TYPE constant.
	 */
	public static final String[] ZALMERIO_SOURCE_TYPES = new String[] {"MetaData", "Host", "Module", "Log"};
	
	/**
	 * Checked once at construction and again in reset; sortModels only sorts analyticsModels while
	 * this is true.
	 */
	protected boolean analyticsValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
	
	/**
	 * searchQuery and complexSearchQuery are the unrefined inputs; the searchPlus fields below are
	 * rebuilt from them on every selection change.
	 */
	protected String searchQuery;
	protected ComplexSearchQuery complexSearchQuery;
	/**
	 * The NoSources variant is the same refined query before the "in ..." source clauses are
	 * appended.
	 */
	protected String searchPlusSearchQuery, searchPlusSearchQueryNoSources;
	protected ComplexSearchQuery searchPlusComplexSearchQuery;
	protected boolean complex = false;
	/**
	 * One slot per SOURCE_TYPE constant; a slot stays null until setSourcesModel or
	 * updateSourcesModel fills it.
	 */
	protected SearchPlusSourcesModel[] sourcesModels = new SearchPlusSourcesModel[ZALMERIO_SOURCE_TYPES.length];
	/**
	 * Set by updateVisibleSources to the source type of the earliest selected source, or -1 when
	 * no source is selected.
	 */
	protected int firstSelectedSourcesModelType = -1;
	/**
	 * The list keeps display order and may be emptied by clearColumnModels; the mapping keys each
	 * model by getSourceColumnModelKey and outlives such clears, so a re-added column merges into
	 * the same object.
	 */
	protected List<SearchPlusColumnModel> columnModels = new ArrayList<SearchPlusColumnModel>();
	protected HashMap<String, SearchPlusColumnModel> columnModelsMapping = new HashMap<String, SearchPlusColumnModel>();
	/**
	 * Same split as the column fields: an ordered list for display and a map by analytics key that
	 * removes duplicates.
	 */
	protected List<SearchPlusAnalyticsModel> analyticsModels = new ArrayList<SearchPlusAnalyticsModel>();
	protected HashMap<String, SearchPlusAnalyticsModel> analyticsModelsMapping = new HashMap<String, SearchPlusAnalyticsModel>();
	/**
	 * Null until the first selection. Order matters, because updateSearchPlusSearchQuery applies
	 * the selections in list order and getSelectedModels can reverse it to show the newest first.
	 */
	protected List<SearchPlusSelectedModel> selectedModels = null;
	/**
	 * Cache of analytics-layer queries keyed by "sourceType-key", filled by
	 * updateSearchPlusSearchQuery; reset does not clear it.
	 */
	protected HashMap<String, String> layerQueries = new HashMap<String, String>();
	/**
	 * Created lazily by addComputationResults; null means no result has been stored yet.
	 */
	protected HashMap<String, ComputationResults> logIdsToComputationResults = null;
	//interactivity boolean variables
	protected boolean updatingSourcesModels = false, updatingColumnModels = false, updatingAnalyticsModels = false;
	/**
	 * Change counters, one per panel; they only grow (apart from reset and the setters), so a
	 * caller can compare a saved value to see whether that panel changed.
	 */
	protected int filtersLastUpdate, sourcesLastUpdate, columnsLastUpdate, analyticsLastUpdate, queryLastUpdate;
	/**
	 * filteredLogIds is the intersection of the selected sources' log ids across all types;
	 * visibleLogIds is the same but leaves out selections in the log panel. updateFilteredLogIds
	 * replaces both sets instead of editing them.
	 */
	protected HashSet<String> filteredLogIds = new HashSet<String>(), visibleLogIds = new HashSet<String>();
	protected boolean displaySearchPlus = true;
	/**
	 * Paging for the active-filter list: getSelectedModels cuts to activeFiltersMaxIndex, which
	 * starts at one group of 5 and grows by 5 per call to increaseNumberOfActiveFiltersToDisplay.
	 */
	protected int activeFiltersGroupSize = 5, activeFiltersMaxIndex = activeFiltersGroupSize;
	/**
	 * Upper limit on listed columns; a value of 0 or less turns off both the limit and the paging
	 * in getColumnModels.
	 */
	protected int columnModelsMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.columnModelsMaxSize", 100);
	/**
	 * Columns are shown one group at a time; columnModelsMaxIndex starts at one group and grows by
	 * a group per increaseNumberOfColumnModelsToDisplay call.
	 */
	protected int columnModelsGroupSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.columnModelsGroupSize", 10), columnModelsMaxIndex = columnModelsGroupSize;
	/**
	 * Same limit and paging scheme as the column fields, applied to analytics entries.
	 */
	protected int analyticsModelsMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analyticsModelsMaxSize", 100);
	protected int analyticsModelsGroupSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analyticsModelsGroupSize", 10), analyticsModelsMaxIndex = analyticsModelsGroupSize;
	/**
	 * Column functions grouped by column type key, such as the string and number keys below; a
	 * selected column's function query comes from here.
	 */
	protected HashMap<String, List<SearchPlusColumnSourceFunction>> columnSourceFunctions = null;
	public static final String COLUMN_SOURCE_MODEL_FUNCTION_KEY_STRING = "XPLG_STRING", COLUMN_SOURCE_MODEL_FUNCTION_KEY_NUMBER = "XPLG_NUMBER";
	/**
	 * Query functions matched by getType(); the list from SearchViewHelper gets types 5 and 6
	 * appended in initQueryFunctions.
	 */
	protected List<SearchPlusQueryFunction> queryFunctions = null;
	protected UserContext userContext;
	protected boolean isZoomModel = false;
	/**
	 * Set to true by reset; only the setter sets it back.
	 */
	private boolean isResetting = false;
	
	protected UIDataModelManager dataModelsManager = new UIDataModelManager();
	
	/**
	 * Both function tables are loaded at construction, so lookups such as getQueryFunction work
	 * before any reset.
	 */
	public SearchPlusModel(){
		initColumnSourceModelFunctions();
		initQueryFunctions();
	}
	
	protected void initColumnSourceModelFunctions(){
		columnSourceFunctions = SearchViewHelper.getColumnSourceModelFunctions();
	}
	
	/**
	 * Appends two functions to whatever list the helper returns: type 5 named by the drill-down
	 * property and type 6 named by the zoom-in property. updateSearchPlusSearchQuery treats these
	 * two types specially.
	 */
	protected void initQueryFunctions(){
		queryFunctions = SearchViewHelper.getQueryFunctions();
		String functionName = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.searchPlus.queryFunctionNameDrillDown", "Drill down");
		SearchPlusQueryFunction function = new SearchPlusQueryFunction(5, functionName);
		queryFunctions.add(function);
		functionName = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.searchPlus.queryFunctionNameZoomIn", "Zoom in");
		function = new SearchPlusQueryFunction(6, functionName);
		queryFunctions.add(function);
	}

	/**
	 * Drops every selection and candidate model and sets the refined query back to the raw one.
	 * searchQuery, complexSearchQuery, userContext, displaySearchPlus and layerQueries are kept.
	 * The two group sizes are reread here from the "...ToDisplay" keys, defaulting to 10.
	 */
	public void reset(){
		isResetting = true;
		analyticsValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
		filtersLastUpdate = 0;
		sourcesLastUpdate = 0;
		columnsLastUpdate = 0;
		analyticsLastUpdate = 0;
		queryLastUpdate = 0;
		searchPlusSearchQuery = searchQuery;
		searchPlusSearchQueryNoSources = searchQuery;
		searchPlusComplexSearchQuery = complexSearchQuery;
		// Sized 4 directly, which matches the length of ZALMERIO_SOURCE_TYPES.
		sourcesModels = new SearchPlusSourcesModel[4];
		columnModels = new ArrayList<SearchPlusColumnModel>();
		columnModelsMapping = new HashMap<String, SearchPlusColumnModel>();
		analyticsModels = new ArrayList<SearchPlusAnalyticsModel>();
		analyticsModelsMapping = new HashMap<String, SearchPlusAnalyticsModel>();
		selectedModels = null;
		logIdsToComputationResults = null;
		//interactivity boolean variables
		updatingSourcesModels = false;
		updatingColumnModels = false;
		updatingAnalyticsModels = false;
		filteredLogIds = new HashSet<String>();
		visibleLogIds = new HashSet<String>();
		activeFiltersGroupSize = 5;
		activeFiltersMaxIndex = activeFiltersGroupSize;
		columnModelsMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.columnModelsMaxSize", 100);
		columnModelsGroupSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.columnModelsToDisplay", 10);
		columnModelsMaxIndex = columnModelsGroupSize;
		analyticsModelsMaxSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analyticsModelsMaxSize", 100);
		analyticsModelsGroupSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.searchPlus.analyticsModelsToDisplay", 10);
		analyticsModelsMaxIndex = analyticsModelsGroupSize;
		// The function tables are reloaded, so the type 5 and 6 query functions are appended again
		// to a fresh list from the helper.
		initColumnSourceModelFunctions();
		initQueryFunctions();
		dataModelsManager = new UIDataModelManager();
		isZoomModel = false;
	}
	
	/**
	 * Passes the call to every source model that is present; null slots are skipped.
	 */
	public void prepareForSearch(){
		if(sourcesModels != null){
			for(int i = 0; i < sourcesModels.length; i++){
				if(sourcesModels[i] != null){
					sourcesModels[i].prepareForSearch();
				}
			}
		}
	}
	
	public int getColumnModelsMaxSize(){
		return columnModelsMaxSize;
	}
	
	public int getAnalyticsModelsMaxSize(){
		return analyticsModelsMaxSize;
	}
	
	public boolean isAnalyticsValid(){
		return analyticsValid;
	}
	
	public String getSearchQuery() {
		return searchQuery;
	}
	/**
	 * Sets both refined versions to the raw string, so until a selection rebuilds them all three
	 * strings are equal.
	 */
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
		this.searchPlusSearchQuery = searchQuery;
		this.searchPlusSearchQueryNoSources = searchQuery;
	}
	public ComplexSearchQuery getComplexSearchQuery() {
		return complexSearchQuery;
	}
	public void setComplexSearchQuery(ComplexSearchQuery complexSearchQuery) {
		this.complexSearchQuery = complexSearchQuery;
	}
	/**
	 * The query as edited through the plus panels when there is one, else the query as parsed.
	 */
	public ComplexSearchQuery getSearchPlusComplexSearchQueryOrComplexSearchQuery() {
		return searchPlusComplexSearchQuery != null ? searchPlusComplexSearchQuery : complexSearchQuery;
	}
	public boolean isComplex() {
		return complex;
	}
	public void setComplex(boolean complex) {
		this.complex = complex;
	}

	/**
	 * Parses the type from text, for example "2" gives slot 2. A non-numeric or out-of-range value
	 * is caught, logged and turned into null.
	 */
	public SearchPlusSourcesModel getSourcesModel(String type){
		try{
			return getSourcesModel(Integer.parseInt(type));
		}
		catch(Exception e){
			log.error("Failed to get sources model of type " + type, e);
			return null;
		}
	}
	
	/**
	 * No range check: a type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public SearchPlusSourcesModel getSourcesModel(int type){
		return sourcesModels[type];
	}
	
	/**
	 * A type outside 0 to 3 is ignored without error; sourcesLastUpdate only grows when something
	 * is stored.
	 */
	public void setSourcesModel(int type, SearchPlusSourcesModel sourcesModel){
		if(type >= 0 && type <= 3){
			sourcesModels[type] = sourcesModel;
			sourcesLastUpdate++;
		}
	}
	
	/**
	 * If the slot is empty, the other model is stored as it is. Otherwise each of its sources is
	 * merged into the existing model one by one through updateSource, and the change counter does
	 * not move.
	 */
	public void updateSourcesModel(int type, SearchPlusSourcesModel other){
		SearchPlusSourcesModel sourcesModel = getSourcesModel(type);
		if(sourcesModel == null){
			setSourcesModel(type, other);
		}
		else{
			List<SearchPlusSourceModel> otherSources = other.getSources();
			if(otherSources != null){
				if(otherSources != null && otherSources.size() > 0){
					for(int i = 0; i < otherSources.size(); i++){
						SearchPlusSourceModel otherSource = otherSources.get(i);
						sourcesModel.updateSource(otherSource);
					}
				}
			}
		}
	}
	
	public HashSet<String> getFilteredLogIds(){
		return filteredLogIds;
	}
	
	public HashSet<String> getVisibleLogIds(){
		return visibleLogIds;
	}
	
	/**
	 * Recomputes both log-id sets. With no source selected, both become every log id of the log
	 * panel (slot 0); if that panel or its id list is missing, the old sets stay. Otherwise types
	 * are walked in index order: the first non-empty selection seeds filteredLogIds and later
	 * non-empty ones intersect it. For example folder {a,b,c} and application {b,c,d} give {b,c}.
	 * An empty intersection lets the next type's set seed it again.
	 */
	public void updateFilteredLogIds(){
		if(getNumberOfSelectedSources() == 0){
			SearchPlusSourcesModel sourcesModel = getSourcesModel(0);
			if(sourcesModel != null){
				List<String> logsSourcesIds = sourcesModel.getSourcesLogIds();
				if(logsSourcesIds != null){
					filteredLogIds = new HashSet<String>();
					filteredLogIds.addAll(logsSourcesIds);
					visibleLogIds = new HashSet<String>();
					visibleLogIds.addAll(logsSourcesIds);
				}
			}
		}
		else{
			filteredLogIds = new HashSet<String>();
			visibleLogIds = new HashSet<String>();
			for(int i = 0; i < sourcesModels.length; i++){
				if(sourcesModels[i] != null){
					HashSet<String> selectedSourcesLogIds = sourcesModels[i].getSelectedSourcesLogIds();
					if(filteredLogIds.size() == 0){
						filteredLogIds.addAll(selectedSourcesLogIds);
						// A selection in the log panel narrows filteredLogIds but not
						// visibleLogIds. For example, log {a} and folder {a,b} give filtered {a}
						// but visible {a,b}, which keeps the other logs in the chosen folder
						// showing.
						if(i != SOURCE_TYPE_LOG){
							visibleLogIds.addAll(selectedSourcesLogIds);
						}
					}
					else if(selectedSourcesLogIds.size() > 0){
						filteredLogIds.retainAll(selectedSourcesLogIds);
						if(i != SOURCE_TYPE_LOG){
							if(visibleLogIds.size() == 0){
								visibleLogIds.addAll(selectedSourcesLogIds);
							}
							else{
								visibleLogIds.retainAll(selectedSourcesLogIds);
							}
						}
					}
				}
			}
		}
	}
	
	public SearchPlusSourcesModel[] getSourcesModels(){
		return sourcesModels;
	}
	
	/**
	 * Counts only source selections; columns, analytics and query selections are not included.
	 */
	public int getNumberOfSelectedSources(){
		int numberOfSelectedSources = 0;
		if(selectedModels != null){
			for(int i = 0; i < selectedModels.size(); i++){
				SearchPlusSelectedModel selectedModel = selectedModels.get(i);
				if(selectedModel instanceof SearchPlusSelectedSourceModel){
					numberOfSelectedSources++;
				}
			}
		}
		return numberOfSelectedSources;
	}
	
	/**
	 * Counts selected columns. When virtual hosts are enabled, each selected source of type "Host"
	 * (case-insensitive) also counts as one.
	 */
	public int getNumberOfSelectedColumns(){
		int numberOfSelectedColumns = 0;
		if(selectedModels != null){
			for(int i = 0; i < selectedModels.size(); i++){
				SearchPlusSelectedModel selectedModel = selectedModels.get(i);
				if(selectedModel instanceof SearchPlusSelectedColumnModel){
					numberOfSelectedColumns++;
				}
				if(HostsManager.isVirtualHostEnabled()){
					if(selectedModel instanceof SearchPlusSelectedSourceModel){
						SearchPlusSourceModel searchPlusSourceModel = ((SearchPlusSelectedSourceModel) selectedModel).getModel();
						if(searchPlusSourceModel != null && "Host".equalsIgnoreCase(searchPlusSourceModel.getType())){
							numberOfSelectedColumns++;
						}
					}
				}
			}
		}
		return numberOfSelectedColumns;
	}
	
	/**
	 * Toggles one source by id. The refresh steps run even when the id is not found, and their
	 * order matters: updateVisibleSources recomputes filteredLogIds, which the column and
	 * analytics passes then read.
	 */
	public void updateSelectedSource(int sourceType, String type, String id){
		SearchPlusSourcesModel sourcesModel = getSourcesModel(sourceType);
		if(sourcesModel != null){
			SearchPlusSourceModel sourceModel = sourcesModel.getSourceModel(id);
			if(sourceModel != null){
				if(sourceModel.isSelected()){
					removeSelectedSourceModel(sourceModel);
				}
				else{
					addSelectedSourceModel(sourceModel);
				}
			}
		}
		updateVisibleSources(sourceType);
		updateVisibleColumnModels();
		updateVisibleAnalyticsModels();
		sourcesLastUpdate++;
	}
	
	/**
	 * Collects which source types have a selection, recomputes the log-id sets, and then updates
	 * visibility in every panel except sourceType. The panel the user just clicked keeps its
	 * current list.
	 */
	protected void updateVisibleSources(int sourceType){
		setUpdatingSourcesModels(true);
		try{
			boolean[] selectedTypes = new boolean[SOURCE_TYPE_SERVER + 1];
			// Iterates over a copy, which is empty when nothing has been selected yet.
			List<SearchPlusSelectedModel> selectedModels = this.selectedModels == null ? new ArrayList<SearchPlusSelectedModel>() : new ArrayList<SearchPlusSelectedModel>(this.selectedModels);
			List<SearchPlusSelectedSourceModel> selectedSourceModels = null;
			SearchPlusSelectedModel selectedModel = null;
			for(int i = 0; i < selectedModels.size(); i++){
				selectedModel = selectedModels.get(i);
				if(selectedModel instanceof SearchPlusSelectedSourceModel){
					if(selectedSourceModels == null){
						selectedSourceModels = new ArrayList<SearchPlusSelectedSourceModel>();
					}
					selectedSourceModels.add((SearchPlusSelectedSourceModel) selectedModel);
					// getSourceType() must be in 0 to 3, the length of selectedTypes, or this
					// throws.
					selectedTypes[((SearchPlusSelectedSourceModel) selectedModel).getModel().getSourceType()] = true;
				}
			}
			if(selectedSourceModels == null || selectedSourceModels.size() == 0){
				firstSelectedSourcesModelType = -1;
			}
			else{
				firstSelectedSourcesModelType = selectedSourceModels.get(0).getModel().getSourceType(); 
			}
			updateFilteredLogIds();
			HashSet<String> filteredLogIds = getFilteredLogIds();
			HashSet<String> visibleLogIds = getVisibleLogIds();
			for(int i = 0; i < sourcesModels.length; i++){
				if(i != sourceType){
					updateVisibleSources(sourceType, filteredLogIds, visibleLogIds, sourcesModels[i], selectedTypes);
				}
			}
		}
		finally{
			setUpdatingSourcesModels(false);
		}
	}
	
	/**
	 * Sets visibility for each source of one panel. myTypeSelected is whether this panel's own
	 * type has any selection, and otherTypeSelected is whether any other type does. The guarded
	 * assignments make each an OR across the flags. A null panel is skipped.
	 */
	protected void updateVisibleSources(int currentSourceType, HashSet<String> filteredLogIds, HashSet<String> visibleLogIds, SearchPlusSourcesModel sourcesModel, boolean[] selectedTypes){
		if(sourcesModel == null){
			return;
		}
		boolean myTypeSelected = false, otherTypeSelected = false;
		for(int i = 0; i < selectedTypes.length; i++){
			if(i == sourcesModel.getType()){
				if(!myTypeSelected){
					myTypeSelected = selectedTypes[i];
				}
			}
			else{
				if(!otherTypeSelected){
					otherTypeSelected = selectedTypes[i];
				}
			}
		}
		List<SearchPlusSourceModel> sources = sourcesModel.getSources();
		if(sources != null){
			for(int i = 0; i < sources.size(); i++){
				SearchPlusSourceModel source = sources.get(i);
				// A selected source in a non-log panel always stays visible so it can be
				// deselected.
				if(source.isSelected() && sourcesModel.getType() != SearchPlusModel.SOURCE_TYPE_LOG){
					source.setVisible(true);
				}
				else{
					HashSet<String> logIds = source.getLogIds();
					boolean isVisible = false;
					// In the log panel each source also gets its own visibleLogIds, which is its
					// log ids cut down to the active set.
					if(sourcesModel.getType() == SearchPlusModel.SOURCE_TYPE_LOG){
						if(otherTypeSelected){
							// A log source is shown if it shares an id with filteredLogIds. If
							// not, the looser visibleLogIds is tried, and that cut is stored even
							// when it is empty.
							isVisible = !Collections.disjoint(filteredLogIds, logIds);
							if(isVisible){
								HashSet<String> tmp = new HashSet<String>(logIds);
								tmp.retainAll(filteredLogIds);
								source.setVisibleLogIds(tmp);
							}
							else{
								isVisible = !Collections.disjoint(visibleLogIds, logIds);
								HashSet<String> tmp = new HashSet<String>(logIds);
								tmp.retainAll(visibleLogIds);
								source.setVisibleLogIds(tmp);
							}
						}
						else{
							isVisible = true;
							source.setVisibleLogIds(logIds);
						}
					}
					else{
						// When this panel's own type already has a selection, all of its sources
						// stay visible so more of the same type can be added. Otherwise overlap
						// with filteredLogIds, then with visibleLogIds, decides.
						if(myTypeSelected){
							isVisible = true;
						}
						else{
							if(otherTypeSelected){
								isVisible = !Collections.disjoint(filteredLogIds, logIds);
								if(!isVisible){
									isVisible = !Collections.disjoint(visibleLogIds, logIds);
								}
							}
							else{
								isVisible = !Collections.disjoint(filteredLogIds, logIds);
							}
						}
					}
					source.setVisible(isVisible);
				}
			}
		}
	}
	
	public void addSelectedSourceModel(SearchPlusSourceModel sourceModel){
		addSelectedSourceModel(sourceModel, true);
	}
	
	/**
	 * Marks the source as selected, stores a wrapper for it, and rebuilds the refined query when
	 * updateQuery is true. Passing false lets a caller add several sources and rebuild once.
	 */
	public void addSelectedSourceModel(SearchPlusSourceModel sourceModel, boolean updateQuery){
		sourceModel.setSelected(true);
		SearchPlusSelectedSourceModel selectedSourceModel = new SearchPlusSelectedSourceModel(sourceModel);
		addSelectedModel(selectedSourceModel);
		if(updateQuery){
			updateSearchPlusSearchQuery();
		}
	}
	
	public void removeSelectedSourceModel(SearchPlusSourceModel sourceModel){
		removeSelectedSourceModel(sourceModel, true);
	}
	
	/**
	 * List.remove matches by equals, so this new wrapper finds the stored one only if wrapper
	 * equality compares the wrapped source rather than the wrapper object.
	 */
	public void removeSelectedSourceModel(SearchPlusSourceModel sourceModel, boolean updateQuery){
		sourceModel.setSelected(false);
		SearchPlusSelectedSourceModel selectedSourceModel = new SearchPlusSelectedSourceModel(sourceModel);
		removeSelectedModel(selectedSourceModel);
		if(updateQuery){
			updateSearchPlusSearchQuery();
		}
	}
	
	/**
	 * A column is visible when any of its sources has an id in filteredLogIds. Columns with a null
	 * source list keep their current visibility. The updating flag is cleared in finally even if a
	 * model throws.
	 */
	protected void updateVisibleColumnModels(){
		setUpdatingColumnModels(true);
		try{
			HashSet<String> filteredLogIds = getFilteredLogIds();
			SearchPlusColumnModel columnModel = null;
			for(int i = 0; i < columnModels.size(); i++){
				columnModel = columnModels.get(i);
				List<SearchPlusColumnSourceModel> sources = columnModel.getSources();
				if(sources != null){
					SearchPlusColumnSourceModel source = null;
					boolean isVisible = false;
					for(int j = 0; j < sources.size(); j++){
						source = sources.get(j);
						if(filteredLogIds.contains(source.getId())){
							isVisible = true;
							break;
						}
					}
					columnModel.setVisible(isVisible);
				}
			}
		}
		finally{
			setUpdatingColumnModels(false);
		}
	}
	
	/**
	 * An analytics entry is visible when its source ids overlap filteredLogIds; a null source set
	 * leaves visibility unchanged.
	 */
	protected void updateVisibleAnalyticsModels(){
		setUpdatingAnalyticsModels(true);
		try{
			HashSet<String> filteredLogIds = getFilteredLogIds();
			SearchPlusAnalyticsModel analyticsModel = null;
			for(int i = 0; i < analyticsModels.size(); i++){
				analyticsModel = analyticsModels.get(i);
				HashSet<String> sources = analyticsModel.getSources();
				if(sources != null){
					boolean isVisible = !Collections.disjoint(filteredLogIds, sources);
					analyticsModel.setVisible(isVisible);
				}
			}
		}
		finally{
			setUpdatingAnalyticsModels(false);
		}
	}
	
	/**
	 * Clearing filters is a full reset, so candidate columns and analytics are dropped as well as
	 * the selections.
	 */
	public void removeAllFilters(){
		reset();
	}
	
	public int getActiveFilterMaxSize(){
		return activeFiltersMaxIndex;
	}
	
	public void increaseNumberOfActiveFiltersToDisplay(){
		activeFiltersMaxIndex = activeFiltersMaxIndex + activeFiltersGroupSize;
	}
	
	public String getSearchPlusSearchQuery(){
		return searchPlusSearchQuery;
	}
	
	public String getSearchPlusSearchQueryNoSources(){
		return searchPlusSearchQueryNoSources;
	}
	
	/**
	 * Rebuilds the search plus query from the original search query,
	 * the selected query, analytics and column models and the selected sources.
	 */
	private void updateSearchPlusSearchQuery(){
		if(searchQuery == null || complexSearchQuery == null){
			return;
		}
		String[] searchQueryParts = getSearchQueryParts();
		if(searchQueryParts == null){
			return;
		}
		searchPlusComplexSearchQuery = (ComplexSearchQuery) complexSearchQuery.clone();
		if(searchPlusComplexSearchQuery == null){
			//should never happen
			return;
		}
		// Index 0 is the simple search text and index 1 the pipeline after it; only the simple
		// part is trimmed.
		StringBuffer simplePart = new StringBuffer(searchQueryParts[0].trim());
		StringBuffer complexPart = new StringBuffer(searchQueryParts[1]);
		// This list is edited in place (set, add, clear) and written back to the clone at the end.
		List<ComputationComplexQuery> currentComplexQueries = searchPlusComplexSearchQuery.getComputationQueries();
		if(selectedModels != null && selectedModels.size() > 0){
			SearchPlusSelectedModel selectedModel = null;
			List<SearchPlusSelectedColumnModel> selectedColumnModels = null;
			for(int i = 0; i < selectedModels.size(); i++){
				selectedModel = selectedModels.get(i);
				// The two specific subtypes are tested before the general query-model branch,
				// which would match any query model.
				if(selectedModel instanceof SearchPlusSelectedQueryModel){
					if(selectedModel instanceof SearchPlusSelectedAnalyticsModel){
						SearchPlusSelectedAnalyticsModel selectedAnalyticsModel = (SearchPlusSelectedAnalyticsModel) selectedModel;
						SearchPlusAnalyticsModel model = selectedAnalyticsModel.getModel();
						SearchPlusQueryFunction function = selectedAnalyticsModel.getFunction();
						String searchQuery = null;
						// The computed query is cached on the model, so later rebuilds skip the
						// helper call.
						if(model.getSearchQuery() != null){
							//already computed
							searchQuery = model.getSearchQuery();
						}
						else{
							//need to compute
							String logId = null, id = model.getId(), type = model.getType();
							long startTime =  model.getStartTime(), endTime = model.getEndTime();
							UserContext userContext = getUserContext();
							//check if need to take the first source
							if(type.equalsIgnoreCase("knowledge") || type.equalsIgnoreCase("Filter") && !id.startsWith("XPLG_SAVED_SEARCH_")){
								HashSet<String> sources = model.getSources();
								if(sources != null && !sources.isEmpty()){
									logId = sources.iterator().next();
								}
							}
							searchQuery = SearchViewHelper.getAnalyticsInsightSearchQuery(logId, id, type, startTime, endTime, userContext);
							if(searchQuery != null){
								model.setSearchQuery(searchQuery);
							}
						}
						if(searchQuery != null){
							try{
								QueryFilterParser parser = new QueryFilterParser();
								// The current simple part is parsed again every time, so each
								// selection builds on the result of the selections before it.
								AbstractQueryFilter filter = parser.parseQuery(simplePart.toString());
								//replace analytics term with real query
								parser = new QueryFilterParser();
								AbstractQueryFilter updateFilter = parser.parseQuery(searchQuery);
								if(updateFilter == null){
									log.error("Failed to parse analytics insight search query " + searchQuery);
								}
								else{
									// A function type of -1 is sent as 4. If the merge returns
									// null, the simple part stays as it was.
									updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, function.getType() == -1 ? 4 : function.getType()));
									if(updateFilter != null){
										simplePart = new StringBuffer(updateFilter.getQuery());
									}
								}
							}
							catch(Exception e){
								log.error("Failed to replace query " + simplePart.toString() + " with " + searchQuery, e);
							}
						}
					}
					else if(selectedModel instanceof SearchPlusSelectedAnalyticsLayerQueryModel){
						SearchPlusSelectedAnalyticsLayerQueryModel selectedQueryModel = (SearchPlusSelectedAnalyticsLayerQueryModel) selectedModel;
						String key = selectedQueryModel.getKey(), sourceId = selectedQueryModel.getSourceId(), sourceType = selectedQueryModel.getSourceKeyType();
						SearchPlusQueryFunction function = selectedQueryModel.getFunction();
						String searchQuery = null;
						if(key != null){
							// Knowledge keys are used directly as a quoted literal; an
							// already-quoted key is left alone.
							if(sourceType.equalsIgnoreCase("knowledge")){
								if(!key.startsWith("\"")){
									key = "\"" + key + "\"";
								}
								searchQuery = key;
							}
							else{
								// Other layer keys are looked up in the cache under
								// "sourceType-key" and fetched with both times set to -1L only on
								// a miss. A null result is not cached, so it is fetched again next
								// time.
								searchQuery = layerQueries.get(sourceType + "-" + key);
								if(searchQuery == null){
									searchQuery = SearchViewHelper.getAnalyticsInsightSearchQuery(sourceId, key, sourceType, -1L, -1L, userContext);
									if(searchQuery != null){
										layerQueries.put(sourceType + "-" + key, searchQuery);
									}
								}
							}
						}
						if(searchQuery != null){
							try{
								QueryFilterParser parser = new QueryFilterParser();
								AbstractQueryFilter filter = parser.parseQuery(simplePart.toString());
								//replace analytics term with real query
								parser = new QueryFilterParser();
								AbstractQueryFilter updateFilter = parser.parseQuery(searchQuery);
								if(updateFilter == null){
									log.error("Failed to parse analytics layer search query " + searchQuery);
								}
								else{
									updateFilter = filter.updateQueryFilter(new UpdateQueryFilter(updateFilter, function.getType() == -1 ? 4 : function.getType()));
									if(updateFilter != null){
										simplePart = new StringBuffer(updateFilter.getQuery());
									}
								}
							}
							catch(Exception e){
								log.error("Failed to replace query " + simplePart.toString() + " with " + searchQuery, e);
							}
						}
					}
					else if(selectedModel instanceof SearchPlusSelectedQueryModel){
						SearchPlusSelectedQueryModel selectedQueryModel = (SearchPlusSelectedQueryModel) selectedModel;
						String key = selectedQueryModel.getKey();
						SearchPlusQueryFunction function = selectedQueryModel.getFunction();
						// Built from the pipeline and the simple part as they stand before this
						// selection's changes; when it is null, the merge below is skipped.
						AbstractQueryFilter simplePlusWhereQueryFilter = SearchViewHelper.convertWhereQueryToSimpleQuery(currentComplexQueries, simplePart.toString());
						String searchQuery = key;
						// DUMMY_SOURCE_KEY selections change no text but still take part in the
						// drill-down and zoom-in handling below.
						if(searchQuery != null && !searchQuery.equals("DUMMY_SOURCE_KEY")){
							// Turns the placeholder tokens carried in the key back into the quote,
							// apostrophe and backslash characters they replace, so the parser sees
							// the real term.
							searchQuery = ZalmerioUtil.replaceAll(searchQuery, "&quot;", "\"");
							searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_APOS", "'");
							searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_BACKSLASH", "\\");
							searchQuery = ZalmerioUtil.replaceAll(searchQuery, "XPLG_QUOTE", "\"");
							if(selectedQueryModel.isWrapWithQuotes()){
								searchQuery = "\"" + searchQuery +  "\"";
							}
							try{
								QueryFilterParser parser = new QueryFilterParser();
								//replace event term with real query
								AbstractQueryFilter updateFilter = parser.parseQuery(searchQuery);
								if(updateFilter == null){
									log.error("Failed to parse event term search query " + searchQuery);
								}
								else{
									int functionType = function.getType();
									// Drill down (5) and zoom in (6) are merged as type 1, and -1
									// as 4; any other type is passed on unchanged.
									if(functionType == 5 || function.getType() == 6){
										functionType = 1;
									}
									else if(functionType == -1){
										functionType = 4;
									}
									if(simplePlusWhereQueryFilter != null){
										updateFilter = simplePlusWhereQueryFilter.updateQueryFilter(new UpdateQueryFilter(updateFilter, functionType));
										if(updateFilter != null){
											simplePart = new StringBuffer(updateFilter.getQuery());
										}
									}
								}
							}
							catch(Exception e){
								log.error("Failed to replace query " + simplePart.toString() + " with " + searchQuery, e);
							}
						}
						// Drill down and zoom in empty the complex part, drop the columns
						// collected so far and clear the pipeline. Only column selections later in
						// the list still add stages.
						if(function.getType() == 5 || function.getType() == 6){
							complexPart = new StringBuffer();
							if(selectedColumnModels != null){
								selectedColumnModels.clear();
							}
							//clear current complex queries since now I need to insert the source as global to the whole query
							currentComplexQueries.clear();
						}
					}
				}
				else if(selectedModel instanceof SearchPlusSelectedColumnModel){
					//column models are collected and added as complex queries below
					if(selectedColumnModels == null){
						selectedColumnModels = new ArrayList<SearchPlusSelectedColumnModel>();
					}
					selectedColumnModels.add((SearchPlusSelectedColumnModel) selectedModel);
				}
			}
			//compute new selected column models
			if(selectedColumnModels != null && selectedColumnModels.size() > 0){
				SearchPlusSelectedColumnModel selectedColumnModel = null;
				for(int i2 = 0; i2 < selectedColumnModels.size(); i2++){
					selectedColumnModel = selectedColumnModels.get(i2);
					SearchPlusColumnModel columnModel = selectedColumnModel.getModel();
					SearchPlusColumnSourceFunction function = selectedColumnModel.getFunction();
					Properties properties = new Properties();
					properties.put("COLUMN_NAME", columnModel.getName());
					String functionQuery = getColumnSourceFunctionQuery(function, properties);
					SearchComplexQueryParser parser = new SearchComplexQueryParser();
					parser.setUserContext(userContext);
					parser.setLineBreak("<br>");
					try{
						List<ComputationComplexQuery> complexQueries = parser.parseComplexOnlyQuery(functionQuery);
						if(complexQueries != null && complexQueries.size() > 0){
							for(int j = 0; j < complexQueries.size(); j++){
								if(j < currentComplexQueries.size()){
									ComputationComplexQuery currComplexQuery = currentComplexQueries.get(j);
									currComplexQuery = currComplexQuery.merge(complexQueries.get(j));
									currentComplexQueries.set(j, currComplexQuery);
								}
								else{
									currentComplexQueries.add(complexQueries.get(j));
								}
							}
						}
					}
					catch(Exception e){
						log.error("Failed to parse function query " + functionQuery, e);
					}
				}
			}
			
			// Only reached when there is at least one selection; with none, the clone keeps the
			// computation queries it was copied with.
			searchPlusComplexSearchQuery.setComputationQueries(currentComplexQueries);
		}
		// Captured before source clauses are added, to build the NoSources query.
		String simplePartNoSources = simplePart.toString();
		//add selected sources to query
		if(getNumberOfSelectedSources() > 0){
			simplePart.insert(0, "(");
			simplePart.append(")");
			appendSelectedSourcesToQuery(simplePart);
		}
		// Only when some stage has a non-blank term is the complex part replaced by " | term" for
		// each such stage. Otherwise the split complex part, or the part emptied by a drill down,
		// is kept.
		if(currentComplexQueries.size() > 0){
			boolean needToCreate = true;
			for(int i = 0; i < currentComplexQueries.size(); i++){
				String tmp = currentComplexQueries.get(i).getComputationTerm();
				if(tmp != null && tmp.trim().length() > 0){
					if(needToCreate){
						complexPart = new StringBuffer();
						needToCreate = false;
					}
					complexPart.append(" | ");
					complexPart.append(tmp);
				}
			}
		}
		
		// Both strings share the same complex part; the clone also gets the new query string and a
		// fresh DataSearchQuery built from it.
		String query = simplePart.toString() + complexPart.toString();
		String queryNoSources = simplePartNoSources + complexPart.toString();
		searchPlusSearchQuery = query;
		searchPlusSearchQueryNoSources = queryNoSources;
		searchPlusComplexSearchQuery.setQueryString(searchPlusSearchQuery);
		DataSearchQuery searchQuery = new DataSearchQuery();
		searchQuery.setSearchString(searchPlusSearchQuery);
		searchPlusComplexSearchQuery.setSearchQuery(searchQuery);
	}
	
	/**
	 * Groups the selected sources by type and appends them in a fixed order of logs, folders,
	 * applications and servers, each group as its own "in" clause, followed by a trailing space.
	 */
	protected void appendSelectedSourcesToQuery(StringBuffer query){
		if(selectedModels != null){
			List<SearchPlusSourceModel> logs = new ArrayList<SearchPlusSourceModel>(), folders = new ArrayList<SearchPlusSourceModel>(), applications = new ArrayList<SearchPlusSourceModel>(), servers = new ArrayList<SearchPlusSourceModel>();
			for(int i = 0; i < selectedModels.size(); i++){
				SearchPlusSelectedModel selectedModel = selectedModels.get(i);
				if(selectedModel instanceof SearchPlusSelectedSourceModel){
					SearchPlusSourceModel selectedSourceModel = ((SearchPlusSelectedSourceModel) selectedModel).getModel();
					int sourceType = selectedSourceModel.getSourceType();
					if(sourceType == SOURCE_TYPE_LOG){
						logs.add(selectedSourceModel);
					}
					else if(sourceType == SOURCE_TYPE_FOLDER){
						folders.add(selectedSourceModel);
					}
					else if(sourceType == SOURCE_TYPE_APPLICATION){
						applications.add(selectedSourceModel);
					}
					else if(sourceType == SOURCE_TYPE_SERVER){
						servers.add(selectedSourceModel);
					}
				}
			}
			//first append the logs - join them with the original query
			appendSelectedSourcesToQuery(logs, query);
			//then append folders
			appendSelectedSourcesToQuery(folders, query);
			//then append applications
			appendSelectedSourcesToQuery(applications, query);
			//append servers
			appendSelectedSourcesToQuery(servers, query);
			query.append(" ");
		}
	}
	
	/**
	 * The first source of a group opens with " in " and the rest follow with commas; for example
	 * [A, B] appends " in A, B". An empty list appends nothing.
	 */
	private void appendSelectedSourcesToQuery(List<SearchPlusSourceModel> sources, StringBuffer query){
		for(int i = 0; i < sources.size(); i++){
			SearchPlusSourceModel selectedSourceModel = sources.get(i);
			if(i == 0){
				query.append(" in ");
			}
			else{
				query.append(", ");
			}
			query.append(selectedSourceModel.getSearchTerm());
		}
	}

	/**
	 * Null when either raw form is missing, which the query rebuild uses as its signal to stop.
	 */
	public String[] getSearchQueryParts(){
		if(searchQuery == null || complexSearchQuery == null){
			return null;
		}
		return SearchViewHelper.getSearchQueryParts(searchQuery);
	}
	
	/**
	 * Returns only visible columns in list order. It stops once the count reaches the page index
	 * or the maximum, whichever is smaller, for example 10 of 25 visible with a page of 10. With a
	 * maximum of 0 or less the whole visible list is returned.
	 */
	public List<SearchPlusColumnModel> getColumnModels(){
		List<SearchPlusColumnModel> result = new ArrayList<SearchPlusColumnModel>(), tmp = columnModels;
		int count = 0;
		for(int i = 0; i < tmp.size(); i++){
			if(tmp.get(i).isVisible()){
				result.add(tmp.get(i));
				count++;
			}
			if(columnModelsMaxSize > 0 && (count >= columnModelsMaxIndex || count >= columnModelsMaxSize)){
				break;
			}
		}
		return result;
	}
	
	/**
	 * Counts every visible column, ignoring paging, so a view can tell whether more remain than
	 * getColumnModels shows.
	 */
	public int getNumberOfColumnModels(){
		int count = 0;
		List<SearchPlusColumnModel> tmp = columnModels;
		for(int i = 0; i < tmp.size(); i++){
			if(tmp.get(i).isVisible()){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Only the list is replaced; columnModelsMapping keeps its entries, so addColumnModel puts the
	 * existing objects back into the new list.
	 */
	public void clearColumnModels(){
		columnModels = new ArrayList<SearchPlusColumnModel>();
	}
	
	/**
	 * Grows by one group and clamps to the maximum; for example a group of 10 with a maximum of 25
	 * goes 10, 20, 25.
	 */
	public void increaseNumberOfColumnModelsToDisplay(){
		columnModelsMaxIndex+=columnModelsGroupSize;
		if(columnModelsMaxSize > 0 && columnModelsMaxIndex > columnModelsMaxSize){
			columnModelsMaxIndex = columnModelsMaxSize;
		}
	}
	
	public void setColumnModels(List<SearchPlusColumnModel> columnModels){
		this.columnModels = columnModels;
	}
	
	/**
	 * Columns with the same type and lower-cased name are one entry. A repeat adds its sources to
	 * the first instance, putting that instance back in the list if a clear removed it. The
	 * counter grows in both cases.
	 */
	public void addColumnModel(SearchPlusColumnModel columnModel){
		String key = getSourceColumnModelKey(columnModel);
		SearchPlusColumnModel tmp = columnModelsMapping.get(key);
		if(tmp == null){
			columnModels.add(columnModel);
			columnModelsMapping.put(key, columnModel);
		}
		else{
			if(!columnModels.contains(tmp)){
				columnModels.add(tmp);
			}
			tmp.addSources(columnModel.getSources());
		}
		columnsLastUpdate++;
	}
	
	/**
	 * For example type XPLG_STRING and name "Status" give "XPLG_STRING-status".
	 */
	protected String getSourceColumnModelKey(SearchPlusColumnModel columnModel){
		return columnModel.getType() + "-" + columnModel.getName().toLowerCase();
	}
	
	/**
	 * If no column exists under the given type, the other of the two type keys is tried. The
	 * function is still looked up under the original columnType. The query is rebuilt even when
	 * nothing was added.
	 */
	public void addSelectedColumnModel(String columnType, String columnName, String functionId){
		String key = columnType + "-" + columnName.toLowerCase();
		SearchPlusColumnModel model = columnModelsMapping.get(key);
		if(model == null && columnType != null){
			//try the other column type
			if(columnType.equals(COLUMN_SOURCE_MODEL_FUNCTION_KEY_STRING)){
				key = COLUMN_SOURCE_MODEL_FUNCTION_KEY_NUMBER + "-" + columnName.toLowerCase();
			}
			else if(columnType.equals(COLUMN_SOURCE_MODEL_FUNCTION_KEY_NUMBER)){
				key = COLUMN_SOURCE_MODEL_FUNCTION_KEY_STRING + "-" + columnName.toLowerCase();
			}
			model = columnModelsMapping.get(key);
		}
		SearchPlusColumnSourceFunction function = getColumnSourceFunction(columnType, functionId);
		if(model != null && function != null){
			SearchPlusSelectedColumnModel selectedColumnModel = new SearchPlusSelectedColumnModel(model, function);
			addSelectedModel(selectedColumnModel);
		}
		updateSearchPlusSearchQuery();
		columnsLastUpdate++;
	}
	
	/**
	 * Unlike the add path, no fallback to the other column type is tried here.
	 */
	public void removeSelectedColumnModel(String columnType, String columnName, String functionId){
		if(selectedModels == null){
			return;
		}
		String key = columnType + "-" + columnName.toLowerCase();
		SearchPlusColumnModel model = columnModelsMapping.get(key);
		SearchPlusColumnSourceFunction function = getColumnSourceFunction(columnType, functionId);
		if(model != null && function != null){
			SearchPlusSelectedColumnModel selectedColumnModel = new SearchPlusSelectedColumnModel(model, function);
			removeSelectedModel(selectedColumnModel);
		}
		updateSearchPlusSearchQuery();
		columnsLastUpdate++;
	}

	/**
	 * Returns the function whose id equals functionId in the list for key, or null when none
	 * matches.
	 */
	public SearchPlusColumnSourceFunction getColumnSourceFunction(String key, String functionId){
		SearchPlusColumnSourceFunction function = null;
		if(columnSourceFunctions != null){
			List<SearchPlusColumnSourceFunction> functions = getColumnSourceFunctions(key);
			for(int i = 0; i < functions.size(); i++){
				SearchPlusColumnSourceFunction tmp = functions.get(i);
				if(tmp.getId().equals(functionId)){
					function = tmp;
					break;
				}
			}
		}
		return function;
	}
	
	public List<SearchPlusColumnSourceFunction> getColumnSourceFunctions(String key){
		return columnSourceFunctions.get(key);
	}
	
	/**
	 * Fills each property into the function query, first as "[KEY]" and then as the bare KEY. The
	 * bracketed form must go first: for "count [COLUMN_NAME]" with COLUMN_NAME=status it gives
	 * "count status", while the bare form first would leave "[status]".
	 */
	public String getColumnSourceFunctionQuery(SearchPlusColumnSourceFunction function, Properties properties){
		if(function == null){
			return null;
		}
		String query = function.getQuery();
		if(query == null){
			return null;
		}
		if(properties == null){
			return query;
		}
		Iterator it = properties.entrySet().iterator();
		Map.Entry<String, String> entry = null;
		while(it.hasNext()){
			entry = (Map.Entry<String, String>) it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			//replace the bracketed key first, then the bare key
			query = ZalmerioUtil.replaceAll(query, "[" + key + "]", value);
			query = ZalmerioUtil.replaceAll(query, key, value);
		}
		return query;
	}

	/**
	 * Same substitution as getColumnSourceFunctionQuery, applied to the function's display name.
	 */
	public String getColumnSourceFunctionName(SearchPlusColumnSourceFunction function, Properties properties){
		if(function == null){
			return null;
		}
		String name = function.getName();
		if(name == null){
			return null;
		}
		if(properties == null){
			return name;
		}
		Iterator it = properties.entrySet().iterator();
		Map.Entry<String, String> entry = null;
		while(it.hasNext()){
			entry = (Map.Entry<String, String>) it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			//replace the bracketed key first, then the bare key
			name = ZalmerioUtil.replaceAll(name, "[" + key + "]", value);
			name = ZalmerioUtil.replaceAll(name, key, value);
		}
		return name;
	}
	
	/**
	 * Same visible-only paging as getColumnModels, using the analytics index and maximum.
	 */
	public List<SearchPlusAnalyticsModel> getAnalyticsModels(){
		List<SearchPlusAnalyticsModel> result = new ArrayList<SearchPlusAnalyticsModel>();
		int count = 0;
		for(int i = 0; i < analyticsModels.size(); i++){
			if(analyticsModels.get(i).isVisible()){
				result.add(analyticsModels.get(i));
				count++;
			}
			if(analyticsModelsMaxSize > 0 && (count >= analyticsModelsMaxIndex || count >= analyticsModelsMaxSize)){
				break;
			}
		}
		return result;
	}
	
	public int getNumberOfAnalyticsModels(){
		int count = 0;
		for(int i = 0; i < analyticsModels.size(); i++){
			if(analyticsModels.get(i).isVisible()){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Empties the list in place; the mapping keeps its entries for addAnalyticsModel to reuse.
	 */
	public void clearAnalyticsModels(){
		analyticsModels.clear();
	}
	
	/**
	 * Grows by one group. Once the index passes the maximum it is set to the current list size,
	 * and getAnalyticsModels still stops at analyticsModelsMaxSize.
	 */
	public void increaseNumberOfAnalyticsModelsToDisplay(){
		analyticsModelsMaxIndex+=analyticsModelsGroupSize;
		if(analyticsModelsMaxSize > 0 && analyticsModelsMaxIndex > analyticsModelsMaxSize){
			analyticsModelsMaxIndex = analyticsModels.size();
		}
	}
	
	public void setAnalyticsModels(List<SearchPlusAnalyticsModel> analyticsModels){
		this.analyticsModels = analyticsModels;
	}
	
	public SearchPlusAnalyticsModel getAnalyticsModel(String key){
		return analyticsModelsMapping.get(key);
	}
	
	/**
	 * Entries with a null or empty key are ignored. A repeated key merges its sources into the
	 * first instance and puts that instance back in the list if it is missing.
	 */
	public void addAnalyticsModel(SearchPlusAnalyticsModel analyticsModel){
		String key = analyticsModel.getKey();
		if(key != null && key.length() > 0){
			SearchPlusAnalyticsModel model = analyticsModelsMapping.get(key);
			if(model == null){
				analyticsModelsMapping.put(key, analyticsModel);
				analyticsModels.add(analyticsModel);
			}
			else{
				if(!analyticsModels.contains(model)){
					analyticsModels.add(model);
				}
				model.addSources(analyticsModel.getSources());
			}
			analyticsLastUpdate++;
		}
	}
	
	/**
	 * A query type of -1 is treated as 4. The query is rebuilt even when the key or function is
	 * not found.
	 */
	public void addSelectedAnalyticsModel(String key, int queryType){
		SearchPlusAnalyticsModel model = analyticsModelsMapping.get(key);
		if(queryType == -1){
			queryType = 4;
		}
		SearchPlusQueryFunction function = getQueryFunction(queryType);
		if(model != null && function != null){
			model.setSelected(true);
			SearchPlusSelectedAnalyticsModel selectedAnalyticsModel = new SearchPlusSelectedAnalyticsModel(model, function);
			addSelectedModel(selectedAnalyticsModel);
		}
		updateSearchPlusSearchQuery();
		analyticsLastUpdate++;
	}
	
	public void removeSelectedAnalyticsModel(String key, int queryType){
		if(selectedModels == null){
			return;
		}
		SearchPlusAnalyticsModel model = analyticsModelsMapping.get(key);
		SearchPlusQueryFunction function = getQueryFunction(queryType);
		if(model != null && function != null){
			model.setSelected(false);
			SearchPlusSelectedAnalyticsModel selectedAnalyticsModel = new SearchPlusSelectedAnalyticsModel(model, function);
			removeSelectedModel(selectedAnalyticsModel);
		}
		updateSearchPlusSearchQuery();
		analyticsLastUpdate++;
	}
	
	/**
	 * Request types other than these two are ignored.
	 */
	public void addSelectedQueryModel(SearchPlusQueryModelRequest request){
		if(request instanceof SearchPlusEventTermQueryModelRequest){
			addSelectedEventTermQueryModel((SearchPlusEventTermQueryModelRequest) request);
		}
		else if(request instanceof SearchPlusAnalyticsLayerQueryModelRequest){
			addSelectedAnalyticsLayerQueryModel((SearchPlusAnalyticsLayerQueryModelRequest) request);
		}
	}
	
	/**
	 * The display name is HTML-encoded, while the key has each double quote escaped with a
	 * backslash, for example a"b becomes a\"b. The query rebuild later turns placeholder tokens in
	 * the key back into characters.
	 */
	private void addSelectedEventTermQueryModel(SearchPlusEventTermQueryModelRequest request){
		String key = request.getSourceKey();
		int queryType = request.getQueryType();
		if(queryType == -1){
			queryType = 4;
		}
		String keyToDisplay = request.getSourceKeyDisplay();
		String sourceType = request.getSourceType();
		SearchPlusQueryFunction function = getQueryFunction(queryType);
		if(function != null){
			String name = key;
			name = WebUtil.doHTMLEncoding(name);
			key = ZalmerioUtil.replaceAll(key, "\"", "\\\"");
			SearchPlusSelectedQueryModel selectedQueryModel = new SearchPlusSelectedQueryModel(sourceType, key, name, function);
			if(keyToDisplay != null){
				keyToDisplay = WebUtil.doHTMLEncoding(keyToDisplay);
				selectedQueryModel.setNameToDisplay(keyToDisplay);
			}
			selectedQueryModel.setWrapWithQuotes(request.isWrapWithQuotes());
			addSelectedModel(selectedQueryModel);
		}
		updateSearchPlusSearchQuery();
		queryLastUpdate++;
	}
	
	/**
	 * Stores what updateSearchPlusSearchQuery needs to fetch or cache the layer query later;
	 * nothing is fetched here.
	 */
	private void addSelectedAnalyticsLayerQueryModel(SearchPlusAnalyticsLayerQueryModelRequest request){
		String key = request.getSourceKey();
		int queryType = request.getQueryType();
		if(queryType == -1){
			queryType = 4;
		}
		String sourceType = request.getSourceType(), sourceName = request.getSourceName(), sourceSource = request.getSourceSource(), sourceKeyType = request.getSourceKeyType();
		SearchPlusQueryFunction function = getQueryFunction(queryType);
		if(function != null){
			SearchPlusSelectedAnalyticsLayerQueryModel selectedQueryModel = new SearchPlusSelectedAnalyticsLayerQueryModel(sourceType, key, sourceName, function, sourceSource, sourceKeyType);
			addSelectedModel(selectedQueryModel);
		}
		updateSearchPlusSearchQuery();
		queryLastUpdate++;
	}
	
	/**
	 * Each backslash-quote in the key becomes a plain quote before the wrapper is built; removal
	 * then depends on wrapper equality.
	 */
	public void removeSelectedQueryModel(String sourceType, String key, int queryType){
		if(selectedModels == null){
			return;
		}
		SearchPlusQueryFunction function = getQueryFunction(queryType);
		if(function != null){
			key = ZalmerioUtil.replaceAll(key, "\\\"", "\"");
			SearchPlusSelectedQueryModel selectedQueryModel = new SearchPlusSelectedQueryModel(sourceType, key, function);
			removeSelectedModel(selectedQueryModel);
		}
		updateSearchPlusSearchQuery();
		queryLastUpdate++;
	}
	
	public List<SearchPlusQueryFunction> getQueryFunctions(){
		return getQueryFunctions(null);
	}
	
	/**
	 * A null or empty type set returns the stored list itself; otherwise a new list holds the
	 * functions whose type is in the set.
	 */
	public List<SearchPlusQueryFunction> getQueryFunctions(HashSet<Integer> queryTypes){
		if(queryTypes == null || queryTypes.size() == 0){
			return queryFunctions;
		}
		if(queryFunctions != null){
			List<SearchPlusQueryFunction> result = new ArrayList<SearchPlusQueryFunction>();
			SearchPlusQueryFunction queryFunction = null;
			for(int i = 0; i < queryFunctions.size(); i++){
				queryFunction = queryFunctions.get(i);
				if(queryTypes.contains(new Integer(queryFunction.getType()))){
					result.add(queryFunction);
				}
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Returns the first function with a matching type, or null when there is none or the list is
	 * missing.
	 */
	public SearchPlusQueryFunction getQueryFunction(int queryType){
		SearchPlusQueryFunction function = null;
		if(queryFunctions != null){
			for(int i = 0; i < queryFunctions.size(); i++){
				SearchPlusQueryFunction tmp = queryFunctions.get(i);
				if(tmp.getType() == queryType){
					function = tmp;
					break;
				}
			}
		}
		return function;
	}
	
	/**
	 * Duplicates by equals are ignored, and filtersLastUpdate only grows on a real add.
	 */
	protected void addSelectedModel(SearchPlusSelectedModel selectedModel){
		if(selectedModels == null){
			selectedModels = new ArrayList<SearchPlusSelectedModel>();
		}
		if(!selectedModels.contains(selectedModel)){
			selectedModels.add(selectedModel);
			filtersLastUpdate++;
		}
	}
	
	/**
	 * The counter grows even when nothing matched and nothing was removed.
	 */
	protected void removeSelectedModel(SearchPlusSelectedModel selectedModel){
		if(selectedModels != null){
			selectedModels.remove(selectedModel);
			filtersLastUpdate++;
		}
	}
	
	/**
	 * Returns a copy, optionally without source selections, optionally reversed so the newest is
	 * first. When truncateToSize is set it is cut to activeFiltersMaxIndex, as a subList view of
	 * that copy.
	 */
	public List<SearchPlusSelectedModel> getSelectedModels(boolean includeSourceModels, boolean reverse, boolean truncateToSize){
		List<SearchPlusSelectedModel> result = new ArrayList<SearchPlusSelectedModel>();
		if(selectedModels != null){
			if(includeSourceModels){
				result.addAll(selectedModels);
			}
			else{
				SearchPlusSelectedModel selectedModel = null;
				for(int i = 0; i < selectedModels.size(); i++){
					selectedModel = selectedModels.get(i);
					if(!(selectedModel instanceof SearchPlusSelectedSourceModel)){
						if(result == null){
							result = new ArrayList<SearchPlusSelectedModel>();
						}
						result.add(selectedModel);
					}
				}
			}
			if(reverse){
				//the last one on top
				Collections.reverse(result);
			}
			if(truncateToSize && result.size() > activeFiltersMaxIndex){
				result = result.subList(0, activeFiltersMaxIndex);
			}
		}
		return result;
	}
	
	/**
	 * With includeSourceModels false, source selections are left out of the count.
	 */
	public int getNumberOfSelectedModels(boolean includeSourceModels){
		if(selectedModels == null){
			return 0;
		}
		if(includeSourceModels){
			return selectedModels.size();
		}
		else{
			int numberOfSelectedModels = 0;
			SearchPlusSelectedModel selectedModel = null;
			for(int i = 0; i < selectedModels.size(); i++){
				selectedModel = selectedModels.get(i);
				if(!(selectedModel instanceof SearchPlusSelectedSourceModel)){
					numberOfSelectedModels++;
				}
			}
			return numberOfSelectedModels;
		}
	}

	public ComputationResults getComputationResults(String logId){
		return logIdsToComputationResults == null ? null : logIdsToComputationResults.get(logId);
	}
	
	/**
	 * Synchronized so two threads storing results cannot each create the map; reads through
	 * getComputationResults are not synchronized.
	 */
	public synchronized void addComputationResults(String logId, ComputationResults computationResults){
		if(logIdsToComputationResults == null){
			logIdsToComputationResults = new HashMap<String, ComputationResults>();
		}
		logIdsToComputationResults.put(logId, computationResults);
	}
	
	public HashMap<String, ComputationResults> getLogIdsToComputationResults(){
		return logIdsToComputationResults;
	}
	
	public boolean isDisplaySearchPlus(){
		return this.displaySearchPlus;
	}
	
	public void setDisplaySearchPlus(boolean displaySearchPlus){
		this.displaySearchPlus = displaySearchPlus;
	}

	public boolean isUpdatingSourcesModels() {
		return updatingSourcesModels;
	}

	public void setUpdatingSourcesModels(boolean updatingSourcesModels) {
		this.updatingSourcesModels = updatingSourcesModels;
	}

	public boolean isUpdatingColumnModels() {
		return updatingColumnModels;
	}

	public void setUpdatingColumnModels(boolean updatingColumnModels) {
		this.updatingColumnModels = updatingColumnModels;
	}

	public boolean isUpdatingAnalyticsModels() {
		return updatingAnalyticsModels;
	}

	public void setUpdatingAnalyticsModels(boolean updatingAnalyticsModels) {
		this.updatingAnalyticsModels = updatingAnalyticsModels;
	}
	
	public int getFiltersLastUpdate() {
		return filtersLastUpdate;
	}

	public void setFiltersLastUpdate(int filtersLastUpdate) {
		this.filtersLastUpdate = filtersLastUpdate;
	}
	
	public int getSourcesLastUpdate() {
		return sourcesLastUpdate;
	}

	public void setSourcesLastUpdate(int sourcesLastUpdate) {
		this.sourcesLastUpdate = sourcesLastUpdate;
	}

	public int getColumnsLastUpdate() {
		return columnsLastUpdate;
	}

	public void setColumnsLastUpdate(int columnsLastUpdate) {
		this.columnsLastUpdate = columnsLastUpdate;
	}

	public int getAnalyticsLastUpdate() {
		return analyticsLastUpdate;
	}

	public void setAnalyticsLastUpdate(int analyticsLastUpdate) {
		this.analyticsLastUpdate = analyticsLastUpdate;
	}

	public int getQueryLastUpdate() {
		return queryLastUpdate;
	}

	public void setQueryLastUpdate(int queryLastUpdate) {
		this.queryLastUpdate = queryLastUpdate;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isZoomModel() {
		return isZoomModel;
	}

	public void setZoomModel(boolean isZoomModel) {
		this.isZoomModel = isZoomModel;
	}

	/**
	 * Sources and columns are always sorted; analytics only when analyticsValid is true.
	 */
	public void sortModels(){
		sortSourcesModels();
		sortColumnModels();
		if(isAnalyticsValid()){
			sortAnalyticsModels();
		}
	}
	
	/**
	 * Sorts each panel's source list in place: higher frequency first, and equal frequencies by
	 * name ignoring case.
	 */
	public void sortSourcesModels(){
		SearchPlusSourcesModel sourcesModel = null;
		List<SearchPlusSourceModel> sources = null;
		for(int i = 0; i < sourcesModels.length; i++){
			sourcesModel = sourcesModels[i];
			if(sourcesModel != null){
				//first sort by frequency descending
				sources = sourcesModel.getSources();
				if(sources != null && sources.size() > 1){
					Collections.sort(sources, new Comparator(){
						public int compare(Object o1, Object o2) {
							SearchPlusSourceModel s1 = (SearchPlusSourceModel) o1, s2 = (SearchPlusSourceModel) o2;
							long f1 = s1.getFrequency();
							long f2 = s2.getFrequency();
							if(f1 == f2){
								return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
							}
							return f1 < f2 ? 1 : -1;
						}
					});
				}
			}
		}
	}
	
	/**
	 * Higher priority first, then more sources, then lower original position, then name ignoring
	 * case.
	 */
	public void sortColumnModels(){
		Collections.sort(columnModels, new Comparator(){
			public int compare(Object o1, Object o2) {
				SearchPlusColumnModel c1 = ((SearchPlusColumnModel) o1), c2 = ((SearchPlusColumnModel) o2);
				int p1 = c1.getPriority(), p2 = c2.getPriority();
				if(p1 == p2){
					//then by number of sources descending
					int n1 = c1.getNumberOfSources(), n2 = c2.getNumberOfSources();
					if(n1 == n2){
						//for equal number of sources - sort by original position
						int op1 = c1.getOriginalPosition(), op2 = c2.getOriginalPosition();
						if(op1 == op2){
							return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
						}
						return op1 < op2 ? -1 : 1;
					}
					return n1 < n2 ? 1 : -1;
				}
				return p1 < p2 ? 1 : -1;
			}
		});
	}
	
	/**
	 * Higher weight first, then higher total, then name ignoring case.
	 */
	public void sortAnalyticsModels(){
		Collections.sort(analyticsModels, new Comparator(){
			public int compare(Object o1, Object o2) {
				SearchPlusAnalyticsModel a1 = ((SearchPlusAnalyticsModel) o1), a2 = ((SearchPlusAnalyticsModel) o2);
				short w1 = a1.getWeight(), w2 = a2.getWeight();
				if(w1 == w2){
					//then by total descending
					long t1 = a1.getTotal(), t2 = a2.getTotal();
					if(t1 == t2){
						return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
					}
					return t1 < t2 ? 1 : -1;
				}
				return w1 < w2 ? 1 : -1;
			}
		});
	}
	
	/**
	 * Object.clone copies every field, and then each mutable container is replaced. Queries,
	 * source panels, models, selections and function tables are cloned element by element, while
	 * computation results and the log-id sets are copied without cloning their values. The mapping
	 * values are cloned apart from the list entries, so a model reached through the map is a
	 * different object from its copy in the list. layerQueries, userContext and dataModelsManager
	 * stay shared with the original.
	 */
	public Object clone(){
		SearchPlusModel result = null;
		try {
			result = (SearchPlusModel) super.clone();
			if(complexSearchQuery != null){
				ComplexSearchQuery complexSearchQuery = (ComplexSearchQuery) this.complexSearchQuery.clone();
				result.complexSearchQuery = complexSearchQuery;
			}
			if(searchPlusComplexSearchQuery != null){
				ComplexSearchQuery searchPlusComplexSearchQuery = (ComplexSearchQuery) this.searchPlusComplexSearchQuery.clone();
				result.searchPlusComplexSearchQuery = searchPlusComplexSearchQuery;
			}
			{
				// Sized from the constant array rather than from this.sourcesModels, so both
				// arrays are expected to have four slots.
				SearchPlusSourcesModel[] sourcesModels = new SearchPlusSourcesModel[SearchPlusModel.ZALMERIO_SOURCE_TYPES.length];
				for(int i = 0; i < sourcesModels.length; i++){
					if(this.sourcesModels[i] != null){
						sourcesModels[i] = (SearchPlusSourcesModel) this.sourcesModels[i].clone();
					}
				}
				result.sourcesModels = sourcesModels;
			}
			{
				List<SearchPlusColumnModel> columnModels = new ArrayList<SearchPlusColumnModel>(), origColumnModels = this.columnModels;
				if(origColumnModels != null){
					for(int i = 0; i < origColumnModels.size(); i++){
						columnModels.add((SearchPlusColumnModel) origColumnModels.get(i).clone());
					}
				}
				result.columnModels = columnModels;
			}
			{
				HashMap<String, SearchPlusColumnModel> columnModelsMapping = new HashMap<String, SearchPlusColumnModel>(), origColumnModelsMapping = this.columnModelsMapping;
				if(origColumnModelsMapping != null){
					Iterator<Map.Entry<String, SearchPlusColumnModel>> it = origColumnModelsMapping.entrySet().iterator();
					Map.Entry<String, SearchPlusColumnModel> entry = null;
					while(it.hasNext()){
						entry = it.next();
						columnModelsMapping.put(entry.getKey(), (SearchPlusColumnModel) entry.getValue().clone());
					}
				}
				result.columnModelsMapping = columnModelsMapping;
			}
			{
				List<SearchPlusAnalyticsModel> analyticsModels = new ArrayList<SearchPlusAnalyticsModel>(), origAnalyticsModels = this.analyticsModels;
				if(origAnalyticsModels != null){
					for(int i = 0; i < origAnalyticsModels.size(); i++){
						analyticsModels.add((SearchPlusAnalyticsModel) origAnalyticsModels.get(i).clone());
					}
				}
				result.analyticsModels = analyticsModels;
			}
			{
				HashMap<String, SearchPlusAnalyticsModel> analyticsModelsMapping = new HashMap<String, SearchPlusAnalyticsModel>(), origAnalyticsModelsMapping = this.analyticsModelsMapping;
				if(origAnalyticsModelsMapping != null){
					Iterator<Map.Entry<String, SearchPlusAnalyticsModel>> it = origAnalyticsModelsMapping.entrySet().iterator();
					Map.Entry<String, SearchPlusAnalyticsModel> entry = null;
					while(it.hasNext()){
						entry = it.next();
						analyticsModelsMapping.put(entry.getKey(), (SearchPlusAnalyticsModel) entry.getValue().clone());
					}
				}
				result.analyticsModelsMapping = analyticsModelsMapping;
			}
			{
				List<SearchPlusSelectedModel> selectedModels = null, origSelectedModels = this.selectedModels;
				if(origSelectedModels != null){
					selectedModels = new ArrayList<SearchPlusSelectedModel>();
					for(int i = 0; i < origSelectedModels.size(); i++){
						selectedModels.add((SearchPlusSelectedModel) origSelectedModels.get(i).clone());
					}
				}
				result.selectedModels = selectedModels;
			}
			{
				HashMap<String, ComputationResults> logIdsToComputationResults = null, origLogIdsToComputationResults = this.logIdsToComputationResults;
				if(origLogIdsToComputationResults != null){
					logIdsToComputationResults = new HashMap<String, ComputationResults>();
					//not cloning here - just copy
					logIdsToComputationResults.putAll(origLogIdsToComputationResults);
				}
				result.logIdsToComputationResults = logIdsToComputationResults;
			}
			{
				HashSet<String> filteredLogIds = new HashSet<String>(), origFilteredLogIds = this.filteredLogIds;
				if(origFilteredLogIds != null){
					filteredLogIds.addAll(origFilteredLogIds);
				}
				result.filteredLogIds = filteredLogIds;
			}
			{
				HashSet<String> visibleLogIds = new HashSet<String>(), origVisibleLogIds = this.visibleLogIds;
				if(origVisibleLogIds != null){
					visibleLogIds.addAll(origVisibleLogIds);
				}
				result.visibleLogIds = visibleLogIds;
			}
			{
				HashMap<String, List<SearchPlusColumnSourceFunction>> columnSourceFunctions = null, origColumnSourceFunctions = this.columnSourceFunctions;
				if(origColumnSourceFunctions != null){
					columnSourceFunctions = new HashMap<String, List<SearchPlusColumnSourceFunction>>();
					Iterator<Map.Entry<String, List<SearchPlusColumnSourceFunction>>> it = origColumnSourceFunctions.entrySet().iterator();
					Map.Entry<String, List<SearchPlusColumnSourceFunction>> entry = null;
					List<SearchPlusColumnSourceFunction> list = null, origList = null;
					while(it.hasNext()){
						entry = it.next();
						list = null;
						origList = entry.getValue();
						if(origList != null){
							list = new ArrayList<SearchPlusColumnSourceFunction>();
							for(int i = 0; i < origList.size(); i++){
								list.add((SearchPlusColumnSourceFunction) origList.get(i).clone());
							}
						}
						columnSourceFunctions.put(entry.getKey(), list);
					}
				}
				result.columnSourceFunctions = columnSourceFunctions;
			}
			{
				List<SearchPlusQueryFunction> queryFunctions = null, origQueryFunctions = this.queryFunctions;
				if(origQueryFunctions != null){
					queryFunctions = new ArrayList<SearchPlusQueryFunction>();
					for(int i = 0; i < origQueryFunctions.size(); i++){
						queryFunctions.add((SearchPlusQueryFunction) origQueryFunctions.get(i).clone());
					}
				}
				result.queryFunctions = queryFunctions;
			}
		}
		catch(CloneNotSupportedException e){
			//doesn't happen
		}
		return result;
	}
	
	public boolean isResetting() {
		return isResetting;
	}

	public void setResetting(boolean isResetting) {
		this.isResetting = isResetting;
	}

	public UIDataModelManager getDataModelsManager() {
		return dataModelsManager;
	}

	public void setDataModelsManager(UIDataModelManager dataModelsManager) {
		this.dataModelsManager = dataModelsManager;
	}

	/**
	 * Demo entry point: prints a sample query and then the refined query. With no selections both
	 * printed lines are the same.
	 */
	public static void main(String[] args) {
		SearchPlusModel model = new SearchPlusModel();
		String query = "\"aaaa\" in log.access log | count | group by x | order by count desc";
		
		System.out.println(query);
		model.setSearchQuery(query);
		System.out.println(model.getSearchPlusSearchQuery());
	}

}
