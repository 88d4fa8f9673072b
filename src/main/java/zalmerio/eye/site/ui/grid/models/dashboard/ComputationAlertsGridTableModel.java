/*
 * Builds a grid of dashboard alert verifiers taken from a MultiComputationVerifierBuilder. The
 * columns are the mail recipient, severity, enabled state and, optionally, the source. init runs
 * initColumns, initFilters, initAlerts and initData in order. initAlerts copies verifiers from the
 * builder only when none were set and a builder is present, dropping external ones that are
 * disabled and not monitored. The optional column must be switched before init, because both
 * initColumns and initData read the flag. Deleting a row removes that verifier from the builder by
 * id, then calls the base deleteAction.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifierHelper;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifierBuilder;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class ComputationAlertsGridTableModel extends GridTableModel 
{
	protected MultiComputationVerifierBuilder builder;
	/**
	 * Null means not loaded; initAlerts fills it from the builder only while it is null.
	 */
	protected ComputationVerifier[] internalVerifiers;
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isEdit = true;
	protected boolean isExecute = true;	
	/**
	 * Read by both initColumns and initData; if it becomes true after the columns were built,
	 * initData writes a fourth cell into three-cell rows and fails.
	 */
	protected boolean showIsExternalColumn = false;

	public ComputationAlertsGridTableModel()
	{
		
	}
	
	public ComputationVerifier[] getInternalVerifiers()
	{
		return internalVerifiers;
	}

	public void setInternalVerifiers(ComputationVerifier[] internalVerifiers)
	{
		this.internalVerifiers = internalVerifiers;
	}
	
	public void init()
	{		
		initColumns();
		initFilters();
		initAlerts();
		initData();		
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(1,"To",-1));
		list.add(GridTableHelper.createGridColumn(1,"Severity",90));
		list.add(GridTableHelper.createGridColumn(1,"Enabled",90));
		if(isShowIsExternalColumn())
		{
			list.add(GridTableHelper.createGridColumn(1,"Source",160));
		}
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters()
	{
	}	
	
	protected void initAlerts() 
	{
		if(internalVerifiers == null && builder != null)			
		{			
			// This local array shadows the field; the field is set only once filtering is done.
			ComputationVerifier[] internalVerifiers = 
				(ComputationVerifier[])builder.getInternalVerifiers().toArray(
					new ComputationVerifier[builder.getInternalVerifiers().size()]);
			
			ComputationConfiguration computationConfiguration = 
				ComputationConfiguration.getInstance();
			
			List list = new ArrayList();
			
			// Example: an external verifier that is disabled and unmonitored is dropped; one that
			// is external but enabled, or monitored, is kept; non-external verifiers are always
			// kept.
			for(int i = 0; i < internalVerifiers.length; i++)
			{
				// skip external alerts that are disabled and not monitored
				if(	internalVerifiers[i].isExternal() && 
					!internalVerifiers[i].isEnabled() && 
					!computationConfiguration.isMonitored(internalVerifiers[i].getKey()))
				{
					continue;
				}
				
				list.add(internalVerifiers[i]);				
			}
			
			internalVerifiers = (ComputationVerifier[])list.toArray(new ComputationVerifier[list.size()]);
			
			setInternalVerifiers(internalVerifiers);
		}	
	}
	
	protected void initData()
	{
		// Without verifiers, for example when no builder was set, data and rows are left
		// untouched.
		if(internalVerifiers == null) return;
		
		GridValue[][] data = new GridValue[internalVerifiers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for(int i = 0; i < internalVerifiers.length; i++)
		{		
			ComputationVerifier internalVerifier = internalVerifiers[i];

			String id =internalVerifier.getId();
			
			// Rows are identified by verifier id rather than by position.
			rows[i] = new GridRow(id);
			
			Properties prop = new Properties();
			
			// Takes the type of the first task in the task map's iteration order, so each verifier
			// must have at least one task or next() throws NoSuchElementException.
			String alertType = String.valueOf(
				internalVerifier.getTasks().values().iterator().next().getType());			
			
			prop.setProperty("alertType",alertType);				
						
			prop.setProperty("enabled",String.valueOf(internalVerifier.isEnabled()));
			prop.setProperty("external",String.valueOf(internalVerifier.isExternal()));
			
			rows[i].setUserData(prop);
				
			String to = "N/A";
			// The recipient stays "N/A" unless the first task is a MailTask whose recipient id
			// resolves to an account in the address book.
			XpoTask tmp = internalVerifier.getFirstTask();				
			
			if(tmp != null && tmp instanceof MailTask)				
			{								
				MailTask task = (MailTask)tmp;				
				AddressBook adBook = AddressBook.getInstance();								
				MailAccount toAccount = task.getMailAcountFromId(adBook,task.getToId());				
				
				if(toAccount != null) to = toAccount.getMailAddress();				
			}
			
			String severity = internalVerifier.getSeverity();
			
			if(severity == null)severity = "N/A";
			
			data[i][0] = new GridValue(to);
			data[i][1] = new GridValue(severity);
			
			String enabled = internalVerifier.isEnabled() ? "Yes" : "No";
				
			data[i][2] = new GridValue(enabled);
			
			if(isShowIsExternalColumn())
			{
				// Non-external verifiers get a blank source.
				String source = "";
				
				if(internalVerifier.isExternal())
				{
					source = ComputationVerifierHelper.getSourceLongName(internalVerifier);
				}
				
				data[i][3] = new GridValue(source);
			}
		}
		
		setData(data);
		setRows(rows);
	}
	
	public boolean deleteAction(int row) throws Exception
	{		
		if(internalVerifiers == null)throw new IllegalArgumentException("No data for dashboard alerts");
		
		boolean result = false;			
		// The row index selects from the filtered array; an out-of-range index throws
		// ArrayIndexOutOfBoundsException before anything is removed.
		ComputationVerifier internalVerifier = internalVerifiers[row];
		
		result = removeAlert(internalVerifier);				
		// The removeAlert result is overwritten by the base class result.
		result = super.deleteAction(row);

		return result;
	}
	
	/**
	 * Needs a builder whenever a non-null verifier is removed, since the removal goes through it
	 * by verifier id.
	 */
	protected boolean removeAlert(ComputationVerifier internalVerifier) throws Exception 	 
	{
		if ( internalVerifier==null ) return true;
		builder.removeInternalVerifier(internalVerifier.getId());
		return true;
	}

	public MultiComputationVerifierBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(MultiComputationVerifierBuilder builder)
	{
		this.builder = builder;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}

	public boolean isShowIsExternalColumn() {
		return showIsExternalColumn;
	}

	public void setShowIsExternalColumn(boolean showIsExternalColumn) {
		this.showIsExternalColumn = showIsExternalColumn;
	}
	
	
}
