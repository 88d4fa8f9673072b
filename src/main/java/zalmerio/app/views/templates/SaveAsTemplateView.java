/*
 * Shows an editable name and description for one template and saves it as a user template.
 * createView takes the template from the templateId parameter or the CURRENT_TEMPLATE attribute,
 * writes it back to that attribute and keeps it in the template field. The save link then calls
 * doSave, which copies the trimmed field text into that same object and passes it to the template
 * manager.
 */
package zalmerio.app.views.templates;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;

/**
 *  Responsible for saveing the Template.
 */
public class SaveAsTemplateView extends ZalmerioDefaultView {
	
	protected JTextField nameFld;
	
	protected JTextField descFld;
	
	/**
	 * The template being edited; doSave changes and saves this same object, so createView must
	 * have run first.
	 */
	protected Template template;
	
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultView#createView()
	 */
	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Save template");
		TemplateManager tmgr = SiteManagment.getInstance().getTemplateManager();
		String id = getParameter("templateId");
		if(id!= null && !id.trim().equals("")){
			try {
				this.template = tmgr.getTemplateById(id);
			} catch (Exception e) {
				log.error("Failed to get template with id - "+id,e);
				addError("Failed to get template with id - "+id);
				sendRedirectToError();
				return new JPanel();
			}
		}else{
			this.template = (Template)getGlobalAttribute("CURRENT_TEMPLATE");
		}
		if(template==null){
			addError("Can not find any template to show please select a Template!");
			sendRedirectToError();
			return new JPanel();
		}
		// Written back so the id-based path also leaves this template in the shared attribute.
		setGlobalAttribute("CURRENT_TEMPLATE",this.template);
		JLabel nameLbl = manager.createHeaderLabel("Name");
		this.nameFld = manager.createTextField(this.template.getName(),20);
		JLabel descLbl = manager.createHeaderLabel("Description");
		this.descFld = manager.createTextField(this.template.getDescription(),30);
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		// Two rows of label and field; the field column takes the extra width, and the description
		// row's weighty 1 pushes any spare height below it.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = 0.0;
		c.weightx = 0.0;
		c.insets.bottom = 2;
		gb.setConstraints(nameLbl,c);
		pnl.add(nameLbl);
		c.gridx = 1;
		c.weightx =1.0;
		c.insets.left = 30;
		gb.setConstraints(this.nameFld,c);
		pnl.add(this.nameFld);
		c.gridx = 0;
		c.gridy = 1;
		c.insets.left = 0;
		c.weighty = 1.0;
		c.weightx =0.0;
		gb.setConstraints(descLbl,c);
		pnl.add(descLbl);
		c.gridx = 1;
		c.weightx = 1.0;
		c.insets.left = 30;
		gb.setConstraints(this.descFld,c);
		pnl.add(this.descFld);
		// The cancel link gets a target page; the save link gets none and instead runs doSave
		// through the listener added below.
		LinkLabel [] links = createLinks(new String [] {"cancel","save"},new String [] { "/logeye/logEyePortal.jsp",null});
		links[1].addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});
		pnl = createViewPanelWithLinks(pnl,links);
		return ViewsCreator.createTitlePanel("General",pnl,15,BorderFactory.createEmptyBorder(10,20,10,20));
		 
	}
	
	/**
	 *  Saves the template as a user template with the entered name and description.
	 */
	public void doSave(){
		// Both fields are trimmed; an empty or whitespace-only name records an error, and isError
		// then stops the save before anything is changed.
		String name = this.nameFld.getText().trim();
		String desc = this.descFld.getText().trim();
		if(name ==null ||name.trim().equals("")){
			addError("Template must have a name,please supply a name for the Template.");
		}
		if(isError()){
			redirectToError();
			return;
		}
		// Set on the shared template object itself before it is added as a user template.
		this.template.setName(name);
		this.template.setDescription(desc);
		TemplateManager tm = null;
		try {
			 tm = SiteManagment.getInstance().getTemplateManager();
			 tm.addUserTemplate(this.template);
		} catch (Exception e) {
			log.error("Failed to add template  - "+name,e);
			addError("Failed to add template - "+name);
			redirectToError();
			return;
		}
		redirectToMessage("Template operation ended successfully",null,"/logeye/templates/templateview.jsp",true);
	}
}
