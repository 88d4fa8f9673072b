/*
 * Starts the servlet container on a background thread, can tee standard output and error into
 * rotated debug files, then opens the control panel or runs headless. The thread repeats
 * startZalmerio while the restart flag is set, and setPort raises that flag before changing ports.
 * Every other call is forwarded to the ZalmerioCatalinaRunner created in init, so init must run
 * first.
 */
package zalmerio.eye.exe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jfree.util.Log;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.exe.app.ZalmerioCatalinaRunner;
import zalmerio.eye.exe.ui.ZalmerioControlPanel;
import zalmerio.eye.util.DoublePrintStream;

public class ZalmerioExecuter{
	
	private static final String CURRENT_OUT_FILE_NAME = "zalmerioCurrentDebugLoadOut.txt";
	private static final String PREVIOUS_OUT_FILE_NAME = "zalmerioPreviousDebugLoadOut.txt";
	
	private static final String CURRENT_ERR_FILE_NAME = "zalmerioCurrentDebugLoadErr.txt";
	private static final String PREVIOUS_ERR_FILE_NAME = "zalmerioPreviousDebugLoadErr.txt";
	
	private final static String DEFUALT_OUT_FILE_LOCATION =  System.getProperty("user.dir") + "\\log";
	ZalmerioCatalinaRunner catrun = null;
	ZalmerioControlPanel xpologpanel = null;
	public void init( boolean noDisplay)
	{
		catrun = new ZalmerioCatalinaRunner();
		// The flag is cleared before each start, so the loop ends after a start returns unless
		// setPort has set it again in the meantime.
		Thread t=new Thread(new Runnable(){
			public void run(){
				while (restart)
				{
					restart = false;
					startZalmerio();
				}
					
			}
		});
		
		// The redirect is set up before the thread starts, so output from the first container
		// start already goes through the new streams.
		if(System.getProperty("zalmerio.debugLoading","false").equals("true")){
			//redirect System.out & System.err to debug files as well
			
			DoublePrintStream out = null;
			DoublePrintStream err = null;
			try {
				File outFile, errFile;
				String outFileStr;
				if ((outFileStr = System.getProperty("zalmerio.debugLoadingFilePath"))!=null){
					//create current out and err files in the debug path and back up previous files
					outFile = createOutputFile(outFileStr,CURRENT_OUT_FILE_NAME,PREVIOUS_OUT_FILE_NAME);
					errFile = createOutputFile(outFileStr,CURRENT_ERR_FILE_NAME,PREVIOUS_ERR_FILE_NAME);
					
				} else {
					//create current out and err files in the default location and back up previous files
					outFile = createOutputFile(DEFUALT_OUT_FILE_LOCATION,CURRENT_OUT_FILE_NAME,PREVIOUS_OUT_FILE_NAME);
					errFile = createOutputFile(DEFUALT_OUT_FILE_LOCATION,CURRENT_ERR_FILE_NAME,PREVIOUS_ERR_FILE_NAME);
				}
				out = new DoublePrintStream(outFile, System.out );
				err = new DoublePrintStream(errFile, System.err );
				
				// Both files are created before either stream is replaced, so a failure while
				// creating or rotating them leaves System.out and System.err unchanged.
				System.setOut(out);
				System.setErr(err);
				

			} catch (FileNotFoundException e) {
				Log.error("Error creating external output file for 'System.out'", e);
			} catch (IOException e) {
				Log.error("Error backing up old file",e);	
			}
		}
		
		t.setPriority(Thread.MAX_PRIORITY);
		
		t.start();
		if(!noDisplay)
		try{
			
		// Waits three seconds after starting the container before building the panel; any
		// Throwable from building it falls back to console mode.
		Thread.sleep(3000);
		xpologpanel = new ZalmerioControlPanel(this);
		}catch(Throwable e)
		{
			System.out.println("Running in console mode");
			e.printStackTrace();
		}
		else
			try
			{
				Thread.sleep(1000);
			}catch(InterruptedException e){
				
			}
		//init SiteManagment
		SiteManagment.getInstance();
		// Copies a configured connect timeout into the JDK property that sets the default connect
		// timeout for URL connections; an empty or absent value leaves it untouched.
		String defTimeOut = Configuration.getInstance().getPropertiesManager().getProperty("sun.net.client.defaultConnectTimeout");
		if (defTimeOut != null && defTimeOut.length() > 0){
			System.setProperty("sun.net.client.defaultConnectTimeout", defTimeOut);
		}
	}
	
	boolean restart = true;
	
	public synchronized void setPort (int hp, int sp)throws Exception
	{
		// The flag is raised before the ports are updated, so it stays set even if the runner
		// throws while saving the new configuration.
		restart = true;
		catrun.setPorts(hp,sp);
	}
	public void addPortListener(PortListener list){
		catrun.addPortListener(list);
	}
	
	
	public int getHttpPort()
	{
		return catrun.getHttpPort();
	}
	
	public int getSslPort()
	{
		return catrun.getSslPort();
	}
	
	public boolean getUseHttp()
	{
		return catrun.getUseHttp();
	}
	public void startZalmerio()
	{
		catrun.startZalmerioServletContainer();
	}
	
	public void stopZalmerio()
	{
		catrun.stopZalmerioServletContainer();
	}
	
	public void exitZalmerio()
	{
		System.exit(0);
	}
	
	 /**
	  * Rotates one log file in the given directory, joining paths with a backslash. On the first
	  * run both the current and previous files are created empty. On later runs the old previous
	  * file is deleted, the existing current file is renamed to it, and a fresh empty current file
	  * is created.
	  */
	 private File createOutputFile(String filePath, String currFileName, String prevFileName) throws IOException{
			
		 File currFile = new File(filePath + "\\", currFileName);
			File old = new File(filePath + "\\" + prevFileName);
			
			if( ! currFile.exists() || currFile.isDirectory()){
				currFile.createNewFile();
				old.createNewFile();
			} else {
				//we have a previous run, move current file to old
				old = new File(filePath + "\\" + prevFileName);
				old.delete();
				currFile.renameTo (old);
				currFile = new File(filePath + "\\" , currFileName);
				currFile.createNewFile();
			}
			
	 		return currFile;
	 }

}
