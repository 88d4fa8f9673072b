/*
 * Builds the field step of the log setup flow: a table of the first three records parsed with the
 * builder's manager, plus one editable name per column of its record mask. doNext copies non-empty
 * edited names back into the mask. save then registers the manager under the current module, or
 * the root module, and stores it as CURRENT_LOG. doNextRedirect records detected patterns against
 * the chosen one, reuses the old customization when the patterns match, and shows a success
 * message linking to the log view. createFieldsPanel must run before updateColumnNames, because it
 * fills the fields array.
 */
package zalmerio.app.views.logview.admin;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.smart.patternmap.PatternMapManager;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;

public class LogFieldAdminView extends LogBuilderView
{
	protected LogBrowsingManager lbm =null;
	protected LogBrowsingManager oldLbm =null;
	
	/**
	 * One text field per mask column, indexed like the mask; createFieldsPanel fills it and
	 * updateColumnNames reads it.
	 */
	protected JTextField[] fields;
	
    protected JPanel createBuilderView()
    {	
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        
        JPanel tablePanel = null;
        JPanel fieldsPanel = null;
        
        this.setHeaderTitle("Log field admin"); 
                 
        oldLbm =(LogBrowsingManager)getGlobalAttribute("CURRENT_LOG");        
        
        SimpleLogBrowserBuilder builder =(SimpleLogBrowserBuilder)getGlobalAttribute("BUILDER");
        // With no builder, an error is queued and an empty panel is returned, leaving lbm and
        // fields unset.
        if (builder == null)
        {
        	addError("Please select log first.");
        	this.sendRedirectToError();
        	return new JPanel();
        }
        if (lbm == null)
        	lbm = builder.getLogBrowserManager();
        
        tablePanel = createGeneratedTablePanel(manager);
        fieldsPanel = createFieldsPanel(manager);
        
        JPanel pnl = new JPanel();
        
        GridBagLayout gb = new GridBagLayout();
        
        GridBagConstraints c = new GridBagConstraints();
        
        pnl.setLayout(gb);
        
        // The table panel sits on row 0 with no vertical weight; the fields panel on row 1 takes
        // the spare height and gets a right inset.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        c.insets.left = 20;
        c.weightx = 1;
        c.weighty = 0;
        c.insets.top = 10;
        gb.setConstraints(tablePanel,c);
        pnl.add(tablePanel);
        
        c.gridy = 1;
        c.weighty = 1;
        c.insets.right=20;
        
        gb.setConstraints(fieldsPanel,c);
        pnl.add(fieldsPanel);
                  
        return pnl;
    }
    
    protected JPanel createGeneratedTablePanel(ZalmerioUIManager manager)
	{
		JPanel tmp = new JPanel(new BorderLayout());
		RecordsMaskTableModel model =  lbm.getFirstEntries(3);
		// An empty model is turned into null before the table is built, so zero rows is handled
		// the same as no model.
		if(model!= null && model.getRowCount()==0)
			model=null;
		JScrollPane tableView = createTableView(model,lbm);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(tableView,BorderLayout.CENTER);
	
		return ViewsCreator.createTitlePanel("Generated table",pnl,5,null);
	}
    
    protected JPanel createFieldsPanel(ZalmerioUIManager manager)
    {
    	
    	RecordMask mask = lbm.getRecordMask();
    	int number = mask.getCulomnsNumber();
    	String name, type;
    	fields =new JTextField[number];
		JPanel pnl = new JPanel();
    	
        GridBagLayout gb = new GridBagLayout();
        
        GridBagConstraints c = new GridBagConstraints();
        
        pnl.setLayout(gb);
        
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.BOTH;
        
        c.gridy=0;
        c.insets.bottom = 10;
        c.weighty = 0;
        
        // Header row over four columns: columns 0 and 3 get blank coloured cells, and columns 1
        // and 2 get labels. Column 0 gets no horizontal weight, so the numbers stay narrow.
        for(int i = 0; i<4; i++)
        {	
        	JPanel tmpPnl = new JPanel(new BorderLayout());
        	tmpPnl.setBackground(ViewsCreator.TABLE_HEADER_COLOR);
        	JLabel lbl = null;
        	switch(i)
        	{	
	        	case 1:
	        		lbl = manager.createLabel("Field Type");
	        		break;
	        	case 2:
	        		lbl = manager.createLabel("Field Name");
	        		break;
	        	default:
	        		break;
        	}
        	
        	if (lbl != null)
        		tmpPnl.add(lbl,BorderLayout.CENTER);
        	c.gridx = i;
        	if (i == 0)
        		c.weightx = 0;
        	else
        		c.weightx = 1;
        	
        	gb.setConstraints(tmpPnl,c);
        	pnl.add(tmpPnl);
        	
        }
        
        c.insets.bottom = 2;
        c.insets.right =10;
        c.fill = GridBagConstraints.NONE;
        JComponent comp = null;
        // Each mask column gets grid row i+1. For example, column 0 lands on row 1 with the label
        // "1.", its type, an editable name and, for a DATE type, a checkbox.
        for(int i = 0; i<number; i++)
        {	
        	name = mask.getMaskColumn(i).getName();
        	type = mask.getMaskColumn(i).getType();
        	
        	c.gridy = i+1;
        	
	        for(int j = 0; j<4 ; j++)
	        {
	        	// The anchor is reset on every cell, because column 3 switches it to the
	        	// north-east.
	        	c.anchor = GridBagConstraints.NORTHWEST;
	        	switch(j)
	        	{	
		        	case 0:
		        		JLabel numberLbl = manager.createLabel(""+(i+1)+".");
		        		comp = numberLbl;
		        		break;
		        	case 1:
		        		JLabel typeLbl = manager.createLabel(type);
		        		comp = typeLbl;
		        		break;
		        	case 2:
		        		fields[i] = manager.createTextField(name,15);
		        		comp = fields[i];   
		        		break;
		        	case 3:
		        		// The type is compared ignoring case. Other types get an empty panel, so
		        		// every row still has four cells.
		        		if (type.equalsIgnoreCase("DATE"))
		        		{
		        			JCheckBox chk = manager.createCheckBox("this is the writing date");
		        			chk.setFont(ZalmerioUIManager.smallFont);
		        			chk.setSelected(true);
		        			comp = chk;
		        		}
		        		else
		        			comp = new JPanel(new BorderLayout());
		        		
		        		c.anchor = GridBagConstraints.NORTHEAST;
		        		break;
		        	default:
		        		break;
	        	}
	        	
	        	c.gridx = j;
	        	if (j == 0)
	        		c.weightx = 0;
	        	else
	        		c.weightx = 1;
	        	
	        	gb.setConstraints(comp,c);
	        	pnl.add(comp);        		
	        }
        }
        
        // A filler spans all four columns below the last row and takes the spare height, keeping
        // the rows packed at the top.
        JPanel emptyPnl = new JPanel(new BorderLayout());
        c.weighty= 1;
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = number+1;
        c.gridwidth = 4;
        gb.setConstraints(emptyPnl,c);
        pnl.add(emptyPnl);
        
        
    	return ViewsCreator.createTitlePanel("Field specification",pnl,5,null);
    }
    
    protected void doNext()
    {	
    	updateColumnNames();
    	save();
		
    }
    
    /**
     * Blank names leave a column's existing name in place. The loop assumes fields has as many
     * entries as the mask has columns.
     */
    protected void updateColumnNames()
    {	
    	RecordMask mask = lbm.getRecordMask();
    	int number = mask.getCulomnsNumber();
    	String name="";
    	for(int i = 0; i<number; i++)
        {	
        	name = fields[i].getText().trim();
        	if (name!=null && name.length() > 0)
        	{	
        		mask.getMaskColumn(i).setName(name);
        	}
        }
    }
    
    protected void save()
	{
		try
		{
			// With no CURRENT_MODULE, the log is added under the module whose id is rootModule.
			Module parentmod = (Module)getGlobalAttribute("CURRENT_MODULE");
			if (parentmod == null)
				parentmod = SiteManagment.getInstance().getModuleFromId("rootModule");
				
			SiteManagment.getAdminInstance().addLogBrowser(lbm, parentmod);
		
			setGlobalAttribute("CURRENT_LOG",lbm);

			// The redirect work runs inside the try, so an exception from it also ends on the
			// error page.
			doNextRedirect();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			addError("Failed to save log");
			redirectToError();
		}
	}
    
    /**
     * Uses the PATTERNS_LIST attribute when it is set; otherwise it runs the pattern detector on
     * up to 200 lines. A non-empty list is mapped to the log's current pattern and saved. The
     * attribute is removed after a normal run, and any failure is only logged.
     */
    protected void updatePatternList()
    {	
    	try
    	{	
    		ArrayList patternList=(ArrayList)getGlobalAttribute("PATTERNS_LIST");
    		String selectedPattern = LogAdminHelper.getZalmerioPattern(lbm);
    		PatternMapManager pmManager= PatternMapManager.getInstance();
    		if (patternList==null)
    		{
    			String[] lines = LogAdminHelper.readLines(lbm,200);
    			PatternInput input = new PatternInput(lines);
    			PatternDetector detector = new PatternDetector();
    			PatternOutput output = detector.process(input);
    			patternList = output!=null ? (ArrayList)output.getResult() : null;
    		}
    		if (patternList!=null && patternList.size()>0 && selectedPattern!=null)
    		{
    			pmManager.addPatternMapList(patternList,selectedPattern);
    			pmManager.save();
    		}
    		removeGlobalAttribute("PATTERNS_LIST");
    	}
    	catch(Exception e)
    	{
    		log.error("Failed to save pattern detection map",e);
    		
    	}
    }
    
	protected void updateCustomization()
	{
		// When the pattern is unchanged from the previous log, the new manager takes the old
		// customization manager; with no previous log, nothing changes.
		if (oldLbm!= null)
		{
			String oldpat = LogAdminHelper.getZalmerioPattern(oldLbm);
			String newpat = LogAdminHelper.getZalmerioPattern(lbm);
			
			if (oldpat.equals(newpat))
			{
				CustomizationManager cuman = oldLbm.getCustomizationManager();
				lbm.setCustomizationManager(cuman);
			}
		}
	}
    
   /**
    * Runs the pattern map first, then customization, then the message page, whose link carries the
    * new log's id.
    */
   protected void doNextRedirect()
   {
   	updatePatternList();
    updateCustomization();
    redirectToMessage("Log operation ended successfully",null,"/logeye/loggers/logview.jsp?logid="+lbm.getId(),true);
   }
}
