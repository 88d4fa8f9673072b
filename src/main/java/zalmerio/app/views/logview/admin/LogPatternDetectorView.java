/*
 * Builds a page that takes a sample of lines from the current log, runs pattern detection on it
 * and shows each suggested pattern as a radio button; doApply writes the chosen pattern back into
 * the builder. createView reads the builder from the "BUILDER" global attribute, takes the log
 * manager from it, then calls createPatternsPanel, which fills patternsBtn and stores the pattern
 * list under "PATTERNS_LIST". doApply reads patternsBtn and builder, so it depends on createView
 * having run first and found a builder.
 */
package zalmerio.app.views.logview.admin;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;

public class LogPatternDetectorView extends ZalmerioDefaultView{
	
	/**
	 * Only filled when still null, so a manager already held by this view is kept when the view is
	 * built again.
	 */
	protected LogBrowsingManager lbm = null;
	protected SimpleLogBrowserBuilder builder = null;
	protected JRadioButton[] patternsBtn;
	
	
	protected JPanel createView() {
		//init uiManager
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		//set title
		setHeaderTitle("Log pattern Assistant");
		
		//get current builder
		builder = (SimpleLogBrowserBuilder) getGlobalAttribute("BUILDER");

		// Without a builder there is nothing to sample, so the page switches to the error page and
		// returns an empty panel; patternsBtn then stays unset.
		if(builder == null)
		{
			addError("Please select log first.");
			sendRedirectToError();
			
    		return new JPanel();
		}
		
		if(lbm == null)
			lbm = builder.getLogBrowserManager();
		
		//create label
		JLabel desc = manager.createDescriptionLabel("Possible log patterns detected by the system");

		//create patterns panel
		JPanel patternsPnl = createPatternsPanel(manager);
		
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(desc, BorderLayout.NORTH);
		pnl.add(patternsPnl, BorderLayout.CENTER);
		
		pnl = ViewsCreator.createTitlePanel("Log pattern suggestions", pnl, 5, getDefaultMainViewBorder());
		
        LinkLabel[] links = createLinks(new String[]{"cancel","apply"}, new String[]{"javascript:history.go(-1)","javascript:doApply()"});
        JPanel linksPnl = ViewsCreator.createLinksPanel(links,1);
        linksPnl.setBorder(BorderFactory.createEmptyBorder(0, 400, 0, 0));
        JPanel resultPnl = new JPanel(new BorderLayout());
        resultPnl.add(linksPnl, BorderLayout.SOUTH);
        resultPnl.add(pnl, BorderLayout.CENTER);
        
        return resultPnl;
	}
	
	/**
	 * 
	 * @param manager ZalmerioUIManager
	 * @return JPanel
	 */
	protected JPanel createPatternsPanel(ZalmerioUIManager manager)
	{
		//get sample from current browser
		String[] lines = LogAdminHelper.readLines(lbm,200);
		
		PatternInput input = new PatternInput(lines);
		
		PatternDetector detector = new PatternDetector();
		
		PatternOutput output = detector.process(input);
		
		// A null output or an empty result falls back to a single "{string}" entry, so the panel
		// always offers at least one button.
		ArrayList list = output != null ? (ArrayList)output.getResult() : null;

		if(list == null || list.size() == 0)
		{
			list = new ArrayList();
			list.add("{string}");			
		}
		
		// The list is stored globally before the buttons are built from it, so the stored entries
		// and the button texts match one for one.
		setGlobalAttribute("PATTERNS_LIST",list);
		
		patternsBtn = new JRadioButton[list.size()];
		
		ButtonGroup group = new ButtonGroup();
		
		String s;
		
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        c.weighty = 0;
		
		for(int i = 0;i<list.size();i++)
		{
			s = (String)list.get(i);
			
			patternsBtn[i] = manager.createRadioButton(s);
			
			group.add(patternsBtn[i]);
			
			// Preselecting the first button means doApply normally finds a selection, since a
			// ButtonGroup keeps at most one selected.
			if(i==0)
				patternsBtn[i].setSelected(true);
			
            c.gridy = i;
            gb.setConstraints(patternsBtn[i], c);
            pnl.add(patternsBtn[i]);
			
		}
		
		// The trailing empty panel sits in row list.size() with weighty 1 and takes all spare
		// height, keeping the buttons packed at the top.
		JPanel emptyPanel = new JPanel(new BorderLayout());
        c.gridy = list.size();
        c.weighty = 1;
        
        gb.setConstraints(emptyPanel, c);
        pnl.add(emptyPanel);
		
		return pnl;
	}
	
	
	/**
	 * Applies the selected pattern to the current builder.
	 */
	public void doApply() 
	{
		String pattern = null;
		
		// The pattern is the button text, which is the list string it was created from.
		for(int i = 0;i<patternsBtn.length;i++)
			if(patternsBtn[i].isSelected())
			{
				pattern = patternsBtn[i].getText();
				break;
			}
		
		// With no selection nothing is applied and the page still moves on to logDataPattern.jsp.
		if (pattern != null) 
		{
			// If setting the pattern or rebuilding throws, both messages are queued and the method
			// returns before the normal redirect.
			try 
			{
				this.builder.setRecordPattern(pattern);
				this.builder.updateBuilder();
			} 
			catch (Exception e) 
			{
				 addError("Failed to build log with current pattern");
				 addError(e.getMessage());
				 redirectToError();
				 return;
			} 
		}
		
		redirect("/logeye/loggers/admin/logDataPattern.jsp");
	}
}
