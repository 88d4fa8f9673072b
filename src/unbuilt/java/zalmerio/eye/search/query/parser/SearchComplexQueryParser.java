/*
 * Parses a query made of a search part and optional pipe-separated computation blocks into a
 * ComplexSearchQuery. parseComplexQuery substitutes environment variables, then either parses the
 * whole text as a search or splits it into blocks with parseComplexQueryToBlocks, resolving inputs
 * in the computation part first. The first block is parsed by QueryFilterParser, which also
 * reports the sources the search reads. Those sources pick the starting column set, which
 * validateComputationsQueries passes through each later computation in order, each output set
 * becoming the next input. Parse and source problems are mostly recorded on the result objects as
 * an error title, message and error query, using the userContext and inputs request and response
 * held by the parser.
 */
package zalmerio.eye.search.query.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.QueryFilterSourcesRequest;
import zalmerio.eye.data.filters.query.QueryFilterSourcesResponse;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.data.filters.query.inputs.InputsQueryParser;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Adds search-specific parsing, input resolution and column validation on top of the block
 * splitting and computation building that this class inherits.
 */
public class SearchComplexQueryParser extends AbstractComplexQueryParser {

    /**
     * Returns null for null or empty text; otherwise always returns a query object, with any parse
     * problem recorded on it rather than thrown.
     */
    public ComplexSearchQuery parseComplexQuery(String query) throws Exception {
        if ( query == null || query.length() == 0 )
            return null;
        // Substitution happens before anything is stored, so both the query string and the
        // original string hold the substituted text.
        query =  ZalmerioUtil.replaceWithEnvVariables(query , true);

        ComplexSearchQuery complexQuery = new ComplexSearchQuery();
        complexQuery.setQueryString(query);
        complexQuery.setOrigString(query);

        // The same inputs response object is attached to the result, so keys updated later during
        // parsing are visible through complexQuery.
        complexQuery.setInputsResponse(getInputsResponse());

        // A plain indexOf is used, so any pipe character, even one inside quotes, sends the text
        // down the block-parsing path.
        int index = query.indexOf ( "|" );
        if ( index == -1 ) {
            parseSearchQuery ( query , complexQuery );
            // A non-empty searchOrigString means inputs were substituted into the search, so the
            // query string becomes the resolved search while origString keeps the text with its
            // inputs.
            if ( complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getSearchOrigString() != null && complexQuery.getSearchQuery().getSearchOrigString().length() > 0 )
                complexQuery.setQueryString( complexQuery.getSearchQuery().getSearchString() );
        } else
            parseAllQuery ( query , complexQuery );


        updateComplexErrors ( complexQuery );
        updateComplexResultType ( complexQuery );


        return complexQuery;
    }

    /**
     * With includeSearch false, every block, including the first, is turned into a computation
     * query.
     */
    public List <ComputationComplexQuery> parseComplexOnlyQuery(String query) throws Exception {
    	return parseComplexOnlyQuery(query, false);
    }
    
    /**
     * Returns null for null or empty text and for a block syntax error, and an empty list when no
     * blocks remain. For blocks [search, count] with includeSearch true, only count becomes a
     * computation.
     */
    public List <ComputationComplexQuery> parseComplexOnlyQuery(String query, boolean includeSearch) throws Exception {
        if ( query == null || query.length() == 0 )
            return null;

        List <ComputationComplexQuery> result = new ArrayList<ComputationComplexQuery>();
        List <String> list = null;
        try {
            list = parseComplexQueryToBlocks(query);
        } catch (ComplexQueryFilterParseException e) {
            log.error("parseComplexQueryToBlocks syntax error " + query, e);
            return null;
        }
        // subList is a view over the block list, so the first block is skipped without copying.
        if (includeSearch && list.size() > 0) {
    		list = list.subList(1, list.size());
    	}        
        if (list.size() > 0) {
            result = createComputationsQueries(list);
        }        
        return result;
    }    

    /**
     * Builds a DataSearchQuery from one search text, resolving inputs and then sources, and stores
     * it on complexQuery.
     */
    protected void parseSearchQuery ( String query , ComplexSearchQuery complexQuery ) throws Exception {
        DataSearchQuery searchQuery = new DataSearchQuery();
        searchQuery.setSearchString(query);

        try {
            QueryFilterParser parser = new QueryFilterParser ( );
            parser.setUserContext(userContext);
            parser.setInputsRequest(getInputsRequest());
            parser.setInputsResponse(getInputsResponse());
            parser.setAddSourcesFolders(isAddSourcesFolders());

            // Parsing also records whether the text had inputs and, if so, the query with those
            // inputs replaced.
            AbstractQueryFilter queryFilter = parser.parseQuery ( query );
            boolean haveInputs = parser.isHaveInputs();
            if ( haveInputs && parser.getUpdatedQuery() != null ) {
                // Any missing input key stops parsing here with a syntax error that shows the
                // partly resolved query.
                if  ( getInputsResponse() != null && getInputsResponse().hasMissingKeys() ) {
                    searchQuery.setErrorTitle("[Syntax Error]");
                    searchQuery.setErrorMessage("Missing inputs are mandatory");
                    searchQuery.setErrorQuery(parser.getUpdatedQuery());
                    return;
                } else {
                    // The text with inputs is kept as searchOrigString, and the resolved text
                    // becomes the search string used from here on.
                    searchQuery.setSearchOrigString ( searchQuery.getSearchString() );
                    searchQuery.setSearchString ( parser.getUpdatedQuery() );
                }
            }

            // Sources are resolved only for queries without inputs.
            if (queryFilter != null && !haveInputs) {
                QueryFilterSourcesRequest sourcesReq = new QueryFilterSourcesRequest();
                QueryFilterSourcesResponse res = queryFilter.getSourcesQueries ( sourcesReq );
                if ( res != null ) {
                    // Ignored sources take precedence, so when both ignored and empty sources
                    // exist only the ignored ones are reported. For ignored sources a and b the
                    // error query reads "a, b either not exist or access denied".
                    if ( res.getIgnoreSources() != null && res.getIgnoreSources().size() > 0 ) {
                        String errorTitle = "[Sources Error]";
                        String errorMessage = "Sources";
                        String errorQuery = "";

                        List ignoreSourcesList = new ArrayList();
                        ignoreSourcesList.addAll ( res.getIgnoreSources() );
                        for ( int i = 0; i < ignoreSourcesList.size(); i++ ) {
                            if ( i > 0 )
                                errorQuery += ", ";
                            errorQuery += ignoreSourcesList.get ( i );
                        }

                        errorQuery +=  " either not exist or access denied";


                        searchQuery.setErrorTitle ( errorTitle );
                        searchQuery.setErrorMessage ( errorMessage );
                        searchQuery.setErrorQuery( errorQuery );
                    } else if ( res.getEmptySources() != null && res.getEmptySources().size() > 0 ) {
                        String errorTitle = "[Sources Error]";
                        String errorMessage = "Sources";
                        String errorQuery = "";

                        List emptySourcesList = new ArrayList();
                        emptySourcesList.addAll ( res.getEmptySources() );
                        for ( int i = 0; i < emptySourcesList.size(); i++ ) {
                            if ( i > 0 )
                                errorQuery += ", ";
                            errorQuery += emptySourcesList.get ( i );
                        }
                        errorQuery +=  " either not exist or access denied";


                        searchQuery.setErrorTitle ( errorTitle );
                        searchQuery.setErrorMessage ( errorMessage );
                        searchQuery.setErrorQuery( errorQuery );
                    }

                    // The sources data is copied even when an error was set above, so callers can
                    // still read which sources were ignored or empty.
                    searchQuery.setAllQuery( res.getAllQuery() );
                    searchQuery.setSourcesToQueries(res.getSourcesToQueries());
                    searchQuery.setIgnoreSources(res.getIgnoreSources());
                    searchQuery.setEmptySources(res.getEmptySources());
                    searchQuery.setUsingSources(res.isUsingSources());
                }


            }
        } catch ( QueryFilterParseException qfpe ) {
            // A filter syntax error is recorded on the search query instead of being thrown, and
            // parsing continues to store it on complexQuery.
            searchQuery.setErrorTitle("[Syntax Error]");
            searchQuery.setErrorMessage(qfpe.getMessage());
            searchQuery.setErrorQuery( qfpe.getErrorQuery() );
        }


        complexQuery.setSearchQuery( searchQuery );
    }


    // For sources query inputs, strips everything up to and including the first dot from the value(s)
    protected Map<String,InputQueryValue> updateComplexInputValues( Map<String,InputQueryValue>  values) {
        if ( values == null || values.isEmpty() ) {
            return values;
        }

       Map<String,InputQueryValue> updatedMap=null;
        for (Map.Entry<String, InputQueryValue> stringInputQueryValueEntry : values.entrySet()) {
            InputQueryValue value = stringInputQueryValueEntry.getValue();
            HashMap<String, Object> extraData = value.getExtraData();
            if ( extraData != null && extraData.containsKey("sourcesQuery") ) {
                try {
                    value = (InputQueryValue)value.clone();
                    if ( value != null ) {
                        Object obj = value.getValue();
                        String source;
                        if (obj instanceof String) {
                            source = obj.toString();
                            if ( source != null ) {
                                int index = source.indexOf("." );
                                // index > 0 leaves a value with a leading dot unchanged, and the
                                // length check leaves a value ending in its first dot unchanged,
                                // such as "db.".
                                if ( index > 0 ) {
                                    source = source.substring(index + 1);
                                    if ( source.length() > 0) {
                                        value.setValue(source);
                                        if ( updatedMap == null )
                                            updatedMap = new HashMap<String, InputQueryValue>();
                                        updatedMap.put ( stringInputQueryValueEntry.getKey() , value );
                                    }
                                }
                            }
                        } else if ( obj instanceof String[] ) {
                            String[] tmp = (String[])obj;
                            String[] result = new String[tmp.length];
                            for (int i = 0; i < tmp.length; i++) {
                                source = tmp[i];
                                result[i] = source;
                                int index = source.indexOf("." );
                                if ( index > 0 ) {
                                    source = source.substring(index + 1);
                                    if ( source.length() > 0) {
                                        result[i] = source;
                                    }
                                }
                            }
                            value.setValue(result);
                            if ( updatedMap == null )
                                updatedMap = new HashMap<String, InputQueryValue>();
                            updatedMap.put ( stringInputQueryValueEntry.getKey() , value );
                        }
                    }
                } catch (Exception e) {
                    // A clone or rewrite failure is only logged, and the entry keeps its original
                    // value.
                    log.error ( "Failed to update input value " + value.getKey()  + " , " + value.getValue() );
                }
            }



        }

        // Updated entries are merged into a copy of the input map, so entries without sources data
        // keep their original values.
        if ( updatedMap != null && !updatedMap.isEmpty() ) {
            Map<String,InputQueryValue> result = new HashMap<String, InputQueryValue>(values);
            result.putAll ( updatedMap );
            return result;
        } else
            return values;

    }

    /**
     * Splits the query into blocks, resolves inputs in the computation part, parses the first
     * block as the search, then builds and validates the remaining blocks as computations.
     */
    public void parseAllQuery ( String query , ComplexSearchQuery complexQuery ) throws Exception {
        List <String> list = null;
        boolean hasInputs = false;
        try {
            list = parseComplexQueryToBlocks(query);

            if ( list.size() > 0 &&  InputsQueryParser.isQueryMightHaveInputs ( query ) ) {
                String searchQuery = list.get(0);
                // The search for the separating pipe starts after the first block's length, which
                // assumes the first block is a prefix of the query. If that block has length n,
                // the computation text starts after the first pipe at or beyond index n.
                int index = query.indexOf ( "|" , searchQuery.length() );
                if ( index > 0 ) {
                    String complexNewQuery = query.substring ( index+1 );
                    if ( complexNewQuery.trim().length() > 0 ) {
                        InputsQueryParser inputsParser = new InputsQueryParser ();
                        inputsParser.setUserContext(getUserContext());
                        InputQueryInfoRequest req = new InputQueryInfoRequest ( complexNewQuery );
                        if ( inputsRequest != null ) {
                            // Input values flagged as sources queries have everything up to their
                            // first dot removed before being applied to the computation text.
                            req.setInputsValues( updateComplexInputValues ( inputsRequest.getInputsValues() ) );
                        }
                        InputQueryInfoResponse res = inputsParser.parseQuery(req);
                        if ( inputsResponse != null && res != null )
                            inputsResponse.updateKeysFromResponse(res);
                        // Only when input resolution changed the computation text is the query
                        // rebuilt from the original search part plus the resolved text, then split
                        // again. hasInputs is set only in this case.
                        if ( res != null && res.getUpdatedQuery() != null && !res.getUpdatedQuery().equals( complexNewQuery ) ) {
                            complexQuery.setOrigString( query );
                            query = query.substring( 0, index + 1 ) + res.getUpdatedQuery();
                            complexQuery.setQueryString( query );
                            list = parseComplexQueryToBlocks(query);
                            hasInputs = res.haveInputs();
                        }
                    }
                }
            }

        } catch (ComplexQueryFilterParseException e) {
            // A block split failure ends parsing with no search query attached. The query is
            // HTML-encoded before being stored as the error query.
            log.error ( "parseComplexQueryToBlocks syntax error " + query  , e );
            complexQuery.setErrorTitle("[Syntax Error]");
            if  ( e.getMessage() != null )
                complexQuery.setErrorMessage( e.getMessage() );
            else
                complexQuery.setErrorMessage( "" );
            complexQuery.setErrorQuery( WebUtil.doHTMLEncoding(query) );
            return;
        }
        if ( list.size() > 0 ) {
            String searchQuery = list.get(0);
            parseSearchQuery ( searchQuery , complexQuery );

            // When inputs were resolved inside the search block, the resolved search replaces that
            // block at the front of the query, and the rest of the query is kept after it.
            if ( complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getSearchOrigString() != null && complexQuery.getSearchQuery().getSearchOrigString().length() > 0 )  {
                String searchUpdatedQuery = complexQuery.getSearchQuery().getSearchString();
                String updatedQuery = searchUpdatedQuery + query.substring( searchQuery.length());
                query = updatedQuery;
                complexQuery.setQueryString( query );
            }


            // Computations are built and checked only when the search part parsed without an error
            // title.
            if (complexQuery.getSearchQuery() != null && complexQuery.getSearchQuery().getErrorTitle() == null ) {
                list = list.subList(1 , list.size() );
                try {

                    List computationsList = createComputationsQueries(list);
                    validateComputationsQueries( complexQuery , computationsList );
                    complexQuery.setComputationQueries ( computationsList );
                } catch (ComplexQueryFilterParseException e) {
                    // This is a reference comparison, true only when query was rebuilt above by
                    // concatenation. Otherwise query is the same object stored as the original
                    // string.
                    if ( query != complexQuery.getOrigString()  ) {
                        if ( hasInputs && getInputsResponse() != null ) {
                            // When inputs were resolved and none are missing, a computation syntax
                            // error is silenced: missing keys are marked optional and no error is
                            // set.
                            if ( complexQuery.getInputsResponse() != null && !complexQuery.getInputsResponse().hasMissingKeys() ) {
                                complexQuery.getInputsResponse().updateMissingKeysWithOptional();
                                return; //keep quiet
                            }
                        } else if (!isInoreWriteError())
                            log.error("complex syntax error for query " + query + " and original query "  + complexQuery.getOrigString() , e);
                    } else {
                        // isInoreWriteError only suppresses logging; the error below is still
                        // recorded.
                        if (!isInoreWriteError())
                            log.error("complex syntax error for query " + query  , e);
                    }
                    complexQuery.setErrorTitle ( "[Syntax Error]" );
                    if  ( e.getMessage() != null )
                        complexQuery.setErrorMessage( e.getMessage() );
                    else
                        complexQuery.setErrorMessage( "" );

                    // The whole query is used as the error query when the exception carries none
                    // or an empty one.
                    complexQuery.setErrorQuery( e.getErrorQuery() != null && e.getErrorQuery().length() != 0 ? e.getErrorQuery() : query );
                }

            }
        }
    }

    /**
     * Filters may be null when the search named no sources; the returned set is then extended with
     * the summary columns.
     */
    protected Set getSourcesColumn ( Set filters ) {

        Set set = ModuleMembersUtil.getSourcesColumns(getUserContext(), filters , true);
        updateComplexSourcesColumn(set);
        return set;
    }

    /**
     * Adds five lower-cased summary column names, such as "searchsummary.total" and
     * "searchsummary.log id". A null set is left as is.
     */
    protected void updateComplexSourcesColumn ( Set set ) {
        if ( set != null ) {
            String prefix = "searchSummary".toLowerCase() + ".";
            set.add( prefix + "Total".toLowerCase() );
            set.add ( prefix + "Host".toLowerCase() );
            set.add( prefix + "Apps".toLowerCase() );
            set.add ( prefix + "Log".toLowerCase() );
            set.add ( prefix + "Log ID".toLowerCase() );
        }
    }


    /**
     * Finds the columns the search produces, from the cache or from its sources, then checks each
     * computation in list order against the columns left by the one before. Any rule violation is
     * thrown as ComplexQueryFilterParseException.
     */
    protected void validateComputationsQueries ( ComplexSearchQuery complexQuery ,  List list ) throws Exception {
        HashSet filters = null;

        Set set = null;
        String key = null;

        LogColumnNamesCache columnsCache = LogColumnNamesCache.getIntsance();

        if ( complexQuery.getSearchQuery() != null) {
            if  ( columnsCache.isQueriesToColumnsEnabled() ) {
                // The cache key is the resolved search string, plus "#;#" and the user name when
                // one is known. For example, search "error" for user1 gives "error#;#user1".
                key = complexQuery.getSearchQuery().getSearchString();
                if (getUserContext() != null) {
                    String name = getUserContext().getUserName();
                    if (StringUtil.isNotEmpty(name)) {
                        key += "#;#"+name;
                    }
                }

                set = columnsCache.getColumnsForQuery(key);
            }
            // Without a cached set, the source names that map to queries become the column
            // filters. filters stays null when no sources were found.
            if ( set == null ) {
                HashMap map = complexQuery.getSearchQuery().getSourcesToQueries();
                if ( map != null && !map.isEmpty() ) {
                    filters = new HashSet();
                    filters.addAll(map.keySet());
                }
            }
        }

        // The computed set is stored only when caching is enabled, since key is set only in that
        // case.
        if ( set == null ) {
            set = getSourcesColumn ( filters );
            if ( key != null )
                columnsCache.putColumnsForQuery ( key , set );
        }


        // The names map is shared across all computations, so a name defined by one computation is
        // visible to the later ones.
        HashMap globalNamesMap = new HashMap();
        Set inputSet = set;
        boolean findOperation = false;
        for ( int i = 0; i < list.size(); i++ ) {
            ComputationComplexQuery query = (ComputationComplexQuery)list.get(i);

            // A computation with no function operation may not group, bucket by time or detect
            // anomalies.
            if ( query.getFunctionOperation() == null ) {
                if ( query.getOperationByType( "groupBy") != null  ||  query.getOperationByType( "overTime") != null ) {
                    throw new ComplexQueryFilterParseException("Group by and Interval operations cannot be used without a function execution" , query.getComputationTerm() );
                } else if ( query.getOperationByType( "anomaly") != null ) {
                    throw new ComplexQueryFilterParseException("Anomaly operations cannot be used without a function execution" , query.getComputationTerm() );
                }
            } else {
                // findOperation is checked before it is set, so a computation that works on an
                // input function needs an earlier computation with a function operation. [f,
                // g-on-input] passes; [g-on-input] alone throws.
                if ( !findOperation && query.isWorkingOnInputFunction() ) {
                    throw new ComplexQueryFilterParseException("One of the operations cannot be used without a function execution" , query.getComputationTerm() );
                }
                findOperation = true;
            }

            // validateQuery fills outputSet, which becomes the input column set for the next
            // computation.
            Set outputSet = new HashSet();
          query.validateQuery ( globalNamesMap , inputSet  , outputSet );
          inputSet = outputSet;
        }


    }

}
