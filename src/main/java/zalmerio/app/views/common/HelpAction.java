package zalmerio.app.views.common;

import java.io.File;
import java.net.URL;

import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.eye.exe.browser.BrowserControl;

public class HelpAction extends ZalmerioDefaultAction {

	
	public HelpAction() {
		super();
	}

	public void init() {
		try {
			String location = getParameter("Location");
			// The path is resolved under "defaultroot" relative to the working directory. A
			// "Location" parameter replaces the file name but keeps the link's directory.
			File f = new File("defaultroot/" + getLink());
			if(location != null) {
				f = new File(f.getParentFile(), location);
			}
			URL url = f.toURL();
			String urlStr = url.toString();
			// The URL from toURL already starts with "file:", so this prefix is only added when
			// it is missing.
			if(!urlStr.startsWith("file:")) {
				urlStr = "file://" + urlStr;
			}
			BrowserControl.displayURL(urlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
