package zalmerio.logic.detect;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Defines the detection query. The query contains the following search rules:
 * the time filter, search list of terms, logs, hosts and applications that
 * should be searched, and a map that defines the connections between log,
 * application and host members.
 */
public class TransactionDetectionQuery implements XmlCofingFile
{
	/**
	 * The XML tag used to represent an instance of this class.
	 */
	public static final String TRANSACTION_DETECTION_QUERY_TAG = "TransactionDetectionQuery";
	/**
	 * The XML attribute used to define the module members to be assigned to the
	 * detection query.
	 */
	public static final String MODULE_MEMBERS_ATT = "moduleMembers";
	/**
	 * The XML attribute used to define the log to host map to be assigned to
	 * the detection query.
	 */
	public static final String LOG_TO_HOST_ATT = "logToHost";
	/**
	 * The XML attribute used to define the log to application map.
	 */
	public static final String LOG_TO_APPLICATION_ATT = "logToApplication";
	/**
	 * The XML attribute used to define the application to host map.
	 */
	public static final String APPLICATION_TO_HOST_ATT = "appToHost";
	/**
	 * The XML attribute used to define the search list to be used.
	 */
	public static final String SEARCH_LIST_ATT = "searchList";
	/**
	 * Null until set or read from a "Filter" child element; every time accessor and the serializer
	 * treat null as no time limit.
	 */
	private DateFilter timeFilter;
	/**
	 * Used only by getTimeString and never set by setConfiguration, so it has to be set separately
	 * before a time string is built.
	 */
	private DateFormat dateFormat;
	/**
	 * Entries read by getLogsString have the form "<type>-<id>", and only the ones whose type is
	 * exactly "Log" are treated as logs.
	 */
	private HashSet moduleMembers = new HashSet();
	/**
	 * Maps a log item id to a set of host ids; the setters store the given map itself, so a caller
	 * holding it sees later changes.
	 */
	private HashMap logToHost = new HashMap();
	private HashMap logToApplication = new HashMap();
	private HashMap applicationToHost = new HashMap();
	private List searchList = new ArrayList();

	/**
	 * Returns the time filter that should be used to query the items.
	 * 
	 * @return The time filter that should be used to query the items.
	 */
	public DateFilter getTimeFilter()
	{
		return timeFilter;
	}

	/**
	 * Returns the start time in millis.
	 * 
	 * @return The start time in millis.
	 */
	public long getStartTime()
	{
		// A missing filter and a missing minimum date both give 0, so callers treat 0 as "no start
		// time" rather than as the epoch.
		if (timeFilter != null && timeFilter.getMinDate() != null)
		{
			return timeFilter.getMinDate().getTime();
		}
		return 0;
	}

	/**
	 * Returns the end time in millis.
	 * 
	 * @return The end time in millis.
	 */
	public long getEndTime()
	{
		// A missing filter and a missing maximum date both give 0, which getTimeString reads as
		// "no end time".
		if (timeFilter != null && timeFilter.getMaxDate() != null)
		{
			return timeFilter.getMaxDate().getTime();
		}
		return 0;
	}

	/**
	 * Sets the time filter for this query.
	 * 
	 * @param timeFilter
	 *            The time filter that defines the start and end time for the
	 *            query.
	 */
	public void setTimeFilter(DateFilter timeFilter)
	{
		this.timeFilter = timeFilter;
	}

	/**
	 * Sets the date format that should be used to display the date for this
	 * query (this should also include the time).
	 * 
	 * @param dateFormat
	 *            The date format that should be used to display the date and
	 *            time for this query.
	 */
	public void setDateFormat(DateFormat dateFormat)
	{
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns a string representing the time filter.
	 * 
	 * @return A string represents the time filter.
	 */
	public String getTimeString()
	{
		StringBuffer timeString = new StringBuffer();
		// There are four cases: start and end give "start - end", only a start gives "From start",
		// only an end gives "Run Until end", and neither gives the no-limits text.
		if (getStartTime() > 0)
		{
			if (getEndTime() > 0)
			{
				timeString.append(dateFormat.format(new Date(getStartTime())));
			}
			else
			{
				timeString.append("From ");
				timeString.append(dateFormat.format(new Date(getStartTime())));
			}
		}
		if (getEndTime() > 0)
		{
			if (getStartTime() > 0)
			{
				timeString.append(" - ");
			}
			else
			{
				timeString.append("Run Until ");
			}
			timeString.append(dateFormat.format(new Date(getEndTime())));
		}
		else
		{
			// Reached only when there is no end time; if a start time exists, the "From" text
			// above is already complete.
			if (!(getStartTime() > 0))
			{
				timeString.append("Run without time limits");
			}
		}
		return (timeString.toString());
	}

	/**
	 * Returns the set that contains the module members.
	 * 
	 * @return The set that contains the module members.
	 */
	public HashSet getModuleMembers()
	{
		return moduleMembers;
	}

	/**
	 * Sets the set that contains the module members.
	 * 
	 * @param moduleMembers
	 *            The set that contains the module members.
	 */
	public void setModuleMembers(HashSet moduleMembers)
	{
		this.moduleMembers = moduleMembers;
	}

	/**
	 * Returns the map that contains the log to host connections.
	 * 
	 * @return The map that contains the log to host connections.
	 */
	public HashMap getLogToHost()
	{
		return logToHost;
	}

	/**
	 * Sets the map that contains the log to host connections. A log item id
	 * should be mapped to a host id set.
	 * 
	 * @param logToHost
	 *            The map that contains the log to host connections.
	 */
	public void setLogToHost(HashMap logToHost)
	{
		this.logToHost = logToHost;
	}

	/**
	 * Returns the map that contains the log to application connections.
	 * 
	 * @return The map that contains the log to application connections.
	 */
	public HashMap getLogToApplication()
	{
		return logToApplication;
	}

	/**
	 * Sets the map that contains the log to application connections. A log item
	 * id should be mapped to an application id set.
	 * 
	 * @param logToApplication
	 *            The map that contains the log to application connections.
	 */
	public void setLogToApplication(HashMap logToApplication)
	{
		this.logToApplication = logToApplication;
	}

	/**
	 * Returns the map that contains the application to host connections.
	 * 
	 * @return The map that contains the application to host connections.
	 */
	public HashMap getApplicationToHost()
	{
		return applicationToHost;
	}

	/**
	 * Sets the map that contains the application to host connections. An
	 * application item id should be mapped to a host id set.
	 * 
	 * @param applicationToHost
	 *            The map that contains the application to host connections.
	 */
	public void setApplicationToHost(HashMap applicationToHost)
	{
		this.applicationToHost = applicationToHost;
	}

	/**
	 * Returns the list that contains the search terms that should be used by
	 * the query.
	 * 
	 * @return The list that contains the search terms.
	 */
	public List getSearchList()
	{
		return searchList;
	}

	/**
	 * Sets the list that contains the search terms that should be used by the
	 * query.
	 * 
	 * @param searchList
	 *            The list that contains the search terms.
	 */
	public void setSearchList(List searchList)
	{
		this.searchList = searchList;
	}

	/**
	 * Returns a string representing the search terms.
	 * 
	 * @return A string representing the search terms.
	 */
	public String getSearchString()
	{
		StringBuffer searchString = new StringBuffer();
		// A null list and an empty list both give the same placeholder text.
		if (getSearchList() != null && getSearchList().size() != 0)
		{
			searchString.append(TransactionDetectionHelper.getListAsString(getSearchList()));
		}
		else
		{
			searchString.append("Run without search terms");
		}
		return (searchString.toString());
	}

	/**
	 * Returns a string representing the logs to search.
	 * 
	 * @return A string representing the logs to search.
	 */
	public String getLogsString()
	{
		StringBuffer logString = new StringBuffer();
		// Iterates a HashSet, so the order of the logs in the result is not fixed.
		Iterator it = moduleMembers.iterator();
		String id = null;
		int index = 0;
		int ind = 0;
		while (it.hasNext())
		{
			id = (String) it.next();
			// Only the first dash splits the entry, so "Log-a-b" gives the log id "a-b"; entries
			// without a dash are skipped.
			index = id.indexOf("-");
			if (index > -1)
			{
				if (id.substring(0, index).equals("Log"))
				{
					id = id.substring(index + 1);
					// ind counts the logs already written, so the separator goes only between
					// entries and never before the first one.
					if (ind > 0)
					{
						logString.append(", ");
					}
					logString.append(id);
					ind++;
				}
			}
		}
		return logString.toString();
	}

	/**
	 * Returns the XML Element representing the current
	 * <code>TransactionDetectionQuery</code> in the form of a DOM Document
	 * element.
	 * 
	 * @param doc
	 *            The XML Document that should be used to create the XML
	 *            Elements.
	 * @return The XML Element representing the current
	 *         <code>TransactionDetectionQuery</code>.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = null;
		Element e = null;
		elem = doc.createElement(TransactionDetectionQuery.TRANSACTION_DETECTION_QUERY_TAG);
		if (elem != null)
		{
			// All four collections are turned into strings by the helper, and setConfiguration
			// reads these same attributes back with the matching populate methods.
			String moduleMembersString = TransactionDetectionHelper.getSetAsString(moduleMembers);
			elem.setAttribute(MODULE_MEMBERS_ATT, moduleMembersString);
			String logToHostString = TransactionDetectionHelper.getMapAsString(logToHost);
			elem.setAttribute(LOG_TO_HOST_ATT, logToHostString);
			String applicationToHostString = TransactionDetectionHelper.getMapAsString(applicationToHost);
			elem.setAttribute(APPLICATION_TO_HOST_ATT, applicationToHostString);
			String logToApplicationString = TransactionDetectionHelper.getMapAsString(logToApplication);
			elem.setAttribute(LOG_TO_APPLICATION_ATT, logToApplicationString);
			String searchListString = TransactionDetectionHelper.getListAsString(searchList);
			elem.setAttribute(SEARCH_LIST_ATT, searchListString);
			// With no time filter no child element is written, and reading such an element back
			// leaves timeFilter as it was.
			if (timeFilter != null)
			{
				e = timeFilter.getConfiguration(doc);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}

	/**
	 * Sets up the <code>TransactionDetectionQuery</code> according to a given
	 * XML Element.
	 * 
	 * @param elem
	 *            The XML Element should be used to set up the
	 *            <code>TransactionDetectionQuery</code>.
	 */
	public void setConfiguration(Element elem)
	{
		String moduleMembersString = elem.getAttribute(MODULE_MEMBERS_ATT);
		// The populate calls add to the existing collections and do not replace them, so entries
		// already present stay unless the collections were empty.
		TransactionDetectionHelper.populateSetFromString(moduleMembersString, moduleMembers);
		String logsToHostsString = elem.getAttribute(LOG_TO_HOST_ATT);
		TransactionDetectionHelper.populateMapFromString(logsToHostsString, logToHost);
		String applicationToHostString = elem.getAttribute(APPLICATION_TO_HOST_ATT);
		TransactionDetectionHelper.populateMapFromString(applicationToHostString, applicationToHost);
		String logToApplicationString = elem.getAttribute(LOG_TO_APPLICATION_ATT);
		TransactionDetectionHelper.populateMapFromString(logToApplicationString, logToApplication);
		String searchListString = elem.getAttribute(SEARCH_LIST_ATT);
		TransactionDetectionHelper.populateListFromString(searchListString, searchList);
		// Only the first "Filter" child is used, and any other "Filter" elements are ignored.
		List filterElements = XMLUtil.getElementsByTagName(elem, "Filter");
		Element filterElement = null;
		if (filterElements.size() > 0)
		{
			filterElement = (Element) filterElements.get(0);
			// The filter is rebuilt with the default indexing and a new FilterManager, so no state
			// from an earlier filter carries over.
			Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
			FilterManager fman = new FilterManager();
			timeFilter = new DateFilter();
			timeFilter.setConfiguration(filterElement, indexing, fman);
		}
	}

	/**
	 * Returns a string representation of this
	 * <code>TransactionDetectionQuery</code>.
	 * 
	 * @return A string representation of this
	 *         <code>TransactionDetectionQuery</code>.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("time filter is: ");
		buffer.append(getTimeString());
		// Unlike getConfiguration, this output includes only the logs and the log-to-host map, not
		// the other connection maps.
		buffer.append("; serarch list is: ");
		buffer.append(getSearchString());
		buffer.append("; folder members set is: ");
		buffer.append(getLogsString());
		buffer.append("; log to host map is: ");
		buffer.append(TransactionDetectionHelper.getMapAsString(logToHost));
		return buffer.toString();
	}
}
