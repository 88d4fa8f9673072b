/*
 * Base type for syntax handlers that are built from an XML element, written back to XML, and turn
 * matched text into messages and filters on a knowledge result. setConfiguration reads attributes,
 * MessagePattern and FilterPattern children, nested SyntaxHandler elements and Repository
 * elements, and getConfiguration writes the same pieces back in that order. The base processSyntax
 * and updateInventory do nothing, so subclasses supply the matching. They can call
 * processInnerHandlers to merge nested handlers' output, and the updateResultWith methods to run
 * the configured regexes over the full text. Repository lookups use the handler's own repositories
 * when configured, otherwise the engine-wide set for a named repository.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.repository.KnowledgeRepositories;
import zalmerio.eye.knowledge.repository.KnowledgeRepository;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class SyntaxHandler {
	protected Logger log = Logger.getLogger(getClass());
  public static final String SYNTAX_HANDLER_ELE = "SyntaxHandler";
  
  public static final String MESSAGE_PATTERN_ATT = "messagePattern";
  public static final String INFO_REF_ATT = "infoRefId";
  public static final String VIEW_LEVEL_ATT = "viewLevel";
  
  public static final String MESSAGE_REPLACE_KEY = "CURR_KEY";
  
  /**
   * Read from the infoRefId attribute; written back only when non-null.
   */
  protected String infoRefId;
  
  /**
   * Nested handlers built from child SyntaxHandler elements; processInnerHandlers runs them in
   * array order, and they are serialized after the patterns.
   */
  protected SyntaxHandler[] refHandlers;
  
  /**
   * Stays null unless the configuration had at least one Repository child; null makes
   * getRepositoryResult fall back to the engine-wide repositories for named lookups.
   */
  protected KnowledgeRepositories repositories;
  
  /**
   * Tried in array order; the first pattern that reports success ends the search.
   */
  protected SyntaxMessagePattern[] messagePatterns = null;
  
  protected SyntaxFilterPattern[] filterPatterns = null;
  
  protected KnowledgePackage knowledgePackage;
  
  /**
   * -1 means no limit: isViewIgnore then never skips this handler.
   */
  protected int viewLevel = -1; 
  
  public SyntaxHandler() {  
  }
  
  public void updateInventory(SyntaxInventory inventory) {  
  }
  
  /**
   * The base version returns null, which processInnerHandlers treats as no results.
   */
  public List processSyntax(KnowledgeSharedData sharedData, 
      SyntaxInventory inventory, SyntaxRequest request) {  
    return null;
  }
  
  /**
   * Message and filter arrays are replaced only when matching children exist, so a second call
   * without them keeps the earlier patterns; nested handlers, by contrast, are always replaced.
   */
  public void setConfiguration(Element ele) {
    setInfoRefId(XMLUtil.getAttribute(ele, INFO_REF_ATT, (String)null));  
    
    setViewLevel(XMLUtil.getAttribute(ele, VIEW_LEVEL_ATT, -1));  
    
    List list = XMLUtil.getChildsElementsByTagName(ele, "MessagePattern");
    if (list != null && list.size() > 0) {
      SyntaxMessagePattern[] messagePatterns = 
        new SyntaxMessagePattern[list.size()];
      for (int i = 0; i < list.size(); i++) {
        Element e = (Element)list.get(i);
        messagePatterns[i]  = new SyntaxMessagePattern(); 
        messagePatterns[i].setConfiguration(e);
      }
      setMessagePatterns(messagePatterns);
    }
    
    list = XMLUtil.getChildsElementsByTagName(ele, "FilterPattern");
    if (list != null && list.size() > 0) {
    	SyntaxFilterPattern[] filterPatterns = new SyntaxFilterPattern[list.size()];
      for (int i = 0; i < list.size(); i++) {
        Element e = (Element)list.get(i);
        filterPatterns[i] = new SyntaxFilterPattern(); 
        filterPatterns[i].setConfiguration(e);
      }
      setFilterPatterns(filterPatterns);
    }
    
    // Nested handlers receive the package current at this point; setKnowledgePackage on this
    // handler afterwards is not passed on to them.
    setRefHandlersConfiguration(ele);
    
    setRepositoryConfiguration(ele);
  }
  
  protected void setRefHandlersConfiguration(Element ele) {
    List list = XMLUtil.getChildsElementsByTagName(ele, SYNTAX_HANDLER_ELE);
    ArrayList handlers = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      Element e = (Element)list.get(i);
      SyntaxHandler handler = 
        SyntaxConfiguration.getSyntaxHandler(e, getKnowledgePackage());
      // Elements that SyntaxConfiguration cannot turn into a handler are dropped, so the array may
      // be shorter than the child list, or empty.
      if (handler != null)
        handlers.add(handler);
    }
    setRefHandlers((SyntaxHandler[])
        handlers.toArray(new SyntaxHandler[handlers.size()]));
  }
  
  protected void setRepositoryConfiguration(Element elem) {
    List list = XMLUtil.getChildsElementsByTagName(elem, "Repository");
    if (list.size() > 0) {
      repositories = new KnowledgeRepositories();
      for (int i = 0; i < list.size(); i++) {
        Element e = (Element)list.get(i);
        KnowledgeRepository rep = new KnowledgeRepository();
        rep.setConfiguration(e);
        repositories.addReporitory(rep);
      }
    }
  }
  
  public Element getConfiguration(Document doc) {
    Element ele = doc.createElement(SYNTAX_HANDLER_ELE);
    // The view level is always written, including -1.
    ele.setAttribute(VIEW_LEVEL_ATT, String.valueOf(getViewLevel()));    
    
    // getInstanceKey returns null here, so classKey appears only when a subclass supplies a
    // non-empty key.
    String key = getInstanceKey();
    if (key != null && key.length() > 0) 
      ele.setAttribute("classKey", key);
    
    if (infoRefId != null)
      ele.setAttribute(INFO_REF_ATT, getInfoRefId());
    
    if (messagePatterns != null) {
      for (int i = 0; i < messagePatterns.length; i++) {
        Element e = messagePatterns[i].getConfiguration(doc);
        if (e != null)
          ele.appendChild(e);
      }
    }
    
    if (filterPatterns != null) {
      for (int i = 0; i < filterPatterns.length; i++) {
        Element e = filterPatterns[i].getConfiguration(doc);
        if (e != null)
          ele.appendChild(e);
      }
    }
    
    // Nested handlers recurse through their own getConfiguration, producing child SyntaxHandler
    // elements that setRefHandlersConfiguration reads back.
    updateRefHandlersConfiguration(doc, ele);
    
    updateRepositoriesConfiguration(doc, ele);
    
    return ele;
  }
  
  protected void updateRefHandlersConfiguration(Document doc, Element ele) {
    SyntaxHandler[] handlers = getRefHandlers();
    if (handlers != null) {
      for (int i = 0; i < handlers.length; i++) {
        Element e = handlers[i].getConfiguration(doc);
        if (e != null)
          ele.appendChild(e);
      }
    }
  }
  
  protected void updateRepositoriesConfiguration(Document doc, Element ele) {
    if (repositories != null) {
      Map map = repositories.getRepositories();
      // Output order follows the map's value iteration order, not necessarily the order in which
      // the Repository elements were read.
      Iterator iter = map.values().iterator();
      while (iter.hasNext()) {
        KnowledgeRepository rep = (KnowledgeRepository)iter.next();
        Element e = rep.getConfiguration(doc);
        if (e != null)
          ele.appendChild(e);
      }
    }
  }
  
  /**
   * Passes an empty repository key, so when no local repositories are configured this returns null
   * rather than consulting the engine.
   */
  protected RepositoryResult getRepositoryResult(String key) {
    return getRepositoryResult("", key);
  }
  
  protected RepositoryResult getRepositoryResult(
      String repKey, String key) {    
    KnowledgeRepositories reps = repositories;
    // The engine-wide set is used only when this handler has no repositories of its own and a
    // non-empty repository key is given; for example, (null, k) and ("", k) both yield null
    // without local repositories.
    if (reps == null && repKey != null && repKey.length() > 0) 
      reps = KnowledgeEngine.getInstance().getRepositories();
    if (reps != null) {
      // A null key reaches this point only when local repositories exist; it is normalised to
      // empty before the lookup.
      if (repKey == null)
        repKey = "";
      return reps.getRepositoryResult(repKey, key);
    }
    return null;
  }
  
  protected String getInstanceKey() {
    return null;
  }

  public String getInfoRefId() {
    return infoRefId;
  }

  public void setInfoRefId(String infoRefId) {
    this.infoRefId = infoRefId;
  }

  public SyntaxHandler[] getRefHandlers() {
    return refHandlers;
  }

  public void setRefHandlers(SyntaxHandler[] refHandlers) {
    this.refHandlers = refHandlers;
  }
  
  /**
   * Each nested handler's non-null result list is appended in handler order. The list is created
   * lazily, so the caller's list comes back unchanged, possibly null, when no handler yields
   * results.
   */
  protected List processInnerHandlers(List list, KnowledgeSharedData sharedData, 
      SyntaxInventory inventory, SyntaxRequest request) {
    if (refHandlers != null) {
      for (int i = 0; i < refHandlers.length; i++) {
        List results = refHandlers[i].processSyntax(sharedData, inventory, request);
        if (results != null) {
          if (list == null)
            list = new ArrayList();
          list.addAll(results);
        }
      }
    }
    return list;
  }
  
  protected void updateResultWithMessage(KnowledgeResult result, 
      String fullText, String currKey) {
    // Nothing is added when no patterns are configured; otherwise the gathered list is passed to
    // the result even if it is empty.
    if (messagePatterns == null || messagePatterns.length == 0 || result == null)
      return;
    ArrayList messages = new ArrayList();
    for (int i = 0; i < messagePatterns.length; i++) {
      // Stops at the first pattern that reports success. A use-key pattern adds the key but
      // reports false, so later patterns still run and can add more.
      boolean suc = updateResultWithMessage(messagePatterns[i], messages, fullText, currKey);
      if (suc)
        break;
    }
    result.addMessages(messages, true);
  }
  
  protected boolean updateResultWithMessage(SyntaxMessagePattern messagePattern, 
      List messages, String fullText, String currKey) {
    // verifyKey decides whether this pattern applies to the current key; a pattern that does not
    // apply adds nothing and reports false.
    if (messagePattern != null && messagePattern.verifyKey(currKey)) {
      boolean result = false;
      if (messagePattern.isUseKey()) {
        currKey = (currKey == null) ? null : currKey.trim();
        if (currKey != null && currKey.length() > 0)
          messages.add(currKey);        
      }
      else {
        // Regex patterns must contain a capturing group, since group 1 supplies each message; a
        // pattern without one makes group(1) throw IndexOutOfBoundsException.
        Pattern pat = messagePattern.getPatternForKey(currKey);
        if (pat != null && fullText != null) {
          Matcher messageMatcher = pat.matcher(fullText);
          while (messageMatcher.find()) {    
            String message = messageMatcher.group(1);
            if (message == null) 
              continue;
            message = message.trim();
            // A message is kept only if it is trimmed, non-empty and not already gathered. For
            // example, text "err: disk full; err: disk full " with pattern "err: ([^;]+)" adds
            // "disk full" once and reports true.
            if (message != null && message.length() > 0
                && !messages.contains(message)) {
              messages.add(new String(message));
              result = true;
            }
          }
        }
      }
      return result;
    }
    return false;
  }
  
  protected void updateResultWithFilter(KnowledgeResult result, 
      String fullText, String currKey) {
    // Same flow as the message variant: no patterns means no change, otherwise the gathered
    // filters are always passed to the result.
    if (filterPatterns == null || filterPatterns.length == 0 || result == null)
      return;
    ArrayList filters = new ArrayList();
    for (int i = 0; i < filterPatterns.length; i++) {
      // Unlike messages, a use-key filter pattern reports true, so it ends the search at once.
      boolean suc = updateResultWithFilter(filterPatterns[i], filters, fullText, currKey);
      if (suc)
        break;
    }
    result.addFilters(filters, true);
  }
  
  /**
   * Adds one text filter directly, without the configured filter patterns; text must be non-null,
   * since the String copy constructor rejects null.
   */
  protected void updateResultWithTextFilter(KnowledgeResult result, String text, boolean isRegExp) {
  	TextResultFilter textFilter = new TextResultFilter();
  	textFilter.setFilter(new String(text));
  	textFilter.setRegExp(isRegExp);
  	ArrayList filters = new ArrayList();
    filters.add(textFilter);
    result.addFilters(filters, true);
  }
  
  protected void updateResultWithQueryFilter(KnowledgeResult result, String query) {
  	QueryResultFilter queryFilter = new QueryResultFilter();
  	queryFilter.setFilter(query);
  	ArrayList filters = new ArrayList();
    filters.add(queryFilter);
    result.addFilters(filters, true);
  }
  
  protected boolean updateResultWithFilter(SyntaxFilterPattern filterPattern, 
      List filters, String fullText, String currKey) {
    if (filterPattern != null && filterPattern.verifyKey(currKey)) {
      boolean result = false;
      // The whole current key becomes a single filter, with regex mode taken from the pattern.
      if (filterPattern.isUseKey()) {
      	TextResultFilter textFilter = new TextResultFilter();
      	textFilter.setFilter(new String(currKey));
      	textFilter.setRegExp(filterPattern.isRegExpFilter());
      	filters.add(textFilter);
      	result = true;
      }
      else {
        Pattern pat = filterPattern.getPatternForKey(currKey);
        if (pat != null && fullText != null) {
          Matcher messageMatcher = pat.matcher(fullText);
          while (messageMatcher.find()) {    
            // Unlike messages, repeated matches are not deduplicated: each non-empty trimmed group
            // becomes its own filter.
            String filter = messageMatcher.group(1);
            if (filter == null) 
              continue;
            filter = filter.trim();
            if (filter != null && filter.length() > 0) {
            	TextResultFilter textFilter = new TextResultFilter();
            	textFilter.setFilter(new String(filter));
            	textFilter.setRegExp(filterPattern.isRegExpFilter());
            	filters.add(textFilter);
              result = true;
            }
          }
        }
      }
      return result;
    }
    return false;
  }

  public SyntaxMessagePattern[] getMessagePatterns() {
    return messagePatterns;
  }

  public void setMessagePatterns(SyntaxMessagePattern[] messagePatterns) {
    this.messagePatterns = messagePatterns;
  }

	public SyntaxFilterPattern[] getFilterPatterns() {
		return filterPatterns;
	}
	public void setFilterPatterns(SyntaxFilterPattern[] filterPatterns) {
		this.filterPatterns = filterPatterns;
	}

  public KnowledgePackage getKnowledgePackage() {
    return knowledgePackage;
  }

  public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
    this.knowledgePackage = knowledgePackage;
  }

  public int getViewLevel() {
    return viewLevel;
  }

  public void setViewLevel(int viewLevel) {
    this.viewLevel = viewLevel;
  }
  
  /**
   * A request view level above this handler's level means ignore. For example, with handler level
   * 2, request level 3 returns true, while 2 or -1 returns false. A handler level of -1, or a
   * request without an inner request, never ignores.
   */
  public boolean isViewIgnore(SyntaxRequest request) {
    if (viewLevel == -1 || request.getRequest() == null)
      return false;
    int level = request.getRequest().getViewLevel();
    if (level == -1)
      return false;
    return (level > viewLevel);
  }      
}
