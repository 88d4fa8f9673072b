/*
 * Builds the file-system export screen, where the user names a target directory and chooses
 * whether to overwrite. On Next, it checks that the directory exists, runs the shared ExportFlow
 * to produce the archive, and hands the archive to the file-system manager. createExportView must
 * run before doNext, because it creates the chooser and checkbox that doNext reads. Failures go to
 * the inherited error page and success shows a status message; a null archive leads to a plain
 * redirect back to the log view.
 */
package zalmerio.app.views.tools.export.fsys;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.tools.export.ExportGeneralView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.app.views.widgets.ZalmerioFileChooser;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.fs.FSAccount;
import zalmerio.eye.media.fs.FSManager;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogFSView extends ExportGeneralView
{
	protected ZalmerioFileChooser fileChooser;
	protected JCheckBox overwriteChk;

	
	protected JPanel createExportView() 
	{
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance(); 
		setHeaderTitle("Export to File System");
		
		JLabel pathLbl = manager.createLabel("Directory");
		fileChooser = new ZalmerioFileChooser("");
		fileChooser.setBrowseVisible(false);
		
		JLabel overwriteLbl = manager.createLabel("Overwrite");
		overwriteChk = manager.createCheckBox("(When unchecked Zalmerio will create a new unique file name)");
		overwriteChk.setFont(ZalmerioUIManager.smallFont);
		// Overwrite starts checked; per its caption, unchecking it asks for a new unique file name
		// instead.
		overwriteChk.setSelected(true);
		
		JLabel desc = manager.createDescriptionLabel("Zalmerio will zip the log and copy it to the File system location");
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
        
		// The constraints object is shared by all cells, so later rows rely on insets.right and
		// weightx being set back explicitly.
		c.weightx = 0f;
		c.weighty = 0f;
		c.insets.right = 15;c.insets.top = 5;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(pathLbl, c);
		pnl.add(pathLbl);
		
		c.weightx = 1f;
		c.insets.right = 0;
		c.gridx = 1;
		gb.setConstraints(fileChooser, c);
		pnl.add(fileChooser);
		
    	c.weightx = 0f;
		c.gridy = 1;c.gridx = 0;
		c.insets.right = 15;
		gb.setConstraints(overwriteLbl, c);
		pnl.add(overwriteLbl);
		
		c.gridx = 1;
		c.weightx = 1f;
		c.insets.right = 0;
		c.weightx = 1f;
		gb.setConstraints(overwriteChk, c);
		pnl.add(overwriteChk);
		
		// The description spans both columns with weighty 1, taking the spare height so the rows
		// above stay top-aligned.
		c.gridx = 0;c.weightx = 1f;
		c.weighty = 1f;
		c.gridwidth = 2;
		c.gridy = 2;
		gb.setConstraints(desc, c);
		pnl.add(desc);
		
        return  ViewsCreator.createTitlePanel("File System Location", pnl, 
        		                            10, BorderFactory.createEmptyBorder(10, 20, 10, 20));
	}

	
	protected void doNext() 
	{
		 String fs_dir = fileChooser.getFilePath();
		 boolean fs_ovw = overwriteChk.isSelected();
		 
		// A null or blank path gives the missing-directory error; any other path must name an
		// existing directory, so a path to an ordinary file or to a folder that does not exist is
		// refused.
		if (fs_dir == null || fs_dir.trim().equals(""))
			addError("Directory was not supplied.");
		else if (!(new File(fs_dir).isDirectory()))
			addError("The current path is not existing directory- " + fs_dir);
		
		if (isError())
		{
			redirectToError();
			return;
		}
		
		ExportFlow flow = (ExportFlow)getGlobalAttribute("EXPORT_FLOW");
		File zipFile = null;
		try
		{
			// The archive is built only after the directory check passes.
			zipFile = flow.execute();
			
			FSAccount fsac = new FSAccount();
			fsac.setLocation(fs_dir);
			
			MediaManager medm = MediaManager.newInstace();
			FSManager fs = medm.getFSManager();
			// The checkbox value goes to the manager as the overwrite flag.
			fs.send(fsac, zipFile, fs_ovw);
        	
			// A non-null archive leads to the success message; if execute returned null, control
			// falls through to the plain redirect below with no status message.
			if (zipFile != null)
			{	
				redirectToMessage("The log was stored successfully.", "FS store status", "/logeye/loggers/logview.jsp", false);
				return;
			}
		} 
		catch (Exception e)
		{
			// Any exception from the export or the copy is shown under this heading, and the
			// return skips both redirects below.
			addError("The following error occured while copying the archive:");
			addError(e.getMessage());
			redirectToError();
			return;
		}
        redirect("/logeye/loggers/logview.jsp");
	}
}
