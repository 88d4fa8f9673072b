package zalmerio.app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import zalmerio.app.common.ZalmerioAppConfiguration;
import zalmerio.app.common.ZalmerioAppController;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.widgets.OpenWithView;
import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * Main UI of ZalmeRio application.
 */
public class ZalmerioApp extends JFrame {

    ZalmerioAppController controller;
    static ZalmerioSplashWindow splashFrm;

    /**
     * Create ZalmeRio application.
     */
    public ZalmerioApp() {
        this(new Properties());
    }

    /**
     * Create ZalmeRio application with general properties
     *
     * @param prop
     *            the general properties
     */
    public ZalmerioApp(Properties prop) {
        init(prop);
        setBackground(Color.white);

    }

    /**
     * Initialize application
     *
     * @param prop
     *            the general properties
     */
    public void init(Properties prop) {
        Configuration.setZalmerioType("Application", ZalmerioAppConfiguration.getVersion());
        setTitle("ZalmeRio Xtrim");
        this.controller = new ZalmerioAppController(this, prop);

        String viewName = prop.getProperty("topView");
        // Without an explicit top view, the start view is "login" when security is enabled and
        // "root" otherwise.
        if (viewName == null) {
            viewName = "root";
            if (ZalmerioSecurityManager.getInstance().isEnabled())
                viewName = "login";
        }
        String icon = Configuration.getInstance().getUIData().getProperty(
                "zalmerio.app.icon.image");

        // The icon is looked up on this class's class path, so the configured name must be a
        // resource path, not a file path.
        if (icon == null)
            icon = "zalmerioIcon.gif";

        URL url = ZalmerioApp.class.getClassLoader().getResource(icon);
        ImageIcon frameIcon = ZalmerioUIManager.getInstance().createImageIcon(url);
        setIconImage(frameIcon.getImage());
        controller.setTopView(viewName);

        ZalmerioAppConfiguration conf = ZalmerioAppConfiguration.getInstance();

        boolean isFirstTime = conf.isFirstTime();
        // On a first run on Windows, the configuration is saved at once, and that save always
        // writes firstTime as false, so the dialog shows only once.
        if (isFirstTime && ZalmerioSystemInfo.isWindows()) {
            ZalmerioAppConfiguration.getInstance().save();

            // The dialog is deferred so it opens after the constructor returns and the frame
            // exists.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    OpenWithView.show(ZalmerioApp.this);
                }
            });
        }
    }

    /**
     * Run ZalmeRio application with command line parameters
     *
     * @param args
     *            the command line parameters
     * @throws Exception
     *             exception
     */
    public static void runUI(String[] args) throws Exception {
        // Arguments are joined with single spaces, so a file path split across several arguments
        // is rebuilt before parsing.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            buffer.append(args[i]);
            buffer.append(" ");
        }

        String params = buffer.toString().trim();
        // A non-empty argument list that does not start with "topView=" is treated as a file to
        // open, e.g. "a.log" becomes "topView=topLogView&file=a.log".
        if (params.length() > 0 && !params.startsWith(ZalmerioAppController.TOP_VIEW_PROPERTY + "="))
            params = ZalmerioAppController.TOP_VIEW_PROPERTY + "=topLogView&file=" + params;

        Properties prop = ZalmerioAppController.createProperties(params);
        runUI(prop);

    }

    /**
     * Run ZalmeRio application with general properties to define the application
     * start mode.
     *
     * @param prop
     *            the properties to run ZalmeRio.
     * @throws Exception
     *             exception.
     */
    public static void runUI(Properties prop) throws Exception {

    	 // The splash window is created and shown before the main frame is built, so it stays up
    	 // while views load.
    	 splashFrm = new ZalmerioSplashWindow();

        ZalmerioUIManager.getInstance();

        ZalmerioApp frame = new ZalmerioApp(prop);

        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The frame is sized 200 pixels smaller than the screen in each direction, e.g. a
        // 1920x1080 screen gives 1720x880.
        frame.getRootPane().setPreferredSize(
                new Dimension(screenSize.width - 200, screenSize.height - 200));

        frame.setLocation(100, 50);

        frame.pack();
        frame.setVisible(true);

        // Disposal is queued on the event thread, so the splash closes only after events queued
        // before it, including the frame's first display work.
        EventQueue.invokeLater(new SplashScreenCloser());

    }


    /**
     * Runs the ZalmeRio user interface from command line.
     *
     * @param args
     *            the command line parameters.
     * @throws Exception
     *             exception.
     */
    public static void main(String[] args) throws Exception {
        runUI(args);
    }

    /**
     * Uses the static splash field, so it must run only after runUI has set that field.
     */
    private static final class SplashScreenCloser implements Runnable {
        public void run() {
        	splashFrm.dispose();
        }
    }

}
