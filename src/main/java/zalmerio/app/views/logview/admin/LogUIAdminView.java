/*
 * Builds the admin page for how a log is shown: which columns are visible and in what order, a
 * color per priority value, and which file a multi-file log opens at. createView resolves the log
 * from the LOG_ID parameter or the CURRENT_LOG global attribute, stores it back as CURRENT_LOG,
 * and builds the column lists, one text field per priority when the record mask has a PriorityMask
 * column, and three radio buttons whose listener keeps startOperation current. Each "pick color"
 * link reports its row index through actionPerformed to pickColor, which edits the matching field.
 * doApply, wired to the apply link, copies the widgets into the CustomizationManager and, unless
 * the log is temporary, saves it through the admin instance before redirecting to the log view.
 */
package zalmerio.app.views.logview.admin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.RecordMaskListModel;
import zalmerio.app.views.widgets.SelectionListsPanel;
import zalmerio.app.views.widgets.ZalmerioColorChooser;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.PriorityMask;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class LogUIAdminView extends ZalmerioDefaultView implements ActionListener
{
	//members
    LogBrowsingManager lbm;
    SelectionListsPanel customLists;
    /**
     * Null when the mask has no priority column; otherwise field i holds the color for
     * priorities[i] in both createView and doApply.
     */
    JTextField[] prioritiesFld;
    /**
     * Holds one of "CURRENT", "START" or "LAST" once createView has run.
     */
    String startOperation;
    boolean isTemp;

    protected JPanel createView() {
    	/*
    	 * get current log
    	 */
        String id = getParameter("LOG_ID");
        // A failing lookup is ignored and leaves lbm as it was, so with no earlier value the check
        // below sends the user to the error page.
        if(id != null && !id.trim().equals(""))
        {
        	try
        	{
        		lbm = SiteManagment.getInstance().getLogBrowserManager(id);
        	}
        	catch(Exception e1)
        	{
		   	}
        	
        }
        else
        	lbm = (LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");
                
        String isTempStr =  getParameter("TEMP_OBJ");
        // Only the exact text "true" marks the log as temporary; a temporary log is never saved in
        // doApply.
        isTemp = (isTempStr != null && isTempStr.equals("true")) ? true : false;

        //start creating the page
        CustomizationManager cuman = null;
        RecordMask mask = null;
        
        if(lbm == null || lbm.getId() == null)
        {
        	addError("You must select a log first.");
	        sendRedirect("errorpage.jsp");
    		
    		return new JPanel();
        }
            cuman = lbm.getCustomizationManager();
            mask = lbm.getRecordMask();
            setGlobalAttribute("CURRENT_LOG",lbm);
    	
        //get customization
        int[] dstIndexes = new int[cuman.getTotalVisibleCols()];
        for(int i = 0; i< dstIndexes.length; i++)
            dstIndexes[i] = cuman.getIndexFromCustomizedCol(i);
        RecordMaskListModel srcModel = new RecordMaskListModel(mask);
        RecordMaskListModel dstModel = new RecordMaskListModel(mask, dstIndexes);
        
        //get pattern info
        String[] priorities = null;
        int cnum = mask.getCulomnsNumber();
        
        // The scan does not stop at the first match, so with several PriorityMask columns the last
        // one supplies the priorities.
        for(int i = 0;i < cnum;i++)
        {
        	if((Object)mask.getMaskColumn(i) instanceof PriorityMask)
        	{
                priorities = ((PriorityMask)(Object)mask.getMaskColumn(i)).getPriorities();
        	}
        }
        
        HashMap p2c = cuman.getPriorityColorMap();
        
        startOperation = cuman.getStartOperation();
        
		// An empty value falls back to "CURRENT", so exactly one radio button starts selected
		// below.
		if(startOperation == null || startOperation.length() == 0)
			startOperation = "CURRENT";            
        //create UI - init vars
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        
        //customization
        JLabel customLabel = manager.createHeaderLabel("Table customization");
           
        customLists = new SelectionListsPanel(srcModel, dstModel, null, null,false);
        customLists.setMoveLinkVisible(true);
        customLists.setBorder(null);
        // Keeps the panel's natural width but fixes its height at 150.
        customLists.setPreferredSize(new Dimension(customLists.getPreferredSize().width,150));

        //priorities
        JLabel prioLabel = manager.createHeaderLabel("Priority color selection");

        //start operation
        JLabel startHeader = manager.createHeaderLabel("Log Start Operation");

        JLabel startLbl1 = manager.createLabel("When viewing a log that compound of several files,");

        JLabel startLbl2 = manager.createLabel("you may choose from which file to start your view");
        
        startLbl1.setFont(ZalmerioUIManager.smallFont);
        startLbl2.setFont(ZalmerioUIManager.smallFont);

        JRadioButton radio0 = manager.createRadioButton("View from the begining of the most updated file");
        JRadioButton radio1 = manager.createRadioButton("View from the begining of the oldest file");
        JRadioButton radio2 = manager.createRadioButton("View from the ended of the most updated file");

        ButtonGroup group = new ButtonGroup();
        group.add(radio0);
        group.add(radio1);
        group.add(radio2);

        radio0.setSelected(startOperation.equals("CURRENT"));
		radio1.setSelected(startOperation.equals("START"));
		radio2.setSelected(startOperation.equals("LAST"));

		// The action commands equal the stored start operation values, so the listener can copy
		// the command straight into startOperation and doApply never has to read the buttons.
		radio0.setActionCommand("CURRENT");
		radio1.setActionCommand("START");
		radio2.setActionCommand("LAST");

		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				startOperation = e.getActionCommand();
			}
		};

		radio0.addActionListener(l);
		radio1.addActionListener(l);
		radio2.addActionListener(l);

        setHeaderTitle("Log UI Admin");
                            
        //create ui
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        
        //customization
        c.insets.top = 10;
        // Full-width rows span all three grid columns; only the priority rows split into label,
        // field and link.
        c.insets.left = 20;
        c.weightx = 1;
        c.weighty = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        gb.setConstraints(customLabel, c);
        pnl.add(customLabel);

        c.gridy++;
        c.insets.top = 0;
        gb.setConstraints(customLists, c);
        pnl.add(customLists);
        
        //priorities
        if(priorities != null)
        {
            c.insets.top = 15;
	        c.gridy++;
	        gb.setConstraints(prioLabel, c);
	        pnl.add(prioLabel);
	        
	        c.gridwidth = 1;
	        JPanel prioPanel = null;
	        prioritiesFld = new JTextField[priorities.length];
			for(int i = 0;i < priorities.length;i++){
		        JLabel lbl = manager.createLabel(priorities[i] + " paint in");	
		        // The field starts with the color already mapped to this priority in the
		        // customization.
		        prioritiesFld[i] = manager.createTextField((String)p2c.get(priorities[i]),15);
                // The link value is the row index as text; actionPerformed parses it back to find
                // the field to edit.
                LinkLabel colorLink = manager.createLinkLabel("pick color",String.valueOf(i),this); 
                colorLink.setFont(ZalmerioUIManager.smallBoldFont);
            	lbl.setLabelFor(prioritiesFld[i]);
				            
			    if(i == 0)
			        c.insets.top = 15;
			    else
			        c.insets.top = 2;
			    c.gridy++;
			    c.gridx = 0;
			    c.weightx = 0;
			    c.insets.left = 40;
			    c.anchor = GridBagConstraints.NORTHWEST;            
		        gb.setConstraints(lbl, c);
	            pnl.add(lbl);
			    c.gridx = 1;
	            c.insets.left = 10;
	            gb.setConstraints(prioritiesFld[i], c);
		        pnl.add(prioritiesFld[i]);
		        c.gridx = 2;
		        c.weightx = 1;
		        // The link column takes all spare width (weightx 1), keeping label and field at
		        // their natural sizes.
		        c.anchor = GridBagConstraints.SOUTHWEST;                
		        gb.setConstraints(colorLink, c);
		        pnl.add(colorLink);
			}//for
	        // Restores the full-width settings that the rows below expect after the per-row
	        // changes.
	        c.gridwidth = 3;
	        c.gridx = 0;
	        c.insets.left = 20;
	        c.anchor = GridBagConstraints.NORTHWEST;
        }
        
        //start operation
        c.gridy++;
        c.insets.top = 15;
        gb.setConstraints(startHeader, c);
        pnl.add(startHeader);
        
        c.gridy++;
        c.insets.top = 2;        
        gb.setConstraints(startLbl1, c);
        pnl.add(startLbl1);
        
        c.gridy++;
        gb.setConstraints(startLbl2, c);
        pnl.add(startLbl2);
        
        c.gridy++;
        c.insets.top = 10;        
        gb.setConstraints(radio0, c);
        pnl.add(radio0);

        c.gridy++;
        c.insets.top = 2;        
        gb.setConstraints(radio1, c);
        pnl.add(radio1);

        c.gridy++;
        // The last radio button takes all spare height so the content stays at the top of the
        // panel.
        c.weighty = 1;
        gb.setConstraints(radio2, c);
        pnl.add(radio2);
        
         //links
        String[] names = { "apply", "cancel" };
        String[] links = { null, "javascript:history.go(-1)" };
        LinkLabel[] linksLabels = createLinks(names, links);
        // Apply has no link target and calls doApply directly; cancel goes back one page in the
        // browser.
        linksLabels[0].addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				 doApply();
				
			}
        });
        return createViewPanelWithLinks(pnl, linksLabels);
    }
    
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		Object obj = event.getSource();
		LinkLabel link = (LinkLabel)obj;
		// Only the priority links register this view as listener, so the link value is always a
		// row index into prioritiesFld.
		int index = Integer.parseInt(link.getLink());
		pickColor(index);
	}	

	protected void pickColor(int index) {
		// The current field text, when not blank, becomes the chooser's starting color; a blank
		// field starts the chooser with null.
		String colorTxt = prioritiesFld[index].getText().trim();
		Color c = null;
		if (colorTxt.length() > 0) {
   			c = ZalmerioUIManager.getColor(colorTxt);
   	    }
		
		Color color = ZalmerioColorChooser.showChooserColor(controller.getTopView(), c);
	    // A null result leaves the field unchanged; otherwise the field gets the color as hex
	    // text.
	    if(color != null) {
   			prioritiesFld[index].setText(ZalmerioUIManager.getColorHex(color));
	    }
	}
	    
    protected void doApply()
    {                
        CustomizationManager cuman = lbm.getCustomizationManager();
        RecordMask mask = lbm.getRecordMask();
        Object[] columns = customLists.getSelectedList();
        // indexes maps each mask column to its visible position, or -1 when hidden; cols is the
        // identity list. With four columns and columns 2 then 0 selected, indexes becomes {1, -1,
        // 0, -1}.
        int[] indexes = new int[mask.getCulomnsNumber()];
        int[] cols = new int[mask.getCulomnsNumber()];
        for(int i = 0; i < cols.length; i++){
        	cols[i] = i;
        	indexes[i] = -1;
        }
        RecordMaskListModel.ColumnMask colMask;
        for(int i = 0; i < columns.length; i++)
        {
            colMask = (RecordMaskListModel.ColumnMask)columns[i];
            indexes[colMask.getColumnIndex()] = i;
        }
        
        // Checked before setCustomizationColumns, so a layout with no visible columns is never
        // stored.
        if(columns.length == 0)
        {
        	addError("You must specify at least one visible column.");
        	redirectToError();
        	return;
        }
        
        cuman.setCustomizationColumns(cols, indexes);                                
        
        //get pattern info
        String[] priorities = null;
        int pindex = -1, cnum = mask.getCulomnsNumber();
        
        // Same last-match scan as createView, so pindex and priorities refer to the same column
        // whose fields were built there.
        for(int i = 0;i < cnum;i++)
        {
        	if((Object)mask.getMaskColumn(i) instanceof PriorityMask)
        	{
            	pindex = i;
        		priorities = ((PriorityMask)(Object)mask.getMaskColumn(i)).getPriorities();
        	}
        }
                
    	//set priorities to color
    	if(priorities != null)
    	{
			HashMap pToColor = new HashMap();

			String color = "";
			
    	    // Relies on prioritiesFld having been built in createView from the same priorities
    	    // array, so both have the same length and order.
    	    for(int i = 0;i < priorities.length;i++)
    	    {
    			color = prioritiesFld[i].getText().trim();
    			if(color == null)
    			    color = ""; 
    	    	pToColor.put(priorities[i], color);
    	    }
    	    
    	    cuman.setPriorityColorMap(pToColor);    	    
    	    cuman.setPriorityIndex(pindex);
    	}
    	
    	// A blank value leaves the stored start operation untouched.
    	if(startOperation != null && startOperation.trim().length() > 0)
    		cuman.setStartOperation(startOperation);
    	
    	// Any error queued earlier in this request stops the save.
    	if(isError())
    	{
    		redirectToError();
    		return;
    	}
    	
        UserSecurity security = ApplicationSecurityManager.getInstance()
		.getUserSecurity();
        // Saving happens only for a non-temporary log, and then either when there is no user
        // security object or when the user may edit this log.
        if (!isTemp && (security == null || security.isModuleMemberEditable(lbm.getId()))) 
        {
	        try
	        {
		        // The log is added again under its current parent module, which stores the updated
		        // customization.
		        Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());
		        SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
	        }
	        catch(Exception e)
	        {
	    		addError("Failed to save customization for the current log");
	    		redirectToError();
	    		return;
	        }
        }
        
        
        String link = "/logeye/loggers/logview.jsp";
        
        // Keeps the temporary flag on the redirect so the log view keeps treating the log as
        // temporary.
        if(isTemp)
        	link += "?TEMP_OBJ=true";
        
        redirect(link);
    }    
}
