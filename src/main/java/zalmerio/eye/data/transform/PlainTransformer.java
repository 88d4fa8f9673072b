/*
 * Collects the current log's data as a list of files for plain-text export. If the data source
 * reaches several files over ssh, the log manager is first rebuilt through an interval-log
 * builder. That builder is kept so that its job status can be reported.
 */
package zalmerio.eye.data.transform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.FTPSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;

public class PlainTransformer extends DelimitedTextTransformer 
{
    public PlainTransformer() 
    {
        super();
    }
    
    //=============================
    // impl of TextTransformer
    //=============================

    public void setConfiguration(Element elem)
    {
    }
    
    public Element getConfiguration(Document doc)
    {
        return(null);
    }
    
    
    public void transformAllDataFile() 
    {
        LogBrowsingManager lb = this.getLogBrowsingManager();
        // Without a manager, fileList is left as it was.
        if (lb == null)
            return;
        
        LinearDataSource lds =lb.getLinearDataBuilder().getLinearDataSource();
        
        if (lds instanceof SshMediaMultiFilesDataSource) //ssh
        { // need to update the lbm
            updateLbm();
            // The rebuilt manager replaces the current one, so both lb and lds are fetched again.
            // If the rebuild failed, they are read again from the unchanged manager.
            lb = this.getLogBrowsingManager();
            lds = lb.getLinearDataBuilder().getLinearDataSource();
        }
        
        this.fileList = lds.getDataAsFiles();
    }
    
    /**
     * Null until updateLbm runs; getCurrentStatus reads it.
     */
    protected FTPSimpleBuilder builder;
    protected void updateLbm()
    {
        LogBrowsingManager lb = this.getLogBrowsingManager();
        try
        {
            // The builder is primed from the current manager. It is then given the account looked
            // up by the ssh account id, that account's media and the log locations, before
            // updateBuilder produces a new manager.
            builder = (FTPSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("FTPintervalLog");
            builder.setLogBrowserManager(lb);
            builder.updateFromLogBrowserManager();
            Account acc = AddressBook.getInstance().getAccountById(SshAdminHelper.getAccount(lb).getId());
            builder.setAccount(acc);
            Media media = MediaManager.newInstace().getMediaByAccount(acc);
            builder.setMedia(media);
            builder.setSourceLocationList(LogAdminHelper.getLogLocations(lb));
            builder.setDuringAdministration(false);
            // Running in the foreground means the new manager is ready when updateBuilder returns.
            builder.setWorkOnBackground(false);
            builder.updateBuilder();
            
            LogBrowsingManager newLbm = builder.getLogBrowserManager();
            setLogBrowsingManager(newLbm);
        }
        catch (ZalmerioBuilderException e)
        {
            // On failure, the old manager stays in place.
            log.error("Failed to update ssh lbm", e);
        }
    }
    
    @Override
    public String getCurrentStatus()
    {
        // Returns null while no builder exists or while the builder reports no job status.
        if(this.builder != null && this.builder.getJobStatus() != null)
        {
            return this.builder.getJobStatus().getCurrentStatus();
        }
        return null;
    }
}
