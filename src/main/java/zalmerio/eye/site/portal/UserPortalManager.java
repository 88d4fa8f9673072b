/*
 * Loads a search portal's layout from an XML definition file and turns portal form submissions
 * into searches over indexed logs. A lazily created singleton parses the file into pages, an
 * export type, constraints, script items, a main selection item and a root display item; a file
 * watcher makes getInstance build a fresh instance when the file changes. Request parameters are
 * matched by name against cloned leaf display items. Column values become a whole-word index
 * search term and application values pick the logs to search. The matching log ids yield one log
 * browsing manager or a temporary merged one, which gets date and column filters and can be copied
 * into a snapshot.
 */
package zalmerio.eye.site.portal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.ui.html.Constraints;
import zalmerio.eye.util.ui.html.CssItem;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;
import zalmerio.eye.util.ui.html.HtmlDisplayItemContainer;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentation;
import zalmerio.eye.util.ui.html.HtmlDisplayItemRepresentationRequest;
import zalmerio.eye.util.ui.html.HtmlSelect;
import zalmerio.eye.util.ui.html.ScriptItem;

public class UserPortalManager
{
	
	
	/**
	 * Both template files are plain text; each line has every [HTML] token replaced by rendered
	 * display-item markup in getHtmlFromTemplate.
	 */
	public static final String PORTAL_DEFINITON_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/ui/portal/userPortal.xml";
	public static final String MAIN_SELECTION_TEMPLATE_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/ui/portal/userPortalMainSelectionTemplate.txt";
	public static final String PORTAL_TEMPLATE_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/ui/portal/userPortalTemplate.txt";
	
	
	
	public static final String  PORTAL_TAG="Portal";
	public static final String HOME_PAGE_ATT="homePage";
	public static final String LEFT_PANEL_ATT="leftPanel";
	public static final String EXPORT_TO_ATT="exportTo"; ///integer transformation type
	public static final String SCRIPT_ITEMS_TAG="ScriptItems";
	public static final String CSS_ITEMS_TAG="CssItems";
	public static final String MAIN_SELECTION_ITEM_TAG="MainSelectionItem";
	public static final String HTML="[HTML]";
	
	
	
	/**
	 * These property values are read once, when the class initializes, and are not reread when the
	 * portal definition file is reloaded.
	 */
	protected static final  int maxNumberOfLogsToMerge=Configuration.getInstance().
				getPropertiesManager().getPropertyAsInt("ui.userPortal.maxNumberOfLogsToMerge",10);	

	protected static final boolean allowMultipleResults=Configuration.getInstance().
		getPropertiesManager().getPropertyAsBoolean("ui.userPortal.allowMultipleResults",false);	
	

	protected static final String dateFormat=Configuration.getInstance().
									getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss") ;

	
	
	
	
	/**
	 * A changed definition file makes getInstance replace this whole instance, so a caller still
	 * holding an older reference keeps that instance's configuration.
	 */
	private static UserPortalManager current=null;	
	
	protected String homePage=null;
	protected String leftPanelPage=null;
	/**
	 * CSV is the default here, and setConfiguration also falls back to CSV when the exportTo
	 * attribute is absent.
	 */
	protected Integer exportTo=TransformationFactory.TRAN_TYPE_CSV;
	protected HtmlDisplayItem mainSelectionItem;
	protected HtmlDisplayItem displayItem;
	protected Constraints constraints;
	


	/**
	 * setConfiguration appends to this list and never clears it, so each load on the same instance
	 * adds the script items again; getInstance reloads by building a new instance instead.
	 */
	protected  List scripts=new LinkedList();
	protected List css=new LinkedList();
	/**
	 * The watcher compares the definition file's modification time with the last time it recorded;
	 * needToLoad and loadSearchEngineManager are the only users.
	 */
	protected FileWatcher watcher=new FileWatcher(PORTAL_DEFINITON_FILE);
	
	/**
	 * Set true only after a successful parse and false when the file is missing; a parse failure
	 * leaves the previous value in place.
	 */
	protected boolean usePortalExists=false;
	
	protected static final Logger log=Logger.getLogger(UserPortalManager.class);
	
	private UserPortalManager(){
		
		load();
	}
	
	/**
	 * The outer check passes false, so a file change seen outside the lock is not yet recorded.
	 * Inside the lock the check passes true, which records the new time. Only the first thread to
	 * enter rebuilds; threads queued behind it then see no change and reuse its instance.
	 */
	public static UserPortalManager getInstance(){
		
		if(current==null||current.needToLoad(false)){

			synchronized(UserPortalManager.class){
				
					if(current==null||current.needToLoad(true))	
						current=new UserPortalManager();	
				
			}
			
			
		}

		return current;
		
	}	


	/**
	 * With updateLastChanged true, the current modification time is stored, so the next call
	 * reports no change until the file is modified again.
	 */
	protected boolean needToLoad(boolean updateLastChanged){
		
		return watcher.isFileChanged(updateLastChanged);
	}
	
	
	/**
	 * Loads the portal definition from the portal definition file.
	 */
	
	public void load(){
			
			
			loadSearchEngineManager(new File(this.PORTAL_DEFINITON_FILE));
			
	}
	
	
/**
 * A missing file only clears usePortalExists and leaves every other field as it was. Any exception
 * during parsing or configuration is caught and logged without its stack trace. The watcher time
 * and usePortalExists then stay unchanged.
 */
public void loadSearchEngineManager(File source){
		
		try{
			
			
			if(!source.exists()){
				 
				 
				 setUsePortalExists(false);
				 return ;
				
			}
			
			
			Document doc=XMLUtil.parseXML(source.getAbsolutePath());
			
			
			// Only the first Portal element is used; any further Portal elements in the document
			// are ignored.
			NodeList nl=doc.getElementsByTagName(PORTAL_TAG);
			
			setConfiguration((Element)nl.item(0));
			
			// The loaded version is recorded as current, so the next getInstance does not build a
			// second instance for the same file.
			watcher.updateLastChanged();
			
			setUsePortalExists(true);
			
			
			
		}catch(Exception e){
			
			

			log.error("Failed to load search engine manager");
			
		}
		
		
	}


/**
 * Each section is optional. An absent Constraints, MainSelectionItem or root HtmlDisplayItem
 * element leaves the current field untouched rather than clearing it, while homePage and
 * leftPanelPage become null when their attributes are absent.
 */
public void setConfiguration(Element elem){
	
		ScriptItem si=null;
	
		Element e=null;
	
		setHomePage(XMLUtil.getAttribute(elem,HOME_PAGE_ATT,null));
		setLeftPanelPage(XMLUtil.getAttribute(elem,LEFT_PANEL_ATT,null));
		
		// -1 is the value returned when the attribute is absent, so exportTo="-1" in the file is
		// treated the same as no attribute and gives CSV.
		int exportTo=XMLUtil.getAttribute(elem,EXPORT_TO_ATT,-1);
		
		if(exportTo!=-1)///means there is export - default csv
		
			setExportTo(new Integer(exportTo));
		else
			setExportTo(TransformationFactory.TRAN_TYPE_CSV);

	
		Element constraintsElem=XMLUtil.getFirstElementByTagName(elem,"Constraints");
	
		if(constraintsElem!=null){
			
			Constraints constraints=new Constraints();
			
			constraints.setConfiguration(constraintsElem);

			setConstraints(constraints);
			
		}


	
		Element scriptItemsElement=XMLUtil.getFirstElementByTagName(elem,SCRIPT_ITEMS_TAG);
		
		
	
		if(scriptItemsElement!=null){
			// ScriptItem children are configured and appended in document order; this order is
			// kept ahead of item scripts in getAllScriptItems.
			List scriptElements=XMLUtil.getChildsElementsByTagName(scriptItemsElement,"ScriptItem");
			
			if(scriptElements!=null){
				for(int i=0;i<scriptElements.size();i++){
					e=(Element)scriptElements.get(i);
					si=new ScriptItem();
					si.setConfiguration(e);
					addScriptItem(si);
				}
			}
		}
		
	
		
		
		Element mainSelectionItemElement=XMLUtil.getFirstElementByTagName(elem,MAIN_SELECTION_ITEM_TAG);
		
	
		if(mainSelectionItemElement!=null){
			
			e=XMLUtil.getElementByTagName(mainSelectionItemElement,"HtmlDisplayItem");
			
			if(e!=null){

				// Configurator picks the class from the element. A result that is not an
				// HtmlDisplayItem is dropped without a log entry, leaving the earlier main
				// selection item in place.
				Object o=Configurator.createInstance(e);
				
				if(o instanceof HtmlDisplayItem){
					HtmlDisplayItem mainSelectionItem=(HtmlDisplayItem)o;	
					mainSelectionItem.setConfiguration(e);
					setMainSelectionItem(mainSelectionItem);			
				}
			}				
		}
			
		
		Element containerElement=XMLUtil.getFirstElementByTagName(elem,"HtmlDisplayItem");

		if(containerElement!=null){
			
			// The root item built here is the tree that getAllDisplayItems flattens. Its named
			// leaves are the only request parameters the portal reads.
			Object o=Configurator.createInstance(containerElement);
			
			if(o instanceof HtmlDisplayItem){
				HtmlDisplayItem container=(HtmlDisplayItem)o;
				container.setConfiguration(containerElement);
				setDisplayItem(container);				
			}
			
		}

		
			
	}

/**
 * Each leaf is cloned, so the value set from this request never touches the configured items
 * shared by all requests. Items with no name, or with a missing or empty parameter, are left out.
 * Example: for a leaf named host and the request ?host=web1&user=, only the host clone is added,
 * with value web1.
 */
public UserPortalLbmRequest createDisplayItemRequest(HttpServletRequest request){
	
		
	List displayItems=getAllDisplayItems();
	
	UserPortalLbmRequest displayItemRequest=new UserPortalLbmRequest();
	
	displayItemRequest.setUserContext(UserEnvironment.getUserContext(request));
	
	
	for(int i=0;i<displayItems.size();i++){
		
		HtmlDisplayItem item=(HtmlDisplayItem)displayItems.get(i);
		
		item=(HtmlDisplayItem)item.clone();
		
		String name=item.getName();
		
		if(name!=null){
			
			String value=request.getParameter(name);
			if(value!=null&&value.length()>0){
				
				item.setValue(value);
				displayItemRequest.addHtmlDisplayItem(item);
				
			}
			
		}
		
		
	}
	
		
	return displayItemRequest;
	
	
}

/**
 * Builds the request from the servlet parameters and returns its string form from
 * UserPortalLbmRequest.toString.
 */
public String getRequestAsString(HttpServletRequest request){

	UserPortalLbmRequest displayItemRequest=createDisplayItemRequest(request);
	
	if(displayItemRequest!=null){
		
		return displayItemRequest.toString();		
	}
	
	
	return null;
	
	
}

/**
 * The map is expected to hold String arrays, as getParameterMap returns; only the first array
 * element is used. Example: {"host": ["a","b"]} sets host to a, and {"host": [""]} drops the item.
 */
public UserPortalLbmRequest createDisplayItemRequest(Map parameterMap,UserContext userContext){
	
	
	List displayItems=getAllDisplayItems();
	
	UserPortalLbmRequest displayItemRequest=new UserPortalLbmRequest();
	
	displayItemRequest.setUserContext(userContext);
	
	
	for(int i=0;i<displayItems.size();i++){
		
		HtmlDisplayItem item=(HtmlDisplayItem)displayItems.get(i);
		
		item=(HtmlDisplayItem)item.clone();
		
		String name=item.getName();
		
		if(name!=null){
			
		
			
			String[] values=(String[])parameterMap.get(name);
			if(values!=null&&values.length>0){
				String value=values[0];
				
				if(value!=null&&value.length()>0){
					item.setValue(value);
					displayItemRequest.addHtmlDisplayItem(item);				
				}
			}
			
		}
		
		
	}
	
		
	return displayItemRequest;
	
	
}

protected void addScriptItem(ScriptItem scriptItem){
	
		scripts.add(scriptItem);
}

/**
 * Works on a copy so the portal-level list is never extended. Portal scripts come first, then each
 * flattened item's scripts in sorted item order; duplicates are kept.
 */
public ScriptItem[] getAllScriptItems(){
	
	
	List scripts=new LinkedList(this.scripts);
	
	addScriptsFromDisplayItems(scripts);
	
	
	return (ScriptItem[])scripts.toArray(new ScriptItem[scripts.size()]);
}

protected void addCssItem(CssItem cssItem){
	
	css.add(cssItem);
}


/**
 * The css list is only filled through addCssItem, which setConfiguration does not call, so items'
 * CSS entries follow whatever portal-level entries were added.
 */
public CssItem[] getAllCssItems(){
	
	List css=new LinkedList(this.css);
	
	addCssFromDisplayItems(css);
	
	return (CssItem[])css.toArray(new CssItem[css.size()]);
}

/**
 * Returns a new sorted list of clones on every call, empty when no root item is configured, so
 * callers may change it freely. The sort uses HtmlDisplayItem.htmlDisplayItemComp.
 */
protected List getAllDisplayItems(){
	
	List displayItemNames=new LinkedList();
	
	if(displayItem!=null)
		addToDisplayItems(displayItem,displayItemNames);
	
	if(displayItemNames!=null){
		Collections.sort(displayItemNames,HtmlDisplayItem.htmlDisplayItemComp);	
	}
	
	return displayItemNames;
}

/**
 * Depth-first flattening. Containers are replaced by their children, but an HtmlSelect is kept as
 * one leaf so its options are not listed on their own. Example: a container holding text field A
 * and select S with two options yields [A, S].
 */
protected void addToDisplayItems(HtmlDisplayItem item,List list){
	
	if(item instanceof HtmlDisplayItemContainer){
		
		HtmlDisplayItemContainer container=(HtmlDisplayItemContainer)item;
		
		if(container instanceof HtmlSelect){
			list.add(item.clone());
			return ;
		}
		
		HtmlDisplayItem[] items=container.getDisplayItemsArray();
		
		for(int i=0;i<items.length;i++)
			addToDisplayItems(items[i],list);
		
	}else{
		
		list.add(item.clone());
		
	}
	
}

protected void addScriptsFromDisplayItems(List list){
	
	// The scripts and CSS are gathered from fresh clones of the flattened items, not from the
	// configured tree.
	List displayItems=getAllDisplayItems();
	
	if(displayItems!=null){
	
		for(int i=0;i<displayItems.size();i++){
			
			HtmlDisplayItem displayItem=(HtmlDisplayItem)displayItems.get(i);
			List scripts=displayItem.getScripts();
			
			if(scripts!=null){
				
				for(int j=0;j<scripts.size();j++){
					
					ScriptItem scriptItem=(ScriptItem)scripts.get(j);
					
					list.add(scriptItem);
				}
			}
			
		}
	}
}

protected void addCssFromDisplayItems(List list){
	
		List displayItems=getAllDisplayItems();
		
		if(displayItems!=null){

			for(int i=0;i<displayItems.size();i++){
				
				HtmlDisplayItem displayItem=(HtmlDisplayItem)displayItems.get(i);
				List css=displayItem.getCss();
				
				if(css!=null){
					
					for(int j=0;j<css.size();j++){
						
						CssItem cssItem=(CssItem)css.get(j);
						
						list.add(cssItem);
						
					}
					
				}
				
			}
			
		}			
}



/**
 * The item is rendered only when shouldDisplay accepts the request. Otherwise the template is
 * still returned with [HTML] replaced by an empty string. update runs on a clone, so per-request
 * state stays off the shared item.
 */
public String getMainSelectionItemHtml(HtmlDisplayItemRepresentationRequest request){
		
	
	String html="";
	
	HtmlDisplayItem displayItem=getMainSelectionItem();
	
	if(displayItem!=null&&displayItem.shouldDisplay(request)){
	
		displayItem=(HtmlDisplayItem)displayItem.clone();
		displayItem.update(request);
		
		HtmlDisplayItemRepresentation htmlRep=displayItem.representItem(request);
		
		if(htmlRep!=null) html=htmlRep.getHtml();
		
		
	}

	/*
	 * Merge the display item html with html portal template
	 */
	return getHtmlFromTemplate(MAIN_SELECTION_TEMPLATE_FILE,html);
	
	
}


public String getDisplayItemHtml(){
	
	return getDisplayItemHtml(null);
	
}


/**
 * Unlike the main selection item, the root item is rendered without a shouldDisplay check. The
 * no-argument overload passes a null request through to update and representItem.
 */
public String getDisplayItemHtml(HtmlDisplayItemRepresentationRequest request){
	
	String html="";
	
	HtmlDisplayItem displayItem=getDisplayItem();
	
	if(displayItem!=null){
		
		
		displayItem=(HtmlDisplayItem)displayItem.clone();
		
		displayItem.update(request);
		
		HtmlDisplayItemRepresentation htmlRepresenation=displayItem.representItem(request);
		
		if(htmlRepresenation!=null) html=htmlRepresenation.getHtml(); 
		
		
		
	}
	

	return getHtmlFromTemplate(PORTAL_TEMPLATE_FILE,html);
	
	
}

/**
 * Reads the template with the platform default charset and replaces the placeholder line by line.
 * Lines are joined with \n and no trailing newline is added. A missing template returns "",
 * discarding the rendered html. A read error is logged, and the text read so far is returned.
 */
protected String getHtmlFromTemplate(String templateFileStr,String html){
	
	File templateFile=new File(templateFileStr);
	
	if(!templateFile.exists()){
		return "";
	}
	
	BufferedReader br=null;
	
	StringBuffer sb=new StringBuffer();
	
	try{
		
		br=new BufferedReader(new InputStreamReader(new FileInputStream(templateFile)));
		String line=null;
		
		while ((line=br.readLine())!=null) {
			
			line=setPlaceHolders(line,html);
			
			// The newline goes before every line but the first, so a two-line template gives
			// line1\nline2.
			if(sb.length()>0) sb.append("\n");
			sb.append(line);
		}
		
		
	}catch(Exception e){
		
		log.error("Failed to create html date from file "+templateFile,e);
		
	}finally{///close
		
		if(br!=null) try{br.close();}catch(IOException e){}
		
	}
	
	return sb.toString();
	
	
	
}

/**
 * Every occurrence of [HTML] in the line is replaced; a null line or null html returns the line
 * unchanged.
 */
protected String setPlaceHolders(String line,String html){
	
	if(line!=null&&html!=null){
	
		line=ZalmerioUtil.replaceAll(line,HTML,html);
		
		
	}
	
	
	return line;
	
}
	


/**
 * Puts each item's inline script on its own line inside one script element and skips items that
 * return null. With no flattened items it returns null. If every item returns null, it returns
 * <script></script>.
 */
public String getDisplayItemInlineScripts(String baseDirectory){
		
		List allItems=getAllDisplayItems();
		String inlineScript=null;
		
		
			
		if(allItems!=null&&allItems.size()>0){
			
			StringBuffer sb=new StringBuffer("<script>");
			
			for(int i=0;i<allItems.size();i++){
				
				inlineScript=((HtmlDisplayItem)allItems.get(i)).getInlineScript(baseDirectory);
				
				if(inlineScript!=null) sb.append("\n"+inlineScript);	
				
			}
			
			sb.append("</script>");
			
			return sb.toString();
			
		}
		
		
		return null;
		
}

/**
 * Create  log browsing manager for search portal search results 
 * from request  containing filter parameters
 */

public LogBrowsingManager createSearchPortalLogBrowserManager(HttpServletRequest request,JobStatus jobStatus){
	
	
	Map parameterMap=request.getParameterMap();
	UserContext userContext=UserEnvironment.getUserContext(request);
	
	
	return createSearchPortalLogBrowserManager(parameterMap,userContext,jobStatus);
	
}

/**
 * Flow: build the request, ask the index which logs match, then return null for no logs, load one
 * manager for a single log or build a temporary merge for several. The result then gets a date
 * filter and column filters and must yield at least one record, or null is returned.
 */
public LogBrowsingManager createSearchPortalLogBrowserManager(Map parameterMap,UserContext userContext,JobStatus jobStatus){
	
	
	UserPortalLbmRequest displayItemRequest=createDisplayItemRequest(parameterMap,userContext);

	if(jobStatus!=null){
		jobStatus.setCurrentStatus("Searching index for query parameters");
	}
	
	
	// searchLbms returns the ids in search-result order, or null when there is no search result.
	String[] lbmIds=searchLbms(displayItemRequest);
	
	LogBrowsingManager lbm=null;
	
	if(lbmIds!=null&&lbmIds.length!=0){
		
		if(lbmIds.length==1){
			
			try{
				
			
				lbm=SiteManagment.getInstance().getLogBrowserManager(lbmIds[0]);
				
			}catch(Exception e){
				
				log.error("Failed to create log browsing manager from "+lbmIds[0],e);
				
				return null;
								
			}
			
		}else{
			
			
				// The merge builder receives every matching id; its record mask and merge indexing
				// are generated automatically rather than read from a saved definition.
				MergedLogBrowserBuilder builder=new MergedLogBrowserBuilder();
				
				
				builder.setName("Search Portal Merge Logs");
				builder.setLogDescription("");
				// If updateBuilder fails, the error is logged and null is returned.
				builder.setTimeZoneId("default");
				builder.setLogsToMergeIds(lbmIds);
					
				
				try{
					builder.updateBuilder();
				}catch(ZalmerioBuilderException e){
					
					log.error("Failed to create merged log browser manager",e);
					return null;
				}
				
				
				MergedLogBrowserManager mergeLbm=builder.getMergeLogBrowser();
				
	
				BuildersColumnsInfo info=builder.initAutomaticMergeRecordMask();
				
				mergeLbm.setRecordMask(info.getRecordMask());
	
				MergeIndexing indexing=MergeAdminHelper.getMergeIndexing(mergeLbm);
					
				
				
				// The descriptors are copied one by one from the builder's automatic indexing into
				// the indexing held by the merged manager.
				int size=info.getMergeIndexing().getDescriptorCount();
				
				MergeDescriptor[] mds=new MergeDescriptor[size];
				
				for(int i=0;i<mds.length;i++){
					
					mds[i]=info.getMergeIndexing().getDescriptorAt(i);
					
				}
				
				
				indexing.setDescriptors(mds);	
					
		
				
				MergeCustomizationManager mcm=builder.initCustomizationManager(info.getRecordMask());
					
				mergeLbm.setCustomizationManager(mcm);
					
				DefaultColorConfig defc=Configuration.getInstance().getDefColorMgr();
					
				String[] mc=defc.getDefMergeBgColors();
					
				String[] logIds=mergeLbm.getLogBrowsersIds();
					
				// Colors are assigned pairwise up to the shorter list. Example: 3 default colors
				// and 5 merged logs color only the first 3 logs, in getLogBrowsersIds order.
				int number=mc.length<=logIds.length ? mc.length : logIds.length;
					
					
				for(int i=0;i<number;i++){
						
					mcm.setLogColor(logIds[i],mc[i]);
						
				}
				
				
				// The legend is rebuilt after the colors are set so it shows the new backgrounds.
				mergeLbm.updateLegend();///update legend for changing backgrounds
				
				mergeLbm.setTemporary(true);
				
				lbm=mergeLbm;
				
			
			
			
		}
		
		
		DateFilter dateFilter=null;
		
		
		try{
			
			// The prefix parameter decides which parameter names are inspected. Example: prefix
			// p1_ looks for p1_userPortalMaxTimeStr; when that key is present a fixed date filter
			// is built from the map, otherwise createDateFilter uses the manager's record mask. No
			// prefix means an empty prefix.
			String[] prefixArr=(String[])parameterMap.get("prefix");
			
			String prefix=prefixArr!=null&&prefixArr.length>0 ? prefixArr[0] : null;
			
			
			if(prefix==null)
				prefix="";
			
			boolean isOldHtmlDate=parameterMap.get(prefix+"userPortalMaxTimeStr")==null;
			
			if(isOldHtmlDate)
				dateFilter=DateFilterHelper.createDateFilter(parameterMap,null,lbm.getRecordMask());
			else
				dateFilter=DateFilterHelper.createFixedDateFilter(parameterMap);
			
			
			displayItemRequest.setTimeFilter(dateFilter);
			
		}catch (Exception e) {
			
			// A date-filter failure is logged and the search goes on with no time filter.
			log.error("Failed to create date filter from "+parameterMap.toString(),e);
			
		}
		
		
		updateFilter(displayItemRequest,lbm);

		
		if(lbm!=null){
			
			// The proxy is switched off only for this probe and restored afterwards. Fetching one
			// entry is enough to tell whether the filtered log has any match.
			boolean useProxy=lbm.isUsingProxy();///temporarily disable proxy while searching
			
			if(useProxy)
				lbm.setUsingProxy(false);
			
			if(jobStatus!=null){
				jobStatus.setCurrentStatus("Searching logs");
			}
			
			
			RecordsMaskTableModel model=lbm.getFirstEntries(1);///do not search in the whole log
			
			if(useProxy)
				lbm.setUsingProxy(true);;///reset back to proxy
				
			
			
			if(model==null||model.getRowCount()==0){
				
				return null;
				
			}	
				
			
			
		}
			
			
		return lbm;
	}
	

	return null;
	
}


/**
 * Classifies each valued item. Column items whose subtype is not date add their value to a
 * space-separated search term. Application items other than noValue add an application id.
 * Example: host=web1, user=bob and application app7 give the term "web1 bob" searched over the
 * logs of app7.
 */
public String[] searchLbms(UserPortalLbmRequest request){
	
	
	String[] result=null;
	
	if(request!=null){
		
		UserContext userContext=request.getUserContext();
	 
		HtmlDisplayItem[] displayItems=request.getHtmlDisplayItemsArr();
		
		if(displayItems!=null){
			
			
			StringBuffer sb=new StringBuffer();
			
			
			
			HashSet columns=new HashSet();
			
			HashSet applications=new HashSet();
			
			
			for(int i=0;i<displayItems.length;i++){
				
				String value=displayItems[i].getValue();

				String zalmerioType=displayItems[i].getZalmerioType();
				String zalmerioSubType=displayItems[i].getZalmerioSubType();
				
				if(value==null||value.length()<=0||zalmerioType==null){
					
					continue;
					
				}
				
				if(zalmerioType.equals("Column")&&
						(zalmerioSubType==null||!zalmerioSubType.equals("date"))){
					
					
					columns.add(value);
					
					if(sb.length()>0) sb.append(" ");
					sb.append(value);
					
				}else 
					
					if(zalmerioType.equals("Application")&&
					value!=null&&value.length()>0&&!value.equals("noValue")){
						
						
						applications.add(value);
						
					}
				
				
				
				
				
			}
			
	
			// An empty application set is allowed here; it makes getLbmIdsFromApplications return
			// every visible indexed log.
			String[] lbmIds=getLbmIdsFromApplications(userContext,applications);
			
			if(lbmIds!=null){
				
				LogSearchResults logSearchResults=searchLogs(lbmIds,sb.toString(),userContext);
				
				if(logSearchResults!=null){
					
					List searchResults=logSearchResults.getAllResults();
					
					if(searchResults!=null){
						
						List list=new LinkedList();
						
						for(int i=0;i<searchResults.size();i++){
							
							LogSearchResult logSearchResult=(LogSearchResult)searchResults.get(i);
							
							list.add(logSearchResult.getLogId());
							
						}
						
						result=(String[])list.toArray(new String[list.size()]);
						
					}
					
				}
				
				
			}

			
			
			
		}
		
		
		
	}
	
	return result;
}


/**
 * With no applications, every log that has indexing enabled, is visible to the user (when a
 * context exists), is allowed for indexing and is indexed is returned. If listing them fails, null
 * is returned. Otherwise ids come from each application's modules and directly tagged logs,
 * deduplicated across applications in first-seen order.
 */
protected String[] getLbmIdsFromApplications(UserContext userContext,HashSet applications){
	
	String[] result=null;
	
	IndexAdapter indexer=SearchEngineManager.getInstance().getDefaultIndexAdapter();
	
	// The same map is passed to every visibility check made during this call.
	HashMap modulePermissions=new HashMap();

	
	if(applications==null||applications.isEmpty()){

		try{
			
			ModuleMember[] allLogBrowsers=SiteManagment.getInstance().getAllLogBrowsersIds(userContext,false,true);
			
			
	
			if(allLogBrowsers!=null){
				
				LinkedList list=new LinkedList();
				
				for(int i=0;i<allLogBrowsers.length;i++){
					
					String id=allLogBrowsers[i].getId();
					
					if(allLogBrowsers[i].isUseIndexing()&&(userContext==null||userContext.isModuleMemberVisible(id,modulePermissions))
							&&indexer.isIndexedAllowed(new IndexedObject(id))&&indexer.isIndexed(new IndexedObject(id))){
						
						list.add(id);
						
					}
					
				}
				
				result=(String[])list.toArray(new String[list.size()]);
				
			}
			
			
		}catch (Exception e) {
			
			log.error("Failed to get all log browser ids from applications "+applications,e);
			
			
		}
		
		
		
		return result;
		
	}
	
	
	MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
	

	String[] logs=null;
	
	Iterator it=applications.iterator();
							

	HashSet lbmIdsSet=new HashSet();
	
	
	LinkedList list=new LinkedList();
	
	SiteManagment mgmt=SiteManagment.getInstance();
	
		
	UserSecurity user=userContext!=null ? userContext.getUser() : null;
	
	
	while(it.hasNext()){
		
		String appId=(String)it.next();
		
		
		String[] modules=metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId,"Module");
		
		
		if(modules!=null){
			
			for(int i=0;i<modules.length;i++){
				
				
				try{
					
					zalmerio.eye.Module module=mgmt.getModuleFromId(modules[i]);
					
					if(module!=null){
						
						
						// Deep members are resolved for the current user, and only members of type
						// Log that pass the same indexing and visibility checks as the
						// no-application case are kept.
						List allMembers=module.getDeepModuleMembers(user);
						
						if(allMembers!=null){
							
							for(int j=0;j<allMembers.size();j++){
								
								ModuleMember mm=(ModuleMember)allMembers.get(j);
								String id=mm.getId();								
								if(mm.getType().equals("Log")&&!lbmIdsSet.contains(id)&&mm.isUseIndexing()
										&&(userContext==null||userContext.isModuleMemberVisible(id,modulePermissions))
										&&indexer.isIndexedAllowed(new IndexedObject(id))&&indexer.isIndexed(new IndexedObject(id))){
									
									lbmIdsSet.add(id);
									list.add(id);
								}
									
								
								
							}///for
							
							
						}

					}
					
				}catch (IOException e) {
					
					log.error("Failed to get module from id "+modules[i],e);
					
				}
				
				
				
				
			}
			
			
		}
		
		modules=ModuleMembersUtil.updateModules(modules,true);
		

		
		// Logs tagged directly with the application go through ModuleMembersUtil.updateLogs
		// together with the updated module ids. They are added with only the duplicate check, not
		// the indexing and visibility tests.
		logs=metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId,"Log");

		logs=ModuleMembersUtil.updateLogs(modules,logs,true);
		
		
		if(logs!=null){
				
				for(int i=0;i<logs.length;i++){
					
					if(!lbmIdsSet.contains(logs[i])){
						
						lbmIdsSet.add(logs[i]);
						list.add(logs[i]);
					}
					
					
				}
				
			
			
		}			

		
		
}	///while
	
	
	result=(String[])list.toArray(new String[list.size()]);
	

	return result;
}

/**
 * All setters run before updateSearchTerm, and updateSearchTerm runs before doSearch. The search
 * covers only indexed data and matches whole words.
 */
protected LogSearchResults searchLogs(String[] lbmIds,String searchTerm,UserContext userContext){
	
	UserSearch userSearch=new UserSearch();
	
	userSearch.setSearchString(searchTerm);
	
	userSearch.setUserContext(userContext);
	
	userSearch.setLogs(lbmIds);
	
	userSearch.setOnlyIndexed(true);
	
	userSearch.setMatchWholeWordsOnly(true);
	
	
	userSearch.updateSearchTerm();
	

	userSearch.doSearch();

	return (LogSearchResults)userSearch.getResults();
	
	
}

/**
 * A non-null time filter is copied into a new DateFilter on the record mask's date column. Each
 * string or number Column item gets its own registered collection holding a whole-word
 * StringFilter. One such collection becomes the final portal filter. With several, a new
 * collection wraps an AND MultiFilter over their ids. The date filter is added to that final
 * collection.
 */
public void updateFilter(UserPortalLbmRequest request,LogBrowsingManager lbm){
	
	RecordMask recordMask=lbm.getRecordMask();

	DateFilter timeFilter=request.getTimeFilter();
	
	FilterCollection dateFc=null;
	
	DateFilter d=null;
	
	if(timeFilter!=null){
	
		// The minimum time is refreshed before it is read, so the copied filter starts from the
		// updated value.
		timeFilter.updateMinTime();
		dateFc=new FilterCollection();
		dateFc.setName("searchPortalDateFilter");
		d=new DateFilter();
		d.setMinDate(timeFilter.getMinDate());
		d.setMaxDate(timeFilter.getMaxDate());
		d.setIndexing(lbm.getRecordMask());
		d.setColInd(recordMask.getDateColumnIndex());
		dateFc.addFilter(d);
		dateFc.setSearchEngineResultsOnly(true);//search engine results only
		
		
	}
	
	
	FilterManager filterManager=lbm.getFilterManager();

	
	
	
	HtmlDisplayItem[] displayItems=request.getHtmlDisplayItemsArr();
	
	if(displayItems!=null&&displayItems.length>0){
		
		////update filter
		
		List filterCollections=new LinkedList();
		
		MultiFilter mf=new MultiFilter();
		
		mf.setBooleanOpAsAND();
		mf.setFman(filterManager);
			
		for(int i=0;i<displayItems.length;i++){
				
				String name=displayItems[i].getName();
				String zalmerioType=displayItems[i].getZalmerioType();
				String zalmerioSubType=displayItems[i].getZalmerioSubType();
				String value=displayItems[i].getValue();
				
						
				if( zalmerioType!=null&&zalmerioType.equals("Column")&&zalmerioSubType!=null&&
						(zalmerioSubType.equals("string")||zalmerioSubType.equals("number"))){
					
					FilterCollection filterCollection=new FilterCollection();
					filterCollection.setName(name);
					
					int colIndex=-1;
					
					// The filter is limited to one column only when the item asks for it and the
					// record mask has a matching column. Otherwise colIndex stays -1 and the value
					// is matched against every column.
					if(zalmerioSubType!=null&&displayItems[i].isFilterOnColumn()){
						
						MaskColumn maskColumn=new MaskColumn(zalmerioSubType);
						maskColumn.setName(name);
						
						maskColumn=recordMask.getColumnByColumn(maskColumn);
						
						if(maskColumn!=null){
							
							colIndex=recordMask.getColumnIndex(maskColumn);
						}	
						
					}
					
					FilterField ff=new FilterField(value,false,false);
				 	
					
					
					StringFilter stringFilter=new StringFilter();
					
					if(colIndex!=-1)
						stringFilter.setForColumns(new int[]{colIndex});///for particular column
					
					ff.setMatchWholeWords(true);
					
					stringFilter.addField(ff);
					
					filterCollection.addFilter(stringFilter);
					
					filterCollection.setSearchEngineResultsOnly(true);//search engine results only
					
					filterCollections.add(filterCollection);
					
					
					// Every per-item collection is registered even when a MultiFilter wraps them,
					// because the MultiFilter refers to them only by id. Example: host and user
					// items give two registered collections plus a third holding the AND of both
					// ids.
					lbm.getFilterManager().addFilterCollection(filterCollection);
					
					mf.addFilteCollection(filterCollection.getId());
				}
				
		}				
		
		FilterCollection fc=null;

		if(!filterCollections.isEmpty()){			
			
		
			if(filterCollections.size()==1){				
				
				fc=(FilterCollection)filterCollections.get(0);
				
			}else{	
			
					fc=new FilterCollection();				
					fc.addFilter(mf);			
				
				
			}
			
			fc.setName("Search portal filter");
			
			fc.setTransientFilter(true);	
			
			fc.setSearchEngineResultsOnly(true);//search engine results only
			
				
			if(d!=null)
				fc.addFilter(d);
					
			
			filterManager.addFilterCollection(fc);
			
		}
		
	}

	
}



/**
 * Returns true when no constraints were configured; otherwise the constraints are checked against
 * a request carrying only the user context.
 */
public boolean checkConstraints(UserContext userContext){
	
	Constraints constraints=getConstraints();
	
	if(constraints!=null){
		
		HtmlDisplayItemRepresentationRequest request=new HtmlDisplayItemRepresentationRequest();	
		
		request.setUserContext(userContext);
		
		
		
		return constraints.checkConstraints(request);
		
		
	}
	
	return true;/// no constraints defined
	
}

public Snapshot createSnapshot(LogBrowsingManager lbm,HttpServletRequest request,JobStatus jobStatus){
	
	/*
	 * 	Create snapshot from lbm results
	 */
	
	UserContext userContext=UserEnvironment.getUserContext(request);
	
	UserSecurity userSecurity=userContext!=null?userContext.getUser():null;
	// The snapshot name defaults to the user's display name, or User when none is known, followed
	// by " search from " and the current month and day in MMM dd form.
	String user=userSecurity!=null?userSecurity.getUser().getDisplayName():null;
	if(user==null) user="User";
	String dFormat="MMM dd";
	String date=dFormat!=null?new SimpleDateFormat(dFormat).format(new Date()):null; 
	
	String name=request.getParameter("name");
	
	
	if(name==null||name.length()==0){
		name=user+" search"+(date!=null?" from "+date:"");
	}
	
	String description=request.getParameter("description");

	
	if(description==null) description="";
	
	SnapshotManager smgr=SnapshotManager.getInstance();

	  Snapshot snapshot = new Snapshot();
	  snapshot.setName(name);
	  snapshot.setDescription(description);
		
	  // The snapshot is registered first and the returned instance is filled, so the records go
	  // into the object the manager holds.
	  snapshot=smgr.addSnapshot(snapshot,userContext);	  
	 
	
	  // Proxy use is turned off and original-data capture turned on for the copy. Both are put
	  // back afterwards only if this method changed them.
	  boolean useProxy=lbm.isUsingProxy();///temporarily disable proxy while reading
		
		if(useProxy)
			lbm.setUsingProxy(false);
		
		
		boolean addOriginalDataToResult=lbm.isAddOrigDataToResult();/// add orig data to snapshot
		
		if(!addOriginalDataToResult)
			lbm.setAddOrigDataToResult(true);
		
		
		final int searchLimit=100;
		
		
		// Reads in pages of 100: the first page from getFirstEntries, later ones from
		// getNewEntries, until an empty or null page. Example: 250 matching records take pages of
		// 100, 100 and 50, then stop on the empty page.
		RecordsMaskTableModel model=lbm.getFirstEntries(searchLimit);
		
	
		
		int addedRecords=0;
		int failedRecords=0;
		
	
		Exception lastException=null;
					
	
		while(model!=null&&model.getRowCount()>0){
			
			
			for(int i=0;i<model.getRowCount();i++){
				
				zalmerio.eye.data.Record rec=model.getRecordAt(i);
				
				if(rec!=null){
					try{
						
						snapshot.addToSnapshot(lbm, rec);				
						addedRecords++;
					
						if(jobStatus!=null){
							jobStatus.setCurrentStatus("Added "+addedRecords+" records to snapshot "+name);
						}
					}catch(Exception e){
						
						// A record that fails is counted and skipped; only the last exception is
						// logged, once, after all pages are read.
						failedRecords++;
						lastException=e;	
						
						
					}				
				}
				
			}
			
			model=lbm.getNewEntries(searchLimit);			
			
		}
		

		if(failedRecords>0){
			
			log.error("Failed to enter "+failedRecords+" to snapshot",lastException);
			
		}
		
		
		// Snapshot info is updated after every record has been added, so it reflects the full
		// count.
		smgr.updateActiveSnapshotInfo(snapshot.getId(),userContext);
		
		if(useProxy)
			lbm.setUsingProxy(true);
		
		if(!addOriginalDataToResult)
			lbm.setAddOrigDataToResult(false);
		
		
		return snapshot;
	
}


public UserPortalSearchRunner createRunner(HttpServletRequest request,String action,JobStatus jobStatus){
	
	// The runner id is the current time in milliseconds.
	String id=String.valueOf(System.currentTimeMillis());
	
	
	UserContext userContext=UserEnvironment.getUserContext(request);
	
	Map parameterMap=request.getParameterMap();
	
	if(parameterMap!=null){
		
		// The parameter map is copied into a HashMap the runner owns; this is a shallow copy, so
		// the value arrays are shared with the request.
		HashMap map=new HashMap();
		
		map.putAll(parameterMap);
		
		parameterMap=map;
		
		
	}

	
	
	// getSession creates a session when the request has none, so the runner always receives one.
	HttpSession session=request.getSession();
	
	return new  UserPortalSearchRunner(id,getAllDisplayItems(),action,parameterMap,userContext,session,jobStatus);
	
}

public String getHomePage() {
	return homePage;
}

public void setHomePage(String homePage) {
	this.homePage = homePage;
}

public String getLeftPanelPage() {
	return leftPanelPage;
}

public void setLeftPanelPage(String leftPanelPage) {
	this.leftPanelPage = leftPanelPage;
}

public Integer getExportTo() {
	return exportTo;
}

public void setExportTo(Integer exportTo) {
	this.exportTo = exportTo;
}

public HtmlDisplayItem getDisplayItem() {
	return displayItem;
}

public void setDisplayItem(HtmlDisplayItem displayItem) {
	this.displayItem = displayItem;
}

public HtmlDisplayItem getMainSelectionItem() {
	return mainSelectionItem;
}

public void setMainSelectionItem(HtmlDisplayItem mainSelectionItem) {
	this.mainSelectionItem = mainSelectionItem;
}

public boolean isUsePortalExists() {
	return usePortalExists;
}

public void setUsePortalExists(boolean usePortalExists) {
	this.usePortalExists = usePortalExists;
}





public Constraints getConstraints() {
	return constraints;
}

public void setConstraints(Constraints constraints) {
	this.constraints = constraints;
}

/**
 * Loads the portal definition through the singleton and prints the root item's html, rendered with
 * a null request.
 */
public static void main(String[] args){
		
	UserPortalManager portalMgr=UserPortalManager.getInstance();
	
	
	HtmlDisplayItem container=portalMgr.getDisplayItem();
	
	if(container!=null){
		
		System.out.println(container.representItem(null).getHtml());
		
	}
	
}

}
