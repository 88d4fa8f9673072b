/*
 * Holds one remote host in the startup setup: its address, the account used to reach it, an OS
 * type string, properties, the StartupApplication entries found on it, a selection flag and a
 * sequential index. StartupViewModel keeps these in a list and finds them by that index. Adding,
 * type search and clearing of the app list lock on the host object. Two comparisons are offered,
 * equals and equalsHost, both matching on credentials of the same account kind.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.telsh.TelnetAccount;

public class NetworkHost
{


    String host = null;

    /**
     * AuthenticationAccount and TelnetAccount are the kinds the comparisons handle; any other kind
     * makes equalsHost return false.
     */
    Account account = null;

    String osType = null;

    Properties properties = null;

    /**
     * Raw list of StartupApplication; the selection and search methods cast each element to that
     * type.
     */
    ArrayList networkApps = new ArrayList();

    boolean isSelected = true;
    
    //index represents sequential order
    int index;
    int numberOfSelectedApps = 0;
    
    String message = null;
    
    public NetworkHost()
    {
        
    }
    
    /**
     * Copies field by field but shares references: the account, the properties and the very same
     * app list are used by both objects, so addApp or clearApps on one changes the other.
     */
    public NetworkHost(NetworkHost networkHost)
    {
        this.host = networkHost.getHost();
        this.account = networkHost.getAccount();
        this.osType = networkHost.getOsType();
        this.properties = networkHost.getProperties();
        this.networkApps = networkHost.getNetworkApps();
        this.isSelected = networkHost.isSelected();
        this.index = networkHost.getIndex();
        this.numberOfSelectedApps = networkHost.getNumberOfSelectedApps();
        this.message = networkHost.getMessage();
    }
    
    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public Account getAccount()
    {
        return account;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public String getOsType()
    {
        return osType;
    }

    public void setOsType(String osType)
    {
        this.osType = osType;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public void setProperties(Properties props)
    {
        this.properties = props;
    }

    public ArrayList getNetworkApps()
    {
        return networkApps;
    }

    public void setNetworkApps(ArrayList networkApps)
    {
        this.networkApps = networkApps;
    }
    
    public ArrayList getSelectedNetworkApps()
    {
        // Builds a new list on each call keeping the original order; unselected apps are skipped,
        // and later changes to the result do not touch the host's list.
        ArrayList selectedNetworkApps = new ArrayList();
        for(int i=0; i < networkApps.size(); i++) 
        {
            if(((StartupApplication)networkApps.get(i)).isSelected())
                selectedNetworkApps.add(networkApps.get(i));
        }
        return selectedNetworkApps;
    }
    
    public synchronized void addApp(StartupApplication app)
    {
        this.networkApps.add(app);
    }
    
    /**
     * Returns the first app whose type equals the argument, or null when none qualifies. Example:
     * with apps [A (type "x", executable), B (type "x", not executable)], asking for "x" with true
     * returns B, and with false returns A.
     */
    public synchronized StartupApplication getAppByType(String type, boolean onlyNonExecutableApps) {
        StartupApplication startupApplication = null;
        for (int i = 0; i < networkApps.size(); i++) {
            startupApplication = (StartupApplication)networkApps.get(i);
            // when only non-executable apps are wanted, executable ones of the same type are skipped
            if(startupApplication.getType().equals(type) &&
               (!startupApplication.isCanBeExecuted() || !onlyNonExecutableApps))
                 break;
            // Reset so that ending the loop without a break returns null rather than the last app
            // inspected.
            startupApplication = null;
        }
        return startupApplication;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getNumberOfSelectedApps() {
        return numberOfSelectedApps;
    }

    public void setNumberOfSelectedApps(int numberOfSelectedApps) {
        this.numberOfSelectedApps = numberOfSelectedApps;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public synchronized void clearApps() {
        this.networkApps.clear();
    }
    
    /**
     * Account kinds must agree. An AuthenticationAccount match compares host, user and password,
     * while a TelnetAccount match compares net address, user name and password but not the host
     * field. A null argument or a null account on the other side gives false.
     */
    public boolean equalsHost(NetworkHost networkHost)
    {
        if(networkHost == null || networkHost.getAccount() == null)
            return false;
        else if((this.account instanceof AuthenticationAccount) && !(networkHost.getAccount() instanceof AuthenticationAccount) ||
              (this.account instanceof TelnetAccount) && !(networkHost.getAccount() instanceof TelnetAccount))
            return false;
        else if(networkHost.getAccount() instanceof AuthenticationAccount)
        {
            AuthenticationAccount hostAccount = (AuthenticationAccount)networkHost.getAccount();
            return (this.getHost().equals(networkHost.getHost()) &&
                    ((AuthenticationAccount)this.account).getUser().equals(hostAccount.getUser()) &&
                    ((AuthenticationAccount)this.account).getPassword().equals(hostAccount.getPassword()));
                    
        }
        else if(networkHost.getAccount() instanceof TelnetAccount)
        {
            TelnetAccount hostAccount = (TelnetAccount)networkHost.getAccount();
            return (((TelnetAccount)this.account).getNetAddress().equals(hostAccount.getNetAddress()) &&
                ((TelnetAccount)this.account).getUserName().equals(hostAccount.getUserName()) &&
                ((TelnetAccount)this.account).getPassword().equals(hostAccount.getPassword()));
        }
        else
            return false;
        
    }
    
    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        
        if(!(obj instanceof NetworkHost))
            return false;
            
        NetworkHost networkHost = (NetworkHost)obj;
        
        // The host strings must match before any credentials are compared.
        if(!this.getHost().equals(networkHost.getHost()))
            return false;
        if(this.account == null)
            return false;
        else {
            try
            {
                // The other host's account is cast to this account's kind; if it is another kind
                // or null, the cast or call throws and the catch below turns that into false.
                if(account instanceof AuthenticationAccount)
                    return (((AuthenticationAccount)this.account).getUser().equals(((AuthenticationAccount)networkHost.getAccount()).getUser()) &&
                            ((AuthenticationAccount)this.account).getPassword().equals(((AuthenticationAccount)networkHost.getAccount()).getPassword()));
                else
                    return (((TelnetAccount)this.account).getUserName().equals(((TelnetAccount)networkHost.getAccount()).getUserName()) &&
                        ((TelnetAccount)this.account).getPassword().equals(((TelnetAccount)networkHost.getAccount()).getPassword()));
            }catch(Exception e){
                return false;
            }
        }              
    }
    
    /**
     * Compares the app's wizard id, not its type, with appType, and requires an exact path match;
     * the first hit ends the search.
     */
    public boolean isAppExists(String appType, String path)
    {
        boolean appExists = false;
        StartupApplication startupApplication = null;
        for (int i = 0; i < networkApps.size(); i++) {
            startupApplication = (StartupApplication)networkApps.get(i);
            if (startupApplication.getWizardId().equals(appType)) {
                if (startupApplication.getPath().equals(path)) {
                    appExists = true;
                    break;
                }
            }
        }
        return appExists;
        
    }
    
    /**
     * A null or empty supported-OS value means every host qualifies. Otherwise this host's OS type
     * is lowercased before comparison but the wizard value is not, so OS "Linux" matches "linux"
     * but not "Linux".
     */
    public boolean isWizardSupportedByHost(WizardInfo wizardInfo)
    {
        boolean wizardSupportedByHost = true;
        if (wizardInfo.getSupportedOS() != null &&
            !wizardInfo.getSupportedOS().equals("")) {
            if (!this.getOsType().toLowerCase().equals(wizardInfo.getSupportedOS()))
                wizardSupportedByHost = false;
        }
        return wizardSupportedByHost;
    }
}
