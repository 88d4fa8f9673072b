/*
 * Builds the log-pattern step of the log setup flow. It takes the builder and the previous log
 * from global attributes, then shows up to 20 sample lines, an editable record pattern, two status
 * labels and a table of parsed records. The verify link runs verifyPattern on an update worker;
 * verifyPattern puts the text-area pattern into the builder, rebuilds it and redraws the table
 * from the builder's new manager. doNext applies the pattern once more and redirects to the field
 * admin page. createBuilderView sets lbm and builder, and createLogFileText sets exsitLines;
 * verifyPattern reads all three.
 */
package zalmerio.app.views.logview.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.common.ZalmerioAppConstants;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordsMaskTableModel;

public class LogDataPatternView extends LogBuilderView
{
	/**
	 * Manager whose records are shown. It is taken from the builder the first time the view is
	 * built, and verifyPattern does not replace it because the rebuilt manager only goes into a
	 * local.
	 */
	protected LogBrowsingManager lbm =null;
	/**
	 * Log held in CURRENT_LOG before this step. When its pattern matches the new one,
	 * updateSamePatternInfo is called with it and the rebuilt manager.
	 */
	protected LogBrowsingManager oldLbm =null;
	protected SimpleLogBrowserBuilder builder =null;
	
	/**
	 * True when at least one sampled line is non-empty; only then can verifyPattern report a
	 * failed log analysis.
	 */
	protected boolean exsitLines=false;
	
	protected JTextArea patternArea;
	protected JLabel syntaxStatusPane;
	protected JLabel analysisStatusPane;
	protected JScrollPane tableView;
	
	public void init()
	{
		super.init();
		// Shows the current pattern's records without applying the text area. It reads lbm,
		// tableView and both status labels, so it has to run after the view is built, and only
		// when a builder was found.
		if (builder != null)
			verifyPattern(false);
	}
	
	protected JPanel createBuilderView()
    {	
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        setHeaderTitle("Log pattern administration");
        oldLbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
        // Without a builder from an earlier step, an error is queued and an empty panel is
        // returned, so none of the sub-panels read a null lbm.
        builder =(SimpleLogBrowserBuilder)getGlobalAttribute("BUILDER");
        if (builder == null)
        {
        	addError("Please select log first.");
        	sendRedirectToError();
        	return new JPanel();
        }
        // An lbm already set on this instance is kept, so building the view again does not swap
        // it.
        if (lbm == null)
        	lbm = builder.getLogBrowserManager();
        
        JPanel txtPanel = createLogFileText(manager);
        JPanel patternPanel = createLogPattern(manager);
        JPanel statusPanel = createStatusPanel(manager);
        JPanel resultPanel = createResultPanel(manager);
        
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        
        // These constraints are shared: each panel sits in column 0 on its own row, and only the
        // result panel on row 3 gets vertical weight and fill, so it takes the spare height.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets.left = 20;
        c.weightx = 1;
        c.insets.top = 10;
        gb.setConstraints(txtPanel,c);
        pnl.add(txtPanel);
        
        c.gridy = 1;
        gb.setConstraints(patternPanel,c);
        pnl.add(patternPanel);
        
        c.gridy=2;
        gb.setConstraints(statusPanel,c);
        pnl.add(statusPanel);
        
        c.gridy=3;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        gb.setConstraints(resultPanel,c);
        pnl.add(resultPanel);
        
        return pnl;
    }
	
	protected JPanel createLogFileText(ZalmerioUIManager manager)
	{
		JPanel pnl = new JPanel(new BorderLayout());
		JLabel topLbl = manager.createDescriptionLabel("Few lines from the log you specified.");
		
		JTextArea txtArea = manager.createTextArea("",6,70);
        txtArea.setLineWrap(false);
        txtArea.setFont(manager.getCharsetFont(lbm.getCharset(),ZalmerioUIManager.mediumFont));
        JScrollPane scroll = new JScrollPane(txtArea);
        pnl.add(topLbl,BorderLayout.NORTH);
        pnl.add(scroll,BorderLayout.CENTER);
        // Reads up to 20 lines. The flag stays false if every returned entry is null or empty,
        // e.g. a file of 20 blank lines.
        String[] lines = LogAdminHelper.readLines(lbm,20);
        exsitLines = false;
        for(int i=0; i < lines.length; i++)
        {
        	if(lines[i]!=null && lines[i].length() >0)
        		exsitLines =true;
        }
        // With no content, the sample is replaced by a message: two lines when no file matches the
        // log's path details, one line when files exist but are empty.
        if (!exsitLines)
        {	
        	if(!LogAdminHelper.isFilesExists(lbm))
	        {
	        	lines = new String[2];
	            lines[0] = "ZalmeRio : No files were found according to the details you supplied.";
	            lines[1] = "ZalmeRio : Please check the path details.";
	        }
	        else
	        {
	        	lines = new String[1];
	            lines[0] = "ZalmeRio : It seems that the file is empty.";
	        }
        }
        // Each line is followed by the SEP constant, so the lines show separately in the area.
        for(int i=0; i < lines.length; i++)
        {
        	txtArea.append(lines[i]);
        	txtArea.append(ZalmerioAppConstants.SEP);
        }
        return ViewsCreator.createTitlePanel("Text from the log file",pnl,5,null);
	}
	
	protected JPanel createLogPattern(ZalmerioUIManager manager)
	{	
		JLabel topLbl = manager.createDescriptionLabel("Here you need to specifiy the pattern description of the log records. Be as accurate as you can for best anaylysis");
        patternArea = manager.createTextArea("",3,70);
        // Prefilled with the manager's current pattern, so verifying without edits applies that
        // same pattern again.
        patternArea.setText(LogAdminHelper.getZalmerioPattern(lbm));
        patternArea.setLineWrap(true);
        patternArea.setFont(manager.getCharsetFont(lbm.getCharset(),ZalmerioUIManager.mediumFont));
        JScrollPane scroll = new JScrollPane(patternArea);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JLabel bottomLbl = manager.createDescriptionLabel("example: {date,dd-MM-yyyy}-{number}:[{string}] {priority,DEBUG;INFO;WARN;ERROR} - {string} ");
        LinkLabel helpLink = manager.createLinkLabel("help","javascript:openHelp(Pattern.htm)",createRedirectLinkAction(true));
        helpLink.setFont(ZalmerioUIManager.smallBoldFont);
        helpLink.setHorizontalAlignment(JLabel.LEFT);
        
        JPanel bottomPnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        bottomPnl.add(bottomLbl);
        bottomPnl.add(helpLink);
        
        // Verification runs through createUpdateWorker with a DefaultDataUpdater bound to this
        // view, and passes true so the edited pattern is applied to the builder.
        LinkLabel verifyLink = manager.createLinkLabel("verify pattern",new ActionListener()
        {
        	public void actionPerformed(ActionEvent e)
        	{
        		createUpdateWorker(new DefaultDataUpdater(LogDataPatternView.this)
        		{
        			public void update()
        			{
        				verifyPattern(true);
        			}
        		});
        	}
        });
        
        LinkLabel suggestionLink = manager.createLinkLabel("get pattern suggestions","/logeye/loggers/admin/logPatternDetector.jsp",createRedirectLinkAction());
        JPanel linksPnl = ViewsCreator.createLinksPanel(new JComponent[]{verifyLink,suggestionLink}); 
        
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        gb.setConstraints(topLbl,c);
        pnl.add(topLbl);
        
        c.gridy = 1;
        gb.setConstraints(scroll,c);
        pnl.add(scroll);
        
        c.gridy=2;
        gb.setConstraints(bottomPnl,c);
        pnl.add(bottomPnl);
        
        c.gridy=3;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTH;
        gb.setConstraints(linksPnl,c);
        pnl.add(linksPnl);
        
        return ViewsCreator.createTitlePanel("Log line/record pattern",pnl,5,null);
	}

	protected JPanel createStatusPanel(ZalmerioUIManager manager)
	{
		JLabel descLbl = manager.createDescriptionLabel("Anaylsis result of the log lines with the data pattern");
		syntaxStatusPane = manager.createLabel("");
        analysisStatusPane = manager.createLabel("");
		
		JPanel pnl = new JPanel();
		
        GridBagLayout gb = new GridBagLayout();
        
        GridBagConstraints c = new GridBagConstraints();
        
        pnl.setLayout(gb);
        
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        gb.setConstraints(descLbl,c);
        pnl.add(descLbl);
        
        c.gridy = 1;
        c.weighty = 1;
        gb.setConstraints(syntaxStatusPane,c);
        pnl.add(syntaxStatusPane);
        
        c.gridy = 2;
        gb.setConstraints(analysisStatusPane,c);
        pnl.add(analysisStatusPane);
		
		return ViewsCreator.createTitlePanel("Pattern verification status",pnl,5,null);
	}
	
	protected JPanel createResultPanel(ZalmerioUIManager manager)
	{
		JLabel descLbl = manager.createDescriptionLabel("Here you can see the log lines after they were analyzed using the data pattern");
		JPanel tableView = new JPanel(new BorderLayout());
		// The scroll pane is stored in the field so that verifyPattern refreshes this same
		// component later.
		this.tableView = createTableView();
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(descLbl,BorderLayout.NORTH);
		pnl.add(this.tableView,BorderLayout.CENTER);

		return ViewsCreator.createTitlePanel("Log records anaylsis result",pnl,5,null);
	}
	
	/**
	 * Refreshes the table and both status labels. With doUpdate false it shows lbm's current
	 * records; with true it applies the trimmed text-area pattern to the builder and reads from
	 * the rebuilt manager instead.
	 */
	protected void verifyPattern(boolean doUpdate)
	{
		boolean patternOk=true;
		String errorPattern =null;
		LogBrowsingManager tmpLbm = lbm;
		if (doUpdate)
		{
			String pattern = patternArea.getText().trim();
			try
			{
				// Any exception from setting the pattern or rebuilding is caught. Its message
				// becomes the syntax error text, and tmpLbm stays lbm, so the table still reads
				// from the previous manager.
				builder.setRecordPattern(pattern);
				builder.updateBuilder();
				tmpLbm = builder.getLogBrowserManager();
				if (oldLbm!=null && LogAdminHelper.getZalmerioPattern(lbm).equals(pattern))
					updateSamePatternInfo(oldLbm,tmpLbm);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				errorPattern = e.getMessage();
				patternOk=false;
			}
		}
		// Reads up to 10 parsed records. The table is filled only when the pattern applied and at
		// least one row came back; otherwise it is cleared with a null model.
		RecordsMaskTableModel model =  tmpLbm.getFirstEntries(10);
		if(patternOk && model!= null && model.getRowCount()>0)
		{
			updateTable(tableView,model,tmpLbm);
		}
		else
		{
			updateTable(tableView,null,tmpLbm);
		}
		
		boolean patternToLogOk =true;
		String errorPatternToLog = "";
		// Analysis fails only when the log had content and there is no model, a model with no
		// columns, or a syntax failure. An empty or missing file therefore shows ok here.
		if (exsitLines && (model == null || model.getColumnCount() == 0 || !patternOk))
		{
			patternToLogOk = false;
			errorPatternToLog  = "Please check if pattern accuratly describes the log records.";
		}
		
		String okFont ="<font family=\"verdana\" size=\"12pt\"  color=\"green\"><b>";
		String errorFont ="<font family=\"verdana\" size=\"12pt\"  color=\"red\"><b>";
		
		// The syntax line shows ok in green, or the exception text in red.
		syntaxStatusPane.setText("<html>Syntax verification - "+ (patternOk ? (okFont+"ok ") : (errorFont+errorPattern)) + "</b></font></html>");
		analysisStatusPane.setText("<html>Log Anaylsis verification - "+(patternToLogOk ? (okFont+"ok"): (errorFont+errorPatternToLog))+ "</html>");	
	}
	
	/**
	 * Sends an empty pattern to the error page. Otherwise it applies the pattern and rebuilds; a
	 * rebuild exception also goes to the error page, with a general message. On success the field
	 * admin page follows.
	 */
	protected void doNext()
	{
		String logdatapat = patternArea.getText().trim();
    	if (logdatapat.length() == 0)
    		this.addError("No data pattern was supplied.");
    	
		if (isError())
		{
			redirectToError();
			return;
		}
		builder.setRecordPattern(logdatapat);
		try
		{
			builder.updateBuilder();
		}
		catch(Exception e)
		{
			addError("Building log problem,please check patterns and path again.");
			redirectToError();
			return;
		}
		
		LogBrowsingManager tmpLbm = builder.getLogBrowserManager();
		// This check compares against oldLbm's pattern; on a match, both managers are passed to
		// updateSamePatternInfo before leaving.
		if (oldLbm!=null && LogAdminHelper.getZalmerioPattern(oldLbm).equals(logdatapat))
			updateSamePatternInfo(oldLbm,tmpLbm);
				
		redirect("/logeye/loggers/admin/logFieldAdmin.jsp",true);
	}
}
