/*
 * Runs the data services engine: one Quartz scheduler plus one DataServer per configured
 * DataService. Construction starts the scheduler and builds the servers. startEngine then starts
 * only the active ones, and exitEngine stops every server before shutting the scheduler down. main
 * loads the configuration, builds and starts an instance, and shows a small window; closing it
 * stops the engine and exits the process.
 */
package zalmerio.logic.data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;

/**
 * represent the zalmerio logic data services and basically includes a scheduler (quartz)
 * and a list of dataservers each of which use the scheduler to run and schedule jobs for data manupulation
 *
 */
public class DataServices {

	static Logger log = Logger.getLogger(DataServices.class);
	ArrayList dataServers = new ArrayList();
	Scheduler scheduler = null;
	/**
	 * Built when the class is initialized, so its servers come from whatever services the
	 * configuration holds at that moment.
	 */
	private static DataServices current = new DataServices();

	
	public static synchronized DataServices getInstance(){
		return current;
	}
	
	private DataServices(){
		log.info("DataServices Engine Started");
		init();
	}

	private void init(){
		try{
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		}
		catch(Exception e){
			// A scheduler failure is only logged, and the servers are still built.
			log.error(e);
		}
		
		initServices();
		
	}
	
	/**
	 * After exitEngine the scheduler is shut down, so a new scheduler is obtained and started
	 * before the servers are recreated.
	 */
	public void restart() {
		exitEngine();
		init();
		// Servers are rebuilt on every node but started only when this node is the master.
		if(Configuration.getInstance().isMaster()){
			startEngine();
		}
	}
	
	public void initServices(){
		// Clearing first lets restart rebuild the list without keeping the old, stopped servers.
		dataServers.clear();
		HashMap services = DataServicesConfiguration.getInstance().getServices();
		Iterator it = services.keySet().iterator();
		DataService ds = null;
		DataServer dServer = null;
		Object obj = null;
		while(it.hasNext()){
			ds = (DataService)services.get((String)it.next());
			if(ds == null){
				continue;
			}
			// The server is built by ClassResourceManager from the service's server class string;
			// services for which it returns null are skipped.
			obj = ClassResourceManager.createObject(ds.getServerClass());
			if(obj == null){
				continue;
			}
			dServer = (DataServer)obj;
			dServer.setDataService(ds);
			// The data service and active flag are set before init so the hook can read them.
			dServer.setActive(ds.isActive());
			dServer.init();
			dataServers.add(dServer);
		}
		
	}
	public void startEngine(){
		for(int i=0;i<dataServers.size();i++){
			DataServer ds = (DataServer)dataServers.get(i);
			if(ds.isActive()){
				ds.startServer();
			}
		}
	}
	
	public void exitEngine(){
		// Every server is stopped, including inactive ones that were never started.
		for(int i=0;i<dataServers.size();i++){
			((DataServer)dataServers.get(i)).stopServer();
		}
		try {
			scheduler.shutdown();
		} catch (SchedulerException e) {

			log.error(e);
		}
	}
	
	public static void main(String[] args) {
		
		try {
			DataServicesConfiguration.getInstance().loadConfiguration();
			log.info("Starting XpoLogic data services engine");
			// The configuration is loaded first and a separate instance is built afterwards, so
			// its servers see the loaded services; the static instance was built when the class
			// was initialized, before this load.
			DataServices ds = new DataServices();
			ds.startEngine();
			log.info("Finished Starting XpoLogic data services engine");
			new XpoLogicFrame(ds);
		} catch (Exception e) {
			log.error(e);
		}
	}

	
	public static class XpoLogicFrame extends JFrame{
		private static final long serialVersionUID = 5306605681689627680L;
		DataServices ds = null;
		public XpoLogicFrame(DataServices _ds){
			super("XpoLogic Data Services");
			ds = _ds;
			init();
		}
		
		private void init(){
			this.setBackground(Color.WHITE);
			ImageIcon icn = new ImageIcon("defaultroot/logeye/images/ui/compass.gif");
			this.setIconImage(icn.getImage());
			JPanel pnl = new JPanel(new BorderLayout());
			pnl.setOpaque(true);
			ImageIcon icon = new ImageIcon("defaultroot/logeye/images/ui/logo.gif");
			JLabel l = new JLabel(icon);
			JLabel verLbl = ZalmerioUIManager.getInstance().createLabel("XpoLogic Data Services Active");
			verLbl.setHorizontalAlignment(JLabel.CENTER);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension labelSize = pnl.getPreferredSize();
			setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
			
			pnl.add(l,BorderLayout.CENTER);
			pnl.add(verLbl,BorderLayout.SOUTH);
			getContentPane().add(pnl,BorderLayout.CENTER);
			pack();
			setVisible(true);
			addWindowListener(new WindowAdapter()
			{
			  public void windowClosing(WindowEvent evt)
			  {
				  log.info("Stoping XpoLogic Data Services");
				  ds.exitEngine();
			      // Exits with status -1 once the engine has been stopped.
			      System.exit(-1);
			  }
			});
		}
		
	}
}
