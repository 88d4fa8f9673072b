/*
 * Loads issue trackers from disk into one process-wide instance and hands out copies of them. Each
 * subdirectory of the templates directory and of the saved directory that holds an
 * issueTracking.xml becomes an IssueTracking subclass named by its classKey attribute. Each
 * tracker is kept in a list for order and in a map keyed by template id or id. Saving writes a
 * tracker's XML into a subdirectory named by its id and updates both collections, and removing
 * drops it and deletes that subdirectory. Lookups return clones, so edits reach the stored
 * trackers only through saveIssueTracking.
 */
package zalmerio.eye.issuetracking;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class IssueTrackingManager
{
	//	 Logger
	protected Logger log = Logger.getLogger( IssueTrackingManager.class );
	
	public static final File ISSUE_TRACKING_TEMPLATES_DIR = 
		new File( Configuration.ZALMERIO_ROOT_PATH + "conf/issuetracking/templates/" ).getAbsoluteFile();

	public static final File ISSUE_TRACKING_SAVED_DIR = 
		new File( Configuration.ZALMERIO_ROOT_PATH + "conf/issuetracking/saved/" ).getAbsoluteFile();

	// the single instance
	private static IssueTrackingManager current = null;
	
	// the issue trackers configurations
	protected ArrayList issueTrackers = new ArrayList();
	
	// the issue trackers map
	protected HashMap issueTrackersMap = new HashMap();

	// the issue trackers templates configurations
	protected ArrayList issueTrackersTemplates = new ArrayList();

	// the issue trackers templates map
	protected HashMap issueTrackersTemplatesMap = new HashMap();

	// true if the manager need to reload the configuration
	protected boolean needToReload = false;

	// the file watcher
	protected FileWatcher watcher = null;
	
	/**
	 * Creates and loads the instance on the first call. After that it reloads only in cluster
	 * mode, and only after checkForUpdate has set needToReload. The method is synchronized so two
	 * first callers cannot both build an instance.
	 */
	public static synchronized IssueTrackingManager getInstance()
	{
		// if the instance is null create it 
		if ( current == null )
		{
			current = new IssueTrackingManager();
			
			current.init();
		}
		// else in cluster mode reload if the saved configuration changed
		else if ( Configuration.getInstance().isCluster() &&  current.needToReload )
		{
			current.init();
		}
		
		return current;
	}

	/**
	 * The flag is sticky: once set it stays true until init clears it, even if the watcher later
	 * reports no change.
	 */
	public boolean checkForUpdate()
	{
		// if not already to reload, then check
		needToReload = needToReload || ( watcher!=null && watcher.isFileChanged( true ) );
		
		return needToReload;
	}
	

	/**
	 * Clears needToReload and all four collections first, so a reload replaces the trackers rather
	 * than merging them. Templates load before saved trackers, and the watcher is recreated only
	 * after both directories are read.
	 */
	protected void init()
	{
		needToReload = false;
		
		issueTrackers.clear();
		issueTrackersMap.clear();
		
		issueTrackersTemplates.clear();
		issueTrackersTemplatesMap.clear();
		
		File dir = ISSUE_TRACKING_TEMPLATES_DIR;
		
		if ( dir.exists() )
		{
			File[] files = dir.listFiles();
			
			if ( files != null )
			{
				for ( int i=0; i < files.length; i++ )
				{
					File file = files[i];
					
					if ( file.isDirectory() )
					{
						IssueTracking tracking = createIssueTracking( file );
						
						if ( tracking != null )
						{
							addIssueTrackingTemplate( tracking );
						}						
					}
				}
			}
		}

		dir = ISSUE_TRACKING_SAVED_DIR;
		
		if ( dir.exists() )
		{
			File[] files = dir.listFiles();
			
			if ( files != null )
			{
				for ( int i=0; i < files.length; i++ )
				{
					File file = files[i];
					
					if ( file.isDirectory() )
					{
						IssueTracking tracking = createIssueTracking( file );

						if ( tracking != null )
						{
							addIssueTracking( tracking );
						}						
					}
				}
			}
		}
		
		watcher = new FileWatcher( ISSUE_TRACKING_SAVED_DIR );
	}

	/**
	 * 
	 * @param trackingDir
	 * @return
	 */
	protected IssueTracking createIssueTracking( File trackingDir )
	{
		// The directory is skipped, by returning null, when it has no issueTracking.xml or its
		// root element has no classKey. Any exception while parsing or instantiating is logged and
		// also yields null.
		File f = new File( trackingDir, "issueTracking.xml" ).getAbsoluteFile();

		if ( f.exists() )
		{
			try
			{
				Document doc = XMLUtil.parseXML( f.getAbsolutePath() );
				
				if ( doc == null ) return null;
				
				Element elem = doc.getDocumentElement();
				
				if ( elem == null ) return null;
				
				String classKey = elem.getAttribute( IssueTracking.CLASS_KEY_ATT );
				
				if ( classKey == null || classKey.length() <= 0 ) return null;
				
				IssueTracking tracking = ( IssueTracking ) ClassResourceManager
					.createObject( classKey );

				if ( tracking == null ) return null;

				// The base directory is set before setConfiguration runs, so it is already
				// available during configuration.
				tracking.setBaseDir( trackingDir );
				tracking.setConfiguration( elem );
				
				return tracking;
			}
			catch ( Exception e )
			{
				log.error( "Failed to load issue tracking for file " + f, e );
			}				
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param tracker
	 */
	protected void addIssueTracking( IssueTracking tracker )
	{
		// Keeps a tracker's position when it is saved again: an existing entry with the same id is
		// replaced in place, and a new id is appended. If the old object is not found in the list,
		// the new one is appended.
		IssueTracking oldTracker = ( IssueTracking ) issueTrackersMap.get( tracker.getId() );
		
		if ( oldTracker != null )
		{
			int index = issueTrackers.indexOf( oldTracker );
			
			if ( index >= 0 )
			{
				issueTrackers.set( index, tracker );
			}
			else
			{
				issueTrackers.add( tracker );
			}
			
			issueTrackersMap.put( tracker.getId(), tracker );
		}
		else
		{
			issueTrackers.add( tracker );
			issueTrackersMap.put( tracker.getId(), tracker );
		}
	}
	
	/**
	 * 
	 * @param tracking
	 */
	protected void addIssueTrackingTemplate( IssueTracking tracking )
	{
		issueTrackersTemplates.add( tracking );
		// Templates are keyed by templateId. A repeated templateId leaves both trackers in the
		// list but only the later one in the map.
		issueTrackersTemplatesMap.put( tracking.getTemplateId(), tracking );
	}
	
	public IssueTracking[] getIssueTrackingList()
	{
		IssueTracking[] result = null;
		
		synchronized ( issueTrackers )
		{
			// Only the copy into an array happens under the lock, and cloning is done outside it.
			// Where clone returns null after logging its failure, that slot keeps the stored
			// object itself.
			result = ( IssueTracking[] ) issueTrackers.toArray( new IssueTracking[ issueTrackers.size() ] );
		}
		
		if ( result != null )
		{
			for ( int i=0; i < result.length; i++ )
			{
				IssueTracking issueTracking = ( IssueTracking ) result[i].clone();
				if ( issueTracking != null )
				{
					result[i] = issueTracking;
				}
			}
		}
		else
		{
			result = new IssueTracking[0];
		}
		
		return result;		
	}

	public IssueTracking[] getIssueTrackingTemplates()
	{
		IssueTracking[] result = null;
		
		synchronized ( issueTrackersTemplates )
		{
			result = ( IssueTracking[] ) issueTrackersTemplates.toArray( 
					new IssueTracking[ issueTrackersTemplates.size() ] );
		}
		
		if ( result != null )
		{
			for ( int i=0; i < result.length; i++ )
			{
				IssueTracking issueTracking = ( IssueTracking ) result[i].clone();
				if ( issueTracking != null )
				{
					result[i] = issueTracking;
				}
			}
		}
		else
		{
			result = new IssueTracking[0];
		}
		
		return result;		
	}

	/**
	 * 
	 * @param templateId
	 * @return
	 */
	public IssueTracking getIssueTrackingTemplateById( String templateId )
	{
		IssueTracking result = ( IssueTracking ) issueTrackersTemplatesMap.get( templateId );
		
		if ( result != null )
		{
			result = ( IssueTracking ) result.clone();
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public IssueTracking getIssueTrackingById( String id )
	{
		IssueTracking result = ( IssueTracking ) issueTrackersMap.get( id );
		
		if ( result != null )
		{
			result = ( IssueTracking ) result.clone();
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param tracker
	 * @return
	 */
	public String getIssueTrackingViewType( IssueTracking tracker )
	{
		// Returns the name of the template the tracker was made from. It returns "" when the
		// tracker has no template id or the id matches no loaded template.
		String result = "";
		
		if ( tracker != null && tracker.getTemplateId() != null && 
				tracker.getTemplateId().length() > 0 )
		{
			String id = tracker.getTemplateId();
			IssueTracking templateTracker = getIssueTrackingTemplateById( id );
			
			if ( templateTracker != null )
			{
				result = templateTracker.getName();
			}
		}
		
		return result;
	}
	
	
	/**
	 * 
	 * @param tracker
	 * @return
	 */
	public boolean saveIssueTracking( IssueTracking tracker )
	{
		synchronized ( issueTrackers )
		{			
			// if there is no id create a new id
			if ( tracker.getId() == null || tracker.getId().length() == 0 )
			{
				//first sleep to avoid collision because of small time difference
				// between 2 subsequents adds
				try {Thread.sleep( 1 );}
				catch ( Exception e ){};
 				// The id is the current time in milliseconds, prefixed by the name with each run
 				// of whitespace, '|' or '-' turned into '_'. For example, "My Bug - Tracker" gives
 				// "My_Bug_Tracker_" followed by the millis. The 1 ms sleep under the lock
 				// separates the timestamps of two back-to-back saves.
 				String result = String.valueOf( System.currentTimeMillis() );
 
 				// set the name to be part of the id
 				String name = tracker.getName();
 				
 				if ( name != null && name.trim().length() > 0 )
 				{
 					// replace whitespace, '|' and '-' sequences with _ 
 					name = name.replaceAll( "[\\s|\\-]+", "_");
 					
 					result = name + "_" + result;
 				}
				tracker.setId( result );
			}

			if ( log.isDebugEnabled() )
			{
				log.debug( "saveIssueTracking " + tracker.getName() + "(" + tracker.getId() + ")" );
			}

			File dir = new File( ISSUE_TRACKING_SAVED_DIR, tracker.getId() ).getAbsoluteFile();

			// if the dir does not exist
			if ( !dir.exists() )
			{
				// create it
				if ( !dir.mkdirs() )
				{
					log.error( "Failed to create saved directory " + dir );
					return false;
				}
			}
			
			File f = new File( dir, "issueTracking.xml" ).getAbsoluteFile();
			
			try
			{
				Document doc = XMLUtil.buildXml();
				
				if ( doc == null ) return false;
				
				Element elem = tracker.getConfiguration( doc );
				
				if ( elem == null ) return false;
							
				// The tracker's element becomes the document root. The tracker enters the
				// in-memory collections only after saveXml returns, so a failed write leaves them
				// unchanged, though a newly generated id stays set on the tracker.
				doc.appendChild( elem );
				
				XMLUtil.saveXml( doc, f );
				
				addIssueTracking( tracker );

				// set the last modification date to current time
				ISSUE_TRACKING_SAVED_DIR.setLastModified( System.currentTimeMillis() );
				
				return true;
				
			}
			catch ( Exception e )
			{
				log.error( "Failed to save issue tracking " + tracker.getId(), e );
			}
			
			return false;
		}		
	}
	
	/**
	 * 
	 * @param id
	 */
	public void removeIssueTracking( String id ) throws Exception
	{
		synchronized ( issueTrackers )
		{
			// Unknown ids are ignored. The entry leaves memory before its directory is deleted, so
			// if deleting the directory throws, the exception reaches the caller with the
			// in-memory entry already gone.
			IssueTracking tracker = ( IssueTracking ) issueTrackersMap.get( id );
			
			if ( tracker != null )
			{

				if ( log.isDebugEnabled() )
				{
					log.debug( "removeIssueTracking " + tracker.getName() + "(" + tracker.getId() + ")" );
				}
				
				issueTrackers.remove( tracker );
				issueTrackersMap.remove( id );
				
				File dir = new File( ISSUE_TRACKING_SAVED_DIR, id ).getAbsoluteFile();
	
				// if the dir exists
				if ( dir.exists() )
				{
					// delete it
					FileUtil.deleteFile( dir );
				}				
			}
		}
	}
		
	public boolean isTemplatesValid()
	{
		String javaVersion = System.getProperty( "java.version" );
		
		boolean validJava = true;
		
		// Templates count as unusable only when the java.version property starts with "1.4". A
		// missing property counts as valid.
		if ( javaVersion != null && javaVersion.startsWith( "1.4" ) )
		{
			validJava = false;
		}
		
		return validJava;
	}
}
