/*
 * Shared form sections for log editors: a general section (parent module, name, description), a
 * time-zone section and a character-set section, each built as a titled panel. Each section is
 * pre-filled from the log held in lbm when one is set, so lbm must be assigned before the create
 * methods run. The init methods later refresh the same widgets after lbm changes. The getters read
 * the widgets back, trimming text and mapping each box's first entry to a default.
 * checkGlobalParameters queues validation errors without redirecting, leaving the caller to test
 * for them.
 */
package zalmerio.app.views.logview.admin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.util.ModuleListModel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.WebUtil;

public class GeneralLogBuilderView extends LogBuilderView{
	/**
	 * Log being edited; null means a new log is being created, so every section starts empty or on
	 * its default entry.
	 */
	protected LogBrowsingManager lbm = null;
	protected JComboBox parentBox;
	protected JTextField nameFld;
	protected JTextField descFld;
	protected JComboBox timezoneBox;
	protected JComboBox charsetBox;
	
	protected void setLogBrowsingManager(LogBrowsingManager lbm){
		this.lbm = lbm;
	}
	
	protected JPanel createGeneralPanel(ZalmerioUIManager manager,UserSecurity user){
			// GET AVAILABLE MODULES
			Module [] mdarr = null;
			// Failing to load the modules aborts the section: an error is queued, the view is
			// redirected to the error page and an empty panel takes the section's place.
			try{
				mdarr = SiteManagment.getInstance().getAllModules(user,true);
			}catch(Exception e){
				addError("Failed to load modules");
				sendRedirectToError();
				return new JPanel();
			}

			// INIT DATA
		String name = "";
		String desc = "";
		int selectedIndex = -1;
		
		if (lbm != null){
			name = lbm.getName();
			desc = lbm.getDescription();
			// Finds the log's current parent among the selectable modules; any failure in this
			// lookup is swallowed and leaves nothing preselected.
			try{
				Module pmod = SiteManagment.getInstance().getParentModule(
								lbm.getId());
				if (pmod != null){
					boolean foundModule = false;
					for (int i =0; i< mdarr.length; i++){
						if (mdarr[i].getId().equals(pmod.getId())){
							foundModule = true;
							selectedIndex = i;
							break;
						}
					}
					
					// A parent that is not among the user's modules is appended so the current
					// value still shows: with three modules and no match, the array grows to four
					// and index 3 is selected.
					if (!foundModule){
						Module [] tmp = new Module[mdarr.length+1];
						System.arraycopy(mdarr,0,tmp,0,mdarr.length);
						mdarr = tmp;
						mdarr[mdarr.length-1] = pmod;
						selectedIndex = mdarr.length-1;
					}
				} // end if pmod != null
				}catch(Exception e){}
		}
			
			// CREATE AND INIT PANEL
										JPanel pnl = new JPanel();
										GridBagLayout gb = new GridBagLayout();
										GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
								// PARENT MODULE
		JLabel parentLbl = manager.createLabel("Parent module");
		parentBox = manager.createComboBox(new ModuleListModel(mdarr));
			// NAME
		JLabel nameLbl = manager.createLabel("Name");
		nameFld = manager.createTextField(name,30);
			// DESCRIPTION
		JLabel descLbl = manager.createLabel("Description");
		descFld = manager.createTextField(desc,30);
	
								// LAYOUT ALL
				c.gridx = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.insets.bottom = 2;
				c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(parentLbl,c);
		pnl.add(parentLbl);
				c.gridx = 1;
				c.weightx = 1;
				c.insets.left = 40;
		gb.setConstraints(parentBox,c);
		pnl.add(parentBox);
		
				c.gridy = 1;
															
				c.gridx = 0;
				c.weightx = 0;
				c.insets.left = 0;
		gb.setConstraints(nameLbl,c);
		pnl.add(nameLbl);
				c.gridx = 1;
				c.weightx = 1;
				c.insets.left = 40;
		gb.setConstraints(nameFld,c);
		pnl.add(nameFld);
		
				c.gridy = 2;
	
				c.gridx = 0;
				c.weightx = 0;
				// Only the description row takes vertical weight, so extra height collects below
				// the form rather than between rows.
				c.weighty = 1;
				c.insets.left = 0;
		gb.setConstraints(descLbl,c);
		pnl.add(descLbl);
				c.gridx = 1;
				c.weightx = 1;
				c.insets.left = 40;
		gb.setConstraints(descFld,c);
		pnl.add(descFld);
		
		if (selectedIndex >= 0)
			parentBox.setSelectedIndex(selectedIndex);
		return ViewsCreator.createTitlePanel("General",pnl,10,null);
	}
	
	protected void initGeneralPanel(){
		if (lbm != null)
		{
			nameFld.setText(lbm.getName());
			descFld.setText(lbm.getDescription());
			try{
				// Unlike createGeneralPanel, the parent comes from the CURRENT_MODULE global
				// attribute rather than a lookup, and the selection is left unchanged if that
				// module is not in the list.
				Module pmod = (Module)getGlobalAttribute("CURRENT_MODULE");
				
				if (pmod != null)
				{	ModuleListModel list = (ModuleListModel)parentBox.getModel();	
					boolean foundModule = false;
					for (int i =0; i< list.getSize(); i++){
						if (list.getModuleAt(i).getId().equals(pmod.getId())){
							parentBox.setSelectedIndex(i);
							return;
						}
					}
				}
		
		}catch(Exception e){}
		}
	}
	
	protected String getLogName(){
		return nameFld.getText().trim();
	}
	
	protected String getLogDesciption(){
		return descFld.getText().trim();
	}
	
	protected Module getParentModule(){
		Module result = null;
		// Returns null when nothing is selected, for example when the module list is empty.
		int index = parentBox.getSelectedIndex();
		if (index >= 0)
			result = ((ModuleListModel)parentBox.getModel()).getModuleAt(index);
		return result;
	}
	
	// TIME ZONE
	protected JPanel createTimZonePanel(ZalmerioUIManager manager){
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		JLabel tzLbl = manager.createLabel("Log time zone");
		JLabel descLbl = manager.createLabel("(if the log doesn't have a date field the timezone will be ignored");
		descLbl.setFont(ZalmerioUIManager.smallFont);
	
		String[] timeZonesArr = TimeZone.getAvailableIDs();
		Arrays.sort(timeZonesArr);
		
		// Index 0 is reserved for the default entry, so the real IDs are shifted by one: sorted ID
		// k lands at index k+1.
		String[] tzArr = new String[timeZonesArr.length+1];
		System.arraycopy(timeZonesArr,0,tzArr,1,timeZonesArr.length);
		tzArr[0] = "Default (" + TimeZone.getDefault().getID() + ")";
		
		timezoneBox = manager.createComboBox(tzArr);
		// A log with its own zone selects that zone's ID by value; otherwise the default entry at
		// index 0 is chosen.
		if (lbm !=  null && !lbm.isUsingDefaultTimeZone()){
				timezoneBox.setSelectedItem(lbm.getTimeZone().getID());
		}
		else
			timezoneBox.setSelectedIndex(0);
	
				c.gridx = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.anchor =  GridBagConstraints.NORTHWEST;
		gb.setConstraints(tzLbl,c);
		pnl.add(tzLbl);
				c.gridx = 1;
				c.weightx = 1;
				c.insets.left = 40;
		gb.setConstraints(timezoneBox,c);
		pnl.add(timezoneBox);
						c.weighty = 1;
				c.gridy =  1;
		gb.setConstraints(descLbl,c);
		pnl.add(descLbl);
		
		return ViewsCreator.createTitlePanel("Time Zone",pnl,10,null);
	}
	
	protected void initTimeZone(){
		// Only an explicit zone is reapplied; a log on the default zone keeps whatever selection
		// the box already has.
		if (lbm !=  null && !lbm.isUsingDefaultTimeZone()){
				timezoneBox.setSelectedItem(lbm.getTimeZone().getID());
		}
	}	
	
	protected String getTimeZonID(){
		// Maps the selection to the form the builder takes: index 0 yields "default", any other
		// index the zone ID, and no selection null.
		int index = timezoneBox.getSelectedIndex();
		if (index >= 0)
			return index == 0?"default":(String)timezoneBox.getSelectedItem();
		return null;
	}
	
	protected boolean isDefaultTimeZone(){
		return timezoneBox.getSelectedIndex() == 0;
	}
	
	// CHARSET
	protected JPanel createCharsetPanel(ZalmerioUIManager manager){
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		JLabel charsetLbl = manager.createLabel("Character set");
		JLabel descLbl = manager.createDescriptionLabel("Use charset according the" +
								" file encoding and machine charset support.");
		Map charsetMap = Charset.availableCharsets();
		
		// Charset.availableCharsets returns a sorted map, so the names follow the leading
		// "Default" entry in canonical-name order.
		String[] charsetArr = (String[]) charsetMap.keySet().toArray(
											new String[charsetMap.size()]);
		String[] csArr = new String[charsetArr.length + 1];
		System.arraycopy(charsetArr,0,csArr,1,charsetArr.length);
		csArr[0] = "Default";
		charsetBox = manager.createComboBox(csArr);
		
		initCharset();
		
				c.gridx = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.anchor =  GridBagConstraints.NORTHWEST;
		gb.setConstraints(charsetLbl,c);
		pnl.add(charsetLbl);
				c.gridx = 1;
				c.weightx = 1;
				c.insets.left = 40;
		gb.setConstraints(charsetBox,c);
		pnl.add(charsetBox);
		
				c.weighty = 1;
				c.gridy =  1;
		gb.setConstraints(descLbl,c);
		pnl.add(descLbl);
		
		return ViewsCreator.createTitlePanel("Charecter Encoding",pnl,10,null);
	}
	
	public String getCharset(){
		// Index 0 means no explicit charset and is reported as null; any other index returns the
		// charset name.
		if (charsetBox.getSelectedIndex() == 0)
			return null;
		return (String)charsetBox.getSelectedItem();
	}
	
	protected void initCharset(){
			String charset = null;
			if (lbm != null)
				charset = lbm.getCharset();

			// No log, or a log without a charset, selects "Default"; otherwise the stored name is
			// selected by value.
			if (charset == null)
				charsetBox.setSelectedIndex(0);
				else
				{
					charsetBox.setSelectedItem(charset);
				}
				
	}
	
	protected void checkGlobalParameters(){
		
		String name = getLogName();
		
		// Errors accumulate, so an empty name, special characters and a missing parent can all be
		// reported together.
		if (name.length() == 0)
			addError("No name was supplied.");
								
		if (WebUtil.isContainSpecialCharecter(name))
		{
			addError("The following charecters are prohibited in the name filed: " +
			WebUtil.getSpecialCharectersList());
		}
		// An index of -1 means no module is selected, for example because the list is empty.
		if (parentBox.getSelectedIndex() == -1)
			addError("No parent module was selected. If no module is available please check your permissions");
	}

	
}
