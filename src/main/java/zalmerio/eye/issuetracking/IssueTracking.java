package zalmerio.eye.issuetracking;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * @method init - basic initialization of the issue tracking
 */
public abstract class IssueTracking implements Cloneable
{
	//	 Logger
	protected Logger log = Logger.getLogger( this.getClass() );

	//----------------------------------------
	// >>> Issue tracking XML configuration tags
	public static final String ISSUE_TRACKING_ELE = "IssueTracking";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TEMPLATE_ID_ATT = "templateId";
	public static final String EDIT_URL_ATT = "editURL";
	
	// the id of the issue tracking
	protected String id = ""; 
	// the name of the issue tracking
	protected String name = "";
	// the description of the issue tracking
	protected String desc = "";
	// the template id
	protected String templateId = "";
    // the editURL
    protected String editURL = "";
	
	// the base directory for the current issue tracking
	protected File baseDir = null; 
	
	// the tracker specific configuration
	protected IssueTrackingConfiguration config = null;
	
	// the client
	protected IssueTrackingClient client = null;
	
	// the file watcher
	protected FileWatcher fileWatcher = null;
	
	
	public boolean checkForChanged()
	{
		return false;
	}
	
	/**
	 * Common attributes are read first, then the subclass's own settings from the nested config
	 * element.
	 */
	public void setConfiguration( Element configuration )
	{
		setBasicConfiguration( configuration );
		initSettings( configuration );
	}
	
	protected void setBasicConfiguration( Element configuration )
	{
		setId( XMLUtil.getAttribute( configuration, ID_ATT, "" ) );
		setName( XMLUtil.getAttribute( configuration, NAME_ATT, "" ) );
		setDesc( XMLUtil.getAttribute( configuration, DESC_ATT, "" ) );
		setTemplateId( XMLUtil.getAttribute( configuration, TEMPLATE_ID_ATT, "" ) );
        setEditURL( XMLUtil.getAttribute( configuration, EDIT_URL_ATT, "" ) );
	}
	
	protected void initSettings( Element configuration )
	{
		// Each load replaces any earlier settings object. If the subclass returns null, the nested
		// element is ignored and config stays null.
		config = createSettings();
		
		if ( config != null )
		{
			// init settings / configuration
			Element e = XMLUtil.getElementByTagName( configuration, IssueTrackingConfiguration.ISSUE_TRACKING_CONFIG_ELE );
			// Without a nested config element, the new settings object keeps its defaults.
			if ( e != null ){
				config.setConfiguration( e );
			}
		}
	}
	
	public Element getConfiguration( Document doc )
	{
		Element elem = doc.createElement( ISSUE_TRACKING_ELE );
		
		updateBasicConfiguration( doc, elem );
		updateSettingConfiguration( doc, elem );
		
		return elem;
	}
	
	protected void updateBasicConfiguration( Document doc, Element elem )
	{
		// The concrete class name is stored so IssueTrackingManager.createIssueTracking can
		// recreate the same subclass from this attribute.
		elem.setAttribute( CLASS_KEY_ATT, this.getClass().getName() );

		elem.setAttribute( ID_ATT, getId() );
		elem.setAttribute( NAME_ATT, getName() );
		elem.setAttribute( DESC_ATT, getDesc() );
		elem.setAttribute( TEMPLATE_ID_ATT, getTemplateId() );
        elem.setAttribute( EDIT_URL_ATT, getEditURL() );
	}
	
	protected void updateSettingConfiguration( Document doc, Element elem )
	{
		IssueTrackingConfiguration config = getConfig();
		
		if ( config != null )
		{
			// create settings / configuration
			Element e = config.getConfiguration( doc );
			if ( e != null )
			{
				elem.appendChild( e );
			}
		}
	}
	
	public void init()
	{
		// TODO: add implementation here
	}
	
	protected abstract IssueTrackingClient createClient();
	
	protected abstract IssueTrackingConfiguration createSettings();
	
	public abstract boolean validateSettings();
	
	public boolean isLoginNeeded()
	{
		return false;
	}
	
	public boolean isConnected()
	{
		// Never creates a client, unlike getClient, so this is false until a client exists.
		return ( client != null ) && client.isConnected();
	}
	
	/**
	 * @return Returns the id.
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * @param id The id to set.
	 */
	public void setId( String id )
	{
		this.id = id;
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @param name The name to set.
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDesc()
	{
	    return desc;
	}

	/**
	 * @param desc The description to set.
	 */
	public void setDesc( String desc )
	{
	    this.desc = desc;
	}

	/**
	 * @return the baseDir
	 */
	public File getBaseDir()
	{
		return baseDir;
	}
	
	/**
	 * @param baseDir the baseDir to set
	 */
	public void setBaseDir( File baseDir )
	{
		this.baseDir = baseDir;
	}
	
	/**
	 * @return the configuration
	 */
	public IssueTrackingConfiguration getConfig()
	{
		return config;
	}
	
	/**
	 * @param configuration the configuration to set
	 */
	public void setConfig( IssueTrackingConfiguration configuration )
	{
		this.config = configuration;
	}
	
	/**
	 * @return the client
	 */
	public IssueTrackingClient getClient()
	{
		// Created lazily on first access. A null from createClient is not cached and is retried on
		// the next call.
		if ( client == null )
		{
			client = createClient();
		}
		return client;
	}
	
	/**
	 * @param client the client to set
	 */
	public void setClient( IssueTrackingClient client )
	{
		this.client = client;
	}

	@Override
	public Object clone()
	{
		IssueTracking result = null;
		
		try
		{
			// The super clone is shallow, so strings, baseDir, fileWatcher and log are shared with
			// the original.
			result = ( IssueTracking ) super.clone();
			// The copy gets its own client on demand. Otherwise disposing the copy would dispose
			// the original's client.
			result.client = null;
			
			if ( config != null )
			{
				// Copies the settings so edits on the clone do not change the original's settings.
				result.config = ( IssueTrackingConfiguration ) config.clone();
			}
		}
		catch ( Exception e )
		{
			log.error( "Failed to clone issue tracking " + id, e );
		}
		
		// Null when cloning failed; the manager's getIssueTrackingList and
		// getIssueTrackingTemplates keep the original in that case.
		return result;
	}

	/**
	 * @return the templateId
	 */
	public String getTemplateId()
	{
		return templateId;
	}

	/**
	 * @param templateId the templateId to set
	 */
	public void setTemplateId( String templateId )
	{
		this.templateId = templateId;
	}
	
	/**
     * @return the editURL
     */
    public String getEditURL()
    {
        return editURL;
    }

    /**
     * @param editURL the editURL to set
     */
    public void setEditURL( String editURL )
    {
        this.editURL = editURL;
    }
    
    /**
     * Only releases the client; the reference is kept afterwards.
     */
    public synchronized void dispose()
    {
        if ( client != null )
        {
            client.dispose();
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Releases the client when the object is collected, if dispose was not called earlier.
        this.dispose();
    }
    
    /**
     * @return the supportsAttachments
     */
    public boolean isSupportsAttachments()
    {
        return false;
    }
}
