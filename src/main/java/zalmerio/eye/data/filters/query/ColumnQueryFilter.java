/*
 * Wraps an inner query filter with a list of column specifiers and a comparison operator, so that
 * a condition such as "user,host=bob" applies only to the matching columns. Specifiers can be
 * plain names, names with a "column." or "opt." prefix, "ftype." field-type names, bracketed
 * regular expressions or names with * or ? wildcards. updateFilterColumns resolves them against
 * this filter's mask into column indexes, and update() passes those indexes to the inner filter.
 * updateSources resolves them across log members, and getSourcesQueries uses that result to build
 * per-source query strings. Record acceptance and search terms come from the inner filter and are
 * negated for the "!=" operator.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;

public class ColumnQueryFilter extends AbstractQueryFilter
{
	private static final long serialVersionUID = -7376482147522451284L;

	/**
	 * Column specifiers, trimmed by setColumnNames; while this is null, updateSources and
	 * updateFilterColumns resolve nothing and toString prints no names.
	 */
	protected String[] columnNames = null;

	/**
	 * Holds the compared value; getMarkFilters, getFilterEntriesAsSearchTerm, getSourcesQueries
	 * and isRecordAccepted fall back to null or false when it is null.
	 */
	protected AbstractQueryFilter filter = null;
	
	/**
	 * Filled by updateSources with the non-optional specifiers when no source matched, then merged
	 * into every sources response built here.
	 */
	protected HashSet ignoreSources = new HashSet();

	public ColumnQueryFilter()
	{
	}

	public SearchTerm getFilterEntriesAsSearchTerm() 
	{
		SearchTerm result = null;
		if (filter != null)
		{
			result = filter.getFilterEntriesAsSearchTerm();
			// Op type 2 is "!=" in getOperationSign. A string inner filter is forced to a negated
			// term, while any other inner filter has its own flag flipped, so a double negative
			// turns positive.
			if (getOpType() == 2)
			{
				if (filter instanceof StringQueryFilter)
					result.setNot(true);
				else
					result.setNot(!result.isNot());
			}
			// Restricts the term to the indexes resolved by updateFilterColumns.
			result.setColumns(getFilterColumns());
		}
		return result;
	}
	public List getMarkFilters()
	{
		if (filter != null)
			return filter.getMarkFilters();
		return null;
	}
	
	public List getQueryFilters()
	{
		List result = super.getQueryFilters();
		List filterResult = filter.getQueryFilters();
		if (filterResult != null)
			result.addAll(filterResult);
		return result;
	}

	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception
	{
		// Sources are the members holding any requested column; when the request names members,
		// only those are kept, and the set drops repeated ids.
		List sources = updateSources(request.getMembers());
		HashSet set = new HashSet();
		if (sources != null)
			set.addAll(sources);
		if (request.getMembers().size() > 0)
			set.retainAll(request.getMembers());
		
		// The narrowed member set is put on a clone, not on the request object passed in.
		request = (QueryFilterSourcesRequest)request.clone();
		request.setMembers(set);
		if (filter != null)
		{
			// An inner filter that builds its own source queries wins, with this filter's ignored
			// columns merged into its response.
			QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
			if (res != null)
			{
				res.addIgnoreSources(ignoreSources);
				return res;
			}
			QueryFilterSourcesResponse response = new QueryFilterSourcesResponse();
			response.addIgnoreSources(ignoreSources);
			response.setHasOptFilter(isOpt);
			// isOpt is set by updateSources when a member was kept only because of an optional
			// column; the response just built is then dropped and null returned.
			if (isOpt)
				return null;
			if (sources != null)
			{
				String query = filter.toString();
				StringBuffer queryBuffer = new StringBuffer();
				// Builds "names<op><inner text>" with "opt." removed from each name, e.g. columns
				// {"opt.user","host"}, op 1 and inner text "bob" give "user,host=bob".
				for (int i=0;i<columnNames.length;i++)
				{
					String name = columnNames[i].replace("opt.", "");
					if (queryBuffer.length() > 0)
                        queryBuffer.append(",");
                    queryBuffer.append(name);
				}
				queryBuffer.append(getOperationSign());
				queryBuffer.append(query);
				query = queryBuffer.toString();
				// Every resolved source gets the same query text.
				for (int i=0;i<sources.size();i++)
				{
					String id = (String)sources.get(i);
					response.addSource(id, query);
				}
			}
			return response;
		} 
		return null;
	}
	
	/**
	 * Returns ids of indexed members whose columns match columnNames. An id is added once per
	 * matching column, so repeats occur and getSourcesQueries collapses them. Exact names go into
	 * a set, and patterns go into a list.
	 */
	protected List updateSources(Set filterMembers) 
	{
		ArrayList sources = new ArrayList();
		ArrayList<String> optionalCols = new ArrayList<String>();
		if (columnNames != null)
		{
			HashSet<String> set = new HashSet<String>();
			List patterns = new ArrayList();
			boolean checkFieldTypes = false;
			for (int i=0;i<columnNames.length;i++)
			{
				String columnName = columnNames[i];
				{
					// Drops a 7-character "column." prefix; any "ftype." name makes each column's
					// field types be matched as well.
					if (columnName.startsWith("column."))
						columnName = columnName.substring(7);
					if (columnName.startsWith("ftype."))
						checkFieldTypes = true;
					// A bracketed name such as "[usr.*]" is compiled as written, with no
					// lowercasing; the length check leaves "[]" as a plain name, and a bad pattern
					// is logged and skipped.
					if (columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]"))
					{
						columnName = columnName.substring(1,columnName.length()-1);
						try
						{
							Pattern pat = Pattern.compile(columnName);
							patterns.add(pat);
						}catch (Exception e)
						{
							log.error("Failed to compile pattern column name " + columnName, e);
						}
					}
					else
					{
						columnName = columnName.toLowerCase();
						// A plain name loses backslashes before parentheses, so "size\(kb\)"
						// becomes "size(kb)".
						if (columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0)
						{
							columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1");
							// A name containing ".opt." is recorded as optional, and "opt." is
							// removed before the name enters the exact set.
							if (columnName.toLowerCase().contains(".opt."))
								optionalCols.add(columnName);
							set.add(columnName.replace("opt.", ""));
						}
						else
						{
							// After updateRegExpSpecialChars, a backslash before * or ? is
							// replaced by a dot, so "err\*" becomes "err.*".
							columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
							columnName = columnName.replaceAll("\\\\([\\*\\?])", ".$1");
							try
							{
								Pattern pat = Pattern.compile(columnName);
								patterns.add(pat);
							}catch (Exception e)
							{
								log.error("Failed to compile pattern column name " + columnName, e);
							}
						}
					}
				}
			}
			ModuleMember[] members = null;
			SiteManagment mgt = SiteManagment.getInstance();
			try
			{
				// With no member filter every log browser is a candidate; otherwise ids that
				// resolve to no module member are dropped.
				if (filterMembers == null || filterMembers.isEmpty())
					members = mgt.getAllLogBrowsersIds(userContext, false);
				else
				{
					ArrayList list = new ArrayList();
					for (Iterator iterator=filterMembers.iterator();iterator.hasNext();)
					{
						String memberId = (String)iterator.next();
						ModuleMember member = mgt.getModuleMember(memberId);
						if (member != null)
							list.add(member);
					}
					members = (ModuleMember[])list.toArray(new ModuleMember[list.size()]);
				}
			} catch (Exception e)
			{
				// On failure members stays null and no source is found, which can then mark the
				// specifiers as ignored.
				log.error("Failed to get all log ids", e);
			}
			if (members != null && members.length > 0)
			{
				LogColumnNamesCache logColumnNamesCache = LogColumnNamesCache.getIntsance(); 
				// The column-name cache serves only exact names, so it is used only when there are
				// no patterns, and its ids are then cut down to the candidate members.
				if (logColumnNamesCache.isEnabled() && patterns.size() == 0)
				{
					HashSet<String> memberIds = new HashSet<String>(); 
					for (int i=0;i<members.length;i++)
						memberIds.add(members[i].getId());
					Iterator it = set.iterator();
					while (it.hasNext())
					{
						String columnName = (String)it.next();
						HashSet<String> logIds = logColumnNamesCache.getLogIdsByColumnName(columnName);
						if (logIds != null)
							sources.addAll(logIds);
					}
					sources.retainAll(memberIds);
				}
				else
				{
					for (int i=0;i<members.length;i++)
					{
						// Members without indexing and merge logs are never sources.
						if (!members[i].isUseIndexing() || (members[i].getLogType() != null && members[i].getLogType().equals("MergeLog")))
							continue;
						ModuleMember member = members[i];
						String id = member.getId();
						if (filterMembers == null || filterMembers.size() <= 0 || filterMembers.contains(id))
						{
							RecordMask mask = null;
							CustomizationManager custom = null;
							boolean checkForAuditColumns = false;
							try
							{
								// The light manager is tried first; if it lacks a mask or
								// customization, a fuller manager is loaded, read, and disposed.
								LogBrowsingManager basicLbm = SiteManagment.getInstance().getLogBrowserManager(id, true, true, false);
								if (basicLbm == null || basicLbm.getRecordMask() == null || basicLbm.getCustomizationManager() == null)
								{
									LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id, false, true, true);
									if (lbm != null)
									{
										mask = lbm.getRecordMask();
										custom = lbm.getCustomizationManager();
										if (lbm.getSourceTypes() != null && lbm.getSourceTypes().contains("audit"))
											checkForAuditColumns = true;
										lbm.dispose();
									}
								}
								else
								{
									mask = basicLbm.getRecordMask();
									custom = basicLbm.getCustomizationManager();
									if (basicLbm.getSourceTypes() != null && basicLbm.getSourceTypes().contains(MaskColumn.AUDIT_CATEGORY))
										checkForAuditColumns = true;
								}
								
								if (mask != null)
								{
									MaskColumn[] columns = mask.getMaskColumns();
									// When customization shows fewer columns than the mask, only
									// the customized positions are matched; positions whose
									// condition fails stay null and are skipped.
									if (custom != null && custom.getTotalVisibleCols(checkForAuditColumns) < columns.length)
									{
										columns = new MaskColumn[custom.getTotalVisibleCols(checkForAuditColumns)];
										for (int j=0;j<columns.length;j++)
										{
											int index = custom.getIndexFromCustomizedCol(j); 
											if (index != -1 || (basicLbm != null && basicLbm.getRecordMask() != null
													&& basicLbm.getRecordMask().getMaskColumn(index) != null 
													&& !basicLbm.getRecordMask().getMaskColumn(index).isVisible()))
												columns[j] = mask.getMaskColumn(index);
										}
									
									}
									for (int j=0;j<columns.length;j++)
									{
										if (columns[j] != null)
										{
											{
												String colName = columns[j].getName().toLowerCase();
												// A column counts if its lowercase name is in the
												// exact set or fully matches some pattern.
												if (!set.contains(colName))
												{
													for (int t=0;t<patterns.size();t++)
													{
														Pattern pat = (Pattern)patterns.get(t);
														if (pat.matcher(colName).matches())
														{
															sources.add(id);
															break;
														}
													}
												}
												else
													sources.add(id);
												// With ftype specifiers, each field type is tried as
												// "ftype.<type>" in the same way.
												if (checkFieldTypes)
												{
													String[] fieldTypes = columns[j].getFieldTypesList();
													if (fieldTypes != null && fieldTypes.length > 0)
													{
														for (int k=0;k<fieldTypes.length;k++)
														{
															colName = "ftype."+fieldTypes[k];
															colName = colName.toLowerCase();
															if (!set.contains(colName))
															{
																for (int t=0;t<patterns.size();t++)
																{
																	Pattern pat = (Pattern)patterns.get(t);
																	if (pat.matcher(colName).matches())
																	{
																		sources.add(id);
																		break;
																	}
																}
															}
															else
																sources.add(id);
														}
													}
												}
											}
										}
									}
								}
							}
							catch (Exception e)
							{
								// logs that cannot be loaded are skipped
							}
							// When optional columns were given, a member with no match is still
							// kept and isOpt is set, which makes toString print "*" and
							// getSourcesQueries return null.
							if (!sources.contains(id) && optionalCols.size() > 0)
							{
								sources.add(id);
								isOpt = true;
							}
						}
					}
				}
			}
			// Unless ignoreEmptyColumns is set, an empty result records every specifier not in
			// optionalCols as ignored.
			if (sources.isEmpty() && !ignoreEmptyColumns)
			{
				for (int i=0;i<columnNames.length;i++)
				{
					if (!optionalCols.contains(columnNames[i]))
						ignoreSources.add(columnNames[i]);
				}
			}
		}
		return sources;
	}

	/**
	 * Indexes are resolved first so that the inner filter gets them before its own update.
	 */
	public void update() 
	{	updateFilterColumns();
		if (filter != null)
		{
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}
	/**
	 * Parses names as updateSources does, but matches them against this filter's mask and stores
	 * the matching column indexes in mask order. Without a mask or names, filterColumns keeps its
	 * previous value.
	 */
	protected void updateFilterColumns()
	{
		if (mask != null && columnNames != null)
		{
			HashSet set = new HashSet();
			List patterns = new ArrayList();
			boolean checkFieldTypes = false;
			for (int i=0;i<columnNames.length;i++)
			{
				String columnName = columnNames[i];
				if (columnName.startsWith("ftype."))
					checkFieldTypes = true;
					
				if (columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]"))
				{
					columnName = columnName.substring(1,columnName.length()-1);
					try
					{
						Pattern pat = Pattern.compile(columnName);
						patterns.add(pat);
					}catch (Exception e)
					{
						log.error("Failed to compile pattern column name " + columnName, e);
					}
				}
				else
				{
					columnName = columnName.toLowerCase();
					if (columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0)
					{
						
						// Here "column." or a leading "opt." is stripped only from plain names.
						if (columnName.startsWith("column."))
							columnName = columnName.substring(7);
						else if (columnName.startsWith("opt."))
							columnName = columnName.substring(4);
						columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1");
						set.add(columnName);
					}
					else
					{
						columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
						columnName = columnName.replaceAll("\\\\([\\*\\?])", ".$1");
						try
						{
							Pattern pat = Pattern.compile(columnName);
							patterns.add(pat);
						}catch (Exception e)
						{
							log.error("Failed to compile pattern column name " + columnName, e);
						}
					}
				}
			}
			MaskColumn[] columns = mask.getMaskColumns();
			ArrayList list = new ArrayList();
			if (columns != null)
			{
				for (int i=0;i<columns.length;i++)
				{
					MaskColumn maskColumn = columns[i];
					String colName = maskColumn.getName().toLowerCase();
					boolean found = false;
					if (!set.contains(colName))
					{
						for (int t=0;t<patterns.size();t++)
						{
							Pattern pat = (Pattern)patterns.get(t);
							if (pat.matcher(colName).matches())
							{
								list.add(new Integer(i));
								found = true;
								break;
							}
						}
					}
					else
					{
						list.add(new Integer(i));
						found = true;
					}
					// Field types are tried only for columns not already matched by name.
					if (!found && checkFieldTypes)
					{
						String[] fieldTypes = maskColumn.getFieldTypesList();
						if (fieldTypes != null && fieldTypes.length > 0)
						{
							for (int k=0;k<fieldTypes.length;k++)
							{
								colName = "ftype."+fieldTypes[k];
								colName = colName.toLowerCase();
								if (!set.contains(colName))
								{
									for (int t=0;t<patterns.size();t++)
									{
										Pattern pat = (Pattern)patterns.get(t);
										if (pat.matcher(colName).matches())
										{
											list.add(new Integer(i));
											found = true;
											break;
										}
									}
								}
								else
								{
									list.add(new Integer(i));
									found = true;
								}
							}
						}
					}
				}
			}
			// Converts the collected Integer list into the int array the inner filter receives.
			filterColumns = new int[list.size()];	
			for (int i=0;i<list.size();i++)
			{
				Integer integer = (Integer)list.get(i);
				filterColumns[i] = integer.intValue();
			}
		}
	}


	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// An optional filter prints "*"; otherwise the result is "(names<op>inner)", e.g.
		// "(user=bob)".
		if (isOpt)
			buffer.append("*");
		else
		{
			buffer.append("(");
			if  (columnNames != null)
			{
				for (int i=0;i<columnNames.length;i++)
				{
					if (i > 0)
						buffer.append(",");
					buffer.append(columnNames[i]);
				}
			}
			buffer.append(getOperationSign());
			if (filter != null)
				buffer.append(filter.toString());
			buffer.append(")");
		}
		return buffer.toString();
	}
	
	public String getOperationSign()
	{
		if (getOpType() == 1)
			return "=";
		if (getOpType() == 2)
			return "!=";
		if (getOpType() == Constants.OperationTypes.LESS_THAN)
			return "<";
		if (getOpType() == Constants.OperationTypes.LESS_THAN_OR_EQUALS)
			return "<=";
		if (getOpType() == Constants.OperationTypes.GREATER_THAN)
			return ">";
		if (getOpType() == Constants.OperationTypes.GREATER_THAN_OR_EQUALS)
			return ">=";
		if (getOpType() == Constants.OperationTypes.BETWEEN)
			return " BETWEEN ";
		// Any op type not listed above prints as " CONTAINS ".
		return " CONTAINS ";
	}
	
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) 
	{
		boolean negate = getOpType() == 2;

		return filter == null?false:(negate?!filter.isRecordAccepted(rec):filter.isRecordAccepted(rec));
	}
	
	public AbstractQueryFilter getFilter()
	{
		return filter;
	}
	public void setFilter(AbstractQueryFilter filter)
	{
		this.filter = filter;
	}
	public String[] getColumnNames()
	{
		return columnNames;
	}
	public void setColumnNames(String[] columnNames)
	{
		this.columnNames = columnNames;
		if (columnNames != null)
		{
			// Trims inside the array passed in, so the caller's array also changes.
			for (int i=0;i<columnNames.length;i++)
				columnNames[i] = columnNames[i].trim();
		}
	}
	public Object clone() throws CloneNotSupportedException
	{
		ColumnQueryFilter result = (ColumnQueryFilter)super.clone();
		// Gives the clone its own inner filter object, created by that filter's clone.
		result.filter = (AbstractQueryFilter)filter.clone();
		return result;
	}
	
	/**
	 * Maps alias names of ext fields to one canonical key each; e.g. "ext.host" and "ext.server"
	 * both map to "ext.server".
	 */
	protected static final HashMap<String, String> extMap;
	static
	{
		String APPTAG_DEFAULT = "ext.apptag";
		String SERVER_DEFAULT = "ext.server";
		String LOGTYPE_DEFAULT = "ext.logtype";
		String SYSTEM_DEFAULT = "ext.system";
		String LOG_DEFAULT = "ext.log";

		extMap = new HashMap<String, String>();
		extMap.put("ext.app", APPTAG_DEFAULT);
		extMap.put("ext.application", APPTAG_DEFAULT);
		extMap.put("ext.applications", APPTAG_DEFAULT);
		extMap.put("ext.apptag", APPTAG_DEFAULT);
		extMap.put("ext.apps", APPTAG_DEFAULT);
		extMap.put("ext.server", SERVER_DEFAULT);
		extMap.put("ext.host", SERVER_DEFAULT);
		extMap.put("ext.logtypes", LOGTYPE_DEFAULT);
		extMap.put("ext.logtype", LOGTYPE_DEFAULT);
		extMap.put("ext.systems", SYSTEM_DEFAULT);
		extMap.put("ext.system", SYSTEM_DEFAULT);
		extMap.put("ext.log", LOG_DEFAULT);
		extMap.put("ext.log name", LOG_DEFAULT);
	}
	
	public static HashMap<String, String> getExtMap()
	{
		return extMap;
	}

	@Override
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate)
	{
		// Only the where-to-simple conversion is handled here; any other action, or doUpdate
		// false, goes to the superclass.
		if (doUpdate && updateQuery != null && updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE)
		{
			HashMap<String, String> extMap = getExtMap();
			WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter)updateQuery;
			String realColName = null;
			if (columnNames != null && columnNames[0] != null)
			{
				// Only the first column is converted. Its lowercase name is looked up in the
				// converter's map, a hit is made canonical through extMap, and the drill-down
				// marker drops the condition.
				realColName = whereConverterUpdateQueryFilter.getNamesToRealNames().get(columnNames[0].toLowerCase());
				if (realColName != null)
				{
					if ("XPLG_DO_NOT_USE_IN_DRILL_DOWN".equals(realColName))
						return null;
					String parsedColName = extMap.get(realColName);
					if (parsedColName != null)
						realColName = parsedColName;
				}
				else
				{
					// An unmapped name is looked up in extMap with its case unchanged, or else
					// kept as it is.
					String parsedColName = extMap.get(columnNames[0]);
					if (parsedColName != null)
						realColName = parsedColName;
					else
						realColName = columnNames[0];
				}
			}
			if (realColName == null)
				return null;
			// An ext field becomes "field.value" set on the converter, and the condition itself is
			// removed. Negation is allowed only with the value "null", which gives "field.*".
			// Contains wraps the value, so "ext.server" containing "bob" gives "server.*bob*", and
			// operators other than =, != and contains drop the condition.
			if (realColName.startsWith("ext."))
			{
				if (!SearchViewHelper.isExtField(realColName))//not an ext col, ignore such conditions
					return null;
				String originColName = realColName.substring(4);
				String value = filter.query;
				boolean shouldNegate = 
						getOpType() == 2 && !whereConverterUpdateQueryFilter.isNot() || 
						getOpType() == 1 && whereConverterUpdateQueryFilter.isNot();
				if (shouldNegate)
				{
					if (!"null".equalsIgnoreCase(value))
						return null;
					value = "*";
				}
				else if (whereConverterUpdateQueryFilter.isNot())
					return null;
				else
				{
					if (getOpType() == Constants.OperationTypes.CONTAINS)
						value = "*"+value+"*";
					else if (getOpType() != 1 && getOpType() != 2)
						return null;
				}
				
				String extColumn = originColName + "." + value;
				whereConverterUpdateQueryFilter.setExtQuery(extColumn);
				return null;
			}
			else if (realColName.equals("XPLG_NO_COLUMN"))
				return super.updateQueryFilter(updateQuery, true);
			if (filter != null)
			{
				// Converts the inner filter without updating it again, renames the column, and
				// rebuilds query from toString without the outer parentheses.
				filter = filter.updateQueryFilter(updateQuery, false);
				columnNames[0] = realColName;
				query = toString();
				if (query.startsWith("(") && query.endsWith(")"))
					query = query.substring(1, query.length() - 1);
				return this;
			}
			else
				return null;
		}
		return super.updateQueryFilter(updateQuery, doUpdate);
	}
}
