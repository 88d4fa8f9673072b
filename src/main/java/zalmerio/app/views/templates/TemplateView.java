/*
 * Lists user templates and system templates in two titled tables built from the same table model,
 * which differs only in whether rows are editable. User rows get a name link to the save-as page
 * plus create-log and delete actions; system rows show a plain name and only create log. If
 * loading throws, the error is only logged and the page still renders.
 */
package zalmerio.app.views.templates;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;

/**
 *  Responsible for viewing and editing Templates.
 */
public class TemplateView extends ZalmerioDefaultView {
	/*
	 * @see zalmerio.app.views.ZalmerioDefaultView#createView()
	 */
	protected JPanel createView() {
		setHeaderTitle("Templates");
		TemplateManager  tmg = SiteManagment.getInstance().getTemplateManager();
		Template [] tsysarr = new Template[0];
		Template [] tusrarr = new Template[0];
		
		try {
			// A failure leaves any array not yet assigned empty: if the user lookup throws, the
			// system list still shows while the user table has no rows.
			tsysarr  = tmg.getAllSystemTemplates();
			tusrarr = tmg.getAllUserTemplates();
		} catch (Exception e) {
			log.error("Failed to load templates",e);
		}
		
		ArrayList list = new ArrayList();
		
		JPanel userPnl = ViewsCreator.createTableRowsPanel(new TemplateTableModel(tusrarr,true));
		JPanel sysPnl = ViewsCreator.createTableRowsPanel(new TemplateTableModel(tsysarr,false));
		list.add(ViewsCreator.createTitlePanel("User defined templates",userPnl,5,null));
		list.add(ViewsCreator.createTitlePanel("System defined templates",sysPnl,5,null));
		return createViewFromList(list);
	}
	
	/**
	 * TableModel for templates
	 */
	class TemplateTableModel extends AbstractTableModel{
		ActionListener l = createRedirectLinkAction();
		
		String [] names = {"Name","Description",""};
		
		Template [] arr;
		
		/**
		 * True for the user table: it turns on the name link and the delete action.
		 */
		boolean isEditable = false;
		
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		public TemplateTableModel(Template [] arr,boolean isEditable){
			this.arr = arr;
			this.isEditable = isEditable;
		}
		
		/*
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int) 
		 */
		public String getColumnName(int column) {
			return names[column];
		}
	
	
		/*
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return names.length;
		}
	
		/*
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			return arr.length;
		}
	
		/*
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			Template template = arr[rowIndex];
			String link = null;
			// Cells are built on each call: column 0 is a link or plain name, column 1 the
			// description, column 2 a panel of action links; any other column yields null.
			switch(columnIndex){
				case 0:{
					if(isEditable){
						LinkLabel linkLbl = manager.createLinkLabel(template.getName(),"/logeye/templates/saveastemplate.jsp?templateId="+template.getId(),l);
						linkLbl.setHorizontalAlignment(JLabel.LEFT);
						return linkLbl;
					}else{
						return template.getName();
					}
				}
				case 1:{
					String desc = template.getDescription();
					return desc;
				}
	
				case 2:{
					// Both arrays are replaced in each branch, so names and links always have
					// matching lengths: two entries for user templates, one for system templates.
					String [] names = new String[0];
					String [] links = new String [0];
					if(isEditable){
						names = new String[]{"create log","delete"};
						links = new String [] {"/logeye/templates/createlogaction.jsp?templateId="+template.getId(),"/logeye/templates/removeopcheck.jsp?templateId="+template.getId()};
					}else{
						names = new String[]{"create log"};
						links = new String [] {"/logeye/templates/createlogaction.jsp?templateId="+template.getId()};
					}
					return  ViewsCreator.createLinksPanel(createLinks(names,links),JLabel.LEFT,10);
				}
			}
			return null;
		}
	
	}
}
