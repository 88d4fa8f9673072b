/*
 * Entry point for the database JVM started by HsqlServerLoader: it merges server.properties with
 * command-line settings, configures an HSQL Server and may delete database files first. start runs
 * init if needed, starts the server, then, when a delay and URL are set, a CheckAliveThread that
 * polls the URL and stops the server once it stops answering. hsqlProps must be set by init before
 * createCheckAliveThread reads it.
 */
package zalmerio.eye.tools.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import org.hsqldb.Server;
import org.hsqldb.ServerConfiguration;
import org.hsqldb.lib.FileUtil;
import org.hsqldb.persist.HsqlProperties;

public class ZalmerioHsqlDBServer {

	public static final String SERVER_OUT_ATT = "server.out";
	public static final String SERVER_ERR_ATT = "server.err";
	public static final String SERVER_KEEPALIVE_DELAY_ATT = "server.checkAlive.delay";
	public static final String SERVER_KEEPALIVE_URL_ATT = "server.checkAlive.url";
	
	protected Server server = new Server();
	protected HsqlProperties hsqlProps = null;
	
	protected CheckAliveThread checkAliveThread;
	
	public void init(HsqlProperties props){
		init(props == null ? null : props.getProperties());
	}
	
	public void init(Properties stringProps){
		String propsPath = FileUtil.getDefaultInstance().canonicalOrAbsolutePath("server");
		
		// Reads server.properties from the working folder; command-line values are added
		// afterwards, so they override file entries with the same key.
		final HsqlProperties fileProps = ServerConfiguration.getPropertiesFromFile(propsPath);
		HsqlProperties props = fileProps == null?new HsqlProperties():fileProps;

		if(stringProps != null)
			props.addProperties(stringProps);//merge command line
		
		// Applies HSQL's own handling of the default-database and no-system-exit settings.
		ServerConfiguration.translateDefaultDatabaseProperty(props);
		ServerConfiguration.translateDefaultNoSystemExitProperty(props);
		
		if(fileProps != null)
			System.out.println("Loaded properties from ["+ propsPath + ".properties]" );
		else {
			System.out.println("Could not load properties from file");
			System.out.println("Using cli/default properties only");
		}
		
		//check server.out and server.err attributes
		hsqlProps = props;
		try{
			String outLog = hsqlProps.getProperty(SERVER_OUT_ATT);
			// FileOutputStream truncates an existing log; if a file can't be created the stack
			// trace is printed and the server keeps its default writers.
			if(outLog != null && outLog.trim().length() > 0)
				server.setLogWriter(new PrintWriter(new FileOutputStream(outLog)));
			String errLog = hsqlProps.getProperty(SERVER_ERR_ATT);
			if(errLog != null && errLog.trim().length() > 0)
				server.setErrWriter(new PrintWriter(new FileOutputStream(errLog)));
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		server.setProperties(hsqlProps);
		
		
		if( hsqlProps.isPropertyTrue("server.cleanOnLoad") ){
			String path = null;
			int count = 0;
			// Walks database indexes from 0 until getDatabasePath returns null; count is already
			// incremented, so count-1 is the index just read, and server.cleanOnLoad.N defaults to
			// true.
			while(  (path = server.getDatabasePath( count++, true)) != null ){
				boolean clean = hsqlProps.isPropertyTrue("server.cleanOnLoad."+(count-1), true);
				if(! clean)
					continue;
				  
				// Connection properties after ';' are dropped, e.g. data/app;hsqldb.x=y becomes
				// data/app.
				int index = path.indexOf(";");
				if(index >= 0)
					path = path.substring(0, index);
				try{
					deleteDB(new File(path));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	/**
	 * Deletes every file in the parent folder whose name starts with the database name, e.g.
	 * app.script, app.log and app.properties for data/app; a path without a parent folder deletes
	 * nothing.
	 */
	public static void deleteDB(File f){
		File dir = f.getParentFile() ;
		final String fNmae = f.getName() ;
		if(dir != null){
			File[] files = dir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					
					return name != null && name.startsWith(fNmae);
				}});
			if(files != null)
				for(int i=0; i < files.length; i++)
					files[i].delete();
		}
	}
	
	protected void createCheckAliveThread(){
		// Any earlier thread is interrupted first so only one pings at a time.
		if( checkAliveThread != null)
			checkAliveThread.interrupt();
		
		// A missing delay reads as -1, which, like a missing or blank URL, leaves no thread
		// running.
		long pingDelay = hsqlProps.getIntegerProperty(SERVER_KEEPALIVE_DELAY_ATT, -1);
		
		String pingUrl = hsqlProps.getProperty(SERVER_KEEPALIVE_URL_ATT);
		
		if(pingDelay > 0l && pingUrl != null && pingUrl.trim().length() > 0){
			
			checkAliveThread = new CheckAliveThread(server, pingDelay, pingUrl);
			checkAliveThread.start();
		}else
			checkAliveThread = null;
		
	}

	public void start(){
		if(hsqlProps == null)
			init((Properties)null);
		server.start();
		createCheckAliveThread();
	}
	public void stop(){
		if(checkAliveThread != null){
			// The interrupted thread still pings once more and calls server.stop itself if that
			// ping fails.
			checkAliveThread.interrupt();
			checkAliveThread = null;
		}
		 server.stop();
	}

	 public static void main(String[] args) {
		// Each -name value pair becomes a server.name property, e.g. the loader's -checkAlive.url
		// becomes server.checkAlive.url.
		HsqlProperties stringProps = HsqlProperties.argArrayToProps(args, "server");

		
		ZalmerioHsqlDBServer hsqlServer = new ZalmerioHsqlDBServer();
		
		hsqlServer.init(stringProps);
		hsqlServer.start();
	}
	 
	 class CheckAliveThread extends Thread{
		 protected Server server;
		 long pingTime = -1;String pingUrl = null;
		 
		 
		 public CheckAliveThread(Server server, long pingTime, String pingUrl) {
			this.pingTime = pingTime;
			this.pingUrl = pingUrl;
			this.server = server;
		 }
		 /**
		  * Sleeps pingTime ms between pings and leaves the loop on interrupt, on error or when a
		  * ping fails, then pings once more and stops the server only if that last ping fails.
		  */
		 public void run() {

			if (pingTime <= 0 || pingUrl == null || pingUrl.trim().length() == 0 || server == null)
				return;
			
			boolean isConnectorAlive = true;

			try {
				while (isConnectorAlive) {
					Thread.sleep(pingTime);

					isConnectorAlive = isConnectorAlive();
				}
			} catch (InterruptedException e) {
				
			}catch(Exception e){
				e.printStackTrace();
				isConnectorAlive = false;
			}

			// stop the database once the ping url no longer answers
			if (!isConnectorAlive()) {
				server.stop();
			}
		 }
		
		/**
		 * Any URL that opens a stream counts as alive; the stream is closed at once without
		 * reading, and every failure, including a malformed URL, counts as not alive.
		 */
		protected boolean isConnectorAlive() {
			try {
				URL url = new URL(pingUrl);

				InputStream is = url.openStream();

				if (is == null)
					return false;
				
				try {
					is.close();
				} catch (Exception e) {

				}

				return true;
			} catch (Exception e) {
				return false;
			}

		}
		 
	 }
	
}
