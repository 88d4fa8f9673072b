/*
 * Saves the current export as a zip: it proposes <log id>.zip in the user directory, lets the user
 * pick a file, runs the stored ExportFlow and copies its zip there, then shows a success message
 * or the error.
 */
package zalmerio.app.views.tools.export;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import zalmerio.app.util.CustomFileFilter;
import zalmerio.app.util.ZalmerioAppUtil;
import zalmerio.app.views.ZalmerioDefaultAction;
import zalmerio.app.views.widgets.ZalmerioFileChooser;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.util.FileUtil;

public class GetLogZipFileActiion extends ZalmerioDefaultAction {

	@Override
	public void init() {
    	ExportFlow flow = (ExportFlow) getGlobalAttribute("EXPORT_FLOW");
    	LogBrowsingManager lbm = flow.getLogBrowsingManager();
    	
    	File f = null;
    	if (lbm != null) {
    		f = new File(ZalmerioAppUtil.getUserDirectory(), lbm.getId() + ".zip");
    	}
		// A null result from the chooser skips the export entirely.
		f = ZalmerioFileChooser.showFileChooser(this, f, new FileFilter[] {
			CustomFileFilter.createZipFilter()
		});


		if (f != null) {
			try {
				// The flow's log and transformer were set by ExportLogView before redirecting
				// here.
				File zipFile = flow.execute();
				FileUtil.copy(zipFile, f, true);
				
			    if ((f != null) && (f.exists())) {
			    	String zipFilePath = f.getAbsolutePath();
			        sendRedirectToMessage("The log was stored successfully to this file - " + zipFilePath, "Log store status", "/logeye/loggers/logview.jsp", false);
			    }
			} catch (Exception e) {
				addError("The following error occured while archiving:");
				addError(e.getMessage());
				sendRedirectToError();
			}

		}

	}

}
