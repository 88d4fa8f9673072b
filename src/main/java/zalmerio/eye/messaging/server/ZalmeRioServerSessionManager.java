/*
 * Keeps one process-wide session manager that expires idle sessions from the inherited hash. The
 * constructor reads the timeout and debug flag from configuration and starts a background checker
 * thread. After each configured interval, that thread calls checkForUpdate, which rereads the
 * settings and, for a positive timeout, calls clearObjects. clearObjects collects expired keys and
 * server sessions under the hash lock, then removes and disposes them once the scan is done.
 * registerSession gives a session without an id a fresh UID before storing it.
 */
package zalmerio.eye.messaging.server;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.common.messaging.ZalmeRioMessageSessionManager;
import zalmerio.config.Configuration;

public class ZalmeRioServerSessionManager  extends ZalmeRioMessageSessionManager  
{
	protected Logger log = Logger.getLogger(getClass());
	protected boolean debug = false ;
	protected SessionCheckerThread cleanThread = null ;
	
	/**
	 * Created eagerly when the class loads, and the constructor starts the checker thread, so the
	 * first use of the class also starts the sweeping.
	 */
	private static ZalmeRioServerSessionManager current=new ZalmeRioServerSessionManager();
	
	private ZalmeRioServerSessionManager(){
		super();
		
		// Values are in milliseconds because clearObjects compares them with differences of
		// currentTimeMillis. Agent mode defaults to 300000 (5 minutes) and other modes to 1800000
		// (30 minutes).
		TIME_OUT = Configuration.getInstance().isAgentMode()? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("api.session.mgr.agent.timeout", 300000 /** 5 minutes **/) : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("api.session.mgr.timeout", 1800000 /** 30 minutes **/);;
		debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("api.session.mgr.debug", debug);
		
		cleanThread = new SessionCheckerThread();
		cleanThread.start();
	}
	
	public synchronized static ZalmeRioServerSessionManager getInstance(){
		return current;
	}
	
	protected boolean isDebug(){
		// Debug output needs both the api.session.mgr.debug property and the log4j debug level to
		// be on.
		return debug && log.isDebugEnabled();		 
	}
	
	protected void writeDebug( String message ){
		
		if ( log.isDebugEnabled() ){
			log.debug( message  );
		}
	}
	
	public void checkForUpdate(){
		
		TIME_OUT = Configuration.getInstance().isAgentMode()? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("api.session.mgr.agent.timeout", 300000 /** 5 minutes **/) : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("api.session.mgr.timeout", 1800000 /** 30 minutes **/);;
		debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("api.session.mgr.debug", debug);
		
		// A zero or negative global timeout skips the sweep entirely, even for sessions that carry
		// their own timeout.
		if ( TIME_OUT > 0 ){
			clearObjects();
		}
	}
	 
	public void clearObjects() 
	{	
		ArrayList<String> removingSessions = new ArrayList<String>();
		/**
		 * Following list we had to add to dispose objects out of hash.
		 * The reason is that dispose functionality we need to run out of the synchronize block
		 * 
		 * because need to avoid from dead-lock option
		 * 
		 */
		ArrayList<ZalmeRioServerMessageSession> disposeSessions = new ArrayList<ZalmeRioServerMessageSession>();
		
		synchronized (hash ) 
	    {
			ZalmeRioMessageSession ses = null ;
			long timeout = 0;
			
			Enumeration enumeration = hash.keys() ;	  
		 		
			String el = null;
			long now = System.currentTimeMillis();
			ZalmeRioServerMessageSession serverSes = null;
			while ( enumeration.hasMoreElements() ) 
			{
				el = (String)enumeration.nextElement();		 		
				ses  = hash.get( el );
				// A positive per-session timeout overrides the global one. For example, with a
				// global 1800000 and a session timeout of 60000, a session last used 90000 ms ago
				// expires because 90000 > 60000.
				timeout = TIME_OUT;
				serverSes = null ;
				if ( ses instanceof ZalmeRioServerMessageSession )
				{
					serverSes = (ZalmeRioServerMessageSession) ses; 
					if ( serverSes.getTimeout() > 0 ){
						timeout = serverSes.getTimeout();
					}
				} 
				
				// A last access time of zero or less never expires, whatever the timeout.
				if ( ses.getLastAccessTime() > 0 && (now - ses.getLastAccessTime()) > timeout )
				{
					removingSessions.add( el ) ;
					// Only server sessions are disposed; other session types are just dropped from
					// the hash.
					if ( serverSes != null  ){
						disposeSessions.add(serverSes); 
					}
				}		    		 
				
			}//end while 
	    }//end synchronize block
		 
		// Collecting keys first and removing them afterwards keeps the scan from changing the hash
		// while it is being enumerated.
		for ( int i = 0 ;i<removingSessions.size() ;i++ ){
			hash.remove( removingSessions.get(i) );
		}
		
		ZalmeRioServerMessageSession serverSes = null ;
		for ( int i = 0 ;i<disposeSessions.size() ;i++ )
		{
			serverSes = disposeSessions.get(i) ;
			serverSes.dispose(); 
			serverSes = null;
		}
		
		if ( isDebug() ){
			writeDebug( "clearObjects " + removingSessions.size() + " , " + hash.size() );
		}
	}
	
	/**
	 * @inheritDoc
	 */
	public String registerSession( ZalmeRioMessageSession ses )
	{
		// A null or empty id is replaced by a new java.rmi.server.UID string and written back into
		// the session, so the caller and the hash use the same key. A session stored under an
		// existing id replaces any earlier entry with that key.
		String key = ( ses.getId() == null || ses.getId().length() == 0 )? new java.rmi.server.UID().toString() : ses.getId() ;
		if ( key != null )
		{
			ses.setId( key );				
			hash.put ( key ,  ses);
			if ( isDebug() ){
				writeDebug("register session " + key + " , " + hash.size()  );
			}
			return key;
		}
		
		return null;
	}
	
	class SessionCheckerThread extends Thread
	{
		public SessionCheckerThread()
		{
			super("ZalmeRioSessionServerChecker");
		}
		
		public void run()
		{
			while ( true )
			{
				try
				{
					// The interval is reread on every pass, so a configuration change applies from
					// the next sleep onward; it defaults to 60000 ms.
					sleep( Configuration.getInstance().getPropertiesManager().getPropertyAsLong("api.session.mgr.timeoutInterval", 60000  /** check each 1 minute **/ ) );
					checkForUpdate();		 
				}
				catch( InterruptedException e){
					// Interruption is the only way out of the loop.
					break ;
				}catch( Throwable e){
					// Any other failure is logged and the loop keeps running.
					log.error( "Failed to clear zalmerio sessions objects" ) ;
				}
				
			}
		}
	}
}
