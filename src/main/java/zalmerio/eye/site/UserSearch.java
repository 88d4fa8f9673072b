/*
 * Holds one user's search request, its options and its results, and runs the search on the local
 * index, on remote cloud nodes, or both. setSearchString stores the raw text in two fields. When
 * useQueryFilterParser is on, updateSourcesToQueries parses that text into per-log queries, an
 * all-log query and error fields. updateSearchTerm rewrites searchString in place for the
 * searcher. doSearch reads that shared state to pick the logs, then merges local and remote
 * results and records the time taken and a display name. Because doSearch reads sourcesToQueries,
 * allQuery, ignoreSearch and errorMessage, any parse has to run before it for its results to take
 * effect.
 */
package zalmerio.eye.site;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class UserSearch
{
	private static final Logger log = Logger.getLogger(UserSearch.class);

	private static final String DEF_ENCODING = "UTF-8";

	/**
	 * Unique id of the search.
	 */
	private String id;

	/**
	 * The name of the search
	 */
	private String name;

	/**
	 * The search term.
	 */
	private String searchString;

	/**
	 * Indicates the date search.
	 */
	private SearchTerm dateSearch;

	/**
	 * Indicates if the search string is regular expression.
	 */
	private boolean isRegExp = false;

	/**
	 * The search results.
	 */
	private SearchResults results = new SearchResults();

	/**
	 * The searcher that was used for the search.
	 */
	private SearchAdapter searcher;

	/**
	 * The total time of the search.
	 */
	private float searchTime;

	/**
	 * Indicates if the search in only in the indexed logs
	 */
	private boolean onlyIndexed = false;

	/**
	 * The logs that where searched.
	 */
	private String[] logs;

	/**
	 * The modules that where searched.
	 */
	private String[] modules;

	/**
	 * True if only searches that have all search terms, false if
	 * results should contain at least one search term.
	 */
	private boolean findAllWords = false;
	
	/**
	 * The menu that the user should see.
	 */
	protected MenuData menudata = null;
	
	/**
	 * Passed to SearchUtil when parsing, to LogsSearcher for the multi-threaded path, and to the
	 * lookup of all indexed logs.
	 */
	protected UserContext userContext;
	/**
	 * Cloud node ids to search; null or empty means local search only, and an entry equal to
	 * "localhost" runs the local search in place of a remote call.
	 */
	protected String[] hosts;
	
	protected boolean matchWholeWordsOnly = true;

	/**
	 * Handed to LogSearchQuery.setSearchStringEnc on every local search.
	 */
	protected String enc = DEF_ENCODING;
	/**
	 * updateSearchTerm rewrites only searchString, so this keeps the text as the user entered it.
	 */
	protected String orgSearchString;
	/**
	 * Chooses LogsSearcher over a single SearchAdapter in doLocalSearch.
	 */
	protected boolean useMultipleThreads = true;
	protected boolean quickGroupByLogs = true;
	
	protected int searchMode = 0;
	
	protected boolean useQueryFilterParser = false;
	
	protected SearchQueryParseResponse searchQueryParseResponse = null;

	/**
	 * Maps a log id to the query string for that log; filled by updateSourcesToQueries and read by
	 * getSearchString(String), doSearch and doLocalSearch.
	 */
	protected HashMap sourcesToQueries = null;

	/**
	 * When non-null, doLocalSearch parses this in place of searchString, and
	 * getSearchString(String) returns it for logs that have no entry of their own.
	 */
	protected String allQuery = null;
	
	/**
	 * Set from the parse response; when true doSearch returns empty results without searching.
	 */
	protected boolean ignoreSearch = false;
	
	// search query errors/warnings
	protected String errorTitle = null;
	/**
	 * A non-null value also makes doSearch return empty results.
	 */
	protected String errorMessage = null;
	protected String errorQuery = null;
	
	protected int returnOnMaxResults = -1;
	
	public UserSearch()
	{
		// The id is the creation time in milliseconds as a decimal string, so two searches created
		// in the same millisecond share an id unless setId is called.
		this.id = "" + System.currentTimeMillis();
	}

	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public SearchAdapter getSearcher()
	{
		return searcher;
	}
	
	public void setSearcher(SearchAdapter searcher)
	{
		this.searcher = searcher;
	}
	
	public String getSearchString()
	{
		return searchString;
	}

	public void setSearchString(String searchTerm)
	{
		this.searchString = searchTerm;
		// Both fields get the same text; a later call to setOrgSearchString is needed for them to
		// differ.
		this.orgSearchString = searchTerm;
	}

	public SearchTerm getDateSearch()
	{
		return dateSearch;
	}
	
	public void setDateSearch(SearchTerm dateSearch)
	{
		this.dateSearch = dateSearch;
	}
	
	public boolean isRegExp()
	{
		return isRegExp;
	}

	public void setRegExp(boolean isRegExp)
	{
		this.isRegExp = isRegExp;
	}

	public float getSearchTime()
	{
		return searchTime;
	}

	public void setSearchTime(float searchTime)
	{
		this.searchTime = searchTime;
	}
	
	public MenuData getMenuData()
	{
		return this.menudata;
	}
	
	public void setMenuData(MenuData men)
	{
		this.menudata = men;
	}

	public String[] getLogs()
	{
		return logs;
	}

	public void setLogs(String[] logs)
	{
		this.logs = logs;
	}

	public String[] getModules()
	{
		return modules;
	}

	public void setModules(String[] modules)
	{
		this.modules = modules;
	}

	public boolean isOnlyIndexed()
	{
		return onlyIndexed;
	}

	public void setOnlyIndexed(boolean onlyIndexed)
	{
		this.onlyIndexed = onlyIndexed;
	}

	public SearchResults getResults()
	{
		return results;
	}

	public void setResults(SearchResults results)
	{
		this.results = results;
	}

	public boolean isFindAllWords()
	{
		return findAllWords;
	}

	public void setFindAllWords(boolean findAllWords)
	{
		this.findAllWords = findAllWords;
	}
	
	public UserContext getUserContext()
	{
		return userContext;
	}
	
	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public String[] getHosts()
	{
		return hosts;
	}
	
	public void setHosts(String[] hosts)
	{
		this.hosts = hosts;
	}
	
	public boolean isMatchWholeWordsOnly()
	{
		return matchWholeWordsOnly;
	}

	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly)
	{
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}
	
	/**
	 * The original search string when querying multiple logs.
	 * @return
	 */
	public String getOrgSearchString()
	{
		return orgSearchString;
	}
	
	public void setOrgSearchString(String orgSearchString)
	{
		this.orgSearchString = orgSearchString;
	}
	
	/**
	 * If true group by logs will return only number of messages for each log. If false all messages that match the filter criteria for each log will be returned.
	 * @return
	 */
	public boolean isQuickGroupByLogs()
	{
		return quickGroupByLogs;
	}
	
	public void setQuickGroupByLogs(boolean quickGroupByLogs)
	{
		this.quickGroupByLogs = quickGroupByLogs;
	}
	
	public int getSearchMode()
	{
		return searchMode;
	}

	public void setSearchMode(int searchMode)
	{
		this.searchMode = searchMode;
	}

	public boolean isUseQueryFilterParser()
	{
		return useQueryFilterParser;
	}

	public void setUseQueryFilterParser(boolean useQueryFilterParser)
	{
		this.useQueryFilterParser = useQueryFilterParser;
	}

	public SearchQueryParseResponse getSearchQueryParseResponse()
	{
		return searchQueryParseResponse;
	}

	public void setSearchQueryParseResponse(SearchQueryParseResponse searchQueryParseResponse)
	{
		this.searchQueryParseResponse = searchQueryParseResponse;
	}

	public HashMap getSourcesToQueries()
	{
		return sourcesToQueries;
	}

	public void setSourcesToQueries(HashMap sourcesToQueries)
	{
		this.sourcesToQueries = sourcesToQueries;
	}
	
	public void updateSourcesToQueries()
	{
		// The error fields are cleared first, so an error from an earlier parse cannot block
		// doSearch; the other parse results keep their earlier values when no parse happens.
		this.errorTitle = null;
		this.errorMessage = null;
		this.errorQuery = null;
		if(searchString != null && !searchString.equals("") && isUseQueryFilterParser())
		{
			// The parse runs only for a non-empty string with the parser enabled.
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(this.userContext, searchString);
			setSearchQueryParseResponse(response);
			setSourcesToQueries(response.getSourcesToQueries());
			setAllQuery(response.getAllQuery());
			
			// process response
			ignoreSearch = response.isIgnoreSearch();
			setErrorTitle(response.getErrorTitle());
			setErrorMessage(response.getErrorMessage());
			setErrorQuery(response.getErrorQuery());
		}
	}
	
	public String getSearchString(String logId)
	{
		// Without a parsed map the whole search string applies to every log. With map {"a" -> "x"}
		// and allQuery "y", log "a" gets "x" and log "b" gets "y". allQuery may be null.
		if(this.sourcesToQueries == null)
		{
			return getSearchString();
		}
		else
		{
			String queryString = (String)this.sourcesToQueries.get(logId);
			if(queryString != null)
			{
				return queryString;
			}
		}
		return getAllQuery();
	}

	public String getAllQuery()
	{
		return allQuery;
	}

	public void setAllQuery(String allQuery)
	{
		this.allQuery = allQuery;
	}

	public String getErrorTitle()
	{
		return errorTitle;
	}

	public void setErrorTitle(String errorTitle)
	{
		this.errorTitle = errorTitle;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorQuery()
	{
		return errorQuery;
	}

	public void setErrorQuery(String errorQuery)
	{
		this.errorQuery = errorQuery;
	}

	public void doSearch()
	{
		// Empty input, a parse that asked to skip the search, or a recorded parse error each yield
		// empty results and leave searchTime and name unchanged.
		if(searchString == null || searchString.equals("") || ignoreSearch || errorMessage != null)
		{
			this.results = new LogSearchResults();
			return;
		}
		
		String[] lbms = null;
		
		if(!searchString.equals(""))
		{
			// Log ids come from the parsed map's keys when there is no all-log query. Otherwise
			// they come from the chosen logs, when searching only indexed logs and some were
			// given. Failing both, they are all indexed logs for the user.
			if(	this.getSourcesToQueries() != null &&
					( this.getAllQuery() == null || this.getAllQuery().length() <= 0 ))
			{
				Set lbmIds = sourcesToQueries.keySet();
				lbms = (String[])lbmIds.toArray(new String[lbmIds.size()]);
			}
			else if(this.onlyIndexed && this.logs != null && this.logs.length > 0)
				lbms = this.logs;
			else
				lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(this.userContext, true, false);
		}
		
		long start = System.currentTimeMillis();
		
		LogSearchResults result = null;
		// A null result means a disabled node or a failed remote call, and is skipped instead of
		// merged.
		if(hosts == null || hosts.length == 0)
		{
			this.results = doLocalSearch(lbms);
		}
		else
		{
			this.results = new LogSearchResults();
			for (int i = 0; i < hosts.length; i++)
			{
				if(hosts[i].equals("localhost"))
					result = doLocalSearch(lbms);
				else
					result = doRemoteSearch(hosts[i]);
				
				if(result != null)
					this.results.addResults(result);
			}
		}
		
		long end = System.currentTimeMillis();
		// Milliseconds are turned into seconds, for example 1500 ms gives 1.5.
		searchTime = (end - start) / 1000f;

		// The display name is the search string without '*', '?' and '"', so "\"err*\"" becomes
		// err.
		name = searchString.replaceAll("[\\*\\?\"]", "");
	}
	
	protected LogSearchResults doLocalSearch(String[] lbms)
	{
		LogSearchResults results;
		String currentSearchString = this.searchString;
		// A non-null all-log query replaces the search string for the local search.
		if(getAllQuery() != null)
		{
			currentSearchString = getAllQuery();
		}
		
		SearchTerm st = null;
		// Non-empty text goes through QueryFilterParser. A null filter returns empty results at
		// once. A parse exception is logged and leaves st null, and the search still runs with
		// that null term.
		if(currentSearchString!=null && currentSearchString.length()>0){
			QueryFilterParser parser = new QueryFilterParser();
			try {
				AbstractQueryFilter queryFilter = parser.parseQuery(currentSearchString, null);
				if(queryFilter==null){
					return new LogSearchResults();
				}
				queryFilter.update();
				st = queryFilter.getFilterEntriesAsSearchTerm();
			} catch (Exception e) {
				log.error( "Failed to parse user search query " +currentSearchString  , e );
			} 
		}else{
		
			st = SearchTermConverter.createSearchTerm(currentSearchString, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, findAllWords, 1, matchWholeWordsOnly);
		}
		
		SearchTerm dateSearchTerm = getDateSearch();
		// The text term and the date term become the two children of a new parent term, so the
		// engine receives both. With st null, the date reaches the query only through
		// setDateSearch below.
		if(dateSearchTerm != null && st != null)
		{
			SearchTerm tmp = new SearchTerm();
			tmp.addSearchTerm(st, 1);
			tmp.addSearchTerm(dateSearchTerm, 1);
			tmp.setTermType(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
			st = tmp;
		}

		LogSearchQuery searchQuery = new LogSearchQuery(lbms, "", st,true,true, findAllWords);
		searchQuery.setSearchStringEnc(enc);
		searchQuery.setQuickGroupByLogs(isQuickGroupByLogs());
		searchQuery.setSearchMode(getSearchMode());
		// The per-log map goes with the query, so the searcher can apply a different query to each
		// log.
		searchQuery.setSourcesToQueries(sourcesToQueries);
		if(dateSearchTerm != null)
		{
			searchQuery.setDateSearch(dateSearchTerm);
		}
		searchQuery.setFindAllWords(findAllWords);
		searchQuery.setMatchWholeWordsOnly(matchWholeWordsOnly);
		results = null;
		
		// The multi-threaded path gets the user context; the other uses the assigned searcher or
		// falls back to the engine's default adapter. Either result is cast to LogSearchResults.
		if(useMultipleThreads)
		{
			LogsSearcher logsSearcher = new LogsSearcher();
			logsSearcher.setSearchQuery(searchQuery);
			logsSearcher.setUserContext(this.userContext);
			results = (LogSearchResults)logsSearcher.search();
		}
		else
		{
			SearchAdapter searcher = this.searcher;
			if (searcher == null)
				searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
			results = (LogSearchResults)searcher.search(searchQuery);
		}
		return results;
	}
	
	
	protected LogSearchResults doRemoteSearch(String enterpriseId)
	{
		LogSearchResults result = null;
		CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
		// A disabled node returns null, which doSearch skips.
		XplgNode node = dmg.getNodeById(enterpriseId);
		if(!node.isEnabled())
			return null;
		
		String user = node.getUserName();
		String password = node.getPassword();
	    
	    String conType = node.getContype();
	    // An empty or missing connection type falls back to plain http.
	    if(conType == null || conType.length() == 0)
	    	conType = "http";
	    
		String host = node.getHost();
		String port = node.getPort();
		String context = node.getContext();
		if(context == null)
			context = "";
		else
			context += "/";
		String url = conType + "://" + host + ":" + port + "/" + context + "api/searchEngineApi.jsp";
		
		
		// The remote node receives this.searchString with the word options. The per-log map,
		// allQuery and the date term are not sent.
		String params  = "searchTerm=" + encodeParam(this.searchString) + 
						 "&allWords=" + (findAllWords? "true" : "false") +
						 "&matchWholeWordsOnly=" + (matchWholeWordsOnly? "true" : "false");
		
		// Credentials are added only when the node has a non-empty user name.
		if(user != null && user.length() > 0)
		{
			params  += "&user=" + encodeParam(user) + 
					   "&password=" + encodeParam(password);		
		}
		
		InputStream is = null;
		try 
		{
			URL u = new URL(url);
			URLConnection con = u.openConnection();
			// Enabling output sends the form parameters as the request body. The writer is closed
			// before the response is read, so the whole body is sent first.
			con.setDoOutput(true);
			
			PrintWriter out = new PrintWriter(con.getOutputStream());
			out.print(params);
			out.close();
			
			is = con.getInputStream();
			Document doc = XMLUtil.parseXML( is );
			if( doc != null )
			{
				result = new LogSearchResults();
				// Each parsed result is tagged with the node's name and id, so merged results show
				// which host they came from.
				result.fromXml(doc.getDocumentElement());
				List list = result.getAllResults();
				for (int i = 0; i < list.size(); i++)
				{
					SearchResult r = (SearchResult)list.get(i);
					r.setHostName(node.getName());
					r.setHostId(node.getId());
				}
			}
		} 
		catch (UnknownHostException ex)
		{
			// host is not available, no results from this node.
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Close errors are ignored, so they cannot replace the search result.
			try {
				if(is != null)
					is.close();
			} catch (Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * URL encodes a request parameter value.
	 */
	private static String encodeParam(String value)
	{
		// Null passes through unchanged. Otherwise form encoding turns "a b&c" into a+b%26c. UTF-8
		// is always supported in Java, so the fallback keeps the raw value.
		if(value == null)
			return null;
		try
		{
			return URLEncoder.encode(value, DEF_ENCODING);
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
	
	/**
	 * Update the search term, so the searcher will be able to work 
	 * with it properly.
	 */
	public void updateSearchTerm()
	{
		// Leaves a null string untouched. Otherwise every term is rebuilt, converted for the
		// searcher in use, converted back to the engine type and formatted again.
		if(searchString != null)
		{
			SearchAdapter searcher = this.searcher;
			if (searcher == null)
			{
				searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
			}

			// convert search helper shortcuts
			if(searchString.toLowerCase().indexOf(" or ") == -1)
			{
				SearchTerm st = SearchTermConverter.createSearchTerm(this.searchString, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, false, 1, matchWholeWordsOnly);
				st = searcher.convertSearchTermToSearcher(st);
				st = SearchTermConverter.convertSearchTerm(st, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
				searchString = SearchTermConverter.getFormattedTerm(st);
			}
			else
			{
				String[] values = null;
				StringBuffer sb = new StringBuffer();
				// Parenthesised groups become AND-ed parts; a string with or-words but no groups
				// is handled as one group.
				values = splitSearchString(searchString);
				if(values.length == 0)
					values = new String[] { searchString };
				String[] tmpValues = null;
				for (int i = 0; i < values.length; i++)
				{
					boolean hasOpenningParenthesis = values[i].startsWith("(");
					boolean hasClosingParenthesis = values[i].endsWith(")");
					String tmp = values[i];
					if(hasOpenningParenthesis && hasClosingParenthesis)
					{
						tmp = values[i].substring(1, values[i].length()-1);
					}
					// Lower-case " or " is used for splitting when present, otherwise " OR ". "(a
					// or b) (c OR d)" becomes the formatted forms of a OR b AND c OR d.
					tmpValues = tmp.indexOf(" or ") != -1? tmp.split(" or ") : tmp.split(" OR ");
					StringBuffer tmpSb = new StringBuffer();
					for (int j = 0; j < tmpValues.length; j++)
					{
						SearchTerm st = SearchTermConverter.createSearchTerm(tmpValues[j].trim(), SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, false, 1, matchWholeWordsOnly);
						st = searcher.convertSearchTermToSearcher(st);
						st = SearchTermConverter.convertSearchTerm(st, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
						tmpValues[j] = SearchTermConverter.getFormattedTerm(st);
						
						if(tmpSb.length() > 0)
							tmpSb.append(" OR ");
						tmpSb.append(tmpValues[j]);
					}
					if(sb.length() > 0)
						sb.append(" AND ");
					sb.append(tmpSb);
				}
				searchString = sb.toString();
			}
		}
	}

	protected String[] splitSearchString(String searchString)
	{
		// Matches "(" followed by characters other than "(" and a closing ")", so groups cannot
		// nest. "(a|b) (c)" yields "(a|b)" and "(c)".
		Pattern p = Pattern.compile("\\([^\\(]+\\)");
		Matcher m = p.matcher(searchString);
		List list = new LinkedList();
		while(m.find())
		{
			String group = m.group();
			list.add(group);
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Shows only the search string and the time in seconds.
		return "searchTerm: " + searchString + "; searchTime:" + searchTime;
	}
	
	public static void main(String[] args)
	{
		// Runs the group split on a sample string and discards the result; nothing is printed.
		UserSearch userSearch = new UserSearch();
		userSearch.splitSearchString("(1386201|1386204) (1386201|info)");
	}

	public int getReturnOnMaxResults()
	{
		return returnOnMaxResults;
	}

	public void setReturnOnMaxResults(int returnOnMaxResults)
	{
		this.returnOnMaxResults = returnOnMaxResults;
	}

}
