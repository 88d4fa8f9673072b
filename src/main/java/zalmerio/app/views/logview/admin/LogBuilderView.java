/*
 * Base for multi-step log builder pages: createView wraps the subclass's builder panel with a
 * cancel, previous and next-or-finish link bar. Previous goes one step back in history and next
 * calls doNext. Subclasses override createBuilderView, doNext and isFinished. The helpers keep a
 * log table inside a scroll pane.
 */
package zalmerio.app.views.logview.admin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.logview.LogViewTable;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;

public class LogBuilderView extends ZalmerioDefaultView{
	
	protected JPanel createView(){
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(createBuilderView());
		return createViewPanelWithLinks(pnl,createLinks());
	}
	
	protected JPanel createBuilderView(){
		return new JPanel(new BorderLayout());
	}
	
	protected LinkLabel[] createLinks(){
		String []  names = {
			"cancel",
			"previous",		
			isFinished()?"Finish":"next"		
			};
			
		// Only cancel has a target page; previous and next get null links and act through the
		// listeners added below, which rely on this fixed order of three entries.
		String[] links = {
			"/logeye/logEyePortal.jsp",
			null,
			null
			};
		
			LinkLabel [] result = createLinks(names,links);
			result[1].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					doPrevious();
				}
			});
			
			result[2].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					doNext();
				}
			});
			
			return result;
	}
	
	protected boolean isFinished(){
		return false;
	}
	
	protected void doNext(){
	}
	
	public void doPrevious(){
		controller.goHistory(-1);
	}
	
			// TABLE VIEW
	protected JScrollPane createTableView(RecordsMaskTableModel model,LogBrowsingManager lbm){
		JScrollPane tableView = createTableView();
		updateTable(tableView,model,lbm);
		return tableView;
	}
	
	protected JScrollPane createTableView(){
		JScrollPane tableView = new JScrollPane();
				tableView.setBackground(getBackground());
				tableView.setBorder(BorderFactory.createEmptyBorder(5,0,5,10));
		return tableView;
	}
	
	protected void updateTable(JScrollPane tableView,
		RecordsMaskTableModel model,LogBrowsingManager lbm){
		// A null model empties the viewport; otherwise an existing table is reused and only its
		// font and data are updated, so lbm must be non-null whenever a model is given.
		if (model == null)
		{
			tableView.setViewportView(null);
		}
		else{
				LogViewTable logTable = (LogViewTable)tableView.getViewport().getView();
				if (logTable == null)
				{
					logTable = new LogViewTable();
					logTable.doFitHeightToView(true);
					tableView.setViewportView(logTable);
				}
				// The table font depends on the log's charset.
				logTable.setFont(ZalmerioUIManager.getInstance().getCharsetFont(
				lbm.getCharset(),ZalmerioUIManager.mediumFont));
				logTable.setDataModel(model);
				
		}
	}
	
	protected void updateSamePatternInfo(LogBrowsingManager oldLbm,LogBrowsingManager newLbm){
		// Only the record mask is carried over, so the rebuilt log keeps the record mask of the
		// log it replaces.
		newLbm.setRecordMask(oldLbm.getRecordMask());
	}
}
