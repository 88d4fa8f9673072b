/*
 * First step of the manual log editor: it builds the general, location, time-zone and charset
 * sections. On next it validates them, configures a simple log builder and hands it to the data
 * pattern page. The request decides which log is edited: OP=ADD starts a new one, otherwise LOG_ID
 * or the CURRENT_LOG global attribute selects it. State passes between steps through the
 * CURRENT_MODULE and BUILDER global attributes, which also let this view refill itself when it is
 * reached again through history.
 */
package zalmerio.app.views.logview.admin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.widgets.LogFileChooser;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class LogAdminView extends GeneralLogBuilderView{
	protected LogFileChooser chooser;
	
	protected JPanel createBuilderView(){
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Log");
		
		UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();
		String op = getParameter("OP");
				
		// Adding clears CURRENT_LOG so it is not picked up; lbm stays unset and the sections start
		// empty.
		if (op != null && op.trim().equals("ADD"))
		{
			removeGlobalAttribute("CURRENT_LOG");
		}
		else
		{
			// get the log id
			String id = getParameter("LOG_ID");
			if (id != null && !id.trim().equals("")){
				try{
					// A failed lookup is ignored, leaving lbm null so the form behaves as if a log
					// were being added.
					lbm  = SiteManagment.getInstance().getLogBrowserManager(id);
				}catch(Exception e)
				{}
			}
			else	// USE THE CURRENT LOG
				lbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
		}
		
		
																// lbm must be settled before these calls because
																// each section reads it for its initial values.
																JPanel globalPnl = createGeneralPanel(manager,user);
																
																JPanel tzPanel = createTimZonePanel(manager);
																JPanel locPanel = createLogChooserPanel(manager);
																JPanel charsetPanel = createCharsetPanel(manager);
																
		JPanel pnl = new JPanel();	
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		
				c.weighty = 0;
				c.weightx = 1;
				c.insets.left = 20;
				c.insets.top = 10;
				c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(globalPnl,c);
		pnl.add(globalPnl);
		
				// The rows run general, location, time zone, charset; only the last row takes
				// vertical weight.
				c.gridy = 1;
		gb.setConstraints(locPanel,c);
		pnl.add(locPanel);
		
					c.gridy = 2;
		gb.setConstraints(tzPanel,c);
		pnl.add(tzPanel);
		
		
					c.gridy = 3;
					c.weighty = 1;												
		gb.setConstraints(charsetPanel,c);
		pnl.add(charsetPanel);
		
		return pnl;
	}
	
	protected JPanel createLogChooserPanel(ZalmerioUIManager manager){

		chooser = new LogFileChooser(getController());
		initLogChooser();
		
		return ViewsCreator.createTitlePanel("Location",chooser,10,null);
	}

	protected void initLogChooser(){
		if (lbm != null){
			// Only the log's first file-name pattern is shown; with no patterns neither the
			// pattern nor the directory is set.
			List l = LogAdminHelper.getLogFilesPattern(lbm);
			if (l.size() > 0)
			{
				chooser.setLogNamePattern((String)l.get(0));
				chooser.setLogDirectory(LogAdminHelper.getLogDirectory(lbm));
			}
		}
	}
	

	protected void doNext(){
		checkGlobalParameters();
		String logDir = chooser.getLogDirectory();
		String logNamePat = chooser.getLogNamePattern();
								
		// The directory and pattern are checked together with the general fields, so every problem
		// is reported on a single error page.
		if (logDir.length() == 0)
			addError("No path was supplied.");
			
		if (logNamePat.length() == 0)
			addError("No file name pattren supplied.");
			
		if (isError()){
			redirectToError();
		}
		else{
						// A new log starts with a single catch-all record pattern; in edit mode
						// the builder is given the existing log's ID and pattern instead.
						String dataPat = "{string}";
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
					// EDIT MODE
			if (lbm != null){
				builder.setID(lbm.getId());
				dataPat = LogAdminHelper.getZalmerioPattern(lbm);
			}
						
				builder.setName(getLogName());
				
				builder.setLogsDirectory(logDir);
				builder.setLogsFileNamePattern(logNamePat);
				builder.setRecordPattern(dataPat);
				builder.setLogDescription(getLogDesciption());
				builder.setTimeZoneId(getTimeZonID());
				builder.setCharset(getCharset());
				try{
					// A build failure queues a general message plus the exception message and
					// returns before any global attribute is set.
					builder.updateBuilder();
				}catch(Exception e)
				{
					addError("Building log problem,please check patterns and path again.");
					addError(e.getMessage());
					redirectToError();
					return;
				}
				
				LogBrowsingManager newLbm = builder.getLogBrowserManager();
					// INT THE CASE OF EDIT , THE LOG CAN BE REPLACE BY A OTHER LOG BASED ON THE SAME FORMAT
					// MAKE SURE TO COPY THE DATA FORMAT TO THE NEW LOG
				if (lbm != null)
					updateSamePatternInfo(lbm,newLbm);
						
				// BUILDER is read back by updateViewFromHistoryExtraInfo, and CURRENT_MODULE by
				// initGeneralPanel, when this view is revisited.
				Module parentMod = getParentModule();
		setGlobalAttribute("CURRENT_MODULE",parentMod);
		setGlobalAttribute("BUILDER",builder);
			// redirect to the next view
			redirect("/logeye/loggers/admin/logDataPattern.jsp",true);
		
		
	}
}
	
	/**
	 * Runs when the view is revisited from history: it takes lbm from the stored builder and
	 * refreshes every section from it; without a stored builder the form is left as it is.
	 */
	public void updateViewFromHistoryExtraInfo(Object obj){
			// GET THE BUILDER
                SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)getGlobalAttribute("BUILDER");
        if (builder == null)
            return;
                lbm = builder.getLogBrowserManager();
				initGeneralPanel();
                initTimeZone();
				initLogChooser();
                initCharset();
    }
	
}
