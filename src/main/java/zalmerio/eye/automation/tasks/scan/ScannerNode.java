/*
 * Describes one scanner node as configured in XML: a name, an optional Account and the list of
 * ScanDirectory entries to scan. setConfiguration fills these from a ScannerNode element. It
 * builds the account through Configurator and each directory through
 * ScanDirectory.setConfiguration. ScannerNodeRunner later reads the name, the account and the
 * directory list.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ScannerNode
{
    public static final String SCANNER_NODE_TAG = "ScannerNode";

    public static final String SCAN_DIRECTORIES_TAG = "ScanDirectories";

    public static final String NAME_ATT = "name";

    //--- data
    protected String name;

    protected Account account;

    /**
     * Starts empty and is replaced, not merged, when a configuration holds a ScanDirectories
     * element.
     */
    protected List scanDirectories = new LinkedList();

    protected void setConfiguration(Element elem)
    {
        // A missing name attribute sets the name to null.
        setName(XMLUtil.getAttribute(elem, NAME_ATT, null));

        //--- create account
        Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
        // With no Account element, or when Configurator returns null, the account set earlier is
        // kept.
        if(accountElem != null)
        {
            // The same element selects the account class and then configures the instance.
            Account acc = (Account) Configurator.createInstance(accountElem);
            if(acc != null)
            {
                acc.setConfiguration(accountElem);
                this.account = acc;
            }
        }

        //--- scan dirs
        Element scanDirectoriesElem = XMLUtil.getFirstElementByTagName(elem, SCAN_DIRECTORIES_TAG);
        if(scanDirectoriesElem != null)
        {
            List list = XMLUtil.getChildsElementsByTagName(scanDirectoriesElem, "ScanDirectory");
            if(list != null)
            {
                // Directories are built into a new list in document order and swapped in at the
                // end, discarding any added earlier with addScanDirectory.
                List scanDirsList = new LinkedList();

                for(int i = 0; i < list.size(); i++)
                {
                    Element e = (Element) list.get(i);


                    ScanDirectory dir = new ScanDirectory();
                    dir.setConfiguration(e);

                    scanDirsList.add(dir);
                }

                this.scanDirectories = scanDirsList;
            }
        }
    }

    public void addScanDirectory(ScanDirectory scanDir)
    {
        scanDirectories.add(scanDir);
    }

    //--- getters & setters
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Account getAccount()
    {
        return account;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public List getScanDirectories()
    {
        // Returns the live list, so changes made by callers alter this node's directories.
        return scanDirectories;
    }

    public void setScanDirectories(List scanDirectories)
    {
        this.scanDirectories = scanDirectories;
    }
}
