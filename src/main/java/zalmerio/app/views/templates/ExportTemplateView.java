/*
 * Shows each user template as a row with a checkbox, a name link and its description, and exports
 * the checked ones to a zip archive when the export link is clicked. createView loads the
 * templates into tusrarr and builds templatesBox with one checkbox per template at the same index,
 * before createTemplatesPanel lays them out. actionPerformed later reads both arrays side by side
 * to collect the selected ids. The archive is then copied to a location the user picks in a file
 * chooser, or deleted if the chooser returns nothing.
 */
package zalmerio.app.views.templates;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.CustomFileFilter;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.app.views.widgets.ZalmerioFileChooser;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.FileUtil;

/**
 * Responsible for selecting the templates to export.
 */
public class ExportTemplateView extends ZalmerioDefaultView implements ActionListener {
	
	/**
	 * One checkbox per entry of tusrarr, at the same index; actionPerformed relies on this
	 * pairing.
	 */
	protected JCheckBox [] templatesBox;
	
	/**
	 * Set by createView; entry i is the template for templatesBox[i].
	 */
	protected Template[] tusrarr;
	
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultView#createView()
	 */
	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		setHeaderTitle("Export Templates");
		
		SiteManagment mgmt = SiteManagment.getInstance();
		TemplateManager tmg = mgmt.getTemplateManager();
		tusrarr = new Template[0];
		try {
			tusrarr = tmg.getAllUserTemplates();
		} catch (Exception e) {
			// On load failure a bare panel is returned, so no checkboxes are built.
			log.error("Failed to load user templates",e);
			addError("Failed to load user templates");
			sendRedirectToError();
			return new JPanel();
		}
		
		this.templatesBox = new JCheckBox[tusrarr.length];
		for(int i = 0;i<tusrarr.length;i++){
			this.templatesBox[i] = manager.createCheckBox("");
		}
		JPanel pnl = createTemplatesPanel(manager);
		
		pnl =  ViewsCreator.createTitlePanel("Select the templates you want to export", pnl, 5, BorderFactory.createEmptyBorder(10, 20, 10, 20));
		LinkLabel link = manager.createLinkLabel("export", this);
				
		return createViewPanelWithLinks(pnl,new LinkLabel [] {link});
	}

	/**
	 * Creates templates view.
	 * @param manager ZalmerioUIManager
	 * @return JPanel
	 */
	protected JPanel createTemplatesPanel(ZalmerioUIManager manager)	{
		JPanel pnl =  new JPanel();
		GridBagLayout gb =  new GridBagLayout();
		GridBagConstraints c =  new GridBagConstraints();
		
		pnl.setLayout(gb);
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridy = 0;
		
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		// The first header is a blank column above the checkboxes.
		final String [] names = {" ","Name","Description"};
		
		for(int i=0;i<names.length;i++){
			// weightx is set to 0 at the first column and not reset inside this loop, so all three
			// headers get weight 0; the rows later give the description column weight 1.
			if(i==0)
				c.weightx = 0.0;
			c.gridx=i;
			JPanel titlePnl = ViewsCreator.createCellPanel(manager,ViewsCreator.TABLE_HEADER_COLOR,names[i]);
			gb.setConstraints(titlePnl,c);
			pnl.add(titlePnl);
		}

		ActionListener l = createRedirectLinkAction();
		
		// Rows get a 5-pixel top gap; the headers were placed before this and have none.
		c.insets.top = 5;
		
		// Row i+1 holds template i: checkbox in column 0, a name link to the save-as page carrying
		// that template's id in column 1, and the description in column 2, which takes the spare
		// width.
		for(int i = 0;i<tusrarr.length;i++){
			c.gridy++;
			c.gridx = 0;
			// Reset because the previous row left weightx at 1 for its description cell.
			c.weightx = 0.0;
			c.insets.right = 10;
			gb.setConstraints(templatesBox[i],c);
			pnl.add(this.templatesBox[i]);
			
			LinkLabel linkLbl = manager.createLinkLabel(this.tusrarr[i].getName(),"/logeye/templates/saveastemplate.jsp?templateId="+this.tusrarr[i].getId(),l);
			linkLbl.setHorizontalAlignment(JLabel.LEFT);
			c.gridx = 1;
			c.insets.right =30;
			gb.setConstraints(linkLbl,c);
			pnl.add(linkLbl);
			
			JLabel lbl =  manager.createLabel(this.tusrarr[i].getDescription());
			c.gridx = 2;
			c.insets.right = 20;
			c.weightx = 1.0;
			gb.setConstraints(lbl,c);
			pnl.add(lbl);
		}
		// A filler panel spanning all three columns with weighty 1 takes the remaining height,
		// keeping the rows packed at the top.
		c.insets.right = 0;
		c.weighty = 1.0;
		c.gridy ++;
		c.gridx = 0;
		c.gridwidth = names.length ;
		JPanel emptyPnl = new JPanel();
		gb.setConstraints(emptyPnl,c);
		pnl.add(emptyPnl);
		return pnl;
		
	}
	
	/*
	 * @see LinkLabel#addActionListener (ActionListener)
	 */
	public void actionPerformed(ActionEvent e) {
		// Collects the ids of checked templates; templatesBox[i] and tusrarr[i] refer to the same
		// template.
		ArrayList list = new ArrayList();
		for(int i = 0;i<templatesBox.length;i++){
			if(this.templatesBox[i].isSelected()){
				list.add(this.tusrarr[i].getId());
			}
		}
		String[] ids = (String[]) list.toArray(new String[list.size()]);
		File zipFile = null;
		try {
			// With nothing checked, no archive is made and the flow falls through to the plain
			// redirect.
			if(ids!=null && ids.length>0){
				TemplateManager tm = new TemplateManager();
				zipFile = tm.exportTemplates(ids);
				if(zipFile!=null){
						// The chooser is seeded with the exported file; a different target gets a
						// copy and the first export is deleted, while choosing the same path keeps
						// the file as it is.
						File f = ZalmerioFileChooser.showFileChooser(this,zipFile,new FileFilter []{CustomFileFilter.createZipFilter()});
						if(f!=null){
							 if(!zipFile.getAbsoluteFile().equals(f.getAbsoluteFile())){
							 		FileUtil.copy(zipFile,f,true);	
							 		zipFile.delete();
							 		zipFile = f;
							 }
						}else{
								// Cancelling the chooser deletes the archive, so the exists check
								// below fails and no success message is shown.
								zipFile.delete();
						}
				}
		
			}
		} catch (Exception e1) {
			addError(e1.getMessage());
			this.redirectToError();
			return;
		}
		// Only an archive still on disk gets the message with its path; otherwise the export page
		// is shown again.
		if(zipFile != null && zipFile.exists()){
			zipFile.getName();
			redirectToMessage("Templates were export to this file - "+zipFile.getAbsolutePath(),null,"/logeye/templates/exportTemplate.jsp",false);
		}else{
			this.redirect("/logeye/templates/exportTemplate.jsp");
		}
	}

}
