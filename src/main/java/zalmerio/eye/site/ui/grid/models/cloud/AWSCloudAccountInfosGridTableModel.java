/*
 * Builds a grid table model of AWS cloud accounts, one row per account. Its columns hold an HTML
 * account link, the count of connected instances, the log collection policy name and the refresh
 * rate. init sets columns and filters, loads the accounts from the cloud manager for the user
 * unless setCloudAccountInfos supplied them, then builds rows whose user data holds the cloud
 * account id. Values placed into the link markup go through escapeJs and then escapeHtml. Deleting
 * a row writes an audit record and then lets the base class drop the row.
 */
package zalmerio.eye.site.ui.grid.models.cloud;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.cloud.CloudAccountInfo;
import zalmerio.eye.media.cloud.CloudManager;
import zalmerio.eye.media.cloud.CloudManagerHelper;
import zalmerio.eye.media.cloud.CloudQuery;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class AWSCloudAccountInfosGridTableModel extends GridTableModel 
{
    /**
     * Grid rows by index. deleteAction picks the account by row number, so this array must keep
     * the order initData used.
     */
    protected CloudAccountInfo[] cloudAccountInfos;

    /**
     * These keep their defaults, since initSecurity changes nothing.
     */
    protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete = true;
    
    public CloudAccountInfo[] getCloudAccountInfos() {
        return cloudAccountInfos;
    }

    public void setCloudAccountInfos(CloudAccountInfo[] cloudAccountInfos) {
        this.cloudAccountInfos = cloudAccountInfos;
    }
    
    public void setCloudAccountInfos(List cloudAccountInfos) {
        // A null list becomes an empty array, so init then builds an empty grid rather than
        // loading from the cloud manager.
        setCloudAccountInfos( cloudAccountInfos == null ? new CloudAccountInfo[0] : (CloudAccountInfo[])cloudAccountInfos.toArray(new CloudAccountInfo[cloudAccountInfos.size()]) );
    }

    @Override
    public void init()
    {
        // Filters index into the columns, and initData needs both the columns and the accounts,
        // hence this order.
        initSecurity();
        initColumns();
        initFilters();
        initCloudAccountInfos();
        initData();
    }
    
    protected void initSecurity() 
    { 
    }
    
    protected void initColumns() 
    {
        ArrayList list = new ArrayList();
        list.add( GridTableHelper.createGridColumn(1, "Account", 250) );
        list.add( GridTableHelper.createGridColumn(1, "Connected Instances", 200) );
        list.add( GridTableHelper.createGridColumn(1, "Collection Policy", -1) );
        list.add( GridTableHelper.createGridColumn(1, "Refresh Rate", 180) );

        this.setColumns( (GridColumn[])list.toArray(new GridColumn[list.size()]) );
        // Account cells contain anchor markup, so column 0 is marked as HTML.
        this.columns[0].setHTML(true);
    }
    
    protected void initFilters() 
    {
        if ( this.columns != null ) {
            // Filters go on Account and Collection Policy only, by fixed index.
            this.columns[0].setClientColumnFilter("text");
            this.columns[2].setClientColumnFilter("text");
        }
    }
    
    protected void initCloudAccountInfos() {
    	// Accounts set beforehand are not reloaded, and that includes an empty array.
    	if ( this.cloudAccountInfos == null ) {
	    	List cloudAccountInfos = CloudManager.getInstance().getCloudAccountInfos(userContext, "aws");
	        setCloudAccountInfos(cloudAccountInfos);
    	}
    }
    
    protected void initData() 
    {
        if ( cloudAccountInfos == null ) {
            return;
        }
        
        GridValue[][] data = new GridValue[cloudAccountInfos.length][this.columns.length];
        GridRow[] rows = new GridRow[data.length];
        
        LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
        String id; 
        for (int i = 0; i < cloudAccountInfos.length; i++) {
            CloudAccountInfo cloudAccountInfo = cloudAccountInfos[i];
            id = cloudAccountInfo.getId();

            Properties prop = new Properties();
            prop.setProperty("cloudAccountId", cloudAccountInfo.getCloudAccountId());
            rows[i] = new GridRow(id);
            rows[i].setUserData(prop);

            /* account */
            String accountName = cloudAccountInfo.getName();
            
            String cloudAccountId = cloudAccountInfo.getCloudAccountId();
            // The id is passed through escapeJs for the single-quoted script string, then through
            // escapeHtml for the attribute. For example, ab'c becomes ab\'c, then ab\&#39;c, which
            // the browser decodes back to ab\'c inside the script.
            String accountNameText = "<a href=\"javascript:onClickCloudAccount('aws', '" + escapeHtml(escapeJs(cloudAccountId)) + "')\" style=\"padding-right: 15px\">" + escapeHtml(accountName) + "</a>";
            if ( cloudAccountId != null ) {
            	// The edit icon is appended only when the account has a cloud account id and
            	// either there is no user context or the context reports the row id as editable.
            	// It starts hidden through display:none.
            	if ( userContext == null || userContext.isAccountEditable(id) ) {
            		accountNameText += "&nbsp;<a id=\"cloudAccountInfoEditLink_" + id + "\" href=\"javascript:openCloudAccountDetailsDiv('aws', '" + escapeHtml(escapeJs(cloudAccountId)) + "', '" + escapeHtml(escapeJs(accountName)) + "')\" style=\"display:none; vertical-align:middle;\"><img border=\"0\" src=\"" + baseDirectory + "images/cloud/tableRowEdit.png\" /></a>";
            	}
            }
            
            cloudAccountInfo.getSchedOp();
            
            /* cloud instances */
            int numOfInstances = 0;
            
            // The AWS instance IP lookup is called with a query for this account before the
            // address book is read for the account's instance entries.
            CloudQuery cloudQuery = new CloudQuery();
            cloudQuery.setType("aws");
            cloudQuery.setAccount(cloudAccountInfo.getCloudAccount());
            
            CloudManagerHelper.getAWSCloudInstanceIps(cloudQuery);
        	List instanceAccounts = AddressBook.getInstance().getCloudInstanceAccounts(cloudAccountInfo.getCloudAccount().getId());
            
        	// A null list leaves the instance count at 0.
        	if ( instanceAccounts != null ) {
	        	numOfInstances = instanceAccounts.size();
        	}
        	
        	/* log collection policy */
        	String logCollectionPolicyName = "None";
        	// The cell shows None when the account has no policy id or the id resolves to no
        	// policy.
        	String logCollectionPolicyId = cloudAccountInfo.getLogCollectionPolicyId();
        	if ( logCollectionPolicyId != null ) {
        		LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId, userContext);
        		if ( logCollectionPolicy != null ) {
        			logCollectionPolicyName = logCollectionPolicy.getName();
        		}
        	}
        	
        	/* refresh rate */
        	String currentCronExpressionText = "None";
        	// Only a two-element result is used, and its second entry becomes the text. Null or
        	// any other length leaves None.
        	String[] cronExpressionInfo = CloudManagerHelper.getCronExpressionInfo(cloudAccountInfo);
        	if ( cronExpressionInfo != null && cronExpressionInfo.length == 2 ) {
        		currentCronExpressionText = cronExpressionInfo[1];
        	}

        	// Cells go by fixed index in the column order of initColumns.
        	data[i][0] = new GridValue(accountNameText);
        	data[i][1] = new GridValue(String.valueOf(numOfInstances));
        	data[i][2] = new GridValue(logCollectionPolicyName);
        	data[i][3] = new GridValue(currentCronExpressionText);
        }
        
        this.setData( data );   
        this.setRows( rows );
    }

    // Escapes text for use inside HTML markup and attribute values
    private static String escapeHtml(String text) {
        // Replacing "&" first keeps the entities added by later replacements from being escaped
        // again, for example "<" becomes "&lt;", not "&amp;lt;". Null passes through.
        if ( text == null ) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Escapes text for use inside a single-quoted JavaScript string
    private static String escapeJs(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example, a'b becomes a\'b, and a\b becomes a\\b.
        if ( text == null ) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * @throws Exception 
     * @see zalmerio.eye.site.ui.grid.GridTableModel#deleteAction(int)
     */
    @Override
    public boolean deleteAction(int row) throws Exception
    {
        // An out-of-range row fails inside the try, is logged and comes out as
        // IllegalArgumentException naming N/A.
        if ( cloudAccountInfos == null ) {
            throw new IllegalArgumentException("No data for cloud account info");
        }

        boolean result = false;
        CloudAccountInfo cloudAccountInfo = null;
        try {
        	cloudAccountInfo = cloudAccountInfos[row];
            result = removeCloudAccountInfo(cloudAccountInfo);
        } catch (Exception e) {
            log.error("Failed to delete cloud account info " + ( cloudAccountInfo == null? "N/A": cloudAccountInfo.getName() ), e);
            result = false;
            throw new IllegalArgumentException("Failed to delete cloud account info " + ( cloudAccountInfo == null? "N/A": cloudAccountInfo.getName() + " , ") );
        }
        
        // The base class row removal runs only after removeCloudAccountInfo returns, and its
        // result is what the caller gets.
        result = super.deleteAction(row);
        return result; 
    }

    protected boolean removeCloudAccountInfo(CloudAccountInfo cloudAccountInfo) throws Exception {
    	// A null account counts as removed and writes no audit entry.
    	if ( cloudAccountInfo == null ) {
    		return true;
    	}
    	
        String name = "";
        
        if ( cloudAccountInfo != null ) {
            name = cloudAccountInfo.getName();
        }

        // Records the removal under the CLOUD category with the account name, which stays empty
        // when no name is found.
        AuditManager.getInstance().write(
            AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
            "CHANGE", "remove cloud account info", "CLOUD", "remove cloud account info " + name
        );

        return true;
    }
}
