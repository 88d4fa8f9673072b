/*
 * Matches a request's token key against language unit collections loaded from XML and turns each
 * hit into knowledge results. setConfiguration reads the splitter regex and walks the package's
 * language directory, and addLanguageUnit indexes each collection under every lower-cased,
 * comma-separated key it declares. On processSyntax, inner handlers run first. Then
 * getResultsByKey splits the token key, finds the collection for each part and tests every key
 * unit against the request text, taking the repository reference from the key unit, unit or
 * collection. Each SyntaxLanguageResult is then looked up in the repository, and the knowledge
 * result gets a name, message, filter and type.
 */
package zalmerio.eye.knowledge.syntax.language;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.knowledge.syntax.SyntaxHandler;
import zalmerio.eye.knowledge.syntax.SyntaxInventory;
import zalmerio.eye.knowledge.syntax.SyntaxRequest;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class SyntaxLanguageHandler extends SyntaxHandler
{
    public static final String LANGUAGE_KEY="language";
    public static final String SPLITER_ATT="spliter";
    /**
     * Every collection added, in load order; lookups go through langUnitsMap instead.
     */
    protected ArrayList langUnits=new ArrayList();
    /**
     * Maps a lower-cased key to its collection; when two collections declare the same key, the one
     * added later replaces the earlier entry.
     */
    protected HashMap langUnitsMap=new HashMap();

    /**
     * Regex used to split a token key into parts; empty means the key is looked up whole.
     */
    protected String splitterStr="";

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // A missing spliter attribute yields an empty string, which leaves splitting off.
        setSplitterStr(XMLUtil.getAttribute(elem,SPLITER_ATT,""));
        if(knowledgePackage!=null)
        {
            File dir=new File(knowledgePackage.getPackageDir(),"language");
            // Language units are loaded only when a knowledge package is set, from the language
            // directory beneath its package directory.
            updateLanguageUnits(dir);
        }
    }
    /**
     * Walks dir depth-first and parses each file the KnowledgeFileFilter accepts as a language
     * collection; a null or missing directory is skipped without error.
     */
    protected void updateLanguageUnits(File dir)
    {
        if(dir==null)
            return;
        dir=dir.getAbsoluteFile();
        if(!dir.exists())
            return;
        File[] files=dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if(files!=null)
        {
            for(int i=0;i<files.length;i++)
            {
                if(files[i].isDirectory())
                    updateLanguageUnits(files[i]);
                else
                {
                    // A file that fails to parse or configure is reported and skipped, so the
                    // remaining files still load.
                    try
                    {
                        Document doc=XMLUtil.parseXML(files[i].getAbsolutePath());
                        Element elem=doc==null?null:doc.getDocumentElement();
                        if(elem!=null)
                        {
                          SyntaxLanguageUnitCollection result=new SyntaxLanguageUnitCollection();
                          result.setLangColFile(files[i]);
                          result.setConfiguration(elem);
                          addLanguageUnit(result);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace(); 
                    }
                }
            }
        }
    }
    public Element getConfiguration(Document doc)
    {
        Element elem=super.getConfiguration(doc);
        // Writes the splitter back so a saved configuration can be read again by setConfiguration.
        elem.setAttribute(SPLITER_ATT,getSplitterStr());
        return elem;
    }

    protected String getInstanceKey()
    {
        return LANGUAGE_KEY;
    }

    
    public void updateInventory(SyntaxInventory inventory)
    {
        inventory.addAllWordField(this);
    }
    
    /**
     * Returns null for an empty key or when nothing matches, never an empty list; key should
     * already be lower-case, because langUnitsMap keys are.
     */
    public List getResultsByKey(KnowledgeSharedData sharedData,String key,SyntaxRequest request)
    {  
        ArrayList list=null; 
        if(key.length()==0)
            return null;
        String[] keysArr={key};
        Pattern splitterPattern=null;
        if(splitterStr!=null && splitterStr.length()>0)
        {
            try
            {
                // The compiled splitter is cached in the shared cache under its own source string,
                // so handlers with the same splitter reuse one Pattern.
                splitterPattern=(Pattern)sharedData.getCacheData().get(splitterStr);
                if(splitterPattern==null)
                {
                    splitterPattern=Pattern.compile(splitterStr,Pattern.MULTILINE); 
                    sharedData.getCacheData().put(splitterStr,splitterPattern);
                }
            }
            catch(Exception e)
            {
                // On a bad regex the error is logged and the key is used unsplit.
                log.error("Failed to create splitter pattern for pattern "+splitterStr,e);
            }
        }
        if(splitterPattern!=null)
        {
            // E.g. a splitter of [.] turns the key java.lang into the parts java and lang, each
            // looked up separately.
            keysArr=splitterPattern.split(key);
        } 
        for(int k=0;k<keysArr.length;k++)
        {
            SyntaxLanguageUnitCollection col=getLanguageCollection(keysArr[k]);
            if(col!=null)
            {
                SyntaxLanguageUnit[] units=col.getLanguageUnits(keysArr[k]); 
                if(units.length>0)
                {
                    // When the request reports lower-case keys the text is used as given,
                    // otherwise it is lower-cased; pattern keys are compiled without
                    // case-insensitivity, so they are matched against this same text.
                    String text=request.isKeyLoweCase()?request.getText():request.getText().toLowerCase(); 
                    boolean found=false;
                    for(int i=0;i<units.length;i++)
                    {
                       if(units[i]==null) 
                           System.out.println("unit is null "+keysArr[k]); 
                       SyntaxLanguageKeyUnit[] keys=units[i].getUnitKeys();
                       for(int j=0;j<keys.length;j++)
                       {
                            if(keys[j].getPat()!=null)
                            {
                                Pattern pat=keys[j].getPat();
                                Matcher matcher=pat.matcher(text);
                                // Only the first match of each pattern key is used, so one key
                                // unit yields at most one result.
                                if(matcher.find())
                                {
                                    found=true;
                                    SyntaxLanguageResult result=new SyntaxLanguageResult(); 
                                    // The trimmed matched text becomes both the result key and its
                                    // dynamic name, which later replaces the knowledge result's
                                    // name.
                                    String group=new String(matcher.group().trim());
                                    result.setKey(group); 
                                    result.setDynamicName(group); 
                                    // repository reference falls back from key to unit to collection
                                    String repId=keys[j].getRepId(); 
                                    String repKey=keys[j].getRepKey(); 
                                    if(repKey==null || repKey.length()==0) 
                                    {
                                        repId=units[i].getRepId(); 
                                        repKey=units[i].getRepKey(); 
                                    }
                                    if(repKey==null || repKey.length()==0) 
                                    {
                                        repId=col.getRepId(); 
                                        repKey=col.getRepKey(); 
                                    }
                                    result.setRepId(repId);
                                    result.setRepKey(repKey); 
                                    // The unit's message pattern is searched over the whole text,
                                    // not only near the key match; its first match becomes the
                                    // message.
                                    if(units[i].getMessagePattern()!=null)
                                    {
                                        pat=units[i].getMessagePattern();
                                        matcher=pat.matcher(text);
                                        if(matcher.find())
                                        {
                                            result.setMessage(new String(matcher.group()));
                                        }
                                    }
                                    if(list==null) 
                                        list=new ArrayList(); 
                                    list.add(result); 
                                }
                            }
                            else if(text.indexOf(keys[j].getKey().toLowerCase())>=0) 
                            { 
                                SyntaxLanguageResult result=new SyntaxLanguageResult(); 
                                result.setKey(keys[j].getKey().trim()); 
                                String repId=keys[j].getRepId(); 
                                String repKey=keys[j].getRepKey(); 
                                if(repKey==null || repKey.length()==0) 
                                {
                                    repId=units[i].getRepId(); 
                                    repKey=units[i].getRepKey(); 
                                }
                                if(repKey==null || repKey.length()==0) 
                                {
                                    repId=col.getRepId(); 
                                    repKey=col.getRepKey(); 
                                }
                                result.setRepId(repId);
                                result.setRepKey(repKey); 
                                if(list==null) 
                                    list=new ArrayList(); 
                                list.add(result); 
                            }
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Results from inner handlers come first and language results are appended to the same list;
     * null is returned if neither produced anything.
     */
    public List processSyntax(KnowledgeSharedData sharedData,SyntaxInventory inventory,SyntaxRequest request)
    {
        if(isViewIgnore(request))
            return null;
        List list=null;
        list=processInnerHandlers(list,sharedData,inventory,request);
        String key=request.getTokenKey();
        if(key!=null)
        {
            // The token key is lower-cased unless the request says it already is, since
            // collections are indexed under lower-case keys.
            List results=getResultsByKey(sharedData,request.isKeyLoweCase()?key:key.toLowerCase(),request);  
            if(results!=null) 
            { 
                int size=results.size();
                for(int i=0;i<size;i++) 
                { 
                    SyntaxLanguageResult r=(SyntaxLanguageResult)results.get(i); 
                    String keyWord=r.getRepKey();
                    String resultKey=r.getKey(); 
                    // The repository lookup uses the resolved repId with the repKey lower-cased.
                    RepositoryResult repResult=getRepositoryResult(r.getRepId(),keyWord.toLowerCase()); 
                    if(repResult!=null) 
                    { 
                        KnowledgeResult result=repResult.createKnowledgeResult(); 
                        if(result!=null) 
                        { 
                            if(r.getDynamicName()!=null) 
                                result.setName(r.getDynamicName()); 
                            String fullText=null; 
                            // Message precedence: the handler's message patterns when the request
                            // asks for messages, else the unit's message-pattern match, else the
                            // matched key text.
                            if(messagePatterns!=null && request.isAddMessages() ) 
                            { 
                                fullText=KnowledgeHelper.getFullText(request.getData(),false); 
                                updateResultWithMessage(result,fullText,resultKey); 
                            } 
                            else if(r.getMessage()!=null) 
                            { 
                                result.addMessage(r.getMessage(),true);
                            } 
                            else 
                            { 
                                result.addMessage(resultKey,true);
                            } 
                            // With filter patterns, they run over the full text, which is reused
                            // if the message step already built it; without them, a text filter on
                            // the matched key is added.
                            if(filterPatterns!=null) 
                            { 
                                fullText=(fullText!=null?fullText:KnowledgeHelper.getFullText(request.getData(),false)); 
                                updateResultWithFilter(result,fullText,resultKey); 
                            }
                            else
                            {
                                updateResultWithTextFilter(result,resultKey,false);
                            }
                            if(list==null) 
                                list=new ArrayList();
                            if(result.getType()==null || result.getType().length()==0) 
                                result.setType(request.getType());
                            list.add(result);
                        }
                    }
                } 
            }
        } 
        return list; 
    } 
     
    /**
     * Ignores null; otherwise keeps the collection and maps each of its keys to it.
     */
    public void addLanguageUnit(SyntaxLanguageUnitCollection col) 
    {  
        if(col==null) 
            return; 
        langUnits.add(col); 
        Set set=col.getUnitKeys(); 
        Iterator iter=set.iterator(); 
        while(iter.hasNext()) 
        { 
            String key=(String)iter.next(); 
            // a unit key may list several comma separated keys
            String[] keys=key.split(",");
            for(int i=0;i<keys.length;i++)
            {
                // Parts are lower-cased but not trimmed; e.g. Error,Timeout maps error and
                // timeout, while a space after a comma would stay in the key.
                langUnitsMap.put(keys[i].toLowerCase(),col);
            }
        } 
    } 
    
    /**
     * Exact lookup: callers must pass a lower-case key, and null means no collection declares it.
     */
    public SyntaxLanguageUnitCollection getLanguageCollection(String key) 
    { 
       return (SyntaxLanguageUnitCollection)langUnitsMap.get(key); 
    }

    public String getSplitterStr()
    {
        return splitterStr;
    }

    public void setSplitterStr(String splitterStr)
    {
        this.splitterStr=splitterStr;
    }
}
