/*
 * Runs syntax handlers over one request's data and gathers their results into one
 * KnowledgeAdapterResponse. Each parsed value, or the original data, is split into whitespace
 * tokens. The whole value, its column name and type, and each token are then handed to handlers
 * looked up in the factory's SyntaxInventory. initWithFactory must run first, because it copies
 * the inventory, the character cap and a compiled copy of the inventory's patterns into this
 * adapter. All-query handlers run once per request after the per-value pass. When the request asks
 * for it and nothing was found, an "unknown" result carrying the full text is added.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeDataAdapter;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;

public class SyntaxKnowledgeAdapter extends KnowledgeDataAdapter {
    protected SyntaxInventory inventory = null;
    protected java.util.regex.Pattern defaultTokensSplitter = null;
    /**
     * A positive value caps how many characters of each string value are examined; -1 or 0 leaves
     * strings whole.
     */
    protected int maxColumnChars = -1;
    /**
     * The patterns array and patternsKeys are parallel. patternsKeys[i] is a substring that a
     * token must contain before patterns[i] is tried, or null to try the pattern on every token.
     */
    protected Pattern[] patterns = null;
    protected String[] patternsKeys = null;
    
    public void initWithFactory(KnowledgeAdapterFactory factory){
        if ( factory == null)
            return;
        super.initWithFactory(factory);
        SyntaxKnowledgeAdapterFactory syntaxFactory = (SyntaxKnowledgeAdapterFactory)factory;
        this.inventory = syntaxFactory.getInventory();
        this.defaultTokensSplitter = java.util.regex.Pattern.compile("\\s+", Pattern.MULTILINE);
        // A factory value of 0 or more wins. Otherwise the property
        // knowledge.syntax.maxColumnChars is used, defaulting to -1. A factory value of 0 is taken
        // as is and so disables truncation.
        if ( syntaxFactory.getMaxChars() > -1)
            setMaxColumnChars(syntaxFactory.getMaxChars());
        else
            setMaxColumnChars(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("knowledge.syntax.maxColumnChars", -1));
        Pattern[] tmpPatterns = inventory.getPatterns();
        if (tmpPatterns != null){
        	this.patterns = new Pattern[tmpPatterns.length];
        	this.patternsKeys = new String[tmpPatterns.length];
        	for(int i = 0; i < tmpPatterns.length ; i ++){
        		// Each pattern is compiled afresh from its source text, so flags on the
        		// inventory's Pattern object are not carried over.
        		this.patterns[i] = java.util.regex.Pattern.compile(tmpPatterns[i].pattern());
        		// The prefilter key is found by the pattern's source text. An empty key is stored
        		// as null so the check in the token loop treats it as absent.
        		this.patternsKeys[i] = inventory.getPatternKey(patterns[i].pattern());
        		if ( patternsKeys[i] != null && patternsKeys[i].length() == 0)
        			patternsKeys[i] = null;
        	}
        }
    }

    public void init(KnowledgeSharedData sharedData, KnowledgeRequest request) {
        super.init(sharedData, request);
    }

    public void dispose() {
    }
    
    protected KnowledgeDataRequest getKnowledgeDataRequest(){
        return (KnowledgeDataRequest)request;
    }
    
    public KnowledgeAdapterResponse processKnowledgeRequest(KnowledgeRequestData data){
        KnowledgeAdapterResponse result = new KnowledgeAdapterResponse(getFactoryType());
        // A null request or null data gives an empty response, without even the "unknown" result.
        if ( request == null || data == null)
            return result;
        KnowledgeDataRequest req = getKnowledgeDataRequest() ;
        // Only the presence of an "OnlyHandlers" cache entry matters. The cached object is
        // replaced by the inventory's all-query field, and in that mode no per-value pass runs.
        SyntaxInventoryField allTextfield = (SyntaxInventoryField)sharedData.getCacheData().get("OnlyHandlers");
        if ( allTextfield != null){
        	allTextfield = inventory.getAllQueryField();
            processAllKnowledgeRequestString(allTextfield ,sharedData ,req , result ,data);
        }
        else{
            Object parsedData[] = data.getParsedData();
            if ( parsedData != null){
                KnowledgeRequestMetaData meta = req.getRequestMetData();
                // Parsed values are paired with metadata columns by index, so value i is checked
                // against column i's name and type.
                for(int i = 0 ; i< parsedData.length ;i++)
                   processKnowledgeRequest(sharedData ,req ,parsedData[i] ,meta.getColumnAt(i) ,result ,data);
            }else
                processKnowledgeRequest(sharedData ,req ,data.getOrigData() ,null ,result ,data);
            if ( inventory != null){
                allTextfield = inventory.getAllQueryField();
                processAllKnowledgeRequestString(allTextfield ,sharedData ,req , result ,data);
            }
        }
        // The unknown result is added only when both passes together produced zero results.
        if ( req.isAddUnknownInfo() && result.getResults().size() == 0 ){
             KnowledgeResult r = new KnowledgeResult();
             r.setType("unknown");
             r.setName("Syntax Unknown");
             r.setKey("Syntax Unknown");
             r.setDescription("");
             r.addMessage(KnowledgeHelper.getFullText(data, false), true);
             result.addDataResult(r);
         }
        return result;
    }
    
    protected void processKnowledgeRequest(KnowledgeSharedData sharedData,KnowledgeDataRequest request, Object obj, KnowledgeMetaDataColumn column, KnowledgeAdapterResponse response, KnowledgeRequestData data){
       // Only String values are examined. Dates and any other non-String objects add nothing.
       if ( obj instanceof Date )
            return;
       else if ( obj instanceof String){
           String str = (String)obj;
           // With maxColumnChars 5, "hello world" becomes "hello" before tokenizing and matching.
           if ( maxColumnChars > 0 && str.length() > maxColumnChars)
               str = new String(str.substring(0,maxColumnChars));
           processKnowledgeRequestString(sharedData ,request ,str ,column ,response ,data);
       }
    }
    
    protected void processKnowledgeRequestString(KnowledgeSharedData sharedData, KnowledgeDataRequest request, String str, KnowledgeMetaDataColumn column, KnowledgeAdapterResponse response, KnowledgeRequestData data){
        if (inventory != null && str != null && str.length() != 0 && defaultTokensSplitter != null){
            java.util.regex.Pattern pat = defaultTokensSplitter ;
            // "Disk  error 7" splits into "Disk", "error", "7". Leading whitespace yields an empty
            // first token, which still goes through the lookups below.
            String tokens[] = pat.split(str);
            if ( tokens == null)
                return ;
            SyntaxRequest reusableReq = new SyntaxRequest();
            // Column-name and column-type handlers see the whole value as a single token at index
            // 0, in its original case, with isKeyLoweCase false.
            String [] columnTokens = new String[]{str};
            if ( column != null && column.getName() != null){
                SyntaxInventoryField field = inventory.getColumnNameField(column.getName());
                processKnowledgeRequestString(reusableReq ,field ,columnTokens ,str ,0 ,sharedData ,request ,str ,response ,data, false);

            }
            if ( column != null && column.getType() != null){
                SyntaxInventoryField field =  inventory.getColumnTypeField(column.getType());
                processKnowledgeRequestString(reusableReq ,field ,columnTokens ,str ,0 ,sharedData ,request ,str ,response ,data, false);
            }
            SyntaxInventoryField field ;
            SyntaxInventoryField allfield = inventory.getAllWordField();
            String key ;
            // Token-level handlers receive the lowercased full text, while column and all-text
            // handlers receive it in its original case.
            String toLowerStr = str.toLowerCase();
            // Per token, the order is exact-word handlers, then handlers of each matching pattern,
            // then all-word handlers. This order is the order in which their results enter the
            // response.
            for(int i = 0 ; i < tokens.length ; i++){
                key = tokens[i].toLowerCase();
                field = inventory.getExactWordField(key);
                processKnowledgeRequestString(reusableReq ,field ,tokens ,key ,i ,sharedData ,request ,toLowerStr ,response ,data, true);
                for(int j = 0; j < patterns.length; j++)
                {
                	// The cheap substring test comes before the regex. matches() then requires the
                	// pattern to cover the whole lowercased token, so a pattern that would only
                	// find part of "error404" is skipped.
                	if (patternsKeys[j] == null || key.indexOf(patternsKeys[j]) != -1)
                	{
	                	Matcher matcher = patterns[j].matcher(key);
	                	if (matcher.matches())
	                	{
	                		// A matching pattern finds its handlers through the pattern field
	                		// stored under the pattern's source text.
	                		field = inventory.getPatternField(patterns[j].pattern());
	                		processKnowledgeRequestString(reusableReq ,field ,tokens ,key ,i ,sharedData ,request ,toLowerStr ,response ,data, true);
	                	}
                	}
                }
                processKnowledgeRequestString(reusableReq ,allfield  ,tokens ,key ,i ,sharedData ,request ,toLowerStr  ,response ,data, true);
            }
            SyntaxInventoryField allTextfield = inventory.getAllTextField();
            // All-text handlers run once per value, after every token, with a null key and index
            // -1.
            processKnowledgeRequestString(reusableReq ,allTextfield ,tokens ,null ,-1 ,sharedData ,request ,str ,response ,data, false);
            
        }
         
    }
    
    /**
     * Runs every handler of one inventory field against the same reusable SyntaxRequest. The
     * request is re-initialized with these arguments before each handler call, and every non-null
     * result list is appended to the response. A null field or null handler array adds nothing.
     */
    protected void processKnowledgeRequestString(SyntaxRequest req, SyntaxInventoryField field, String tokens[], String key, int i, KnowledgeSharedData sharedData, KnowledgeDataRequest request  ,String str ,KnowledgeAdapterResponse response, KnowledgeRequestData data , boolean isKeyLoweCase){
        String type = getFactoryType();
        if ( field != null){
            SyntaxHandler handlers[] = field.getHandlers();
            if ( handlers != null){
                for(int j = 0 ; j < handlers.length ;j ++){
                    req.init(request ,str ,tokens ,key , i  ,data);
                    req.setType(type);
                    req.setKeyLoweCase(isKeyLoweCase);
                    List resultArr =handlers[j].processSyntax(sharedData ,inventory ,req);
                    if ( resultArr != null)
                        response.addDataResults(resultArr);
                }
               
            }
        }
    }
    
    /**
     * Each all-query handler gets a new SyntaxRequest with no text, tokens or key and index 0.
     * Such handlers must read the request and data themselves.
     */
    protected void processAllKnowledgeRequestString(SyntaxInventoryField field, KnowledgeSharedData sharedData, KnowledgeDataRequest request  ,KnowledgeAdapterResponse response, KnowledgeRequestData data ){
        String type = getFactoryType();
        if ( field != null){
            SyntaxHandler handlers[] = field.getHandlers();
            if ( handlers != null){
                for(int j = 0 ; j < handlers.length ;j ++){
                    SyntaxRequest req = new SyntaxRequest(request ,null ,null ,null ,0 ,data);
                    req.setType(type);
                    List resultArr = handlers[j].processSyntax(sharedData ,inventory ,req);
                    if ( resultArr != null)
                        response.addDataResults(resultArr);
                }
            }
        }
    }

    public int getMaxColumnChars() {
        return maxColumnChars;
    }

    public void setMaxColumnChars(int maxColumnChars) {
        this.maxColumnChars = maxColumnChars;
    }

}
