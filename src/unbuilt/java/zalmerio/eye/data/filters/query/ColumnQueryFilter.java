/*
 * Narrows a nested value filter to a set of columns, which can be given as plain names, names with
 * * and ? wildcards, [regex] patterns, or "ftype." field-type names. updateSources works out which
 * log sources hold any of those columns, either from the column-name cache or by reading each
 * log's record mask, and getSourcesQueries turns that result into a query string for each source.
 * updateFilterColumns maps the names to column indexes of the current mask, and update passes
 * those indexes down to the nested filter, so update must run before records are filtered.
 * isRecordAccepted and getFilterEntriesAsSearchTerm hand their work to the nested filter and apply
 * the != negation. updateQueryFilter rewrites the first column name for a where-converter update
 * and may turn an ext. column into an ext query on the converter.
 */
package zalmerio.eye.data.filters.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;

public class ColumnQueryFilter extends AbstractQueryFilter{
	private static final long serialVersionUID = -7376482147522451284L;
	/**
	 * Trimmed by setColumnNames; entries may carry a "column.", "opt." or "ftype." prefix, be a
	 * [regex], or contain * and ? wildcards.
	 */
	protected String[] columnNames = null;
	/**
	 * Does the actual value matching; most methods here return null or false when it is unset.
	 */
	protected AbstractQueryFilter filter = null;
	/**
	 * Raw column names collected by updateSources when no source matched. Nothing here clears it,
	 * so it grows across calls; getSourcesQueries copies it into each response.
	 */
	protected HashSet ignoreSources = new HashSet();

	public ColumnQueryFilter() {
	}
	
	/**
	 * Takes the nested filter's search term and applies this filter's negation and columns. For op
	 * type 2 a string filter is forced to negated, while any other filter has its flag flipped, so
	 * != over an already negated term becomes positive.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm(){
		SearchTerm result = null;
		if(filter != null){
			result = filter.getFilterEntriesAsSearchTerm();
		}else{
			return null;
		}
		
		if(getOpType() == 2){
			if(filter instanceof StringQueryFilter){
				result.setNot(true);
			}else{
				result.setNot(!result.isNot());
			}
			
		}
		
		result.setColumns(getFilterColumns());
		return result;
	}
	
	@Override
	public List<AbstractFilter> getMarkFilters() {
		if(filter != null){
			return filter.getMarkFilters();
		}
		return null;
	}
	
	@Override
	@JsonIgnore
	public List<AbstractQueryFilter> getQueryFilters() {
		// The superclass list is extended in place, so it must be a modifiable list.
		List<AbstractQueryFilter> result = super.getQueryFilters();
		if(filter != null){
			List<AbstractQueryFilter> filterResult = filter.getQueryFilters();
			if(filterResult != null){
				result.addAll(filterResult);
			}
		}
		return result;
	}
	
	/**
	 * Candidate sources from updateSources are narrowed to the requested members, and the nested
	 * filter is asked using a request limited to them. A response from the nested filter wins,
	 * with this filter's ignored names added; otherwise a response is built here in which each
	 * source gets "names<op>inner".
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		List sources = updateSources(request);
        HashSet set = new HashSet();
        if (sources != null) {
            set.addAll(sources);
        }
        // An empty member set means no restriction, so the intersection is skipped.
        if (request.getMembers().size() > 0) {
            set.retainAll(request.getMembers());
        }
        // The request is cloned so that replacing its members does not change the caller's
        // request.
        request = (QueryFilterSourcesRequest)request.clone();
        request.setMembers(set);
        if (this.filter != null) {
            QueryFilterSourcesResponse res = this.filter.getSourcesQueries(request);
            if (res != null) {
                res.addIgnoreSources(this.ignoreSources);
                return res;
            }

            res = new QueryFilterSourcesResponse();
            res.addIgnoreSources(this.ignoreSources);


            res.setHasOptFilter(this.isOpt);
            // isOpt is set by updateSources when a source was kept only because of an optional
            // column; no per-source query is built then.
            if (this.isOpt) {
                return null;
            }
            if (sources != null) {

                // Example: names {"opt.status","level"}, op type 1 and a nested filter printing as
                // error give "status,level=error"; "opt." is removed wherever it occurs in a name.
                String query = this.filter.toString();
                StringBuffer queryBuffer = new StringBuffer();
                for(int i = 0;i < this.columnNames.length;i++){
                    String name = this.columnNames[i].replace("opt.", "");
                    if(queryBuffer.length() > 0){
                        queryBuffer.append(",");
                    }
                    queryBuffer.append(name);
                }
                queryBuffer.append(getOperationSign());
                queryBuffer.append(query);
                query = queryBuffer.toString();
                
                for (int i = 0; i < sources.size(); i++) {
                    String id = (String) sources.get(i);
                    res.addSource(id, query);
                }
            }

            return res;
        }
        return null;
	}
	
	/**
	 * Returns the ids of sources that have any requested column. An id is added once per matching
	 * column, so it can repeat. Side effects: it may set isOpt and may add to ignoreSources.
	 */
	protected List updateSources(QueryFilterSourcesRequest request){
		Set filterMembers = request.getMembers();
		ArrayList sources = new ArrayList();
		ArrayList<String> optionalCols=new ArrayList<String>(); //list of columnNames values that contain opt.
		if(columnNames != null){
			HashSet<String> set = new HashSet<String>();
			List patterns = new ArrayList();
			boolean checkFieldTypes = false;
			for(int i = 0;i < columnNames.length;i++){
				String columnName = columnNames[i];
				// Strips the 7-character "column." prefix.
				if(columnName.startsWith("column.")){
					columnName = columnName.substring(7);
				}
				// One "ftype." name is enough to make the code below test every column's field
				// types as well.
				if(columnName.startsWith("ftype.")){
					checkFieldTypes = true;
				}
				// A bracketed name is used as a raw regex with its case kept; the length check
				// leaves out "[]". Example: "[lev.*]" compiles to "lev.*".
				if(columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]")){
					columnName = columnName.substring(1, columnName.length() - 1);
					try{
						Pattern pat = Pattern.compile(columnName); 
						patterns.add(pat);
					}catch(Exception e){
						log.error("Failed to compile pattern column name " +columnName,e);
					}
				}else{
					
					// Plain names are stored lowercased, to compare with lowercased mask column
					// names.
					columnName = columnName.toLowerCase();
					if(columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0){
						// if has no symbols like * ? then it is plain string;
						// restore escaped parentheses to the original value
						columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1");
						// Stored with every "opt." removed, e.g. "a.opt.b" is stored as "a.b" and
						// also listed as optional.
						if(columnName.toLowerCase().contains(".opt.")){
							optionalCols.add(columnName);
						}
						set.add(columnName.replace("opt.", ""));
					}else{
						// After escaping regex characters, an escaped \* becomes .* and an escaped
						// \? becomes .?, so "lev*" fully matches "level".
						columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
						columnName = columnName.replaceAll("\\\\([\\*\\?])",".$1");
						try{
							Pattern pat = Pattern.compile(columnName); 
							patterns.add(pat);
						}catch(Exception e){
							log.error("Failed to compile pattern column name " +columnName,e);
						}
					}
				}
			}
			// Requested ids are resolved through SiteManagment, and unknown ids are dropped; with
			// no request, all log browsers for the user are used. A failure is logged and leaves
			// members null, so no source is found.
			ModuleMember[] members = null;
			SiteManagment mgt = SiteManagment.getInstance();
			try{
				if(filterMembers != null && !filterMembers.isEmpty()){
				    ArrayList list = new ArrayList();
				    for(Iterator iterator = filterMembers.iterator();iterator.hasNext();){
				    	String memberId = (String)iterator.next();
				    	ModuleMember member = mgt.getModuleMember(memberId);
				    	if(member !=null){
				    	  list.add(member);
				    	}
				    }
					members = (ModuleMember[])list.toArray(new ModuleMember[list.size()]);
				}else{
					members = mgt.getAllLogBrowsersIds(userContext, false);
				}
			}catch(Exception e){
				log.error("Failed to get all log ids",e);
			}
			if(members!=null && members.length > 0){
				// {columnName: logId list}
				LogColumnNamesCache logColumnNamesCache = LogColumnNamesCache.getIntsance();
				// do not use cache for patterns
				if(logColumnNamesCache.isEnabled() && patterns.size() == 0){
					// Cache path: the union of log ids for each plain name, kept only where the id
					// is among the members. "ftype." names are looked up here as if they were
					// plain column names.
					HashSet<String> memberIds = new HashSet<String>();
					for(int i = 0;i < members.length;i++){
						memberIds.add(members[i].getId());
					}
					
					for (Iterator it = set.iterator(); it.hasNext();) {
						String columnName = (String) it.next();
						HashSet<String> logIds = logColumnNamesCache.getLogIdsByColumnName(columnName);
						if(logIds != null){
							sources.addAll(logIds);
						}
					}
					
					sources.retainAll(memberIds);
				}else{
					// Pattern path, or cache disabled: each member's own mask columns are
					// inspected.
					for(int i = 0;i < members.length;i++){

						if (!members[i].isUseIndexing() || (members[i].getLogType()!=null && members[i].getLogType().equals("MergeLog"))) {
							// skip non-indexed logs and merge logs
							continue;
						}
						
						ModuleMember member = members[i];
						String id = member.getId();
						if(filterMembers != null && filterMembers.size() > 0 && !filterMembers.contains(id)){
							continue;
						}
						RecordMask mask = null;
						CustomizationManager custom = null;
						boolean checkForAuditColumns = false;
						try{
							// Uses the lighter manager's mask and customization when both exist.
							// Otherwise a full manager is fetched and disposed once its mask and
							// customization have been read.
							LogBrowsingManager basicLbm = SiteManagment.getInstance().getLogBrowserManager(id, true, true, false);
							if(basicLbm != null && basicLbm.getRecordMask() != null && basicLbm.getCustomizationManager() != null){
								mask = basicLbm.getRecordMask();
								custom = basicLbm.getCustomizationManager();
								if(basicLbm.getSourceTypes() != null && basicLbm.getSourceTypes().contains(MaskColumn.AUDIT_CATEGORY)){
									checkForAuditColumns = true;
								}
								
							}else{
								LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id, false, true, true);
								if(lbm != null){
									mask = lbm.getRecordMask();
									custom = lbm.getCustomizationManager();
									if(lbm.getSourceTypes() != null && lbm.getSourceTypes().contains("audit")){
										checkForAuditColumns = true;
									}
									lbm.dispose();
								}
							}
							if(mask != null){
							
							MaskColumn[] columns = mask.getMaskColumns();
							// When the customization shows fewer visible columns than the mask,
							// only those customized columns are tested; slots whose index is -1
							// stay null and are skipped below.
							if(custom != null && custom.getTotalVisibleCols(checkForAuditColumns) < columns.length){
								columns = new MaskColumn[custom.getTotalVisibleCols(checkForAuditColumns)];
								for(int j = 0;j < columns.length;j++){
									int index = custom.getIndexFromCustomizedCol(j);
									if(index != -1 || (index >= 0 && basicLbm != null && basicLbm.getRecordMask() != null && basicLbm.getRecordMask().getMaskColumn(index)!=null && !basicLbm.getRecordMask().getMaskColumn(index).isVisible())){
										columns[j] = mask.getMaskColumn(index);
									}
								}
							}
							
							// A column adds the source when its lowercased name is in the plain
							// set or fully matches a pattern. With ftype names, each of its field
							// types is also tested as "ftype.<type>".
							for(int j = 0 ;j < columns.length;j++){
								if(columns[j] != null){
									String colName = columns[j].getName().toLowerCase();
									if(!set.contains(colName)){
										for(int t = 0; t< patterns.size(); t++){
											Pattern pat = (Pattern)patterns.get(t);
											if(pat.matcher(colName).matches()){
												sources.add(id);
												break;
											}
										}
									}else{
										sources.add(id);
									}
									if(checkFieldTypes) {
										String[] fieldTypes = columns[j].getFieldTypesList();
										if(fieldTypes != null && fieldTypes.length >0){
											for(int k = 0;k < fieldTypes.length;k++){
												colName = "ftype." +fieldTypes[k];
												colName = colName.toLowerCase();
												if(!set.contains(colName)){
													for(int t = 0; t< patterns.size(); t++){
														Pattern pat = (Pattern)patterns.get(t);
														if(pat.matcher(colName).matches()){
															sources.add(id);
															break;
														}
													}
												}else{
													sources.add(id);
												}
											}
										}
									}
								}
							}
							}
						}catch(Exception e){
						}
						
						
						if(!sources.contains(id)){
							// in this case we suggest that this sourceId is added automatically because it is optional
							if(optionalCols.size()>0){  //check for columns names that contain optional col=> ...opt...
							  sources.add(id);
							  isOpt = true;//  => the ColumnQueryFilter has optional filters,like status.opt
							}
						}
					}
                }
			}
            // An empty result marks the names for ignoring unless ignoreEmptyColumns is set.
            boolean shuoldAddToIgnoreSources = sources.isEmpty() && !ignoreEmptyColumns;
            QueryFilterSourcesInfo queryFilterSourcesInfo = request.getQueryFilterSourcesInfo();
            // For a saved search with ids, an empty result gets another try: each plain name is
            // looked for as a substring of each saved search's columns, and a hit adds that saved
            // search id as a source. Any name with no hit turns ignoring back on.
            if (sources.isEmpty() && queryFilterSourcesInfo != null && queryFilterSourcesInfo.isSavedSearch() && CollectionUtils.isNotEmpty(queryFilterSourcesInfo.getSavedSearchIds())) {
                shuoldAddToIgnoreSources = false;
                // iterate over all plain column names
                for (String columns : set) {
                    Set<String> savedSearchIds = queryFilterSourcesInfo.getSavedSearchIds();
                    boolean found = false;
                    for (String savedSearchId : savedSearchIds) {
                        Set<String> savedSearchIdAsSet = Set.of(savedSearchId);
                        Set<String> savedSearchColumns = SavedSearchCoreHelper.getSavedSearchColumns(savedSearchIdAsSet, userContext);
                        for (String savedSearchColumn : savedSearchColumns) {
                            if (savedSearchColumn.contains(columns)) {
                                sources.add(savedSearchId);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) shuoldAddToIgnoreSources = true;
                }
            }
            // Adds each raw name that is not itself an entry of optionalCols.
            if (shuoldAddToIgnoreSources) {
                for (int i = 0; i < columnNames.length; i++)
                    if(!optionalCols.contains(columnNames[i]))
                        ignoreSources.add(columnNames[i]); //optional column names are not ignored
            }
		}
		return sources;
	}
	
	/**
	 * Recomputes the column indexes against the current mask, then gives them to the nested filter
	 * and updates it.
	 */
	public void update() {
		// `updateFilterColumns` must be called before
		// any filtration, because everything depends on filterColumns
		updateFilterColumns();
		if(filter != null){
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	/**
	 * Turns columnNames into indexes of this.mask's columns. It does nothing when mask or
	 * columnNames is null, leaving filterColumns as it was. Unlike updateSources, "column." and
	 * "opt." are stripped only as leading prefixes and only from plain names. Example: columns
	 * [time, level, message] with names {"Level","mess*"} give {1,2}.
	 */
	protected void updateFilterColumns() {
		if (this.mask != null && this.columnNames != null) {
			HashSet set = new HashSet();
			List patterns = new ArrayList();
			boolean checkFieldTypes = false;
			for (int i = 0; i < this.columnNames.length; i++) {
				String columnName = this.columnNames[i];
				if (columnName.startsWith("ftype.")) {
					checkFieldTypes = true;
				}
				if (columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]")) {
					columnName = columnName.substring(1, columnName.length() - 1);
					try {
						Pattern pat = Pattern.compile(columnName);
						patterns.add(pat);
					} catch (Exception e) {
						log.error("Failed to compile pattern column name " + columnName, e);
					}
				} else {
					columnName = columnName.toLowerCase();
					if (columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0) {
						if (columnName.startsWith("column.")) {
							columnName = columnName.substring(7);
						} else if (columnName.startsWith("opt.")) {
							columnName = columnName.substring(4);
						}
						columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1");
						set.add(columnName);
					} else {
						columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
						columnName = columnName.replaceAll("\\\\([\\*\\?])", ".$1");
						try {
							Pattern pat = Pattern.compile(columnName);
							patterns.add(pat);
						} catch (Exception e) {
							log.error("Failed to compile pattern column name " + columnName, e);
						}
					}
				}
			}
			// Indexes follow mask order. A name or pattern match adds a column once, but when
			// several of its field types match, that column is listed again for each one.
			MaskColumn[] columns = this.mask.getMaskColumns();
			ArrayList list = new ArrayList();
			if (columns != null) {
				for (int i = 0; i < columns.length; i++) {
					MaskColumn maskColumn = columns[i];
					String colName = maskColumn.getName().toLowerCase();
					boolean found = false;
					if(!set.contains(colName)){
						for(int t = 0; t< patterns.size(); t++){
							Pattern pat = (Pattern)patterns.get(t);
							if(pat.matcher(colName).matches()){
								list.add(Integer.valueOf(i));
								found = true;
								break;
							}
						}
					}else{
						list.add(Integer.valueOf(i));
						found = true;
					}
					if(!found && checkFieldTypes) {
						String[] fieldTypes = maskColumn.getFieldTypesList();
						if(fieldTypes != null && fieldTypes.length >0){
							for(int k = 0;k < fieldTypes.length;k++){
								colName = "ftype." +fieldTypes[k];
								colName = colName.toLowerCase();
								if(!set.contains(colName)){
									for(int t = 0; t< patterns.size(); t++){
										Pattern pat = (Pattern)patterns.get(t);
										if(pat.matcher(colName).matches()){
											list.add(Integer.valueOf(i));
											found = true;
											break;
										}
									}
								}else{
									list.add(Integer.valueOf(i));
									found = true;
								}
							}
						}
					}
				}
			}
			// Copies the boxed indexes into the primitive array the nested filter receives.
			this.filterColumns = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Integer integer = (Integer) list.get(i);
				this.filterColumns[i] = integer.intValue();
			}
		}
	}
	
	/**
	 * Renders "(names<op>inner)", or just "*" for an optional filter. Example: {"level"}, op type
	 * 2 and a nested filter printing as debug give "(level!=debug)"; updateQueryFilter strips
	 * these parentheses.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		if (this.isOpt){
			buffer.append("*");
		} else {
			buffer.append("(");
			if (this.columnNames != null) {
				for (int i = 0; i < this.columnNames.length; i++) {
					if (i > 0) {
						buffer.append(",");
					}
					buffer.append(this.columnNames[i]);
				}
			}
			buffer.append(getOperationSign());
			if (this.filter != null) {
				buffer.append(this.filter.toString());
			}
			buffer.append(")");
		}
		return buffer.toString();

	}
	
	/**
	 * Maps op type codes to operator text. Any other code, 3 included, renders as " CONTAINS ".
	 */
	public String getOperationSign(){
		if(getOpType() == 1){
			return "=";
		}
		if(getOpType() == 2){
			return "!=";
		}
		if(getOpType() == 4){
			return "<";
		}
		if(getOpType() == 5){
			return "<=";
		}
		if(getOpType() == 6){
			return ">";
		}
		if(getOpType() == 7){
			return ">=";
		}
		if(getOpType() == 8){
			return " BETWEEN ";
		}
		return " CONTAINS ";
	}
	
	/**
	 * With no nested filter nothing is accepted. Op type 2 inverts the nested result, and every
	 * other op type passes it through.
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		boolean negate = getOpType() == 2;

		return  this.filter==null ? false :
				negate ? !this.filter.isRecordAccepted(rec) : this.filter.isRecordAccepted(rec);
	}
	
	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Trims the given array in place, so the caller's array is changed and is then held by this
	 * filter.
	 */
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
		if(columnNames != null){
			for(int i = 0;i < columnNames.length;i++){
				columnNames[i] = columnNames[i].trim();
			}
		}
	}

	/**
	 * The nested filter is cloned so that the copy's filter can be rewritten, as updateQueryFilter
	 * does, apart from this one.
	 */
	public Object clone() throws CloneNotSupportedException {
		ColumnQueryFilter result = null;
		result = (ColumnQueryFilter) super.clone();
		if (this.filter != null) {
			result.filter = (AbstractQueryFilter) this.filter.clone();
		}
		return result;
	}
		
    @Override
    public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
        // Only a performed update with action type 7 is handled here, and it is cast to
        // WhereConverterUpdateQueryFilter; everything else goes to the superclass. The first
        // column name is mapped to a real name through the converter's lowercased name map, then
        // to its canonical ext. name through extMap.
        if (doUpdate && updateQuery != null && updateQuery.getActionType() == 7) {
            HashMap<String, String> extMap = getExtMap();

            WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
            String realColName = null;
            if (this.columnNames != null && this.columnNames[0] != null) {
                realColName = (String) whereConverterUpdateQueryFilter.getNamesToRealNames().get(this.columnNames[0].toLowerCase());

                if (realColName != null) {
                    // This marker value removes the filter from the converted query by returning
                    // null.
                    if ("XPLG_DO_NOT_USE_IN_DRILL_DOWN".equals(realColName)) {
                        return null;
                    }
                    String parsedColName = extMap.get(realColName);
                    if (parsedColName != null) {
                        realColName = parsedColName;
                    }
                } else {
                    String parsedColName = extMap.get(this.columnNames[0]);
                    if (parsedColName != null) {
                        realColName = parsedColName;
                    } else {
                        realColName = this.columnNames[0];
                    }
                }
            }
            if (realColName == null) {
                return null;
            }
            // An ext. name does not stay a filter. Only a known ext field is turned into an ext
            // query set on the converter, and null is returned either way.
            if (realColName.startsWith("ext.")) {
                if (!SearchViewHelper.isExtField(realColName)) {
                    return null;
                }
                String originColName = realColName.substring(4);

                String value = this.filter.query;

                // The negation of this filter and of the converter combine as an exclusive or for
                // = and !=. A negated match survives only for the value "null", which becomes "*".
                // Example: ext.server != null in a query that is not negated gives the ext query
                // "server.*".
                boolean shouldNegate = (this.getOpType() == 2 && !whereConverterUpdateQueryFilter.isNot())
                    || (this.getOpType() == 1 && whereConverterUpdateQueryFilter.isNot());
                if (shouldNegate) { //ext.column = value and query NOT ext.column = 'val'
                    if ("null".equalsIgnoreCase(value)) {
                        value = "*";
                    } else {
                        return null;
                    }
                } else {
                    if (whereConverterUpdateQueryFilter.isNot()) {
                        return null;
                    }
                    // Contains wraps the value in wildcards, e.g. ext.app contains web maps to
                    // ext.apptag and gives "apptag.*web*". Other operators besides = and != drop
                    // the filter.
                    if (this.getOpType() == 3) {
                        value = "*" + value + "*";
                    } else if (!(this.getOpType() == 1 || this.getOpType() == 2)) {
                        return null;
                    }
                }
                // A plain "null" value with no negation sets no ext query.
                if (!"null".equalsIgnoreCase(value)) {
                    String extColumn = originColName + "." + value;
                    whereConverterUpdateQueryFilter.setExtQuery(extColumn);
                }
                return null;
            } else if (realColName.equals("XPLG_NO_COLUMN")) {
                // The no-column marker goes to the superclass with doUpdate forced to true.
                return super.updateQueryFilter(updateQuery, true);
            }
            if (this.filter != null) {
                // The nested filter is converted without doUpdate, the first column is renamed,
                // and query is rebuilt from toString, e.g. "(host=web1)" becomes "host=web1".
                this.filter = this.filter.updateQueryFilter(updateQuery, false);
                this.columnNames[0] = realColName;
                this.query = this.toString();
                if (this.query.startsWith("(") && query.endsWith(")")) { //`this.toString()` returns string wrapped in parentheses
                    this.query = this.query.substring(1, query.length() - 1);
                }
                return this;
            } else {
                return null;
            }
        }
        return super.updateQueryFilter(updateQuery, doUpdate);
    }

    // alias ext. column names mapped to their default ext. column name
    protected static final HashMap<String, String> extMap = new HashMap<String, String>();

    static {
        // Several aliases collapse to one canonical name; for example ext.host and ext.server both
        // map to ext.server. Keys are lowercase, including "ext.log name" with its space, so a
        // lookup with other casing misses.
        String appTagDefault = "ext.apptag";
        String serverDefault = "ext.server";
        String logTypeDefault = "ext.logtype";
        String systemDefault = "ext.system";
        String logDefault = "ext.log";
        extMap.put("ext.app", appTagDefault);
        extMap.put("ext.application", appTagDefault);
        extMap.put("ext.applications", appTagDefault);
        extMap.put("ext.apptag", appTagDefault);
        extMap.put("ext.apps", appTagDefault);
        extMap.put("ext.server", serverDefault);
        extMap.put("ext.host", serverDefault);
        extMap.put("ext.logtypes", logTypeDefault);
        extMap.put("ext.logtype", logTypeDefault);
        extMap.put("ext.systems", systemDefault);
        extMap.put("ext.system", systemDefault);
        extMap.put("ext.log", logDefault);
        extMap.put("ext.log name", logDefault);
    }

    /**
     * Returns the shared static map itself, so changes made through it affect every instance.
     */
    public static HashMap<String, String> getExtMap() {
        return extMap;
    }
}
