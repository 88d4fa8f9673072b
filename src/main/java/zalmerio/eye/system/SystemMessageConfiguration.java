/*
 * Holds keyed system messages and a list of tips, read from two XML files: the defaults file
 * first, then the user file. Messages go into a map by key, so a user entry replaces a default
 * with the same key, while tips from both files are appended in order. Callers use checkForChanged
 * to decide when to call load(), which records the files' timestamps and rebuilds everything.
 * getSystemMessage and getTipsList hand out clones, so changes made per call never reach the
 * loaded templates.
 */
package zalmerio.eye.system;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SystemMessageConfiguration
{
    protected static Logger log=Logger.getLogger(SystemMessageConfiguration.class);
    
    protected static final String DEF_CONFIG_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/general/userMessagesDefaults.xml";
    protected static final String CONFIG_FILE=Configuration.ZALMERIO_ROOT_PATH+"conf/general/userMessages.xml";
    
    protected static final String SYSTEM_ELE="System";
    protected static final String TIPS_ELE="Tips";
    protected static final String MESSAGE_ELE="Message";
    protected static final String DESCRIPTION_ELE="Description";
    protected static final String TITLE_ELE="Title";
    protected static final String GROUP_ELE="Group";
    protected static final String LINK_ELE="Link";
    protected static final String EXLUDE_PATTERN_ELE="ExcludePattern";
    
    protected static final String KEY_ATT="key";	
    protected static final String TYPE_ATT="type";
    protected static final String TIME_TIP_DIFF_ATT="timeTipDiff";    
    
    protected boolean isInit=false;
    protected HashMap messagesMap=new HashMap();
    protected ArrayList tipsList=new ArrayList();
    protected long lastMessageTipDiff=-1;
    
    /**
     * Watchers for the two files; load() resets their last-changed marks before reading.
     */
    protected FileWatcher defConfigWatcher=new FileWatcher(this.DEF_CONFIG_FILE);
    protected FileWatcher configWatcher=new FileWatcher(this.CONFIG_FILE);
	
    /**
     * True before the first load and whenever either file is reported changed. Only an initialised
     * configuration with both files unchanged gives false.
     */
    public boolean checkForChanged()
    {
        return !(isInit && 
                defConfigWatcher.isFileChanged(true)==false &&
                configWatcher.isFileChanged(true)==false);
    }
    
    public void load()
    {
        this.isInit=true;
        defConfigWatcher.updateLastChanged();
        configWatcher.updateLastChanged();
        
        // New collections are created rather than cleared, so each reload starts empty.
        this.messagesMap=new HashMap();
        this.tipsList=new ArrayList();
        
        // The user file is read second, so its keyed messages overwrite the defaults. A Tips
        // element in it resets the interval, to -1 if it has no timeTipDiff attribute.
        load(new File(DEF_CONFIG_FILE).getAbsoluteFile());
        load(new File(CONFIG_FILE).getAbsoluteFile());
    }

    
    public void load(File f)
    {                
        // A missing file is skipped without notice, as is one that XMLUtil.parseXML returns as
        // null.
        if(f.exists()==false) return;
        Document doc=XMLUtil.parseXML(f.getAbsolutePath());
        if(doc!=null)
        {
            load(doc.getDocumentElement());
        }
    }
    
    
    protected void load(Element elem)
    {
        loadSystemMessages(elem);
        loadTips(elem);
    }
    
    protected void loadSystemMessages(Element elem)
    {
        Element e=XMLUtil.getFirstElementByTagName(elem,SYSTEM_ELE);
        if(e!=null)
        {
            List list=XMLUtil.getChildsElementsByTagName(e,MESSAGE_ELE);
            for(int i=0;i<list.size();i++)
            {
                Element messageElem=(Element)list.get(i);
                SystemMessage msg=loadSystemMessage(messageElem);
                // Messages without a key attribute get an empty key and are dropped, because the
                // map is only read by key; tips are kept without this check.
                if(msg!=null && msg.getKey().length()>0)
                {
                    this.messagesMap.put(msg.getKey(),msg);
                }
            }
        }
    }
    
    protected void loadTips(Element elem)
    {
        Element e=XMLUtil.getFirstElementByTagName(elem,TIPS_ELE);
        if(e!=null)
        {
            // Each Tips element read sets the interval; it defaults to -1 when the attribute is
            // absent.
            setLastMessageTipDiff(XMLUtil.getAttribute(e,TIME_TIP_DIFF_ATT,-1));
            
            List list=XMLUtil.getChildsElementsByTagName(e,MESSAGE_ELE);            
            for(int i=0;i<list.size();i++)
            {
                Element messageElem=(Element)list.get(i);
                SystemMessage msg=loadTipMessage(messageElem);
                if(msg!=null)
                {
                    this.tipsList.add(msg);
                }
            }
        }
    }
    
    protected SystemMessage loadSystemMessage(Element elem)
    {
        SystemMessage result=new SystemMessage();
        updateMessage(elem,result);
        return result;
    }
    
    protected MessageTip loadTipMessage(Element elem)
    {
        MessageTip result=new MessageTip();
        updateMessage(elem,result);
        
        Element e=XMLUtil.getFirstElementByTagName(elem,EXLUDE_PATTERN_ELE);
        if(e!=null)
        {
            // The element text becomes the tip's pattern and is compiled immediately by the
            // setter.
            result.setExcludePagePatternStr(XMLUtil.getElementData(e));
        }
        
        return result;
    }
    
    /**
     * Key and type default to empty strings. Description, title, group and link are set only when
     * their element exists; otherwise the message keeps its own values.
     */
    protected void updateMessage(Element elem,SystemMessage result)
    {
        result.setKey(XMLUtil.getAttribute(elem, KEY_ATT,""));
        
        result.setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
        
        Element e=XMLUtil.getFirstElementByTagName(elem,DESCRIPTION_ELE);
        if(e!=null)
        {
            result.setMessage(XMLUtil.getElementData(e));
        }
        
        e=XMLUtil.getFirstElementByTagName(elem,TITLE_ELE);
        if(e!=null)
        {
            result.setTitle(XMLUtil.getElementData(e));
        }
        
        e=XMLUtil.getFirstElementByTagName(elem,GROUP_ELE);
        if(e!=null)
        {
            result.setGroupId(XMLUtil.getElementData(e));
        }
        
        e=XMLUtil.getFirstElementByTagName(elem,LINK_ELE);
        if(e!=null)
        {
            result.setLinkURL(XMLUtil.getElementData(e));
        }
    }

    /**
     * Returns null for an unknown key. The clone gets the current time, the user name when the
     * context has one, and placeholder substitution in message, title, link and group.
     * Substitution runs only when both arrays are non-null and of equal length; otherwise
     * placeholders stay as written.
     */
    public SystemMessage getSystemMessage(String key,String[] keys,String[] values,UserContext userContext)
    {
        SystemMessage message=(SystemMessage)this.messagesMap.get(key);
       
        if(message!=null)
        {
            message=(SystemMessage)message.clone();
           
            if(message!=null)
            {
                message.setTime(System.currentTimeMillis());
                
                if(userContext!=null) 
                {
                    if(userContext.getUser()!=null && 
                            userContext.getUser().getUser()!=null)
                    {
                        message.setUser(userContext.getUser().getUser().getName());
                    }
                }
                
                if(keys!=null && values!=null && keys.length==values.length)
                {
                    try
                    {
                        
                        message.setMessage(replaceKeysAndValues(message.getMessage(),keys,values));
                        message.setTitle(replaceKeysAndValues(message.getTitle(),keys,values));
                        message.setLinkURL(replaceKeysAndValues(message.getLinkURL(),keys,values));
                        message.setGroupId(replaceKeysAndValues(message.getGroupId(),keys,values));
                    }
                    catch(Exception e)
                    {
                        log.error("Failed to change keys and values",e);
                    }
                }
            }
        }
        return message;
    }
    
    /**
     * Replaces each "[key]" with its value, pair by pair in array order; e.g. "Log [log] is full"
     * with keys {"log"} and values {"access"} gives "Log access is full". The key text is read as
     * regular-expression syntax, while the value is quoted so that $ and \ appear literally. A
     * pair that throws is logged and skipped, and the other pairs still apply.
     */
    private String replaceKeysAndValues(String msg,String[] keys,String[] values)
    {
        String result=msg;
        if(result!=null && result.length()>0)
        {
            for(int i=0;i<keys.length;i++)
            {
                try
                {
                    result=result.replaceAll("\\["+keys[i]+"\\]",Matcher.quoteReplacement(values[i]));
                }
                catch(Exception e)
                {
                    log.error("Failed to replace key and value for "+msg+" with key "+keys[i]+" and value "+values[i],e);
                }
            }                        
        }
        return result;
    }
    
    
    /**
     * Returns a fresh list of clones in load order; a clone that comes back null is left out.
     */
    public List getTipsList()
    {
        ArrayList list=new ArrayList();
        for(int i=0;i<this.tipsList.size();i++)
        {
            SystemMessage message=(SystemMessage)tipsList.get(i);
            message=(SystemMessage)message.clone();
            if(message!=null)
            {
                list.add(message);  
            }
        }
        return list;
    }

    /**
     * Returns the lastMessageTipDiff.
     * @return long
     */
    public long getLastMessageTipDiff()
    {
        return lastMessageTipDiff;
    }

    /**
     * Sets the lastMessageTipDiff.
     * @param lastMessageTipDiff The lastMessageTipDiff to set
     */
    public void setLastMessageTipDiff(long lastMessageTipDiff)
    {
        this.lastMessageTipDiff = lastMessageTipDiff;
    }

}
