/*
 * Holds the process-wide audit settings (enabled flag, maximum level, allowed types) read from an
 * XML file. It filters incoming audit events against these settings and passes the ones that
 * survive to an AuditWriter. Each setter first asks a FileWatcher whether the file changed and
 * reloads it if so, so an edit to the file takes effect at the next change made through a setter.
 * Every write overload ends in write(AuditEvent), which checks enablement, then level, then type.
 * saveAuditSettings writes the current settings back to the same file.
 */
package zalmerio.eye.audit;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.event.AuditEvent;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class AuditManager
{
	static Logger log = Logger.getLogger(AuditManager.class);
	/**
	 * Created eagerly when the class loads, so the configuration file has already been read before
	 * the first getInstance call returns.
	 */
	static private AuditManager current = new AuditManager(); 
	public final String XPO_AUDIT_MANAGER_TAG = "XpoAuditManager";
	/**
	 * An instance field declared before fileChange; field initializers run in textual order, so
	 * the path is set before the watcher is built.
	 */
	public final String XPO_AUDIT_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/xpoAudit.xml";
    
    public final static String ATT_AUDIT_LEVEL = "auditLevel";
    public  final static String ATT_AUDIT_ENABLED = "auditEnabled";
    public final static String ATT_AUDIT_TYPES = "auditTypes";
	
    
    HashSet types = new HashSet();
	boolean enabled;
	AuditWriter auditWriter;
	/**
	 * Highest event level still written; an event with a larger number is dropped.
	 */
	int level;
	protected SystemUserConext systemContext = SystemUserConext.getSystemUserContext();

	protected FileWatcher fileChange =  new FileWatcher(XPO_AUDIT_FILE);

	private boolean writeSessionId=true;
	
	private AuditManager()
	{
		super();
		auditWriter = new AuditWriter();
		loadAuditManager(new File(XPO_AUDIT_FILE));
	}
	
	/**
	 * Returns whichever instance reload last installed; references obtained earlier keep pointing
	 * at the old one.
	 */
	public static synchronized  AuditManager getInstance()
	{
		return current;
	}
	
	
	public void loadAuditManager(File source)
	{
		
		if (source==null)
		{
			log.error("Failed to load xpo audit configuration file");
			return;
		}
		// On a parse or configuration failure the error is logged, and settings already applied
		// before the failure stay in place.
		try
	    {
			 	
	         Document doc = XMLUtil.parseXML(source.getAbsolutePath());
	      
	         NodeList nl = doc.getElementsByTagName(this.XPO_AUDIT_MANAGER_TAG);
	         setConfiguration((Element)nl.item(0));
	      
	    }
		catch (Exception e)
	    {
			log.error("Failed to load xpo audit manager from " + source, e);
	    }

	}
	
	
	public void setConfiguration(Element elem)
	{
		setAuditLevel(XMLUtil.getAttribute(elem, ATT_AUDIT_LEVEL, AuditConstants.BASIC_AUDIT_LEVEL));
		setEnabled(XMLUtil.getAttribute(elem, ATT_AUDIT_ENABLED, false));
		String listOfTypes = XMLUtil.getAttribute(elem, ATT_AUDIT_TYPES, "");
		
		String temp[] = null;
		if (listOfTypes!=null && listOfTypes.length()>0)
		{
			// Pieces are kept as split, without trimming, so "CHANGE, VIEW" stores "CHANGE" and "
			// VIEW", and an event of type VIEW would not match.
			temp = listOfTypes.split(",");
		}
		
		// The set is replaced, not merged; an empty or missing attribute leaves it empty, which
		// admits every type.
		types.clear();
		if (temp != null && temp.length>0)
		{
			
			for (int i=0;i<temp.length;i++)
			{
				types.add(temp[i]);
			}
			
		}

	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(XPO_AUDIT_MANAGER_TAG);
		elem.setAttribute(ATT_AUDIT_LEVEL, Integer.toString(getAuditLevel()));
		elem.setAttribute(ATT_AUDIT_ENABLED, Boolean.toString(isEnabled()));
		
		String listOfTypes = "";
		if (!types.isEmpty())
		{
			// The order follows HashSet iteration, so {LOGIN, VIEW} may be saved as "LOGIN,VIEW"
			// or "VIEW,LOGIN"; setConfiguration reads either back to the same set.
			Object temp[] = types.toArray();
			for (int i =0;i<temp.length; i++)
			{
				listOfTypes += temp[i];
				if ((temp.length-1) > i)
				{
					listOfTypes+=",";
				}
			}

		}
		elem.setAttribute(ATT_AUDIT_TYPES, listOfTypes);
		
		
		
		return elem;
	}
	public AuditWriter getAuditWriter()
	{
		return auditWriter;
	}

	public void setAuditWriter(AuditWriter auditWriter)
	{
		this.auditWriter = auditWriter;
	}

	public int getAuditLevel()
	{
		return level;
	}

	public void setAuditLevel(int level)
	{
		// The file is reloaded before the new value is stored, so the caller's value overrides the
		// file's value for this field.
		checkForChanged();
		this.level = level;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		checkForChanged();
		this.enabled = enabled;
	}
	
	public boolean isTypeIncluded(String type)
	{
		if (types.isEmpty())
		{
			return true;
		}
		else
		{
			return types.contains(type);
		}
	}
	
	public void addType(String type)
	{
		checkForChanged();
		if (type == null)
		{
			return;
		}
		types.add(type);
	}
	
	public void removeType(String type)
	{
		checkForChanged();
		if (type == null)
		{
			return;
		}
		types.remove(type);
	}
	
	public void write(int level,UserContext userContext, String type, String action, String context, String message)
	{
		
		// Identity comparison: only the shared system user context takes the system-record path;
		// any other context, including null, produces a plain AuditEvent.
		if (userContext !=null && userContext == systemContext)
		{
			writeSystem(level, userContext, type, action, context, message);
		}
		else
		{
			write(new AuditEvent(level,userContext, type, action, context, message));
		}
		
		
	}
	
	public void writeSystem(int level,UserContext userContext, String type, String action, String context, String message)
	{
		write(new SystemAuditEvent(level,userContext, type, action, context, message));
	}
	
	public void write(AuditEvent event)
	{
		if(!isEnabled())
		{
			return;
		}
		
		
		// Lower numbers mean less detail. With level 20, events at 10 and 20 are written and an
		// event at 30 is skipped.
		if(event.getLevel()>level)
		{
			//ignore event
			return;
		}
		
		UserContext userContext = event.getUserContext();
		
	    // Session, client address and host are all null when there is no user context; the writer
	    // prints each of them as "-".
	    String  sessionId = (userContext != null && writeSessionId) ? userContext.getSessionId() : null;
	    String  clientIp = (userContext != null)? userContext.getClientIp() : null;
	    String  hostName = (userContext != null)? userContext.getHostName() : null;
	    String userGroups = null;

	    if (userContext != null)
		{
			UserSecurity userSecurity = userContext.getUser();

		    if (userSecurity != null)
			{
				ZalmerioUser user = userSecurity.getUser();

				Collection groups = user.getAssociatedGroups();

				if (groups != null && groups.size() > 0)
				{
					Iterator it = groups.iterator();
					StringBuffer sb = new StringBuffer();

					while (it.hasNext())
					{
						ZalmerioGroup group = (ZalmerioGroup) it.next();

						// Group names are joined with ", ", so groups A and B give "A, B"; with no
						// groups, userGroups stays null.
						if (sb.length() > 0)
							sb.append(", ");

						sb.append(group.getName());
					}

					userGroups = sb.toString();
				}
			}
		}
	    
		// The type filter runs only after the context fields are gathered; system events do not
		// use the session, group, client or host values.
		if (isTypeIncluded(event.getType()))
		{
			if (event instanceof SystemAuditEvent)
			{
				SystemAuditEvent systemEvent = (SystemAuditEvent)event;
				auditWriter.writeSystem(systemEvent.getLocalIP(),systemEvent.getDisplayName(), systemEvent.getType(), systemEvent.getAction(), systemEvent.getContext(),  systemEvent.getObjectType(), systemEvent.getObjectId(), systemEvent.getObjectName(), systemEvent.getHost(), systemEvent.getProcessTime(), systemEvent.getMessage(), event.getThreadName(), systemEvent.getExtraData());
			}
			else
			{
				auditWriter.write(event.getLocalIP(),event.getDisplayName(), event.getType(), event.getAction(), event.getContext(), event.getMessage(), event.getThreadName(), sessionId, userGroups, clientIp, hostName);
			}
		}
	}


	
	
	public void reload()
	{
		// Builds a fresh instance that re-reads the file; the current writer, writeSessionId and
		// any unsaved setter changes are not carried over.
		current = new AuditManager();
	}
	public void clearTypes()
	{
		types.clear();
	}

	
	public void write(int level, String message)
	{
		if (!isEnabled())
		{
			return;
		}
		write(level,null,null,null,null, message);
	}
	
	public void saveAuditSettings()
	{
		try
		{
		// Overwrites the configuration file with a document whose root is the element from
		// getConfiguration; failures are logged, not thrown.
		Document doc = XMLUtil.buildXml();
		Element elem = getConfiguration(doc);
		doc.appendChild(elem);
		XMLUtil.saveXml(doc, new File(XPO_AUDIT_FILE));
		}
		catch(Exception e)
		{
			log.error("Failed to save audit settings to file",e);
		}
		
	}
	
	synchronized protected void checkForChanged()
	{
		if (fileChange.isFileChanged(true))
		{
			loadAuditManager(new File(XPO_AUDIT_FILE));
		}
	}

	public boolean isWriteSessionId()
	{
		return writeSessionId;
	}

	public void setWriteSessionId(boolean writeSessionId)
	{
		this.writeSessionId = writeSessionId;
	}
	
	
}
