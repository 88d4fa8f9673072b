package zalmerio.eye.exe.browser;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Opens a URL in the default browser of the machine the server runs on.
 */
public class BrowserControl {

	private static Logger log = Logger.getLogger(BrowserControl.class);

	/**
	 * Uses the desktop browser when the platform supports it, else the command that opens URLs on
	 * Windows, Mac OS or a Unix desktop. A failure is only logged.
	 */
	public static void displayURL(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			log.debug("Desktop browser failed to open " + url + ", trying the system command", e);
		}
		String[] cmd;
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows")) {
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else if (os.startsWith("mac")) {
			cmd = new String[] { "open", url };
		} else {
			cmd = new String[] { "xdg-open", url };
		}
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			log.error("Could not open browser with URL " + url, e);
		}
	}

}
