/*
 * Builds the address-book accounts grid with three columns (name, type, description), client-side
 * filters, and one row per account that carries properties the page reads. init runs its steps in
 * a fixed order: permissions, then columns, which initFilters and initData index into, then the
 * account list, which initData requires to be non-null. Accounts come from the address book unless
 * setAccounts supplied them beforehand, and listener or non-editable accounts are left out.
 * Deleting a row removes the account from the address book, with an audit record, before the base
 * model drops the row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class AccountsGridTableModel extends GridTableModel
{
	/**
	 * Accounts in row order; deleteAction indexes this array by grid row, so it must stay aligned
	 * with the rows built by initData.
	 */
	protected Account[] accounts;	
	/**
	 * Ids collected through addMonitorId; the set is created on first add, so it stays null until
	 * then.
	 */
	protected HashSet includeSet = null;
	
	/**
	 * Date pattern read from configuration, falling back to MM/dd/yyyy HH:mm:ss; it is declared
	 * before dateFormat so it is already set when dateFormat is built from it.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

	/**
	 * These flags default to allowed; initSecurity overwrites add, edit and delete, while isVerify
	 * keeps its default unless setVerify is called.
	 */
	protected boolean isAdd = true;
	protected boolean isEdit = true;
	protected boolean isDelete = true;
	protected boolean isVerify = true;
		
	public Account[] getAccounts() {
		return accounts;
	}

	public void setAccounts(Account[] accounts) {
		this.accounts = accounts;
	}

	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initAccounts();
		initData();
	}
	
	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance(); 				
	
		// All three flags depend on the same addressBook permission, so a user gets add, edit and
		// delete together or none of them.
		setAdd(securityManager.isHavePermission(userContext, "addressBook"));
		setEdit(securityManager.isHavePermission(userContext, "addressBook"));
		setDelete(securityManager.isHavePermission(userContext, "addressBook"));
	}
		
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Type", 160));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));		
		
		// Column 0 is rendered as HTML so initData can append the disabled marker markup, which is
		// why names are escaped before going into it.
		columns[0].setHTML(true);
	}
	
	protected void initFilters()
	{
		if (columns != null)
		{
			// Filters are set by position, so this assumes the three columns created by
			// initColumns.
			columns[0].setClientColumnFilter("text");	
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
		}
	}
	
	protected void initAccounts()
	{
		// Loads only when no accounts were supplied, so a caller's setAccounts before init takes
		// precedence.
		if (accounts == null)
		{
			AddressBook adbook = AddressBook.getInstance();
			List list = adbook.getAccountsByFilter(null, getUserContext());
			List editableList = new ArrayList();
			Account account = null;
			for (int i=0; i<list.size(); i++)
			{
				account = (Account)list.get(i);
				if ((account instanceof ListenerAccount) || !account.isEditable())
				{
					// We don't edit or display listeners here, do not add them to editable list
				} else
				{
					editableList.add(account);
				}
				
			}
			setAccounts((Account[]) editableList.toArray(new Account[editableList.size()]));
		}
	}	
			
	protected void initData()
	{		
		// Needs initColumns and initAccounts to have run first; a null accounts or columns array
		// would fail here.
		GridValue[][] data = new GridValue[accounts.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		initData(accounts, data, rows, "rowmodel_");

		setData(data);
		setRows(rows);
	}	
	
	/**
	 * Fills data and rows in place, writing each account's row and cells at the account's own
	 * index; both arrays must hold at least accounts.length entries and each data row needs three
	 * cells.
	 */
	protected void initData(Account[] accounts, GridValue[][] data, GridRow[] rows, String prefix)
	{
		AddressBook adbook = AddressBook.getInstance();
		// Cloud account names are cached per cloud account id for this call, so many instances
		// under one cloud account look it up once; an id that is not found is not cached and is
		// looked up again.
		HashMap<String, String> cloudAccountsDisplayString = new HashMap<>();

		for (int i=0; i<accounts.length; i++)
		{
			Account account = accounts[i];
			
			String id = account.getId();
			String name = account.getAccountName();
			String description = account.getDescription();
			account.getType();
			String typeDisplay = account.getTypeForDisplay();
			
			
			boolean enabled = account.isEnabled();
	
			rows[i] = new GridRow(id);
			
			// Per-row properties for the page: whether the account can be verified, its raw type,
			// and its enabled state as true or false text.
			Properties prop = new Properties();
			prop.setProperty("isVerifiable", String.valueOf(account.isVerifiable()));
			prop.setProperty("type", account.getType());
			prop.setProperty("enabled", String.valueOf(enabled));
			
			rows[i].setUserData(prop);		
			
			// The name is escaped because column 0 is rendered as HTML; for example, a&b becomes
			// a&amp;b.
			String nameDisplay = htmlText(name);
			
			// For example, a disabled account named db is shown as db, two non-breaking spaces,
			// then a (disabled) span.
			if (!enabled){
				nameDisplay += "&nbsp;&nbsp;<span class=\"ACCOUNT_DISABLED\">(disabled)</span>";
			}
						
			
			if (account.isCloudInstance()) {
				// if cloud instance, add cloud account name
				String cloudAccountId = account.getCloudAccountId();
				String cloudAccountDisplayString = cloudAccountsDisplayString.get(cloudAccountId);
				if (cloudAccountDisplayString == null) {
					Account cloudAccount = adbook.getAccountById(cloudAccountId);
					if (cloudAccount != null) {
						cloudAccountDisplayString = cloudAccount.getAccountName();
						cloudAccountsDisplayString.put(cloudAccountId, cloudAccountDisplayString);
					}
				} 
				
				// For example, a type display X under a cloud account named Main becomes X (Main);
				// a missing or empty cloud name leaves the type as it was.
				if (cloudAccountDisplayString != null && cloudAccountDisplayString.length() > 0) 
					typeDisplay += " (" + cloudAccountDisplayString + ")";
				
			} else if (account instanceof RemoteXplgAccount) { 
				// add remote type
				RemoteXplgAccount remoteXplgAccount = (RemoteXplgAccount) account;				
				typeDisplay += " (" + remoteXplgAccount.getRemoteType() + ")";
			}
			
			data[i][0] = new GridValue(nameDisplay);
			data[i][1] = new GridValue(typeDisplay);
			data[i][2] = new GridValue(description);
		}
	}
	
	/**
	 * Escapes the five HTML-sensitive characters one at a time and copies the rest; a null input
	 * becomes the text null through String.valueOf instead of throwing.
	 */
	private static String htmlText(String value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Removes the account first and only then lets the base model drop the row; any failure,
	 * including a row outside the array, is rethrown as IllegalArgumentException naming the
	 * account when known, and the base removal is skipped.
	 */
	public boolean deleteAction(int row) throws Exception
	{		
		if (accounts == null)
			throw new IllegalArgumentException("No account");
		
		boolean result = false;
		Account account = null;
		try
		{
			account = accounts[row];
			result = removeAccount(account);
		}catch(Exception e)
		{
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete account "+(account == null ? "N/A" : account.getAccountName()+" , "));
		}
		
		// The removeAccount result is replaced here by the base model's result.
		result = super.deleteAction(row);
		
		return result;
		
	}
	
	/**
	 * A null account counts as success without auditing, and the audit entry is written before the
	 * address book removal, so it is recorded even if that removal throws.
	 */
	protected boolean removeAccount(Account account)  throws Exception
	{
		if (account == null)
			return true;
				
		AddressBook adbook = AddressBook.getInstance();
		if (adbook == null)
			throw new Exception("No address book");
		
		String name = "";		
		if (account != null)
			name = account.getAccountName();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove account", "ACCOUNTS",  "remove account "+name);
		
		adbook.removeAccount(account.getId(), getUserContext());

		return true;
	}

	public boolean isAdd()
	{
		return isAdd;
	}

	public void setAdd(boolean isAdd)
	{
		this.isAdd = isAdd;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isVerify()
	{
		return isVerify;
	}

	public void setVerify(boolean isVerify)
	{
		this.isVerify = isVerify;
	}

	/**
	 * Adds an id to includeSet, creating the set on first use; a repeated id is stored once.
	 */
	public void addMonitorId(String monitorId)
	{
		if (includeSet == null) {
			includeSet = new HashSet();
		}
		
		includeSet.add(monitorId);
		
	}
	
	
	public HashSet getIncludeSet() {
		return includeSet;
	}

	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
	
}
