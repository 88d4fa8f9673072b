/*
 * Static helpers behind the search-engine admin pages, with no shared state apart from the logger.
 * They switch indexing on or off for logs and modules, list the indexed log managers a user may
 * see, turn free search text into a transient FilterCollection, and decide whether a log or module
 * has a usable index. Callers pass HashMaps keyed by member id as selection sets, and only the
 * keys are tested. getTreeXML first widens the module set with updateModulesByLogs so that parents
 * of selected logs open. It then walks the module tree recursively through renderModuleMember,
 * which prunes branches using checkModuleIndex and checkLogIndex.
 */
package zalmerio.eye.admin.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class SearchEngineAdminHelper 
{
    static Logger log = Logger.getLogger(SearchEngineAdminHelper.class);

    /**
     * The keys of logs are the ids that should end up indexed, and values are ignored. Only
     * members whose flag differs from that set, that the user may edit, and that the default
     * adapter allows to be indexed go into the change map. If the member lookup throws, the loop
     * is skipped and the admin update still runs with an empty map.
     */
    public static void updateLogsUseIndexing( HashMap logs, UserContext userContext)
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter(); 
        ModuleMember[] members = null;
        try
        {
            members = mgmt.getAllLogBrowsersIds();            
        }catch(Exception e)
        {
            log.error("Failed to get all log browsing managers", e);
        }
        HashMap logIdToUseIndexing = new HashMap();
        // The null check in the loop condition covers a failed getAllLogBrowsersIds call, so the
        // method does not throw on that path.
        for( int i = 0; members != null && i < members.length; i++)
        {
            if (userContext.isModuleMemberEditable(members[i].getId()))
            {
                boolean oldUseIndexing = members[i].isUseIndexing();
                boolean newUseIndexing = logs.containsKey(members[i].getId());
                // Unchanged members are left out, so the admin call receives only real
                // transitions. For example, a member already indexing whose id is still in logs
                // sends nothing.
                if( oldUseIndexing != newUseIndexing)
                {
                    if (indexer.isIndexedAllowed(new IndexedObject(members[i].getId())))
                        logIdToUseIndexing.put(members[i].getId(), new Boolean(newUseIndexing));                    
                }                
            }
        }
        SiteManagment.getAdminInstance().updateLogsUseIndexing(logIdToUseIndexing, userContext, false);
    }
    
    /**
     * Works like updateLogsUseIndexing but over all modules, with no editability or index-allowed
     * check. Every module whose flag differs from membership in modules is sent with its new
     * value.
     */
    public static void updateModulesUseIndexing( HashMap modules, UserContext userContext)
    {
        SiteManagment mgmt = SiteManagment.getInstance();        
        ModuleMember[] members = null;
        try
        {
            members = mgmt.getAllModules();
        }catch(Exception e)
        {
            // On failure members stays null, the loop below does nothing, and an empty change map
            // is still passed on.
            log.error("Failed to update modules indexing");
        }
        HashMap moduleIdToUseIndexing = new HashMap();
        for( int i = 0; members != null && i < members.length; i++)
        {
            
            boolean oldUseIndexing = members[i].isUseIndexing();
            boolean newUseIndexing = modules.containsKey(members[i].getId());
            if( oldUseIndexing != newUseIndexing)
            {
                moduleIdToUseIndexing.put(members[i].getId(), new Boolean(newUseIndexing));                
            }
        }
        SiteManagment.getAdminInstance().updateModulesUseIndexing(moduleIdToUseIndexing, userContext);
    }
    
    
    
    /**
     * Returns the searche term in brackets for correct inclusing in Filter 
     * also multiple keywords for searching are created with OR (|) operator
     *
     */    
    public static String parseSearchTerm( String searchTerm)
    {
        // Text without a space is returned as is, untrimmed. Otherwise every whitespace character
        // becomes ")|(" after trimming, so "error timeout" gives "error)|(timeout" and then
        // "(error)|(timeout)". A lone leading space as in " a" yields "(a)".
        if( searchTerm.indexOf(" ") == -1) return searchTerm;
        searchTerm = searchTerm.trim().replaceAll("\\s",")|(");
        return "("+searchTerm+")";
    }
    
    /**
     * Defaults to excluding remote logs, forcing search-engine validation and keeping the
     * isIndexed check.
     */
    public static String[] getAllIndexedLogBrowsingManagers(UserContext userContext)
    {
    	return getAllIndexedLogBrowsingManagers(userContext, false);
    }
    
    /**
     * Keeps forced validation on and the isIndexed check active, adding only the remote-log
     * choice.
     */
    public static String[] getAllIndexedLogBrowsingManagers(UserContext userContext, boolean includeRemoteLogs)
    {
    	return getAllIndexedLogBrowsingManagers(userContext, includeRemoteLogs, true, false);
    }

    public static String[] getAllIndexedLogBrowsingManagers(UserContext userContext, boolean includeRemoteLogs,
    		boolean forceSearchEngineValidation)
    {
    	return getAllIndexedLogBrowsingManagers(userContext, includeRemoteLogs, forceSearchEngineValidation, false);
    }
    
    /**
     * Collects ids of log members that have indexing enabled and are visible to the user, where a
     * null userContext skips the visibility test. Proxy-type logs are taken without any adapter
     * checks when remote logs are requested and the configuration allows them in "all" queries.
     * Every other log must be allowed by the default adapter and, unless ignoreIsIndexCheck is
     * set, reported as indexed. Any exception stops the scan, and the ids gathered up to that
     * point are returned.
     */
    public static String[] getAllIndexedLogBrowsingManagers(UserContext userContext, boolean includeRemoteLogs, 
    		boolean forceSearchEngineValidation, boolean ignoreIsIndexCheck)
    {        
        SiteManagment mgmt = SiteManagment.getInstance();
        IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
        List list = new LinkedList();
        try
        {
        	// One map is passed to every visibility check in the loop rather than a fresh one per
        	// member.
        	HashMap modulePermissions = new HashMap();
            ModuleMember[] mm = mgmt.getAllLogBrowsersIds();
            for (int i = 0; i < mm.length; i++)
            {                
                String id = mm[i].getId();
                if(mm[i].isUseIndexing() && (userContext == null || userContext.isModuleMemberVisible(id, modulePermissions)))
                {
                	// The property is read again for each visible member, and it defaults to true
                	// when unset.
                	boolean searchRemoteLogsInAllQuery = 
                		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.searchRemoteLogsInAllQuery", true);
                	String logType = mm[i].getLogType();
                	if (searchRemoteLogsInAllQuery && includeRemoteLogs && logType != null && logType.equals("PROXY_LOG_TYPE"))
                	{
                		list.add(id);
                	}                	
                	else if( indexer.isIndexedAllowed(new IndexedObject(id)))
                	{
                		if (ignoreIsIndexCheck)
                		{
                			list.add(id); 
                		}
                		else if (indexer.isIndexed(new IndexedObject(id), forceSearchEngineValidation))
                			list.add(id);
                	}
                }
            }            
        }catch(Exception e)
        {
            //skip the exception, return the searchable objects collected so far.
        }
        return (String[]) list.toArray( new String[ list.size()]);
    }
    
    /**
     * Recursively turns a SearchTerm tree into filters in fc. Each leaf becomes a "contain"
     * StringFilter over one FilterField holding the term, with the third constructor argument set
     * to true (the slot the string-based overload fills from its regExp flag). Each leaf's
     * indexing comes from the manager's record mask.
     */
    public static void createFilter(FilterCollection fc, SearchTerm searchTerm, boolean useAllWords, LogBrowsingManager lbm, 
            		boolean matchWholeWordsOnly)
    {
                StringFilter sf = new StringFilter();
        FilterField ff = null;
        // Children are processed depth-first, so leaves are added in left-to-right order of the
        // tree.
        if (searchTerm.hasChildren())
        {
            SearchTerm[] sts = searchTerm.getChildren();
            for (int i = 0; i < sts.length; i++)
            {
                createFilter(fc, sts[i], useAllWords, lbm, matchWholeWordsOnly);
                fc.addFilter(sf);
            }
        }
        else
        {
            sf = new StringFilter();
            if (searchTerm.getOpType() == 1)
            {
                sf.setOperation("contain");
                String term = searchTerm.getTerm();
                ff = new FilterField(term, false, true);
            }
            else
            {
                sf.setOperation("contain");                
                String term = searchTerm.getTerm();
                ff = new FilterField(term, false, true);
            }
            
            // Whole-word matching applies to every leaf alike, whatever the term's operation type.
            ff.setMatchWholeWords(matchWholeWordsOnly);
            sf.addField(ff);
            sf.setIndexing(lbm.getRecordMask());
            fc.addFilter(sf);                    
        }
    }
    
    /**
     * Shorthand with regular expressions and the SearchTermConverter both enabled, no user
     * context, and no combination with the active filter.
     */
    public static FilterCollection createFilter(String searchText, boolean useAllWords, 
    		LogBrowsingManager lbm, boolean matchWholeWordsOnly)
    {
    	return createFilter( searchText, useAllWords, lbm, matchWholeWordsOnly, true, true, null);
    }
    
    public static FilterCollection createFilter(String searchText, boolean useAllWords, 
    		LogBrowsingManager lbm, boolean matchWholeWordsOnly, boolean regExp, 
    		boolean useConverter, UserContext userContext)
    {
    	return createFilter( searchText, useAllWords, lbm, matchWholeWordsOnly, regExp, useConverter, userContext, false);
    }

    /**
     * Builds a transient FilterCollection for searchText against the given manager, returning null
     * for null or empty text or a null manager. With isFilterInFilter, a leading "and " or "or "
     * (any case) is stripped and the result is merged with the manager's active filter collection.
     * The name is made unique among the manager's collections, and each formatted term becomes one
     * "contain" StringFilter. A composite OR returns null when the active collection holds any
     * filter that is not a StringFilter.
     */
    @SneakyThrows
    public static FilterCollection createFilter(String searchText, boolean useAllWords, 
    		LogBrowsingManager lbm, boolean matchWholeWordsOnly, boolean regExp, 
    		boolean useConverter, UserContext userContext, boolean isFilterInFilter)
    {        		    
        if( searchText != null && !searchText.equals("") && lbm != null)
        {
            FilterManager fman = lbm.getFilterManager();
            
            String COMPOSITE_AND_PREFIX = "and ";
            String COMPOSITE_OR_PREFIX = "or ";
            
            boolean isCompositeAnd = false, isCompositeOr = false;
            if (isFilterInFilter)
            {
	            // The prefix test is case-insensitive, but the substring is cut from the original
	            // text, so "OR Timeout" leaves "Timeout" with its case intact.
	            isCompositeAnd = searchText.toLowerCase().startsWith(COMPOSITE_AND_PREFIX);
	            isCompositeOr = searchText.toLowerCase().startsWith(COMPOSITE_OR_PREFIX);
	            
	            if (isCompositeAnd )
	            {
	            	searchText = searchText.substring(COMPOSITE_AND_PREFIX.length());
	            }
	            else if (isCompositeOr)
	            {
	            	searchText = searchText.substring(COMPOSITE_OR_PREFIX.length());
	            	// This pass only validates. The clones are discarded, and the real merge
	            	// happens after the new filters are built.
	            	FilterCollection activeFc = fman.getFilterCollectionById(fman.getActiveFilterId());
	            	if (activeFc != null)
	        		{
		            	List filters = activeFc != null ? activeFc.getFilters(): null;
		            	for( int j = 0; filters != null && j < filters.size(); j++)
		            	{
		            		Filter f = (Filter) ((Filter) filters.get(j)).clone();
		            		if (!(f instanceof StringFilter) )
		            		{
		            			return null; //NOSONAR
		            		}
			            }
	        		}
	            }
            }
            SearchTerm searchTerm = null;
            if (useConverter)
            {
            	// The text is parsed into a term tree and then converted. Only a result with
            	// children is kept, because single terms fall back to FilterTermsConverter below.
            	searchTerm = SearchTermConverter.createSearchTerm(searchText, SearchTerm.SEARCH_ENGINE_TERM_TYPE,
            		SearchTerm.CONTAIN_OP_TYPE, false, 1, matchWholeWordsOnly);
            	searchTerm = SearchTermConverter.convertSearchTerm(searchTerm, 2);
            }
            if (searchTerm != null && !searchTerm.hasChildren())
            {//single term search
            	searchTerm = null;
            }
            
            FilterCollection fc = new FilterCollection();
            String name = searchText;
            String baseName = name;
            int i = 1;
            // baseName stays fixed, so suffixes do not pile up: "timeout" becomes "timeout_1",
            // then "timeout_2", until the name is free.
            while( fman.containsFilterCollectionName(name))
            {
                name = baseName+"_"+Integer.toString(i);
                i++;
            }
            fc.setName(name);
            StringFilter sf = null;
            
            String[] filtersString = null;    
            if (useConverter && searchTerm != null)
            {
            	String formatted = SearchTermConverter.getFormattedTerm(searchTerm);
            	filtersString = new String[]{formatted};
            }
            else
            {
            	filtersString = FilterTermsConverter.getFormattedTermAsStrings(searchText);
            }
            // One StringFilter is built per formatted string: the single converted term, or each
            // string FilterTermsConverter returns.
            for( int indx = 0; filtersString != null && indx < filtersString.length; indx++)
            {
                sf = new StringFilter();
                FilterField ff = null;
                sf.setOperation("contain");
                // regExp is OR-ed in place, so once any term contains "|" it stays true for that
                // term and all later ones.
                regExp = regExp || filtersString[indx].indexOf("|") > -1;
                boolean isCaseSensitive = false;
                String value = filtersString[indx];
                // The marker text is removed from the value wherever it appears, and its presence
                // makes the field case-sensitive.
                if (value.indexOf("CASE_SENSITIVE_TERM_PREFIX") > -1)
                {
                	value = value.replaceAll("CASE_SENSITIVE_TERM_PREFIX", "");
                	isCaseSensitive = true;
                }
                ff = new FilterField( value, false, regExp);
                ff.setMatchWholeWords(matchWholeWordsOnly);
                if (isCaseSensitive)
                	ff.setCaseSensitive(true);
                sf.addField(ff);
                // For a composite OR these filters are built but not added, because the OR merge
                // below rebuilds the filters from the active collection instead.
                if (!isCompositeOr)
                	fc.addFilter(sf);
                sf.setIndexing(lbm.getRecordMask());
                // The filter is limited to the record mask's index columns only when the manager
                // indexes and the mask uses that column option.
                if (lbm.isUseIndexing() && lbm.getRecordMask().isUseIgnoreColIndex())
                    sf.setForColumns(lbm.getRecordMask().getUseIndexColumns());
            }
            
            // Merging needs an active collection. Without one, fc keeps its own unique name and
            // whatever filters the loop above added.
            if (isFilterInFilter)
            {
	            FilterCollection activeFc = fman.getFilterCollectionById(fman.getActiveFilterId());
	            if (activeFc != null)
	            {
	            	// Plain filter-in-filter text without a prefix is named and merged as an AND,
	            	// the same as an explicit "and ".
	            	String newName = activeFc.getName();
	            	if (isCompositeAnd)
            		{
	            		newName += " and "+name;
            		}
	            	else if (isCompositeOr)
                    {
	            		newName += " or "+name;
                    }
	            	else
	            	{
	            		newName += " and "+name;
	            	}
	            	fc.setName(newName);
	            	List filters = activeFc != null ? activeFc.getFilters(): null;
	            	// Every active filter is cloned and appended after the new ones, so the
	            	// original collection is left unchanged. For AND, the result is the new
	            	// filters plus the copied ones.
	            	for( int j = 0; filters != null && j < filters.size(); j++)
	            	{
	            		Filter f = (Filter) ((Filter) filters.get(j)).clone();
		            	// For OR, each active StringFilter is replaced by a regular-expression
		            	// filter whose value is the old value plus "|" and the stripped text. For
		            	// example, active "error" with "timeout" becomes "error|timeout". Filters
		            	// of other kinds are copied as they are.
		            	if (isCompositeOr && (f instanceof StringFilter ) )
		            	{
		            		if (useConverter && searchTerm != null)
		            		{
		            			String formatted = SearchTermConverter.getFormattedTerm(searchTerm);
		            			filtersString = new String[]{formatted};
		            		}
		            		else
		            		{
		            			filtersString = FilterTermsConverter.getFormattedTermAsStrings(searchText);
		            		}
		            		for( int indx = 0; filtersString != null && indx < filtersString.length; indx++)
		                    {
		                        sf = new StringFilter();                                    
		                        sf.setOperation("contain");
		                        String value = ((StringFilter) f).getValue();
		                        value += "|"+searchText;                
		                        regExp = true;                
		                        FilterField ff = new FilterField( value, false, regExp);
		                        ff.setMatchWholeWords(matchWholeWordsOnly);
		                        sf.addField(ff);
		                        sf.setIndexing(lbm.getRecordMask());
		                        if (lbm.isUseIndexing() && lbm.getRecordMask().isUseIgnoreColIndex())
		                            sf.setForColumns(lbm.getRecordMask().getUseIndexColumns());
		                        f = sf;
		                    }		
		            	}
		            	fc.addFilter(f);
	            	}
	            }
            }
            // The collection is marked transient before it is returned, on every non-null path.
            fc.setTransientFilter(true);
            return fc;
        }
        return null;
    }

    /**
     * Only members of type "Module" are checked, by loading the module and delegating. Other
     * types, or a failed lookup, give false.
     */
    public static boolean checkModuleIndex( ModuleMember root, UserContext userContext, boolean usingIndex, boolean textIndexed)
    {
        zalmerio.eye.Module mod = null;        
        if( root.getType().equals("Module"))
        {
            try
            {
                mod = SiteManagment.getInstance().getModuleFromId(root.getId());                
            }catch(Exception e)
            {
                return false;
            }                    
            return checkModuleIndex( mod, userContext, usingIndex, textIndexed);            
        }
        return false;        
    }

    /**
     * Depth-first search that returns true as soon as any descendant log passes checkLogIndex with
     * the same flags. A null module or one with no members gives false. Members are listed through
     * the user context, so the answer depends on what that user may see.
     */
    public static boolean checkModuleIndex( zalmerio.eye.Module mod, UserContext userContext, boolean usingIndex, boolean textIndexed)
    {        
        if (mod == null) return false;
        boolean result = false;
        List children = mod.getModuleMembers(userContext);
        for( int i = 0; i < children.size(); i++)
        {            
            ModuleMember child = (ModuleMember) children.get(i);
            // Members with a null type or a type other than "Log" or "Module" leave the previous
            // result, which is false at this point since any true result breaks the loop.
            if( child.getType() != null && child.getType().equals("Log"))
            {
                result = checkLogIndex( child, userContext, usingIndex, textIndexed);
            }
            else if( child.getType() != null && child.getType().equals("Module"))
                result = checkModuleIndex( child, userContext, usingIndex, textIndexed);            
            if( result) break;
        }
        return result;
    }

    /**
     * When usingIndex is set, the member's own indexing flag must be on. Logs with no log type are
     * judged by loading their manager in checkLogIndex0. Typed logs are judged by the member's
     * indexing-allowed flag and, when textIndexed is asked for, its text-indexed flag.
     */
    public static boolean checkLogIndex( ModuleMember member, UserContext userContext, boolean usingIndex, boolean textIndexed)
    {
        if (usingIndex && !member.isUseIndexing()) return false;
        if (member.getLogType() == null || member.getLogType().length()==0)        	
            return checkLogIndex0( member, userContext, usingIndex, textIndexed);
        else
        {
        	//typed logs are checked on the member itself, without loading a log browsing manager
        	if (!member.indexingAllowed())
        		return false; 
        	if( textIndexed && !member.isTextIndexed())
        		return false;
        	return true;
        }
    }

    /**
     * Loads the log browsing manager to read its indexing-allowed and text-indexed state. The
     * manager is disposed in finally on every path, including the early returns. Any exception
     * while loading or checking gives false.
     */
    public static boolean checkLogIndex0( ModuleMember member, UserContext userContext, boolean usingIndex, boolean textIndexed)
    {
        LogBrowsingManager lbm = null;                
        if (usingIndex && !member.isUseIndexing()) return false;
        try
        {
            lbm = SiteManagment.getInstance().getLogBrowserManager(member.getId(), true, false);
            if( lbm != null && lbm.indexingAllowed())
            {                
                if( textIndexed && !lbm.isTextIndexed()) return false;
                return true;
            }

        }catch(Exception e)
        {
        }
        finally
        {
            if( lbm != null) lbm.dispose();
        }
        return false;
    }
    
    /**
     * Rewrites input so that special characters become harmless in a pattern. Characters in
     * ignoreChars are copied unchanged and win over every other rule. A backslash is doubled, and
     * "*" and "?" are wrapped in brackets. Brackets, parentheses, braces and "^" become a space
     * inside the string but vanish at its first or last position. For example, "a*b(c)" becomes
     * "a[*]b c".
     */
    public static String parseStringToSupportRegExp( String input, char[] ignoreChars)
    {
        // A null ignoreChars is treated as empty. input itself must not be null.
        if( ignoreChars == null ) ignoreChars = new char[0];
        char[] emptyChars = new char[] {'[',']','(',')','^','{','}'};
        char[] backslashChars = new char[] {'\\'};
        char[] backetChars = new char[] {'*','?'};
        StringBuffer result = new StringBuffer();                                 
        for( int i = 0; i < input.length(); i++)
        {           
            char c = input.charAt(i);            
            boolean find = false;
            // This loop has no break, but it still sets find so the later rules skip the
            // character.
            for( int j = 0; j < ignoreChars.length; j++)
                if( c == ignoreChars[j])
                {
                    result.append(c);
                    find = true;
                }
            
            for( int j = 0; !find && j < backslashChars.length; j++)
                if( c == backslashChars[j])
                {
                    result.append("\\");
                    result.append(c);
                    find = true;
                    break;
                }

            for( int j = 0; !find && j < backetChars.length; j++)
                if( c == backetChars[j])
                {
                    result.append("[").append(c).append("]");
                    find = true;
                    break;
                }            

            for( int j = 0; !find && j < emptyChars.length; j++)
                if( c == emptyChars[j])
                {
                    if( i > 0 && i < input.length()-1)
                        result.append(" ");
                    else
                        result.append("");                        
                    find = true;
                    break;
                }
            
            if( !find ) result.append(c);
        }           
        return result.toString();
    }
    
    

    /**
     * Renders the module tree as XML text and returns null for a null module or on any exception.
     * The modules map is first widened in place so that parents of selected logs open. When
     * treeNodeExists is false, the rendered module is wrapped in a new "tree" element with id "0".
     * When it is true, the module's own "tree" element is the document root.
     */
    public static String getTreeXML( zalmerio.eye.Module mod,
            UserContext userContext,
            HashMap modules,
            HashMap logs,
            boolean addTypeToId,
            boolean disable,
            boolean treeNodeExists,
            HashMap disabledModules,
            HashMap disabledLogs,
            boolean usingIndex,
            boolean textIndexed,
            boolean all, 
            boolean searchEngineManagement,
            boolean showIndexingInfo
            )
    {                
        if( mod == null) return null;
        Document doc = null;
        Element elem = null;
        // The index adapter is looked up only when indexing status is shown. Otherwise
        // renderModuleMember receives null and skips the status lookup.
        IndexAdapter indexer = showIndexingInfo?SearchEngineManager.getInstance().getDefaultIndexAdapter():null;
        
        try
        {
            doc = XMLUtil.buildXml();            
            updateModulesByLogs( modules, logs);
            if( !treeNodeExists )
            {
                elem = doc.createElement( "tree");
                elem.setAttribute( "id","0");
                Element e = renderModuleMember( mod, userContext, modules, logs, addTypeToId, doc, treeNodeExists, disabledModules, disabledLogs, usingIndex, textIndexed, all, searchEngineManagement, showIndexingInfo, indexer);
                if( e != null )
                    elem.appendChild(e);
            }
            else
                elem = renderModuleMember( mod, userContext, modules, logs, addTypeToId, doc, treeNodeExists, disabledModules, disabledLogs, usingIndex, textIndexed, all, searchEngineManagement, showIndexingInfo, indexer);
            return XMLUtil.getXml( elem, false);
        }catch(Exception e)
        {            
        }            
        return null;                
    }
    
    /**
     * Builds one element for a member and, for expanded modules, for its children recursively.
     * Non-root modules with no qualifying indexed log return null unless all is set. Children are
     * added only for the root module, for a tree-node render, or when the module id is in modules.
     * Logs failing checkLogIndex are skipped, and child modules render as plain items.
     */
    public static Element renderModuleMember( ModuleMember member,  UserContext userContext, HashMap modules,
            HashMap logs, boolean addTypeToId, Document doc, boolean treeNodeExists, 
            HashMap disabledModules, HashMap disabledLogs, 
            boolean usingIndex, boolean textIndexed, boolean all, boolean searchEngineManagement, boolean showIndexingInfo,
            IndexAdapter indexer)
    {
        if( member == null) return null;
        String name = member.getName();
        String type = member.getType();
        String closeImg = (type != null && type.equals("Module")) ?MenuUtil.imageFolderClose:MenuUtil.imageDoc;
        String openImg = (type != null && type.equals("Module")) ?MenuUtil.imageFolderOpen:MenuUtil.imageDoc;
        String widgetId = member.getId();
        // With addTypeToId the id gains a type prefix, such as "Module-42". The disabled and
        // checked lookups below accept either the raw id or this prefixed form.
        if( addTypeToId && type != null && type.length() > 0)
            widgetId = type +"-" + widgetId;
        String extraText = null;
        
        
        // Double quotes become apostrophes and each backslash is doubled, so a name of a\b is
        // written as a\\b.
        name = name == null?"":name.replaceAll("\"","'");
        name = name.replaceAll("\\\\", "\\\\\\\\");
        
        // Status precedence is in-progress, then indexed with its last-indexed time, then
        // interrupted. Any other state shows no suffix.
        if (showIndexingInfo && indexer != null)
        {
            IndexInformation info = indexer.getIndexInformation(new IndexedObject(member.getId()));            
            if (info != null)
            {
            	if (info.isInProgress())
            		extraText = "In Progress";
            	else if (info.isIndexed())
            		extraText = "Indexed ("+DateUtil.formatDate(info.getLastIndexed(), "MM/dd/yyyy HH:mm:ss")+")";
            	else if (info.isInterrupted())
            	{
            		extraText = "Interrupted";
            	}
            }
        }
        if (extraText != null && extraText.length() > 0)
        {
        	// The status is appended to the text attribute as an HTML span, so the attribute
        	// carries markup.
        	extraText = "<span class=\"SMALLTEXT\"> &nbsp; - &nbsp; "+
        			 "<b>"+extraText+"</b></span>";
        }
        Element elem = null;
        if( !treeNodeExists)
        {
            elem = doc.createElement( "item");
            elem.setAttribute( "text", name+(extraText!=null?extraText:""));
            elem.setAttribute( "id", widgetId);
            elem.setAttribute( "im0", closeImg);
            elem.setAttribute( "im1", openImg);
            elem.setAttribute( "im2", closeImg);        
            if (type.equals("Module"))
            {
                elem.setAttribute( "child", "1");
                if (disabledModules != null && (disabledModules.containsKey(member.getId()) 
                		|| disabledModules.containsKey(widgetId)))
                {
                    elem.setAttribute("disabled", "1");
                }
            }
            else
            {
            	// Log check marks are omitted when indexing status is shown, so that view shows no
            	// selection.
            	if (!showIndexingInfo && logs != null && 
            			(logs.containsKey(member.getId())  
            				||  logs.containsKey(widgetId)))
                {
                    elem.setAttribute("checked", "true");
                }
            	if (disabledLogs != null && (disabledLogs.containsKey(member.getId())
            			||  disabledLogs.containsKey(widgetId)))
                {
                    elem.setAttribute("disabled", "1");
                }                
            }
        }
        else
        {
            elem = doc.createElement("tree");
            elem.setAttribute("id", widgetId);
            elem.setAttribute("open", "true");
        }
        
        zalmerio.eye.Module mod = null;
        List members = null;

        // A Module instance is used directly. For other members typed "Module" the module is
        // looked up, and a failed lookup leaves mod null, so the element is returned without
        // children.
        if( member instanceof zalmerio.eye.Module)
            mod = (zalmerio.eye.Module) member;
        else
        if( type.equals("Module"))
        {
            try
            {
                mod = SiteManagment.getInstance().getModuleFromId(member.getId());
            }catch(Exception e)
            {
            }                    
        }
        if( mod != null)
        {            
            // Pruning happens after the element is built, but the element is dropped by returning
            // null. The root module is never pruned.
            if( !mod.getId().equals("rootModule") && !all && !checkModuleIndex( mod, userContext, usingIndex, textIndexed) ) 
                return null;
            if( mod.getId().equals("rootModule") || treeNodeExists || (modules != null && modules.containsKey(mod.getId())))
            {
                elem.setAttribute("open", "true");
                // Children are listed without the user context here, unlike in checkModuleIndex.
                members = mod.getModuleMembers();                
                if( members == null) return elem;
                for( int i = 0; i < members.size(); i++)
                {                    
                    ModuleMember child = (ModuleMember) members.get(i);
                    if( child.getType() != null && child.getType().equals("Log") && !checkLogIndex( child, userContext, usingIndex, textIndexed))
                        continue;
                    Element childElem = renderModuleMember( child, userContext, modules, logs, addTypeToId, doc,  false, disabledModules, disabledLogs, usingIndex, textIndexed, all, searchEngineManagement, showIndexingInfo, indexer);
                    if( childElem != null )
                        elem.appendChild(childElem);
                }
            }

        }                            
        return elem;        
    }

    
    
    /**
     * Adds the parent module of every given log to the modules map.
     *
     */    
    protected static void updateModulesByLogs( HashMap modules, HashMap logs)
    {
        // A null map on either side makes this a no-op. A failed parent lookup skips only that
        // log.
        if( logs == null || modules == null ) return;
        SiteManagment mgmt = SiteManagment.getInstance();
        Iterator it = logs.keySet().iterator();
        while( it.hasNext())
        {
            String logId = (String) it.next();
            try
            {
                zalmerio.eye.Module mod = mgmt.getParentModule(logId);
                if( mod != null)
                    modules.put( mod.getId(), mod.getId());                                
            }catch(Exception e)
            {
            }
        }
    }

    /**
     * Recursively adds every descendant module id to modules and every descendant log id to logs,
     * each stored as id to id. With onlyUsingIndex, logs must pass checkLogIndex with usingIndex
     * set. Any exception ends the walk silently, and entries already added remain.
     */
    public static void addAllModuleChildren( String modid,                                              
                                             HashMap modules,
                                             HashMap logs,
                                             UserContext userContext,
                                             boolean onlyUsingIndex
                                             )
    {
        try
        {
            zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(modid);
            if( mod != null)
            {                
                List members = mod.getModuleMembers();
                for( int i = 0; i < members.size(); i++)
                {
                    ModuleMember member = (ModuleMember) members.get(i);
                    String id = member.getId();
                    if( member.getType().equals("Module"))
                    {
                        modules.put(id,id);
                        addAllModuleChildren( id, modules, logs, userContext, onlyUsingIndex);
                    }
                    else
                        if( !onlyUsingIndex || checkLogIndex( member, userContext, true, false ))
                            logs.put(id,id);
                }
            }
        }catch(Exception e)
        {
        }
    }
}
