/*
 * A Swing admin page for defining how an XML log is split into fields. It takes the
 * XMLLogBrowserBuilder from a global attribute and shows the first log element as editable text.
 * It lists one editable SchemaRow per pattern element the builder derived from that text, and
 * previews up to three records parsed with the resulting manager. Re-analysis parses the text area
 * into new element infos, while verification writes the row edits back into the existing infos.
 * doNext applies the edits and moves on to the field page. The fields builder, lbm, schemaRows and
 * doUpdate carry state between these steps.
 */
package zalmerio.app.views.logview.admin.xml;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.logview.admin.LogBuilderView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder.AttributeInfo;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder.PatternElementInfo;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.RecordsMaskTableModel;

public  class XmlLogSchemaView extends LogBuilderView {
	
	protected  LogBrowsingManager lbm = null;
	protected  XMLLogBrowserBuilder builder = null;
	/**
	 * Cleared by createLogFileText when no record text was found; verifySchema then skips parsing
	 * and updateBuilder, so the placeholder message is never parsed as XML.
	 */
	protected boolean doUpdate = true;
	
	protected JTextArea txtArea;
	protected JLabel analysisStatusPane;
	protected JScrollPane tableView;
	/**
	 * Parallel to the builder's element infos by index; SchemaTableModel reads it by row index, so
	 * it must be rebuilt whenever the builder's element count changes.
	 */
	protected SchemaRow[] schemaRows;
	protected JPanel schemaPnl;
	
	/**
	 * Analysis runs only when a builder was found, so the schema table and preview are filled
	 * right after the view is built.
	 */
	public void init(){
		super.init();
		if(builder != null){
			analyzeSchema();
		}
	}
	
	protected JPanel createBuilderView() {
		
		
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		

	    setHeaderTitle("XML Log schema administration");
	    
	   
	    // Without a builder under key BUILDER the page reports an error and returns an empty
	    // panel, so none of the lbm-dependent panel code below runs.
	    builder = (XMLLogBrowserBuilder)getGlobalAttribute("BUILDER");
	    
	    if(builder == null){
	    	addError("Please select log first.");
		    sendRedirectToError();
		    return new JPanel();
	    }
	    if(lbm == null){lbm = builder.getLogBrowserManager();}
	    
	    // These calls create txtArea, schemaPnl, analysisStatusPane and tableView, which
	    // analyzeSchema and verifySchema use later; createLogFileText also decides doUpdate.
	    JPanel  txtPanel = createLogFileText(manager);
	    JPanel  schemaPanel = createSchemaPanel(manager);
	    JPanel statusPanel = createStatusPanel(manager);
	    JPanel resultPanel = createResultPanel(manager);
	    
	    JPanel pnl = new JPanel();
	    GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		
		// One constraints object is reused for every panel, changing only gridy; only the result
		// panel gets weighty and BOTH fill, so extra vertical space goes to the preview table.
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.left = 20;
		
		c.weightx = 1;
		c.insets.top = 10;
		
		gb.setConstraints(txtPanel,c);
		pnl.add(txtPanel);
		
		
		
		c.gridy = 1;
		
		gb.setConstraints(schemaPanel,c);
		pnl.add(schemaPanel);
		
		
		c.gridy = 2;
		gb.setConstraints(statusPanel,c);
		pnl.add(statusPanel);
		
		c.gridy = 3;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		gb.setConstraints(resultPanel,c);
		pnl.add(resultPanel);
				
		return pnl;
		
		
	}
	
	
	
	protected JPanel createLogFileText(ZalmerioUIManager manager){
		
		JPanel pnl = new JPanel(new BorderLayout());
		JLabel topLbl = manager.createDescriptionLabel("The first log element from the XML log file you specified.");
		
		txtArea = manager.createTextArea("",10,70);
		txtArea.setLineWrap(false);
		txtArea.setFont(manager.getCharsetFont(lbm.getCharset(),ZalmerioUIManager.mediumFont));
		
		JScrollPane scroll = new JScrollPane(txtArea);
		
		
		// Re-analysis goes through an update worker and rebuilds the element infos from the
		// current text, discarding unsaved row edits.
		LinkLabel reanalyzeLink = manager.createLinkLabel("reanalyze XML code", new ActionListener(){
			public void actionPerformed(ActionEvent e){
				createUpdateWorker(new DefaultDataUpdater(XmlLogSchemaView.this){
					public void update(){ 
							analyzeSchema(); 
						}});
			}
		});
		reanalyzeLink.setFont(ZalmerioUIManager.smallBoldFont);
		
		pnl.add(topLbl,BorderLayout.NORTH);
		pnl.add(scroll,BorderLayout.CENTER);
		pnl.add(reanalyzeLink,BorderLayout.SOUTH);
		
		String recordString = null;
		
		
		// Any failure while reading the first element is swallowed and treated like an empty
		// result.
		try{
			recordString = XMLLogAdminHelper.getFirstElementRecord(lbm);
		}catch(Exception e){}
		if(recordString == null || recordString.trim().length() == 0){
			doUpdate = false;
			// The message tells apart a tag that matched nothing in existing files from paths that
			// matched no files at all.
			if(XMLLogAdminHelper.isFilesExists(lbm)){
				recordString = "ZalmeRio : There is no element found for tag name "+builder.getTagName();
			}else{
				 recordString = "ZalmeRio : No files were found according to the details you supplied.\n"+
				 				"ZalmeRio : Please check the path details.";
			}
		}
		
		
		txtArea.setText(recordString);
		
		return ViewsCreator.createTitlePanel("Text from the XML file", pnl,5,null);
		
		
	}
	
	protected JPanel createSchemaPanel(final ZalmerioUIManager manager){
		
		
		 JPanel pnl = new JPanel(new BorderLayout());
		 
		
		
		JLabel topLbl1 = manager.createDescriptionLabel("Here you need to specify for each field type and name according to the XML code above");
		JLabel topLbl2 = manager.createDescriptionLabel("If there are missing elements or attributes please add them to the structure above adn click on ");
		
		LinkLabel reanalyzeLink = manager.createLinkLabel("reanalyze XML code", new ActionListener(){
			public void actionPerformed(ActionEvent e){
				createUpdateWorker(new DefaultDataUpdater(XmlLogSchemaView.this){
					public void update(){ 
							analyzeSchema(); 
						}});
			}
		});
		reanalyzeLink.setFont(ZalmerioUIManager.smallBoldFont);
		
		JPanel desc2Pnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,5));
		desc2Pnl.add(topLbl2);
		desc2Pnl.add(reanalyzeLink);
		
		
		JPanel topPnl = new JPanel(new GridLayout(2,1));
		topPnl.add(topLbl1);
		topPnl.add(desc2Pnl);
		
		
	    
		
		schemaPnl = new JPanel(new BorderLayout());
		
		// Unlike the reanalyze links, this keeps the parsed structure and writes the edited row
		// values back before rebuilding.
		LinkLabel verifyLink = manager.createLinkLabel("verify schema", new ActionListener(){
			public void actionPerformed(ActionEvent e){
					createUpdateWorker(new DefaultDataUpdater(XmlLogSchemaView.this){
						public void update(){ verifySchema(true); }});
					}});
		
		
		
		
		
		
		
		pnl.add(topPnl,BorderLayout.NORTH);
		pnl.add(schemaPnl,BorderLayout.CENTER);
		pnl.add(verifyLink,BorderLayout.SOUTH);
		
		return ViewsCreator.createTitlePanel("XML schema definition", pnl,5,null);	    
		
	}
	
	/**
	 * For example, four element infos give four SchemaRows; the old grid is removed and the new
	 * one added, and validate/repaint make the swap visible.
	 */
	protected void updateSchemaTable(){
		
		schemaRows = new SchemaRow[builder.getElementsPatternInfoCount()];
		
		
		for(int i = 0; i < schemaRows.length; i++){
			PatternElementInfo info = builder.getElementPatternInfoAt(i);
			schemaRows[i] = new SchemaRow(info);
		}
		schemaPnl.removeAll();
		
		schemaPnl.add(createTableRowsPanel(new SchemaTableModel()));
		schemaPnl.validate();
		schemaPnl.repaint();
		
		
	}
	
	protected JPanel createStatusPanel(ZalmerioUIManager manager){
		JLabel descLbl = manager.createDescriptionLabel("Anaylsis result of the log lines with the data pattern");
		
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
		gb.setConstraints(analysisStatusPane,c);
		pnl.add(analysisStatusPane);
		
		
		return ViewsCreator.createTitlePanel("Pattern verification status", pnl,5,null);	    
		
	}
	
	protected JPanel createResultPanel(ZalmerioUIManager manager){
		
		
		JLabel descLbl = manager.createDescriptionLabel("Here you can see the log lines after they were analyzed using the data pattern");
		
		JPanel  pnl = new JPanel(new BorderLayout());
		
		tableView = createTableView();
		
		pnl = new JPanel(new BorderLayout());
		pnl.add(descLbl,BorderLayout.NORTH);
		pnl.add(tableView,BorderLayout.CENTER);
		
		return ViewsCreator.createTitlePanel("Log records anaylsis result", pnl,5,null);
	}
	
	/**
	 * Verification must come first: with isSchemaEdit false it reparses the text into element
	 * infos, which updateSchemaTable then turns into rows.
	 */
	protected void analyzeSchema(){
		verifySchema(false);
		updateSchemaTable();
	}
	
	/**
	 * Both modes end in updateBuilder and then read the rebuilt manager. Any exception is printed
	 * and its message becomes the status text. The preview shows records only when there was no
	 * error and at least one element exists; otherwise the table is cleared with a null model.
	 */
	protected void verifySchema(boolean isSchemaEdit){
		
		boolean patternOk = true;
		String errorPattern = null;
		
		 // Starts as the view's manager so the preview still has one to use when doUpdate is false
		 // or the rebuild throws.
		 LogBrowsingManager tmpLbm = lbm;
		 
		 String recordString = txtArea.getText().trim();
		 
		 if(doUpdate){
		
			try{
				
				if(isSchemaEdit){
					for(int i = 0; i < schemaRows.length; i++){
						schemaRows[i].updateInfo();
					}
				}else{
					builder.buildElementsPatternInfo(recordString);
				}
				
				builder.updateBuilder();
				tmpLbm = builder.getLogBrowserManager();
				
				
			}catch(Exception e){
				e.printStackTrace();
				errorPattern = e.getMessage();
				patternOk = false;
			}
		}
		if(patternOk && builder.getElementsPatternInfoCount() > 0){
			
			RecordsMaskTableModel model = tmpLbm.getFirstEntries(3);
			
			if(model != null && model.getRowCount() > 0){
				updateTable(tableView,model,tmpLbm);
			}else{
				updateTable(tableView,null,tmpLbm);
			}
			
			
		}
		else{
			updateTable(tableView,null,tmpLbm);
		}
	
		
		
		
		String okFont = "<font family=\"verdana\" size=\"12pt\"  color=\"green\"><b>";
		String errorFont = "<font family=\"verdana\" size=\"12pt\"  color=\"red\"><b>";
		// On failure the exception message is shown in red; a message-less exception shows the
		// text "null".
		analysisStatusPane.setText("<html>Log Anaylsis verification - "+((patternOk)?okFont+"ok":errorFont+errorPattern)+"</html>");
	}
	
	/**
	 * Rows are written back before updateBuilder so the next page sees the user's edits; the
	 * selected count is checked after those edits are applied.
	 */
	public void doNext(){
		
		
		
		for(int i = 0; i < schemaRows.length; i++){
			schemaRows[i].updateInfo();
		}
		
		
		if(builder.getSelectedPatternElementInfoCount() == 0){
			addError("No elements pattern were supplied.");
			redirectToError();
			return;
		}
		
		// A build failure reports both a generic and the exception's message and stays on this
		// page.
		try{
			builder.updateBuilder();
		}catch(Exception e){
			addError("Building log problem,please check patterns and path again.");
			addError(e.getMessage());
			redirectToError();
			return ;
		}
		
		
		redirect("/logeye/loggers/admin/xml/xmlLogFieldAdmin.jsp", true);
		
	}
	
	/**
	 * Row 0 holds the column names and model row i goes to grid row i+1, so six columns and two
	 * rows give eighteen cells. Header cells get weightx 1, while data cells get 0 because weightx
	 * is reset before the data loop.
	 */
	public JPanel  createTableRowsPanel(TableModel model){
		
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		JPanel pnl = new JPanel();
	    GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		int cols = model.getColumnCount(), rows = model.getRowCount();
		
		 
		JLabel lbl;
		JPanel cellPnl;
		c.weightx = 1;
		
		c.weighty = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		for(int i = 0; i < cols; i++){
			
			
			c.gridx = i;
			if(i == cols-1) c.weightx = 1;
			
			cellPnl = createCellPanel(manager,model.getColumnName(i));
			gb.setConstraints(cellPnl,c);
			pnl.add(cellPnl);
		}	
		c.weightx = 0;
		c.insets.bottom = 0;
		for(int i = 0; i < rows; i++){
			
			c.gridy = i+1;
			for(int j = 0; j < cols; j++){
				c.gridx = j;
				
				if(j == cols-1) c.weightx = 0;
				cellPnl = createCellPanel(manager,model.getValueAt(i,j));
				gb.setConstraints(cellPnl,c);
				pnl.add(cellPnl);
			}
		}
	    	
		
		pnl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(pnl.getBackground().darker()),
														 BorderFactory.createEmptyBorder(1,1,1,1)));
		JPanel result = new JPanel(new BorderLayout());
		result.add(pnl);
		
		return result;
		}
	
	/**
	 * Components are inserted as they are, which is how SchemaTableModel puts live editors into
	 * the grid; other values become labels, with null shown as an empty label.
	 */
	private JPanel createCellPanel(ZalmerioUIManager manager,Object obj){
		JComponent comp = null;
		if(obj instanceof JComponent){
			comp = (JComponent)obj;
		}else{
			String name = (obj == null)? "":obj.toString();
			comp = manager.createLabel(name);
		}
		return createCellPanel(comp);
		
	}
	
	private JPanel createCellPanel(JComponent comp){
		
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(comp,BorderLayout.CENTER);
		pnl.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(1,1,1,1),
					BorderFactory.createLoweredBevelBorder()));
		return pnl;
	}
	
	
	/**
	 * Columns map to a 1-based row number, tag name, attribute key, pattern field, condition
	 * editor and ignore checkbox. The row count comes from the builder, so it matches schemaRows
	 * only when updateSchemaTable ran after the last change to the builder.
	 */
	class SchemaTableModel extends AbstractTableModel{
			
			
			
			
			String[] names = { "   ","Tag Name","Attribute", "Value - Zalmerio pattern",
					 "condition","ignore"};
			
			
			ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		    public SchemaTableModel(){
		    	
		    }
		    public String getColumnName(int column) { return names[column]; } 
			
			public int getColumnCount() { return names.length; } 
			
		    public int getRowCount() { return builder.getElementsPatternInfoCount(); } 
		   
			
		    public Object getValueAt(int rowIndex, int columnIndex) {
		    	
		    	String link = null;
		    	
		    	
		    	switch(columnIndex){
		    		case 0:
		    			// Row index 0 is shown as "1 . ".
		    			return String.valueOf(rowIndex+1)+" . " ;
		    		case 1:
		    			return schemaRows[rowIndex].info.getTagName();
		    		case 2:
		    			return (schemaRows[rowIndex].info.getPropertyKey() == null)? null: schemaRows[rowIndex].info.getPropertyKey();
		    		case 3:
		    			return schemaRows[rowIndex].patternFld;
		    		case 4:
		    			// Only elements with attributes have a condition combo. Each call builds a
		    			// new panel around the same combo and field, so the row's widgets keep the
		    			// user's input.
		    			if(schemaRows[rowIndex].condCombo != null){
		    				JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
		    				pnl.add(schemaRows[rowIndex].condCombo);
		    				pnl.add(manager.createLabel("="));
		    				
		    				pnl.add(schemaRows[rowIndex].condFld);
		    				return pnl;
		    			}
		    			return null;
		    			
		    		case 5: return schemaRows[rowIndex].ignoreChk;
		    	}
		    	
		    	return null;
		    }
	}
	
	
	/**
	 * Holds the editors for one element info and, on updateInfo, copies their values back into
	 * that info.
	 */
	class SchemaRow implements ActionListener{
			
			
			
			JTextField patternFld;
			JComboBox  condCombo;
			JTextField condFld;
			JCheckBox ignoreChk;
			
			
			PatternElementInfo info;
			
			
			public SchemaRow(PatternElementInfo info){
				
				ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
				
				this.info = info;
				
				// The pattern field starts with the info's current pattern.
				patternFld = manager.createTextField(info.getZalmerioPattern(),20);
				
				AttributeInfo[] attributes = info.getAttributes();
				
				
				
				// With no attributes, condCombo and condFld stay null, which updateInfo and
				// getValueAt check for.
				if(attributes.length > 0){
					
					Properties condProp = info.getConditionParameters();
					boolean hasCondition = (condProp != null && condProp.size() > 0);
					
					condCombo = manager.createComboBox(new ConditionModel(attributes)); 
					int index = 0;
					String val = "";
					// Index j+1 selects attribute j and index 0 means none. With attributes [a, b]
					// and a stored condition b=x the combo starts at 2 with "x"; if several
					// attributes have conditions, the last one wins.
					if(hasCondition) {
						for(int j = 0; j< attributes.length; j++){ 
							if(condProp.getProperty(attributes[j].key) != null){
								index = j+1;
								val = condProp.getProperty(attributes[j].key);
							}
						}
					}
					condCombo.setSelectedIndex(index);
					
					
					condCombo.addActionListener(this);
					
					
					condFld = manager.createTextField(val,10);
				}
				
				ignoreChk = manager.createCheckBox("");
				// The checkbox means ignore, so it is the inverse of the info's selected flag.
				ignoreChk.setSelected(!info.isSelected());
				
			}
			
			/**
			 * Picking an attribute copies that attribute's value into the condition field when it
			 * has one; choosing index 0 leaves the field text as it is.
			 */
			public void actionPerformed(ActionEvent e){
				int index = condCombo.getSelectedIndex();
				if(index > 0){
					
					AttributeInfo info = ((ConditionModel)(condCombo.getModel())).getInfoAt(index);
					
					if(info.value != null){
						condFld.setText(info.value);
					}
				}
				
			}
			
			/**
			 * A blank pattern keeps the previous one. An attribute with a non-blank value sets
			 * that condition, an attribute with a blank value clears all conditions, and index 0
			 * leaves the conditions unchanged.
			 */
			public void updateInfo(){
				
				String pat = patternFld.getText().trim();
				if(pat.length() > 0){
					info.setZalmerioPattern(pat);
					
				}
				
				if(condCombo != null){
					int index = condCombo.getSelectedIndex();
					
					if(index > 0){
						
						AttributeInfo att = ((ConditionModel)(condCombo.getModel())).getInfoAt(index);
						
						String val = condFld.getText().trim();
				
						if(att != null && val.length() > 0){
							info.setConditionProperty(att.key,val);
						}else{
							info.setConditionParameters(null);
						}
						
					}
				}
				
				info.setSelected(!ignoreChk.isSelected());
				
			}
	}
	
	/**
	 * Index 0 is a placeholder entry, so size is attributes+1 and every other index is shifted by
	 * one; getInfoAt returns null for the placeholder.
	 */
	class ConditionModel extends DefaultComboBoxModel{
			
			AttributeInfo[] attributes;
			
			public ConditionModel(AttributeInfo[] attributes){
				this.attributes = attributes;
			}
			
			public Object	getElementAt(int index){
				return (index == 0)? "No Selected": attributes[index-1].key;
			}
			public int	getSize(){
				return (attributes.length+1);
			}
			
			public AttributeInfo	getInfoAt(int index){
				return (index == 0)? null :attributes[index-1];
			}
		}
	
	
	
}
