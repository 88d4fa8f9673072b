/*
 * Exports a log's data as its raw files: transformAllDataFile asks the browsing manager's linear
 * data source for its files and keeps them in fileList. For SSH multi-file sources, it first
 * rebuilds the manager through an FTP interval-log builder. The builder is configured from the
 * current manager's account, media and log locations, and the files are then read from the rebuilt
 * manager's source. getCurrentStatus reports that builder's job status, and stays null until a
 * rebuild has created a builder.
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

public class PlainTransformer extends DelimitedTextTransformer {

    protected FTPSimpleBuilder builder;

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#setConfiguration(org.w3c.dom.Element)
     */
    @Override
    public void setConfiguration(Element elem) {
        // no need to implement?
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#getConfiguration(org.w3c.dom.Document)
     */
    @Override
    public Element getConfiguration(Document doc) {
        // no need to implement?
        return null;
    }

    @Override
    public void transformAllDataFile() {
        LogBrowsingManager lb = getLogBrowsingManager();
        // With no manager, fileList keeps its previous value.
        if (lb==null) {
            return;
        }
        LinearDataSource lds = lb.getLinearDataBuilder().getLinearDataSource();
        if (lds instanceof SshMediaMultiFilesDataSource) {
            // After updateLbm, the manager and its data source are read again, because a
            // successful rebuild replaces the manager.
            updateLbm();
            lb = getLogBrowsingManager();
            lds = lb.getLinearDataBuilder().getLinearDataSource();
        }
        fileList = lds.getDataAsFiles();
    }

    /**
     * The builder first copies settings from the current manager, then gets the account looked up
     * by id in the address book, the media for that account and the log locations. Both flags are
     * cleared before updateBuilder, whose resulting manager replaces the current one. A
     * ZalmerioBuilderException is logged and leaves the old manager in place.
     */
    protected void updateLbm() {
        LogBrowsingManager lb = getLogBrowsingManager();
        try {
            builder = (zalmerio.eye.admin.builders.FTPSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("FTPintervalLog");
            builder.setLogBrowserManager(lb);
            builder.updateFromLogBrowserManager();
            Account acc = AddressBook.getInstance().getAccountById(SshAdminHelper.getAccount(lb).getId());
            builder.setAccount(acc);
            Media media = MediaManager.newInstance().getMediaByAccount(acc);
            builder.setMedia(media);
            builder.setSourceLocationList(LogAdminHelper.getLogLocations(lb));
            builder.setDuringAdministration(false);
            builder.setWorkOnBackground(false);
            builder.updateBuilder();
            LogBrowsingManager newLbm = builder.getLogBrowserManager();
            this.setLogBrowsingManager(newLbm);
        } catch (ZalmerioBuilderException e) {
            log.error("Failed to update ssh lbm", e);
        }
    }

    @Override
    public String getCurrentStatus() {
        // Null when no rebuild has created a builder or the builder has no job status.
        if (builder==null || builder.getJobStatus()==null)
            return null;
        return builder.getJobStatus().getCurrentStatus();
    }
}
