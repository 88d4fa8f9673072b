/*
 * Lists the cloud applications of a GAE account by connecting through the account's media on each
 * request. Overloads taking an id resolve it through the address book first, and the short
 * overloads default includeEmpty to true; every lookup ends in the overload that opens and closes
 * the connection.
 */
package zalmerio.eye.admin.helpers;

import com.zalmerio.cloud.common.CloudApplication;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.gae.GAEMedia;

public class GAEAdminHelper
{
    public static CloudApplication[] getGAEApplications(String accountId)
    {
        return getGAEApplications(accountId, true);
    }
    
    /**
     * Null when the id resolves to no account or to a non-GAE one.
     */
    public static CloudApplication[] getGAEApplications(String accountId, boolean includeEmpty)
    {
        Account account = AddressBook.getInstance().getAccountById(accountId);
        if (account instanceof GAEAccount)
        {
            return getGAEApplications((GAEAccount)account, includeEmpty);
        }
        else
        {
            return null;
        }        
    }
    
    public static CloudApplication[] getGAEApplications(GAEAccount gaeAccount)
    {
        return getGAEApplications(gaeAccount, true);
    }
    
    /**
     * Null when the media is not GAEMedia or connect returns false; close runs in every case,
     * including a failed connect or an exception.
     */
    public static CloudApplication[] getGAEApplications(GAEAccount gaeAccount, boolean includeEmpty)
    {
        Media media = MediaManager.newInstace().getMediaByAccount(gaeAccount);
        if (media instanceof GAEMedia)
        {
            GAEMedia gaeMedia = (GAEMedia)media;
            try
            {
                if (gaeMedia.connect(gaeAccount))
                {
                    return gaeMedia.getCloudApplications(includeEmpty);
                }
            }
            finally
            {
                gaeMedia.close();
            }
        }
        
        return null;
    }
    
    /**
     * Linear search by id over a fresh fetch that includes empty applications; null when nothing
     * matches or the fetch gave null.
     */
    public static CloudApplication getGaeApplication(String accountId, String applicationId)
    {
        CloudApplication[] applications = getGAEApplications(accountId);
        if (applications != null)
        {
            CloudApplication application = null;
            for (int i = 0; i < applications.length; i++)
            {
                application = applications[i];
                if (application.getId().equals(applicationId))
                {
                    return application;
                }
            }            
        }
        
        return null;
    }
}
