/*
 * Saves a search-related object chosen by the type string: a monitor, a gadget or a saved search.
 * Each constructor stores either the form object or the monitor details with the request. setType
 * must be called before execution, because an unmatched or null type returns null and saves
 * nothing. init builds a second executer, SavedSearchesBEExecuter, on the same BERequest. After a
 * saved search is stored, that executer runs with the new id and its result is returned. The audit
 * message records the type, or says none was supplied.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.savedsearches.SavedSearchesHandler;
import zalmerio.middleware.bl.manager.administration.savedsearches.executers.SavedSearchesBEExecuter;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.forms.Gadget;
import zalmerio.middleware.bl.search.pojo.forms.SearchForm;

public class SearchSaveFormBEExecuter extends BEExecuter
{
	
	
	/**
	 * Holds either a SavedSearch or a SearchForm, depending on the constructor; each branch casts
	 * it to the type it needs.
	 */
	private Object form;
	
	private HttpServletRequest request;
	
	/**
	 * Set only by the monitor constructor, so the "monitor" type needs an instance built that way.
	 */
	private SaveSearchMonitorDetailed saveSearchMonitorDetailed;
	
	private String type;

	private SavedSearchesBEExecuter formExecuter;
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public SearchSaveFormBEExecuter(SavedSearch savedSearch, HttpServletRequest request) {
		this.request = request;
		this.form = savedSearch;
	}
	
	public SearchSaveFormBEExecuter (SearchForm form, HttpServletRequest request) {
		this.form = form;
		this.request = request;
	}
	

	public SearchSaveFormBEExecuter(SaveSearchMonitorDetailed saveSearchMonitorDetailed, HttpServletRequest request)
	{
		this.request = request;
		this.saveSearchMonitorDetailed = saveSearchMonitorDetailed;
	}
	
	@Override
	public void init(BERequest request) throws Exception
	{
		super.init (request);
		// The nested executer is initialised with the same BERequest so it can run later within
		// this execution.
		this.formExecuter = new SavedSearchesBEExecuter ();
		this.formExecuter.init (request);
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage ("search save form of type: " + (StringUtil.isEmpty (type) ? "no type supplied" : type), AuditActionType.CHANGE, AuditActionContext.SEARCH_ENGINE);
	}
	
	@Override
	protected Object executeProcess() throws Exception
	{
		UserContext userContext = UserEnvironment.getUserContext (request);

		SearchHandler searchHandler = new SearchHandler();
		// Type matching ignores case, so "Monitor" and "MONITOR" both select this branch.
		if ("monitor".equalsIgnoreCase(type))
		{
			// Copies the monitor's name onto its email part before saving.
			saveSearchMonitorDetailed.getEmail().setName(saveSearchMonitorDetailed.getName());
			return searchHandler.saveMonitor(saveSearchMonitorDetailed, userContext);
			
		}
		else if ("gadget".equalsIgnoreCase(type))
		{
			// The stored form must really be a Gadget, or this cast throws ClassCastException.
			return searchHandler.saveGadget(request, userContext, (Gadget) form);
		}
		else if ("savesearch".equalsIgnoreCase(type))
		{	
			SavedSearchesHandler handler = new SavedSearchesHandler ();
			handler.setRequest (request);
			SavedSearch savedSearch = (SavedSearch)form;
			// Clearing the id makes the handler save a new record; the new id comes back from
			// saveSavedSearch.
			savedSearch.setId (null);
			
			// Any failure while building the date filter is ignored, and the search is saved
			// without one.
			try {
				String timeRange = savedSearch.getTimeRange();
				// Only time ranges starting with "range" get a concrete DateFilter, built with the
				// user's time zone.
				if (StringUtil.isNotEmpty (timeRange) && timeRange.startsWith ("range")) {
					String timeZoneId = UserAppsManagerHelper.getTimeZoneId(request, null);
					DateFilter dateFilter = GadgetsHelper.getDateFilterFromTimeRange(null, null, timeRange, -1L, timeZoneId);
					savedSearch.setDateFilter(dateFilter);
				}
			}
			catch (Exception exc) {}
			
			String id = handler.saveSavedSearch (savedSearch, false);
			
			
			// A non-empty error text from the handler becomes a MiddlewareException, so a failed
			// save never reaches the reload below.
			if (StringUtil.isNotEmpty (handler.getErrorResults ())) {
				throw new MiddlewareException (handler.getErrorResults ());
			}
			
			// Runs the nested executer with the new id, so the caller gets the saved search as
			// read back from storage.
			formExecuter.setSearchId (id);
			return formExecuter.execute ();
		}
		
		return null;
	}
}
