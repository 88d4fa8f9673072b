/*
 * main loads the logic configuration named by the first argument, or conf/logic/logicConf.xml when
 * there is none, through ConfigMgr, then creates, initialises and starts the manager, and only
 * after that opens XpoLogicFrame. The order matters: ConfigMgr is initialised before run builds
 * the manager, and the frame's close handler reaches the manager through the runner, so run must
 * have set it first. Closing the frame stops the manager and ends the process.
 */
package zalmerio.logic.exe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.config.Configuration;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ZalmerioLogicManager;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Standalone launcher that runs ZalmerioLogicManager on data session runtime "0" and shows a status
 * window.
 */
public class XpologicRunner
{
    public ZalmerioLogicManager manager = null ;
    
    /**
     * Log4J is configured when the class loads, before main or any instance code runs.
     */
    static
    {
        Configuration.configureLog4J();
    }

    public XpologicRunner ()
    {
    }

    /**
     * Only the first argument is read; any further arguments are ignored.
     */
    protected void initArgs (String [] args )
    {
       String confFile = "conf/logic/logicConf.xml";
        if(args.length > 0)
        {
            confFile = args[0] ;
        }
       setConfFile(confFile);
    }
    
    /**
     * ConfigMgr.init is called right after the path is set, so callers need nothing more before
     * run.
     */
    public void setConfFile(String filePath)
    {
        ConfigMgr.getInstance().setConfFile(filePath);
        ConfigMgr.getInstance().init();  
    }
    /**
     * The manager of data session runtime "0" is built here, once ConfigMgr has set up the CtrlMgr
     * that its session configuration is read from.
     */
    public void run ()
    {
       DataSessionRuntime dsr = new DataSessionRuntime();
       dsr.setId("0");
       // The shared online session configuration repository is used rather than a new one.
       BrainSessionConfigurationRepository sessionConfigRep = BrainSessionConfigurationRepository.getOnlineSessionConfigurationRepository();
       manager = new ZalmerioLogicManager(dsr,sessionConfigRep);
        manager.init();
        manager.start();
    }
    
    public static void main(String[] args)throws Exception
    {
       XpologicRunner runner = new XpologicRunner();
       runner.initArgs(args);
       runner.run();     
       new XpoLogicFrame(runner);

    }

    /**
     * Window showing the logo and a status label; its close handler needs runner.manager to be
     * non-null.
     */
    public static class XpoLogicFrame extends JFrame
    {

		private static final long serialVersionUID = 2527347006718213982L;
		XpologicRunner runner = null ;
        public XpoLogicFrame(XpologicRunner _runner)
        {
            super("XpoLogic Engine");
            runner = _runner;
            init();
        }

        private void init ()
        {
               setBackground(Color.WHITE);
               ImageIcon icn = new ImageIcon(
		"defaultroot/logeye/images/ui/compass.gif");
               setIconImage(icn.getImage());
               JPanel pnl = new JPanel(new BorderLayout());
               pnl.setOpaque(true);
               
              
               ImageIcon icon = new ImageIcon(
		"defaultroot/logeye/images/ui/logo.gif");
                JLabel l = new JLabel(icon);
               
               
               JLabel verLbl = ZalmerioUIManager.getInstance().createLabel("XpoLogic Engine Online");
               verLbl.setHorizontalAlignment(JLabel.CENTER);

               

               // The position is computed before the components are added and before pack, so it
               // uses the preferred size of the still-empty panel.
               Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
               Dimension labelSize = pnl.getPreferredSize();
               setLocation(screenSize.width / 2 - (labelSize.width / 2),screenSize.height / 2 - (labelSize.height / 2));
               

               pnl.add(l,BorderLayout.CENTER);
               pnl.add(verLbl,BorderLayout.SOUTH);

               getContentPane().add(pnl,BorderLayout.CENTER);

               pack();
               setVisible(true);
               addWindowListener(new WindowAdapter() {
            	    public void windowClosing(WindowEvent evt) {
            	        System.out.println("Stoping XpoLogic Engine");
            	        // Stops the manager before exiting; the JVM exits with -1 right
            	        // after.
            	        runner.manager.stop();
            		System.exit(-1) ;
            	    }});
        }
    }
}
