/*
 * Produces autocomplete suggestions for a search query typed in the UI, using per-session state.
 * executeProcess reads the search model stored in the session under the name in searchModel and
 * prepends any queryPrefix to the query. For the complexSearch type it asks SearchViewHelper for
 * suggestions, using the model's parser or a new one. Suggestion sequences and data come back as
 * "#;#"-separated strings, which are split, unquoted and stripped of the prefix into a
 * SearchAutocompleteResponse. The fields are filled by setters before the call.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryParser;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.SearchAutocompleteResponse;

public class SearchAutoCompleteBEExecuter extends BEExecuter {
	
	private String type;
	private String source;
	private String query;
	private boolean doMarkQuery;
	private boolean isSelectItem;
	private String searchContext;
	private String queryPrefix;
	/**
	 * Caret position in the query; -1 turns off the complexSearch lookup.
	 */
	private int currentPosition;
	private String timestamp;
	private String searchModel;

	private HttpSession session;
	private HttpServletRequest request;
	
	/**
	 * Session attribute names for the autocomplete cache and the cached mark-style map.
	 */
	String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
	String SEARCH_MODEL = "SearchModel";
	String MARK_STYLE_BY_TYPE = "MarkStyleByType";

	
	@Override
	public AuditMessage getAuditMessage() {
		return BEExecuter.NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception {
		String origQuery;
		SearchAutocompleteResponse result = new SearchAutocompleteResponse();

		// model may be null when no session attribute has this name; the parser and mark styles
		// then come from other sources.
		SearchModel model = (SearchModel) session.getAttribute (searchModel);
		UserContext userContext = this.getUserContext();
		origQuery = query;
		Set<String> filterLogs = null;
		if( searchContext!=null && searchContext.length()>0 ){
			SearchUtil.getSearchQueryParseResponse(userContext, searchContext);
		}

		int queryPrefixLen = 0;
		// Example: with queryPrefix "error in" and checkNotSourcesQueryPrefix(query) true, the
		// trailing " in" is cut to give "error"; query "db" becomes "error db" and queryPrefixLen
		// ends at 6, the prefix plus the joining space.
		if( queryPrefix!=null && queryPrefix.length()>0 ){
			if( queryPrefix.endsWith(" in") && SearchUtil.checkNotSourcesQueryPrefix(query))
				queryPrefix = queryPrefix.substring(0,queryPrefix.length()-3);
			queryPrefixLen = queryPrefix.length();
			query = queryPrefix + " "+query;
			queryPrefixLen ++;
		}

		String searchTerm =  query, fancySearchTerm= query, fancySearchTermSingleLine = query;
		// Search history and saved searches are offered only when no prefix was added.
		boolean includeSearchHistory = queryPrefixLen<=0;
		boolean includeSavedSearches = queryPrefixLen<=0;

		// Without a type and a non-empty query, the empty response is returned.
		if( type!=null && type.length()>0 && query!=null && query.length()>0) {
			HashMap autoCompelteCache = (HashMap) session.getAttribute (AUTO_COMPLETE_CACHE);	
			
			UserContext ownerUserContext = null;
			if (source != null && source.length() > 0)
				ownerUserContext = (UserContext)session.getAttribute(source + "_ownerUserContext");

			if( type.equals("complexSearch") && currentPosition != -1){
				try{
					// Shifts the caret into the combined query, e.g. position 2 in "db" becomes 8
					// in "error db".
					currentPosition += queryPrefixLen;
                    AutoCompleteSearchQueryParser parser = model == null ? null : model.getAutoCompleteSearchQueryParser ();
					if( parser == null)
						parser = new AutoCompleteSearchQueryParser();
					parser.setFilterLogs(filterLogs);
					String parserTimestamp = parser.getId ();
		            // A timestamp that differs from the parser's id re-initializes the parser and
		            // stores the timestamp as its id, so later calls with the same timestamp skip
		            // init.
		            if (timestamp != null && !timestamp.equals(parserTimestamp)) {
		            	parser.setId(timestamp);
		            	parser.init();
		            }
		            
                    HashMap<Integer,String> searchQueryMarkStyleByType = model == null ? null : model.getSearchQueryMarkStyleByType ();
                    // When the model has no mark-style map and marking is requested, the session
                    // copy is reused, or built once and stored there.
                    if( searchQueryMarkStyleByType == null && doMarkQuery ){
                        searchQueryMarkStyleByType = (HashMap<Integer,String>)session.getAttribute(MARK_STYLE_BY_TYPE); 
                        if( searchQueryMarkStyleByType == null ){
                            searchQueryMarkStyleByType = SearchViewHelper.getSearchQueryMarkStyleByType();
                            session.setAttribute(MARK_STYLE_BY_TYPE, searchQueryMarkStyleByType);
                        }
                    }

					boolean doSlooth = false;
					String[] autoCompleteString = SearchViewHelper.getAutoCompleteString(query, source, currentPosition, userContext, ownerUserContext, includeSearchHistory, includeSavedSearches,  "#;#", "\"", autoCompelteCache, parser, doSlooth,isSelectItem,null,null);

					if( source.equals("xpoSearch") ){
						if( autoCompleteString.length > 1 ) {
							searchTerm = autoCompleteString[1] ;
							fancySearchTerm = searchTerm;
							fancySearchTermSingleLine = searchTerm;
						}
						if( autoCompleteString.length > 2 ) {
				        	fancySearchTerm = autoCompleteString[2] ;
				        	fancySearchTermSingleLine = autoCompleteString[2] ;
						}
					}else{
						// For other sources the array holds sequences, data, the inAutocomplete
						// value and the middle part at indexes 0 to 3.
						String sequences = autoCompleteString[0];
						String data = autoCompleteString[1];
						String dataArr[] = null;
						if( queryPrefixLen>0 ){
							// strip the prepended query prefix from every suggested value
							ArrayList<String> list = new ArrayList<String>();
							// Each data entry is a quoted JSON string, so replacing the separators
							// with commas and adding brackets yields a parsable JSON array; e.g.
							// "error dbconn" loses its first 6 characters and becomes "dbconn".
							String dataStr = "[" + data.replace("#;#", ",") + "]";
							JSONParser jsonParser = new JSONParser();
							JSONArray jsonArr = (JSONArray) jsonParser.parse(dataStr);
							if (jsonArr != null) {
								StringBuffer sb = new StringBuffer();
								for (int i = 0; i < jsonArr.size(); i++) {
									String d = (String)jsonArr.get(i);
									d = d.substring(queryPrefixLen);
									list.add(d);
								}
								data = sb.toString();
							}
							dataArr = list.toArray(new String[list.size()]);
						}
						else
							if( data!=null && data.length()>0 ){
								// Example: "x\"y"#;#"z" keeps the escaped quote through the
								// placeholder, drops the bare quotes and splits into x"y and z.
								data = data.replace("\\\"","XPLG_QUETE");
								data = data.replace("\"","");
								data = data.replace("XPLG_QUETE","\"");
								dataArr = data.split("#;#");
							}
						String inAutocomplete = autoCompleteString[2];
						String autocompleteMiddle = autoCompleteString[3];

						// The response echoes the query as sent, without the prepended prefix.
						result.setQuery(origQuery);
						sequences = sequences.replace("\"","");
						// Quotes are removed from the sequences, and suggestions are set only if
						// something remains.
						if( sequences!=null && sequences.length()>0 )
							result.setSuggestions(sequences.split("#;#"));
						if( dataArr!=null && dataArr.length>0 )
							result.setData(dataArr);

						result.setInAutocomplete(inAutocomplete);
						result.setAutocompleteMiddle(autocompleteMiddle);
					}
				}catch( Exception e ){
					log.error(  "Failed to run auto complete for query " + query, e);
				}
			}
		}
		
        return result;
	}

	public String getSearchModel() {
		return searchModel;
	}
	public void setSearchModel( String searchModel) {
		this.searchModel = searchModel;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public boolean isDoMarkQuery() {
		return doMarkQuery;
	}
	public void setDoMarkQuery(boolean doMarkQueryStr) {
		doMarkQuery = doMarkQueryStr;
	}

	public boolean isSelectItem() {
		return isSelectItem;
	}
	public void setSelectItem(boolean isSelectItemStr) {
		this.isSelectItem = isSelectItemStr;
	}

	public String getSearchContext() {
		return searchContext;
	}
	public void setSearchContext(String searchContext) {
		this.searchContext = searchContext;
	}
	public String getQueryPrefix() {
		return queryPrefix;
	}
	public void setQueryPrefix(String queryPrefix) {
		this.queryPrefix = queryPrefix;
	}
	public int getCurrentPosition() {
		return currentPosition;
	}
	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public HttpSession getSession() {
		return session;
	}
	public void setSession(HttpSession session) {
		this.session = session;
	}
	public HttpServletRequest getRequest() {
		return request;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}


}
