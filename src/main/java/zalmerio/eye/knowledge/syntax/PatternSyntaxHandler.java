/*
 * Drives a handler with a regular expression. In token mode, updateInventory registers the
 * compiled pattern with its key; otherwise it registers the handler for all-text matching.
 * processSyntax picks the text to test: the token key, the full request data, or the request text.
 * It fetches the compiled pattern from a shared cache and requires a whole-text match. It turns
 * the match into a lowercased repository key, either capture group 1 or the replacement result. A
 * hit is enriched with messages and filters. A miss can produce an unknown result when both the
 * request and the handler allow it.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class PatternSyntaxHandler extends SyntaxHandler
{
	public static final String PATTERN_KEY        = "pattern";
	public static final String PATTERN_ATT        = "pattern";
	public static final String PATTERN_KEY_ATT    = "patternKey";

	
	public static final String REPLACE_PATTERN_ATT= "replacePattern";
	public static final String IS_TOKEN_PATTERN_ATT = "isTokenPattern";
	public static final String IS_FULL_TEXT_ATT   = "isFullText";
	public static final String ADD_UNKNOWN_RESULT_ATT   = "addUnknownResult";
	public static final String USE_PATTERN_IN_FILTER_ATT   = "usePatternInFilter";
	
	protected String patternStr = "";
	protected String patternStrKey = "";
	/**
	 * Compiled by setPatternStr and used only for inventory registration; processSyntax compiles
	 * patternStr again through the shared cache.
	 */
	protected Pattern pattern = null;
	protected String replacePatternStr = null;
	protected boolean isTokenPattern = false;
	protected boolean isFullText = false;
	protected boolean addUnknownResult = false;
	protected boolean usePatternInFilter = false;
	
	
	
	
	public PatternSyntaxHandler()
	{
		super();	
	}
	

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// setPatternStr compiles at once, so an invalid expression throws out of setConfiguration.
		// An empty string compiles to a non-null pattern, so the handler is still registered, but
		// processSyntax skips it.
		setPatternStr(XMLUtil.getAttribute(elem, PATTERN_ATT, ""));
		
		setPatternStrKey(XMLUtil.getAttribute(elem, PATTERN_KEY_ATT, ""));
		
		setTokenPattern(XMLUtil.getAttribute(elem, IS_TOKEN_PATTERN_ATT, false));
		// A null default means the replacement attribute stays absent, and getConfiguration then
		// omits it too.
		setReplacePatternStr(XMLUtil.getAttribute(elem, REPLACE_PATTERN_ATT, null));
		setFullText(XMLUtil.getAttribute(elem, IS_FULL_TEXT_ATT, false));
		setAddUnknownResult(XMLUtil.getAttribute(elem, ADD_UNKNOWN_RESULT_ATT, false));
		setUsePatternInFilter(XMLUtil.getAttribute(elem, USE_PATTERN_IN_FILTER_ATT, false));
	}
	
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(PATTERN_ATT           , patternStr);
		elem.setAttribute(PATTERN_KEY_ATT       , patternStrKey);
		
		elem.setAttribute(IS_TOKEN_PATTERN_ATT  , String.valueOf(isTokenPattern));
		elem.setAttribute(IS_FULL_TEXT_ATT      , String.valueOf(isFullText()));
		elem.setAttribute(ADD_UNKNOWN_RESULT_ATT, String.valueOf(isAddUnknownResult()));
		
		if (getReplacePatternStr() != null) elem.setAttribute(REPLACE_PATTERN_ATT, getReplacePatternStr());
		
		elem.setAttribute(USE_PATTERN_IN_FILTER_ATT   , String.valueOf(isUsePatternInFilter()));
		return elem;
	}

	
	
	protected String getInstanceKey()
	{
		return PATTERN_KEY;
	}	
	


	
	
	public void updateInventory(SyntaxInventory inventory)
	{
		if (pattern != null)
		{
			// Token patterns are indexed by the inventory under patternStrKey; other patterns only
			// mark this handler as needing the text fields.
			if (isTokenPattern())
			{
				inventory.addPattern(pattern, patternStrKey, this);
			}
			else
			{
				inventory.addAllTextField(this);
			}
		}
	}
	
	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
	{
		if (isViewIgnore(request)) return null;
		
		KnowledgeResult result = null;
		RepositoryResult repResult = null;
		
        List list = null;
        list = processInnerHandlers(list, sharedData, inventory, request);
        
        // Token mode takes precedence: when isTokenPattern is set, isFullText is ignored and the
        // token key is tested.
        String text = (isTokenPattern) ? request.getTokenKey() : (isFullText()) ? KnowledgeHelper.getFullText(request.getData(), false) : request.getText();
        
        Pattern currPattern = null;
        if (patternStr != null && patternStr.length() > 0)
        {
            try
            {
                // The cache in sharedData is keyed by the raw pattern string, so handlers with the
                // same expression share one compiled Pattern. If compiling fails, the error is
                // logged, currPattern stays null and nothing is matched.
                currPattern = (Pattern) sharedData.getCacheData().get(patternStr);
                if (currPattern == null)
                {
                	currPattern = Pattern.compile(patternStr, Pattern.MULTILINE);
                	sharedData.getCacheData().put(patternStr, currPattern);
                }
                
            }
        	catch (Exception ex)
        	{
        		log.error("Failed to create pattern for pattern " + patternStr, ex);
        	}
        }	    
        
        if (text != null && currPattern != null)
        {
        	Matcher matcher = currPattern.matcher(text);
        	
        	// matches() requires the entire text to match; MULTILINE only changes how ^ and $
        	// treat line breaks inside it.
        	if (matcher.matches())
        	{
        		// With a replacement, the key is built by replaceAll. For example, "(\w+)-(\d+)"
        		// with "$2_$1" on "abc-12" gives "12_abc". Without a replacement, the pattern must
        		// have at least one capture group, because group(1) throws otherwise.
        		String group = (getReplacePatternStr() != null) ? matcher.replaceAll(getReplacePatternStr()) : matcher.group(1);
        		// group(1) is null when that group did not take part in the match, for example an
        		// optional group.
        		if (group != null)
        		{
        			repResult = getRepositoryResult(group.toLowerCase());
        			if (repResult != null)
        			{
        				result = repResult.createKnowledgeResult();
        				if (result != null)
        				{
        					String fullText = null;
        					String key = null;
        					
        					if (messagePatterns != null && request.isAddMessages())
        					{
        						key = group;
        						// For token patterns the message key is the real token as typed,
        						// not the matched group.
        						if (isTokenPattern)
        						{
        							key = request.getRealToken();
        						}
        						
        						// In non-token full-text mode the text just matched is already the
        						// full text, so it is reused rather than rebuilt.
        						fullText = (!isTokenPattern && isFullText()) ? text : KnowledgeHelper.getFullText(request.getData(), false);
        						updateResultWithMessage(result, fullText, key);
        					}
        					
        					if (filterPatterns != null)
        					{
        						key = group;
        						
        						// usePatternInFilter keeps the matched group as the filter key
        						// even in token mode.
        						if (isTokenPattern && !(isUsePatternInFilter()))
        						{
        							key = request.getRealToken();
        						}
        						
        						// Reuses the full text from the message step when present, so it
        						// is built at most once.
        						fullText = (fullText == null) ? ((!isTokenPattern && isFullText()) ? text : KnowledgeHelper.getFullText(request.getData(), false)) : fullText;
        						updateResultWithFilter(result, fullText, key);
        					}
        					
        					if (list == null)
        					{
        						list = new ArrayList();
        					}
        					
        			    	if (result.getType() == null || result.getType().length() == 0)
        			    	{
        			    		result.setType(request.getType());
        			    	}
        					
        					list.add(result);
        				}
        			}
        			else if (request.getRequest().isAddUnknownInfo() && isAddUnknownResult())
        			{
        				if (list == null)
        				{
        					list = new ArrayList();
        				}
        				
        		    	if (result != null && (result.getType() == null || result.getType().length() == 0))
        		    	{
        		    		result.setType(request.getType());
        		    	}        				
        				
        				// The unknown result carries the matched key and the full request text.
        				list.add(KnowledgeHelper.createUnknownResult(group, "", KnowledgeHelper.getFullText(request.getData(), false)));        				
        			}
        		}	
        	}
        }	    

		return list;
	}


	public Pattern getPattern()
	{
		return pattern;
	}


	public void setPattern(Pattern pattern)
	{
		this.pattern = pattern;
	}


	public String getPatternStr() {
		return patternStr;
	}


	public void setPatternStr(String patternStr) {
		this.patternStr = patternStr;
		// Compiles with MULTILINE, matching the flags used for the cached pattern in
		// processSyntax.
		this.setPattern(Pattern.compile(patternStr, Pattern.MULTILINE));
	}


	public boolean isTokenPattern() {
		return isTokenPattern;
	}


	public void setTokenPattern(boolean isTokenPattern) {
		this.isTokenPattern = isTokenPattern;
	}


	public String getReplacePatternStr() {
		return replacePatternStr;
	}


	public void setReplacePatternStr(String replacePatternStr) {
		this.replacePatternStr = replacePatternStr;
	}


	public boolean isFullText() {
		return isFullText;
	}


	public void setFullText(boolean isFullText) {
		this.isFullText = isFullText;
	}


	public boolean isAddUnknownResult() {
		return addUnknownResult;
	}


	public void setAddUnknownResult(boolean addUnknownResult) {
		this.addUnknownResult = addUnknownResult;
	}


	public boolean isUsePatternInFilter() {
		return usePatternInFilter;
	}


	public void setUsePatternInFilter(boolean usePatternInFilter) {
		this.usePatternInFilter = usePatternInFilter;
	}


	public String getPatternStrKey() {
		return patternStrKey;
	}


	public void setPatternStrKey(String patternStrKey)
	{
		this.patternStrKey = patternStrKey;
	}
	
}
