/*
 * Prepares the site when the servlet starts and stops background services when it is destroyed.
 * init checks that the site root exists and that a temp/images folder under it can be written; if
 * either check fails it moves the global site root to the container's temp directory, recreates
 * temp/images there and tries to copy image and CSS folders out of the deployed war. It then gets
 * the site management singleton and, outside agent mode, runs first-time actions. destroy shuts
 * down Quartz schedulers and jobs, announces shutdown through that singleton and stops the
 * remaining pools, threads and HTTP clients.
 */
package zalmerio.eye.site.servlets;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication;
import zalmerio.eye.messaging.http.ZalmeRioServerPoolHttpClientCommunication;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.system.ZalmeRioClusterFileUpdaterTask;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;

public class InitializationService extends HttpServlet {

	protected Logger log = Logger.getLogger(InitializationService.class);
	
	private SiteManagment mgmt;
	
	private static final long serialVersionUID = -8775303148306837124L;

	public void init(ServletConfig config) throws ServletException {
		
		super.init(config);
		
		File siteRoot = new File(Configuration.ZALMERIO_SITE_ROOT);
		File temp = new File(Configuration.ZALMERIO_SITE_ROOT, "temp/images");
		// temp/images is created only when the site root itself exists, so a missing root is not
		// created here.
		if (!temp.exists() && siteRoot.exists()){
			temp.mkdirs();
		}
		
		boolean canWriteTemp = true;
		
		// Writability is probed by creating and deleting a real temp file; any failure, including
		// a missing temp directory, marks the folder as not writable.
		try{
			File f = File.createTempFile("write", ".test", temp);
			try{
				f.delete();
			}catch (Exception e) {
				// can ignore
			}
		}catch (Exception e) {
			canWriteTemp = false;
		}
		
		if (!new File(Configuration.ZALMERIO_SITE_ROOT).exists()
				|| !canWriteTemp){
			// fall back to the container's temp directory as the site root
			File tmpDir = (File) config.getServletContext().getAttribute(ServletContext.TEMPDIR);
			// If the container's temp directory is missing and cannot be created, tmpDir becomes
			// null and the site root is left unchanged.
			if (tmpDir != null){
				if (!tmpDir.getAbsoluteFile().exists()){
	    			if (!tmpDir.getAbsoluteFile().mkdirs()) {tmpDir = null;}
	    		}
			}
			
			if ( (tmpDir != null) && tmpDir.exists()){
				// Changes the site root for the whole application; the trailing slash is needed
				// because paths are built by appending to it, as StreamingContent does when it
				// resolves a request under the site root.
				Configuration.ZALMERIO_SITE_ROOT = tmpDir.getAbsolutePath() + "/";
				
				File tDir = new File(tmpDir, "temp/images");
				if (!tDir.exists()){
					tDir.mkdirs();
				}
				
				extractImages(tmpDir);
			}
		}	
		
		mgmt = SiteManagment.getInstance();
		
		//first time actions are not run in agent mode
		if (!Configuration.getInstance().isAgentMode()){
			FirstTimeActionsManager firstTimeActionsManager = FirstTimeActionsManager.getInstance();
			firstTimeActionsManager.init();
		}
		
	}

	/**
	 * Finds the classes directory through the license.lic classpath resource and cuts the path
	 * there; if that is not a real directory, it cuts at ".war" to find the archive and extracts
	 * images, logic/images, css and logic/css into siteRootFile. Example:
	 * /srv/app.war/WEB-INF/classes/license.lic becomes /srv/app.war/WEB-INF/, which is not a
	 * directory, so /srv/app.war is extracted.
	 */
	protected void extractImages(File siteRootFile) {
	
		File imagesDir = siteRootFile; 
		if (imagesDir.exists()){
				URL url = Configuration.class.getClassLoader().getResource("license.lic");
				String path = null;
				if (url != null){
					try {
						path = URLDecoder.decode(url.getPath(), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						path = url.getPath();
					}
					
					int index = path == null ? -1 : path.indexOf("classes");
					if (index > -1){
						path = path.substring(0, index);
						
						File f = new File(path);
						if (!f.exists() || !f.isDirectory()){
							int index1 = path.indexOf(".war");
							if (index1 >= 0){
								File warFile = new File(path.substring(0, index1+4));
								if (warFile.exists()){
									try{
										Configuration.extractWarToLocation(imagesDir, warFile, new String[]{
												"images", "logic/images", "css", "logic/css"}, null);
									}catch (Exception e) {
										log.error("Failed to extract images from war", e);
									}
								}
							}
						}
					}
				}
		}
	}

	public void destroy() {
		
		// Shut the Job Scheduler down
		try{
			// Goes through every scheduler the factory knows and shuts down only those whose name
			// starts with "xplg", ignoring case.
			Collection col = new StdSchedulerFactory().getAllSchedulers();
			Scheduler[] scheds = (Scheduler[]) col.toArray(new Scheduler[col.size()]);
			for(int i=0; i< scheds.length; i++){
				Scheduler scheduler = scheds[i];
				if (scheduler != null){
					String instanceName = scheduler.getSchedulerName();
					if (instanceName != null && instanceName.toLowerCase().startsWith("xplg")){
						if (scheduler != null && !scheduler.isShutdown()){
							scheduler.shutdown();
						}
					}
				}
			}

			if (StdSchedulerFactory.getDefaultScheduler() != null 
					&& !StdSchedulerFactory.getDefaultScheduler().isShutdown()){
				StdSchedulerFactory.getDefaultScheduler().shutdown();
			}
			
			//stop any jobs
			ZalmeRioJobsManager.getInstance().dispose();
		}catch (Throwable e) {
			// A failure in scheduler or job shutdown is printed and does not stop the rest of the
			// teardown below.
			e.printStackTrace();
		}
		
		mgmt.fireApplicationShutdown();
		
		if (WinAuthenticationMedia.cleanerThread != null){
			WinAuthenticationMedia.cleanerThread.setStopped(true);
		}
		
		TelShMediaPoolManager.destroy();
				
		ZalmeRioSystemActivityDumper dumper = SiteManagment.getInstance().getSystemActivityDumper();
		if (dumper != null){
			dumper.dispose();
			dumper.interrupt();
		}
		
		TelShActivityManager.getInstance().dispose();
		ZalmeRioServerPoolHttpClientCommunication.shutdown();
		ZalmeRioServerHttpClientCommunication.shutdown();
		
		ZalmeRioClusterFileUpdaterTask clusterFileUpdaterTask = SiteManagment.getInstance().getClusterFileUpdaterTask();
		if (clusterFileUpdaterTask != null){
			// Only flags the cluster file updater to cancel; this method does not wait for it to
			// stop.
			clusterFileUpdaterTask.setCancel(true);
		}
		
		super.destroy();
	}
	
	private void shutdownScheduler(String schedulerId){
		Properties prop = new Properties();
		prop.put(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, schedulerId);
		prop.put(StdSchedulerFactory.PROP_SCHED_INSTANCE_ID, schedulerId);
		prop.put(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
		
		try {
			StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);
			
			Scheduler scheduler = schedFact.getScheduler();
			if (scheduler != null && !scheduler.isShutdown()){
				scheduler.getTriggerGroupNames();
				
				scheduler.shutdown();
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
