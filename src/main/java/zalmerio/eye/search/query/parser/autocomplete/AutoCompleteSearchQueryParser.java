/*
 * Parses a search line while the user types, splitting it at "|" into a leading search part and a
 * chain of computation blocks, and records highlight marks, error marks and autocomplete
 * suggestions for it. updateComplexQuery must run first: it builds a fresh ComplexQueryState,
 * sends the search part to an AutoCompleteQueryFilterParser, and turns each later block into an
 * operation through the inherited operation parsers, keeping one InnerComplexQueryState per block
 * with absolute offsets. The mark callbacks write into whichever state is current.
 * updateAutoSuggestions then reads those states to work out column sets and the suggestions for
 * the block holding the caret.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.filters.query.inputs.InputsQueryParser;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;
import zalmerio.eye.search.query.parser.ComplexQueryOperationParser;
import zalmerio.eye.search.query.parser.DefaultComplexQueryOperationParser;
import zalmerio.eye.search.query.parser.MultiComplexQueryOperationParser;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.ui.SearchViewAutocompleteSuggestions;
import zalmerio.eye.util.ZalmerioUtil;

public class AutoCompleteSearchQueryParser extends SearchComplexQueryParser implements
		QueryMarkerSearchComputationOperation
{
	
	/**
	 * Each of these configured groups is a comma-separated list read once when the class loads,
	 * with an empty default.
	 */
	protected static final String COMPLEX_SEARCH_FUNCTIONS_GROUP = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.complexSearchFunctions", "");
	protected static final String COMPLEX_SEARCH_OPERATIONS_GROUP = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.complexSearchOperations", "");
	
	protected static final String COMPLEX_SEARCH_OPERATIONS_TO_IGNORE_GROUP = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.complexSearchOperationsToIgnore", "");
	protected static final String COMPLEX_SEARCH_FUNCTIONS_TO_IGNORE_GROUP = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.complexSearchFunctionsToIgnore", "");
	
	protected static final String COMPLEX_SEARCH_COLUMNS_META_GROUP = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.complexSearchColumnMetaOptions", "");
	
	/**
	 * Parser for the search part before the first "|"; it owns the search-part marks, the source
	 * caches and the search suggestions.
	 */
	protected AutoCompleteQueryFilterParser parser = null;
	
	
	/**
	 * State of the last successful updateComplexQuery; during a call it holds the state being
	 * built, so the mark callbacks write into it.
	 */
	protected ComplexQueryState state = null;
	
	//previous state, reused when the search query is unchanged
	protected ComplexQueryState prevState = null;
	
	/**
	 * Absolute offset in the full query where the next block passed to createOperation starts.
	 */
	protected int currentQueryPosition = 0;
	
	/**
	 * Block being parsed by createOperation; markWithError and markWithInfo add their marks to it.
	 */
	protected InnerComplexQueryState currentInnerState = null;
	
	protected boolean addSources = true;

	
	/**
	 * Passed to the search parser and to each suggestions wrapper; the complex cycle resets the
	 * wrapper's flag to false when it ends.
	 */
	protected boolean isSelectItem = false; 
	
	protected boolean isRunSearch = false; //used for search and not only autosuggest parser
	
	
	/**
	 * Sorted name lists built on first use by updateComplexAutoSuggestions and then kept for the
	 * life of this instance.
	 */
	protected String[] complexFunctions = null;
	protected String[] complexOperations = null;
	
	protected String[] complexSearchOperations = null;
	protected String[] complexSearchFunctions = null;
	
	protected Set<String> filterLogs = null;
	
	protected String id;
	
	/**
	 * inputs dynamic values when updating complex query string
	 */
	protected int[][] dynamicInputsIndexes = null;
	
	/**
	 * Needs userContext and filterLogs set before it runs, because they are passed to the new
	 * search parser here.
	 */
	public void init()
	{
		this.parser = new AutoCompleteQueryFilterParser();
		this.parser.setUserContext(this.userContext);
		this.parser.setFilterLogs(this.filterLogs);

		this.state = new ComplexQueryState();
		this.state.complexQuery = new AutoCompleteComplexSearchQuery();
	}
	
	public synchronized void updateComplexQuery(String query, int position) throws Exception
	{
		// A null query leaves the previous state and suggestions untouched.
		if (query == null)
			return;
		
		if (this.state==null)
		{
			this.init();
		}
		
		// An unknown caret (-1) or one past the end is clamped to the end of the query.
		if (position==-1 || position > query.length()) 
			position = query.length();
		
		// The old state is kept so the finally block can restore it if parsing throws.
		ComplexQueryState prevState = this.state;
		this.state = new ComplexQueryState();
		this.state.query = query;
		this.state.position = position;
		
		this.currentQueryPosition = 0;
		this.currentInnerState = null;
		
		this.dynamicInputsIndexes = null;
		
		AutoCompleteComplexSearchQuery complexQuery = new AutoCompleteComplexSearchQuery();
		this.state.complexQuery = complexQuery;
		complexQuery.setQueryString(query);

		
		try
		{
			// Without a separator the whole text is a plain search and no computation blocks are
			// built.
			int index = query.indexOf("|");
			if (index == -1)
			{
				this.updateSearchQuery(query, complexQuery);
			}else
			{
				this.updateAllQuery(query, complexQuery);
			}
			
			// Reached only on success: the previous state becomes prevState, and the local is
			// repointed so the finally block keeps the new state. On an exception the finally
			// block restores the old state and prevState stays unchanged.
			this.prevState = prevState;
			prevState = this.state;
		}finally
		{
			this.state = prevState;
		}
	}
	
	/**
	 * A QueryFilterParseException from the search parser is swallowed, so the marks it gathered
	 * are still copied onto the complex query.
	 */
	protected void updateSearchQuery(String query, ComplexSearchQuery complexQuery) throws Exception
	{
		DataSearchQuery searchQuery = new DataSearchQuery();
		searchQuery.setSearchString(query);
		
		int position = -1;

		try
		{
			// The caret is the position in the full query, not in this search part.
			position = this.state==null?-1:this.state.position;
			if (this.state!=null)
			{
				this.state.searchQuery = query;
			}
			
			if (this.isRunSearch)
			{
				this.parser.updateSourcesCache();
			}
			this.parser.updateQuery(query, position);
		}catch(QueryFilterParseException e)
		{
			
		}

		complexQuery.setSearchQuery(searchQuery);
		
		if (complexQuery instanceof AutoCompleteComplexSearchQuery)
		{
			AutoCompleteComplexSearchQuery autoQuery = (AutoCompleteComplexSearchQuery) complexQuery;
			autoQuery.addMarks(this.parser.getMarks());
			// While the caret is still inside the search part, errors are hidden so half-typed
			// text is not flagged. For example, with a 13-character search part and the caret at
			// 20, errors are shown. They are also shown in run-search mode.
			if (this.isRunSearch || position <0 || position> query.length())
				autoQuery.addErrorMarks(this.parser.getErrorsMarks());
		}
	}
	
	/**
	 * Adds every value under the given type to the named suggestions group. It does nothing when
	 * values are empty or the word start is negative, or when the query returns no group for the
	 * name.
	 */
	protected void addSuggestions(AutoCompleteComplexSearchQuery query, String name, String[] values, int startWordPosition, int caretPosition, int type)
	{
		if (values != null && values.length>0 && startWordPosition >= 0)
		{
				SearchViewAutocompleteSuggestions suggestions = query.getSearchViewAutocompleteSuggestions(name, true);
				if (suggestions!=null)
				{
					suggestions.setStartPosition(startWordPosition);
					suggestions.setCaretPosition(caretPosition);
					suggestions.setQuery(query.getOrigString());
					
					for (int i=0; i < values.length; i++)
					{
						String value = values[i];
						
						suggestions.addSuggestion(type, value);
					}
				}
		}
	}
	
	/**
	 * Splits the query into blocks, may substitute dynamic input values into the blocks after the
	 * first "|", then parses the search part and the computation blocks and collects all their
	 * marks. A ComplexQueryFilterParseException during splitting or block parsing stops the method
	 * with the marks gathered so far.
	 */
	public void updateAllQuery(String query, ComplexSearchQuery complexQuery) throws Exception
	{
		List list = null;
		try
		{
			list  = this.parseComplexQueryToBlocks(query, false);
		
			if (list.size()>0 && InputsQueryParser.isQueryMightHaveInputs(query))
			{
				String searchQuery = (String) list.get(0);
				// The separator is searched for from the end of the search part, so a "|" inside
				// that part is not taken as the start of the blocks.
				int index = query.indexOf("|", searchQuery.length());
				if (index > 0)
				{
					String complexNewQuery = query.substring(index+1);
					if (complexNewQuery.trim().length()>0)
					{
						InputsQueryParser inputsParser = new InputsQueryParser();
						inputsParser.setUserContext(this.getUserContext());
						
						InputQueryInfoRequest req = new InputQueryInfoRequest(complexNewQuery);
						if (this.inputsRequest!=null)
						{
							req.setInputsValues(this.inputsRequest.getInputsValues());
						}
						
						InputQueryInfoResponse res = inputsParser.parseQuery(req);
						if (this.inputsResponse!=null && res!= null)
						{
							this.inputsResponse.updateKeysFromResponse(res);
						}
					
						
						// Only a changed query is re-split. The original text is kept as
						// origString, and dynamicInputsIndexes is set, which from then on
						// suppresses new marks (see isInDynamicInput).
						if (res!=null && res.getUpdatedQuery()!=null && !res.getUpdatedQuery().equals(complexNewQuery))
						{
							complexQuery.setOrigString(query);
							query = query.substring(0, index+1) + res.getUpdatedQuery();
							
							complexQuery.setQueryString(query);
							list = this.parseComplexQueryToBlocks(query);

							this.dynamicInputsIndexes = res.getDynamicInputsIndexes();
						}
					}
				}
				
			}
		}catch(ComplexQueryFilterParseException e)
		{
			return;
		}
		
		
		if (list.size()>0)
		{
			String searchQuery = (String) list.get(0);
			
			// The caret from the state is used to decide below whether each block's errors are
			// shown.
			int position = this.state==null?-1:this.state.position;
			
			this.updateSearchQuery(searchQuery, complexQuery);
			if (complexQuery.getSearchQuery()==null)
				return;
			
			// The first element is the search part and the rest are computation blocks.
			list = list.subList(1, list.size());
			
			try
			{
				// The +1 skips the "|" after the search part. If the first block is 13 characters,
				// the separator is at index 13 and the first computation block starts at 14.
				this.currentQueryPosition = searchQuery.length()+1;
				List l = this.createComputationsQueries(list);
				complexQuery.setComputationQueries(l);
			}catch(ComplexQueryFilterParseException e)
			{
				return;
			}
			
			if (this.state!=null && complexQuery instanceof AutoCompleteComplexSearchQuery)
			{
				AutoCompleteComplexSearchQuery autoQuery = (AutoCompleteComplexSearchQuery) complexQuery;
				autoQuery.addMarks(this.state.marks);
				autoQuery.addErrorMarks(this.state.errorsMarks);
				
				for (int i = 0; i < this.state.inners.size(); i++)
				{
					InnerComplexQueryState innerState =  this.state.inners.get(i);
					autoQuery.addMarks(innerState.marks);
					
					// A block's errors appear only once the caret has moved past its end, or in
					// run-search mode.
					if (this.isRunSearch || position > innerState.queryPosition+innerState.query.length())
						autoQuery.addErrorMarks(innerState.errorsMarks);
				}
				
			}
		}
	}
	
	/**
	 * Groups the parsed operations into computation queries. The first operation and each function
	 * operation start a new group, so operations A, F, B, where F is a function, give [A] and [F,
	 * B]. Blocks that do not parse are skipped.
	 */
	@Override
	protected List createComputationsQueries(List strings) throws Exception
	{
		List list = new ArrayList();
		if (strings.size()>0)
		{
			ComputationComplexQuery computationQuery = null;
			
			for (int i=0; i < strings.size(); i++)
			{
				String str = (String) strings.get(i);
				SearchComputationOperation operation = this.createOperation(str, i);

				if (operation != null)
				{
					if (computationQuery == null || (operation instanceof FunctionSearchComputationOperation))
					{
						if (computationQuery!=null)
							list.add(computationQuery);
						
						computationQuery = new ComputationComplexQuery();
					}
					
					computationQuery.addSearchComputationOperation(operation);
				}
			}
			
			if (computationQuery!=null)
				list.add(computationQuery);
		}
		
		return list;
	}
	
	/**
	 * Parses one block into an operation, trying the operation parsers in order and keeping the
	 * first non-null result. It also registers a new inner state for the block so the mark
	 * callbacks place their marks at absolute offsets. The position argument is the block's index
	 * in the list, not a character offset.
	 */
	@Override
	protected SearchComputationOperation createOperation(String query, int position) throws Exception
	{
		if (query == null)
			return null;
		
		int len = query.length();
		int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(query);
		// Leading whitespace is dropped, and its length is added to the block offset so mark
		// positions still line up with the full query.
		if (spacePos > 0)
			query = query.substring(spacePos);
		
		SearchComputationOperation result = null;
		String lowerQuery = query.toLowerCase();
		
		this.currentInnerState = new InnerComplexQueryState();
		this.currentInnerState.query = query;
		this.currentInnerState.queryPosition = this.currentQueryPosition + spacePos;
		
		if (this.state!=null)
		{
			this.state.inners.add(this.currentInnerState);
		}

		
		try
		{
			int i = 0;
			while(result==null && i < this.operationParsers.length)
			{
				result = operationParsers[i].parseOperation(this.userContext, query, lowerQuery, this, this.parseOperationRequest);
				i++;
			}
			
			if (result == null)
			{
				String queryTrim = query.trim();
				this.markWithError(0, queryTrim.length(), queryTrim, "Unknown operation " + queryTrim);
			}else
			{
				result.setPosition(position);
				this.currentInnerState.operation = result;
			}
		}finally
		{
			// This advance runs even on an exception and uses the untrimmed length plus one for
			// the separator. For a block "  count " (length 8) at offset 14, queryPosition is 16
			// and the next block starts at 23.
			this.currentQueryPosition=this.currentQueryPosition + len+1;
		}
		
		return result;
	}
	
	public AutoCompleteComplexSearchQuery getComplexQuery()
	{
		return this.state==null?null:this.state.complexQuery;
	}
	
	/**
	 * The positions are not compared: any non-null dynamicInputsIndexes makes this return true, so
	 * the mark methods add nothing after an input substitution.
	 */
	protected boolean isInDynamicInput(int startPos, int endPos)
	{
		if (this.dynamicInputsIndexes!=null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * startPos and endPos are relative to the current block; adding queryPosition turns them into
	 * offsets in the full query.
	 */
	@Override
	public void markWithError(int startPos, int endPos, String query, String message)
	{
		if (this.currentInnerState!=null && !this.isInDynamicInput(startPos, endPos))
		{
			AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
			mark.setType(AutoCompleteSearchQueryMark.ERROR_TYPE);
			mark.setStartPos(this.currentInnerState.queryPosition + startPos);
			mark.setEndPos(this.currentInnerState.queryPosition + endPos);
			
			
			mark.setError(message);
			this.currentInnerState.errorsMarks.add(mark);
		}
	}
	
	/**
	 * Unlike the block marks, the index is already an offset in the full query, so it is stored on
	 * the top-level state.
	 */
	@Override
	protected void markComplexSep(String query, int index)
	{
		if (this.state!=null && !this.isInDynamicInput(index, -1))
		{
			AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
			mark.setStartPos(index);
			mark.setEndPos(index+1);
			mark.setType(AutoCompleteSearchQueryMark.COMPLEX_SEP_TYPE);
			
			this.state.marks.add(mark);
		}
	}
	
	/**
	 * True only while a state exists and run-search mode is on.
	 */
	@Override
	public boolean markForSearch()
	{
		if (this.state!=null)
		{
			return this.isRunSearch;
		}
		
		return false;
	}
	
	@Override
	public void markWithInfo(int startPos, int endPos, String query, int type)
	{
		if (this.currentInnerState!=null && !this.isInDynamicInput(startPos, endPos))
		{
			int markType = type;
			
			// NO_TYPE requests record no mark.
			if (markType != AutoCompleteSearchQueryMark.NO_TYPE )
			{
				AutoCompleteSearchQueryMark mark = new AutoCompleteSearchQueryMark();
				mark.setStartPos(this.currentInnerState.queryPosition + startPos);
				mark.setEndPos(this.currentInnerState.queryPosition + endPos);
				mark.setType(markType);
				
				this.currentInnerState.marks.add(mark);
			}
		}
	}
	
	/**
	 * Gives an empty list rather than null when no query has been parsed.
	 */
	public List<SearchViewAutocompleteSuggestions> getAutoSuggestions()
	{
		return this.state!=null && this.state.complexQuery!=null?this.state.complexQuery.getAutoCompleteSuggestions():new ArrayList();
	}
	
	/**
	 * Search-part suggestions are computed only while the caret lies inside the search part.
	 * Complex suggestions run afterwards whenever blocks exist, and they replace the list if the
	 * caret is inside a block.
	 */
	public synchronized void updateAutoSuggestions()
	{
		if (this.state!=null && this.parser!=null && this.state.searchQuery !=null && this.state.complexQuery!=null)
		{
			if (this.state.position <= this.state.searchQuery.length())
			{
					parser.setAddSources(this.isAddSources());
					parser.setSelectItem(this.isSelectItem());
					
					parser.updateAutoComplete();
					SearchViewAutocompleteSuggestionsWrapper wrapper = parser.getAutoCompleteSuggestionsWrapper();
					if (wrapper!=null)
					{
						wrapper.updateQuery(this.state.complexQuery.getOrigString());
						
						this.state.complexQuery.setAutoCompleteSuggestions(wrapper.getSuggestionsList());
					}
			}
			
			
			this.updateComplexAutoSuggestions();
		}
	}
	
	/**
	 * Column sets must be computed before the block suggestions, because those suggestions read
	 * each block's input, output and meta columns.
	 */
	protected void updateComplexAutoSuggestions()
	{
		if (this.state==null || this.state.complexQuery==null)
			return;
		
		
		List<InnerComplexQueryState> inners = this.state.inners;
		if (this.state.complexQuery!=null && inners.size()>0)
		{
			updateComplexAutoSuggestionsColumns(inners);
			this.updateComplexAutoSuggestions(inners);
			
			if (this.parser!=null)
			{
				this.parser.updateSourcesCache();
			}
			
		}
	}
	
	/**
	 * Works out the columns each block can see. The source column names feed the first section.
	 * Each function operation starts a new section whose inputs are the previous section's
	 * outputs.
	 */
	protected void updateComplexAutoSuggestionsColumns(List<InnerComplexQueryState> inners)
	{
		// Source columns are looked up again only when the search part changed; otherwise the
		// previous set is shared.
		if (this.prevState!=null && this.prevState.columnsUpdate && this.prevState.searchQuery.equals(this.state.searchQuery))
		{
			this.state.columnNames = this.prevState.columnNames;
			this.state.columnsUpdate = true;
		}else
		{
			Set<String> sources = this.parser.getSourcesColumnNames();
			if (sources != null)
					this.state.columnNames.addAll(sources);
					
			this.state.columnsUpdate = true;
		}

		Set outputSet = new HashSet();
		Set inputSet = this.state.columnNames;
		
		Set metaSet = new HashSet();
		// Meta columns are offered only to the first section, because metaSet is set to null once
		// a function section begins.
		String metaColumns[] = COMPLEX_SEARCH_COLUMNS_META_GROUP.split(",");
		if (metaColumns.length>0)
		{
			for (int i=0; i < metaColumns.length; i++)
			{
				metaSet.add(metaColumns[i]);
			}
		}
		
		//parse complex query operations
		HashMap globalNamesMap = new HashMap();
		
		List<InnerComplexQueryState> operations = new ArrayList();
		boolean isFunction = false;
		for (int i = 0; i < inners.size(); i++)
		{
			InnerComplexQueryState inner = inners.get(i);
			if (inner.operation!=null)
			{
				//a function starts a new query section
				if (inner.operation instanceof FunctionSearchComputationOperation)
				{
					if (operations.size()>0)
					{
						this.validateQuery(operations, isFunction, globalNamesMap, inputSet, outputSet, metaSet);
						
						// The finished section's outputs become the next section's inputs, and a
						// fresh output set is started.
						inputSet = outputSet;
						outputSet = new HashSet();
						metaSet = null;
					}
					
					isFunction = true;
					operations = new ArrayList();
				}
				
				operations.add(inner);
			}
		}
		
		if (operations.size()>0)
		{
			this.validateQuery(operations, isFunction, globalNamesMap, inputSet, outputSet, metaSet);
		}
	}
	
	/**
	 * Validates each operation of one section against the running input and output sets and
	 * ignores validation failures. Each block then gets copies of those sets as they stand after
	 * its own validation, so a block sees the outputs added by the blocks before it but not those
	 * added by later blocks.
	 */
	public void validateQuery(List<InnerComplexQueryState> operations, boolean isFunction, Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames, Set metaColumnNames)
   {
  	 if (operations!=null)
  	 {
  		 for (int i=0; i < operations.size();i++)
  		 {
  			InnerComplexQueryState inner = operations.get(i); 
  			 SearchComputationOperation op = inner.operation;
  			 if (op !=null)
  			 {
  				 try
  				 {
  					 op.validateQueryOperarion(inputColumnNames, outputColumnNames);
  				 }catch(Exception e)
  				 {
  					 //ignore
  				 }
  			 }
  			 
  			 inner.inputColumns.addAll(inputColumnNames);
			 inner.outptuColumns.addAll(outputColumnNames);
			 
			 if (metaColumnNames!=null)
				 inner.metaColumns.addAll(metaColumnNames);
  		 }
  		 
  		 // A section without a function passes its input columns through to its outputs. A
  		 // function section outputs only what its operations added.
  		 if (!isFunction)
  		 {
  			 outputColumnNames.addAll(inputColumnNames);
  		 }else
  		 {
  			 if (outputColumnNames.isEmpty())
  			 {
  				 if (isFunction) //function has no output
  				 {
  					 
  				 }
  			 }
  		 }
  	 }
   }

	/**
	 * Collects operation names from the parsers. Default parsers at the top level count as
	 * operations, and those nested in a multi parser count as functions, at any depth. The
	 * operations set may be null only where isFunction is true.
	 */
	protected void addSyntaxFunctions(HashSet<String> operations, HashSet<String> functions, ComplexQueryOperationParser[] operationParsers, boolean isFunction)
	{
		for (int i=0; i < operationParsers.length; i++)
		{
			ComplexQueryOperationParser operationParser = operationParsers[i];
			if (operationParser instanceof MultiComplexQueryOperationParser)
			{
				MultiComplexQueryOperationParser multiParser = (MultiComplexQueryOperationParser) operationParser;
				this.addSyntaxFunctions(operations, functions, multiParser.getParsers(), true);
			}else if (operationParser instanceof DefaultComplexQueryOperationParser)
			{
				String op = ((DefaultComplexQueryOperationParser)operationParser).getOperationConstant();
				
				if (isFunction)
				{
					functions.add(op);
				}else if (operations!=null)
				{
					operations.add(op);
				}
			}
				
		}
	}
	
	protected void updateComplexAutoSuggestions(List<InnerComplexQueryState> inners)
	{
		// Finds the first block whose span, ends included, holds the caret. hasFunction covers
		// only the blocks up to and including that one, since the loop stops there.
		int position = this.state.position;
		InnerComplexQueryState currInner = null;
		
		boolean hasFunction = false;
		
		for (int i = 0; i < inners.size(); i++)
		{
			InnerComplexQueryState inner = inners.get(i);
			if (inner.operation!=null && inner.operation.isFunctionGroup())
			{
				hasFunction = true;
			}
			if (position>= inner.queryPosition && position <=inner.queryPosition + inner.query.length())
			{
				currInner = inner;
				
				break;
			}			
		}
		
		if (currInner!=null)
		{
			// The name lists are built once; later changes to the configured groups or to the
			// parsers are not picked up.
			if (complexFunctions == null)
			{
				HashSet<String> functions = new HashSet();
				HashSet<String> operations = new HashSet();
				
				HashSet<String> searchOperations = new HashSet();
				HashSet<String> searchFunctions = new HashSet();
				
				this.addSyntaxFunctions(operations, functions, this.operationParsers, false);
				
				String opsIgnore[] = this.COMPLEX_SEARCH_OPERATIONS_TO_IGNORE_GROUP.split(",");
				for (int i=0; i < opsIgnore.length; i++)
					operations.remove(opsIgnore[i]);
				
				opsIgnore = this.COMPLEX_SEARCH_FUNCTIONS_TO_IGNORE_GROUP.split(",");
				for (int i=0; i < opsIgnore.length; i++)
					functions.remove(opsIgnore[i]);
				
				this.complexFunctions = functions.toArray(new String[functions.size()]);
				if (this.complexFunctions.length>0)
					Arrays.sort(this.complexFunctions);
				
				this.complexOperations = operations.toArray(new String[operations.size()]);
				if (this.complexOperations.length>0)
					Arrays.sort(this.complexOperations);
				
				String funcs[] = this.COMPLEX_SEARCH_OPERATIONS_GROUP.split(",");
				for (int i=0; i < funcs.length; i++)
				{
					searchOperations.add(funcs[i]);
				}
				
				this.complexSearchOperations = searchOperations.toArray(new String[searchOperations.size()]);
				if (this.complexSearchOperations.length>0)
					Arrays.sort(this.complexSearchOperations);
				
				// Search-level functions are all parser functions plus the configured search
				// functions.
				searchFunctions.addAll(functions);
				funcs = this.COMPLEX_SEARCH_FUNCTIONS_GROUP.split(",");
				for (int i=0; i < funcs.length; i++)
				{
					searchFunctions.add(funcs[i]);
				}
				
				this.complexSearchFunctions = searchFunctions.toArray(new String[searchFunctions.size()]);
				if (this.complexSearchFunctions.length>0)
					Arrays.sort(this.complexSearchFunctions);
			}
			
			AutoSuggestionsOperationInfo info = new AutoSuggestionsOperationInfo();
			
			info.setQuery(currInner.query);
			
			info.setStartPosition(currInner.queryPosition);
			info.setSearchPosition(this.state.position);
			
			SearchViewAutocompleteSuggestionsWrapper wrapper = new SearchViewAutocompleteSuggestionsWrapper();
			
			info.setSuggestionsWrapper(wrapper);
			
			info.setPrevSuggestionsWrapper(currInner.wrapper);
			
			
			
			// A plain operation after a function sees the columns the function produced, so its
			// own output set is offered instead of its inputs.
			if (currInner.operation!=null && !currInner.operation.isFunctionGroup() &&  hasFunction)
			{
				//function results made for the columnn names of operation
				info.setInputColumns(currInner.outptuColumns);
			}else
			{
				info.setInputColumns(currInner.inputColumns);	
			}
			
			info.setInputMetaColumns(currInner.metaColumns);
			
			// Before any function, the search-level lists are offered; after one, only names taken
			// from the parsers.
			if (hasFunction)
				info.setFunctions(this.complexFunctions);
			else
			{
				info.setFunctions(this.complexSearchFunctions);
			}
			
			
			if (hasFunction)
				info.setOperations(this.complexOperations);
			else
			{
				info.setOperations(this.complexSearchOperations);
			}
			
			wrapper.setSelectItem(this.isSelectItem());
			
			if (currInner.operation!=null)
			{
				currInner.operation.updateAutoSuggestions(info);
			}else
			{
				// A block with no parsed operation gets suggestions for operation and function
				// names: all of them at the caret when the block is blank, or those matching its
				// text, leading spaces stripped, when the caret is at its end.
				if (currInner.query.trim().length()==0) //no text yet
				{
					info.setStartPosition(info.getSearchPosition());
					info.updateOperations("");
					info.updateFunctions("");
				}else
				if (info.getCurrentPosition() == currInner.query.length())
				{
					int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(currInner.query);
					String filter = currInner.query;
					info.getCurrentPosition();
					
					if (spacePos > 0)
					{
						info.updateCurrentPosition(spacePos);
						filter = filter.substring(spacePos);
						info.setCurrentQuery(filter);
					}
					
					//no functions selected yet
					info.updateOperations(filter);
					
					info.updateFunctions(filter);
					
				}
			}
			
			// Kept so the next call can pass it as the previous wrapper for this block.
			currInner.wrapper = wrapper;
			
			//set by default when complex cycle is finished
			wrapper.setSelectItem(false);
			this.state.complexQuery.setAutoCompleteSuggestions(wrapper.getSuggestionsList());
		}
	}
	
	/**
	 * Everything built from one query: the text, caret and search part, the blocks, and the marks
	 * that lie outside any block.
	 */
	public static class ComplexQueryState
	{
		String query = null;
		
		String searchQuery = null;
		
		AutoCompleteComplexSearchQuery complexQuery = null;
		
		int position = -1;
		
		/**
		 * True once columnNames holds the source columns for searchQuery; this lets the next state
		 * with the same search part reuse them.
		 */
		boolean columnsUpdate = false;
		HashSet<String> columnNames = new HashSet();
		
		List<InnerComplexQueryState> inners = new ArrayList();
		
		List<AutoCompleteSearchQueryMark> marks = new ArrayList();
		List<AutoCompleteSearchQueryMark> errorsMarks = new ArrayList();

		
		public ComplexQueryState()
		{
			
		}
	}
	
	/**
	 * One computation block: its text with leading spaces stripped, the absolute offset of its
	 * first character, its parsed operation (null if none matched), its column sets and its marks.
	 */
	public static class InnerComplexQueryState
	{
		String query = null;
		int queryPosition = 0;
		
		SearchComputationOperation operation = null;
		
		
		Set<String> inputColumns = new HashSet(); //merged inputs as we cannot separate them here
		
		//meta columns not included in inputColumns
		Set<String> metaColumns = new HashSet();
		
		Set<String> outptuColumns = new HashSet();
		
		List<AutoCompleteSearchQueryMark> marks = new ArrayList();
		List<AutoCompleteSearchQueryMark> errorsMarks = new ArrayList();
		
		SearchViewAutocompleteSuggestionsWrapper wrapper = null;
		
		public InnerComplexQueryState()
		{
			
		}
	}
	
	/**
	 * Prints the query with each mark wrapped in tags, then the suggestions. Marks are sorted by
	 * position, and a mark that starts before the end of the previous one is skipped.
	 */
	private static void test(String query, AutoCompleteSearchQueryParser parser, int position) throws Exception
	{
		parser.updateComplexQuery(query, position);
		
		AutoCompleteComplexSearchQuery compleQuery = parser.getComplexQuery();
		 List<AutoCompleteSearchQueryMark> list = compleQuery.getMarks();
		 AutoCompleteSearchQueryMark listArr[]  = list.toArray(new AutoCompleteSearchQueryMark[list.size()]);
		 if (listArr.length > 1)
			 Arrays.sort(listArr); //ascending

		 StringBuffer buffer = new StringBuffer();
		 int index = 0;
		 for (int i=0; i < listArr.length; i++)
		 {
			 AutoCompleteSearchQueryMark autoCompleteSearchQueryMark = listArr[i];

				 if (index <= autoCompleteSearchQueryMark.startPos)
				 {
					 buffer.append(query.substring(index, autoCompleteSearchQueryMark.startPos));
					 if (autoCompleteSearchQueryMark.isError())
					 {
						 buffer.append("<RED error="+autoCompleteSearchQueryMark.error+">");
					 }else
					 {
						 buffer.append("<GREEN>");
					 }
						buffer.append(query.substring(autoCompleteSearchQueryMark.startPos, autoCompleteSearchQueryMark.endPos));
					 if (autoCompleteSearchQueryMark.isError())
					 {
							 buffer.append("</RED>");
					 }else
					 {
							 buffer.append("</GREEN>");
					 }
				 }
				 
			 index = autoCompleteSearchQueryMark.endPos;
		 }
		 
		 if (index < query.length())
		 {
			 buffer.append(query.substring(index, query.length()));
		 }
		 
		 System.out.println("marks = " + buffer.toString());
		 
		 parser.updateAutoSuggestions();
		 
		 List<SearchViewAutocompleteSuggestions> suggestions = parser.getAutoSuggestions();
		 for (int i=0; i < suggestions.size(); i++)
		 {
			 SearchViewAutocompleteSuggestions searchViewAutocompleteSuggestions = suggestions.get(i);
			 System.out.println("auto complete suggestions for " + searchViewAutocompleteSuggestions.getName() + " = " + searchViewAutocompleteSuggestions.getSuggestions() + " , " + searchViewAutocompleteSuggestions.getStartPosition());
		 }
		 
	}
	
	/**
	 * Just a testing method
	 * @param args
	 */
	public static void main(String args[])
	{
		try
		{
			
			// Sample query with a search part and two computation blocks; -1 puts the caret at the
			// end.
			String query = "* in log.iis | count | display  ";
			
			AutoCompleteSearchQueryParser parser = new AutoCompleteSearchQueryParser();
		 
			test(query, parser, -1);
			
		}catch(QueryFilterParseException qe)
		{
			System.out.println("error " + qe.getMessage() + " with query " + qe.getErrorQuery());
			qe.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
			
		// Exits explicitly so no other threads keep the JVM running after the test.
		System.exit(0);
	}

	public boolean isAddSources() {
		return addSources;
	}

	public void setAddSources(boolean addSources) {
		this.addSources = addSources;
	}

	public boolean isSelectItem() {
		return isSelectItem;
	}

	public void setSelectItem(boolean isSelectItem) {
		this.isSelectItem = isSelectItem;
	}

	public boolean isRunSearch() {
		return isRunSearch;
	}

	/**
	 * When true, the search parser refreshes its source cache before each parse and errors are
	 * shown wherever the caret is.
	 */
	public void setRunSearch(boolean isRunSearch) {
		this.isRunSearch = isRunSearch;
	}

	public Set<String> getFilterLogs() {
		return filterLogs;
	}

	public void setFilterLogs(Set<String> filterLogs) {
		this.filterLogs = filterLogs;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
