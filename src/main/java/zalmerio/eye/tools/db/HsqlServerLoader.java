/*
 * Starts a separate JVM running ZalmerioHsqlDBServer when the local HSQL database can't be
 * reached, and shuts the databases down when this JVM exits. One instance is created when the
 * class loads. Its constructor registers the shutdown hook and reads the launch command template
 * from hsqldb/hsqldbLoader.xml, falling back to a built-in one. runServer first tries a plain
 * connection through an HsqlDbMedia with useLoader off and launches the server only if that fails,
 * then polls until it answers.
 */
package zalmerio.eye.tools.db;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HsqlServerLoader {

	public static final String HSQLDB_LOADER_ELE = "HsqldbLoader";
	public static final String COMMAND_ELE="Command";

	/**
	 * Placeholders in the command template, replaced in createCommand.
	 */
	public static final String JAVA_PATH_ATT = "[JAVA_PATH]";
	public static final String ZALMERIO_BASE_PATH_ATT = "[ZALMERIO_BASE_PATH]";
	public static final String PING_URL_ATT = "[PING_URL]";
	public static final String PATH_SEPARATOR_ATT = "[PATH_SEPARATOR]";

	protected static String pathSeparator = System.getProperty("path.separator");
	/**
	 * Created eagerly, so loading this class registers the shutdown hook and reads the XML config.
	 */
	protected static HsqlServerLoader current = new HsqlServerLoader();
	protected Logger log = Logger.getLogger( HsqlServerLoader.class );
	
	protected boolean isServerUp = false;
	protected HsqlDbMedia dbMedia;
	protected String command;
	
	public HsqlServerLoader() {
		Configuration.getInstance();
		init();
	}
	
	protected synchronized void init(){
		
		// Connects only through media with useLoader off, so exiting never starts a new server. It
		// shuts down the cached media, then two fixed accounts when the first uses the hsql
		// driver, printing any exception.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			public void run() {
				
				if(dbMedia != null){
					if(dbMedia.connect()){
						dbMedia.shutdown();
						dbMedia.close();
					}
				}
				try{
					AddressBook book = AddressBook.getInstance();
					DBAccount acc;
					acc = (DBAccount)book.getAccountById("xpologicDB");
					if(acc != null && acc.getDriverType().equalsIgnoreCase("hsql") ){
						HsqlDbMedia dbMedia =  (HsqlDbMedia)MediaManager.newInstace().getMediaByAccount(acc);
						dbMedia.setAccount(acc);
						dbMedia.setUseLoader(false);
						dbMedia.setLogEnabled(false);
						if(dbMedia.connect()){
							dbMedia.shutdown();
							dbMedia.close();
						}
						acc = (DBAccount)book.getAccountById("xpologicOnlineDB");
						dbMedia =  (HsqlDbMedia)MediaManager.newInstace().getMediaByAccount(acc);
						dbMedia.setAccount(acc);
						dbMedia.setUseLoader(false);
						dbMedia.setLogEnabled(false);
						if(dbMedia.connect()){
							dbMedia.shutdown();
							dbMedia.close();
						}
							
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
        Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH+"hsqldb/hsqldbLoader.xml");
        if(doc != null){
        	Element elem = doc.getDocumentElement();
        	elem = XMLUtil.getFirstElementByTagName(elem, COMMAND_ELE);
        	if(elem != null)
        		command = XMLUtil.getElementData(elem);
        }
        // Default template: java with a classpath of the HSQL driver jar, ../classes and
        // ../lib/zalmerio.jar joined by the platform path separator, ping argument last; relative
        // paths resolve against the hsqldb working folder.
        if(command == null)
        	command = JAVA_PATH_ATT + " " + 
					" -classpath ../lib/driver/hsqldb.jar"+PATH_SEPARATOR_ATT+"../classes" + PATH_SEPARATOR_ATT+"../lib/zalmerio.jar " +
					"zalmerio.eye.tools.db.ZalmerioHsqlDBServer " + PING_URL_ATT;
	}

	public static synchronized HsqlServerLoader getInstance(){
		return current;
	}

	protected synchronized void updateMedia(){		
		// Built once from the defaultSqlDb account and reused; useLoader is turned off because
		// HsqlDbMedia.connect would otherwise call back into runServer.
		if(dbMedia == null){
			DBAccount acc = (DBAccount)AddressBook.getInstance().getAccountById("defaultSqlDb");
			if(acc == null){
				dbMedia = null;
				return;
				}
			dbMedia =  (HsqlDbMedia)MediaManager.newInstace().getMediaByAccount(acc);
			dbMedia.setAccount(acc);
			dbMedia.setUseLoader(false);
			dbMedia.setLogEnabled(false);
		}
	}	
	public String getLastErrorMessage() {
		return dbMedia == null?null:dbMedia.getLastErrorMessage();
	}


	protected synchronized boolean runServer(){
		updateMedia();
		if(dbMedia == null)
			return false;
		
        boolean result = dbMedia.connect();
        // The database already answers, so nothing is launched.
        if(result){
        	dbMedia.close();
			return result;
        } 

		File f = new File(Configuration.ZALMERIO_ROOT_PATH+"jre");
		// A jre folder under the root path wins over java.home; e.g. /opt/jre gives
		// /opt/jre/bin/java.
		String java_home = f.exists()?f.getAbsolutePath():System.getProperty("java.home");
        if(java_home != null && java_home.trim().length() > 0)
        	java_home+=File.separator;
        

        java_home+="bin"+File.separator+"java";
        
        
        String baseUrl = WebUtil.getBaseURL();
        String pingUrl = baseUrl;
        // When the base URL answers, the server gets -checkAlive.url with it, which becomes
        // server.checkAlive.url there so it can stop itself once that URL stops answering;
        // otherwise the placeholder becomes empty.
        if(WebUtil.checkConnection(pingUrl))
        	pingUrl = "-checkAlive.url " + pingUrl;
        else{
        	pingUrl = "";
        }
    	Process proc = null;

        try{
        	proc = createCommand(command, java_home, pingUrl, baseUrl);
        }catch(Throwable e){
            // retry with the java path quoted
            try{
            	// Second try quotes the java path; if it also fails, the first error is logged.
            	proc = createCommand(command, "\""+java_home+"\"", pingUrl, baseUrl);
            }catch(Throwable e1){
            	
            }
            if(proc == null){
        		log.error("Failed in running hsql server",e);
        		return false;
            }

        }
        	
        if(proc != null){
            try{
            	// Polls up to 10 times at 500 ms, giving the new process about 5 seconds to accept
            	// a connection; isServerUp is set only on this path.
            	for( int i = 0; i < 10; i++){
	            	Thread.sleep(500);
	                if(dbMedia.connect()){
	                	isServerUp = true;
	                	dbMedia.close();
		        		return true;
	                }
	
	            		
            	}
            }catch(Exception e){

            }  	
        	log.error("Failed in connect first time - " + getLastErrorMessage());

        }
        return false;
	}

	protected Process createCommand(String command, String java_home, String pingUrl, String baseUrl) throws Exception{
    	Runtime runtime = Runtime.getRuntime();
        command = ZalmerioUtil.replaceAll(command, JAVA_PATH_ATT, java_home);
        command = ZalmerioUtil.replaceAll(command, PING_URL_ATT, pingUrl);
        command = ZalmerioUtil.replaceAll(command, ZALMERIO_BASE_PATH_ATT, baseUrl);
        command = ZalmerioUtil.replaceAll(command, PATH_SEPARATOR_ATT, pathSeparator);
        if( log.isInfoEnabled() ){
        	log.info("Running hsqldb server with the following command:\n" + command);
        }
        // Runtime.exec splits the string on whitespace and starts it with this JVM's environment
        // in the hsqldb folder under the root path.
        return runtime.exec(command, null , new File(Configuration.ZALMERIO_ROOT_PATH+"hsqldb"));
	}

	
	
	/**
	 * Finds or launches the server once, prints the outcome, then exits after 3 seconds;
	 * System.exit runs the shutdown hook, which shuts the database down.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("start");

		try {
			boolean suc = HsqlServerLoader.getInstance().runServer();
			if(! suc )
				System.out.println(HsqlServerLoader.getInstance().getLastErrorMessage());
			
			System.out.println("suc - " + suc);
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("end");
		System.exit(0);
	}

}
