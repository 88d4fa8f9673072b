/*
 * Provides a file location on HDFS, restricted to HDFS accounts. init and getFile each obtain
 * media for the account from MediaManager on first use, hand it the account and connect it if it
 * is not yet connected. getFile then asks the media's file system for a file built from the
 * request's parent and name. cropFile delegates to HdfsUtil, and finalize closes the media.
 */
package com.zalmerio.logcollection.locations.hdfs;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import java.io.File;
import java.io.IOException;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HdfsUtil;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsFileSystem;

public class HdfsLocationInfo extends FileLocationInfo
{
    private static final long serialVersionUID = 7946684543926017273L;

    public static final String HDFS_TYPE = "HDFS";

    protected HDFSMedia media = null;

    @Override
    public String getType()
    {
        return HdfsLocationInfo.HDFS_TYPE;
    }

    @Override
    public void init()
    {
        super.init();

        HDFSAccount acc = getHdfsAccount();

        if (media == null)
        {
            // The lookup uses the inherited account field, while the media is given the account
            // returned by getHdfsAccount, which is null when that field is not an HDFS account.
            media = (HDFSMedia) MediaManager.newInstance().getMediaByAccount(this.account);
        }

        if (media != null)
        {
            media.setAccount(acc);
            // connect is called only when the media reports it is not connected. When connect
            // fails, the media's own last error message is preferred, and a message naming the
            // account and host is used only when that error is null or empty.
            if (!media.isConnected() && !media.connect())
            {
                String mediaError = media.getLastErrorMessage();
                if ((mediaError != null) && (mediaError.length() > 0))
                {
                    setError(mediaError);
                } else
                    setError("Failed to connect to HDFS account " + this.account.getAccountName() + " on host " + this.account.getHost());
            }
        }
    }

    /**
     * This method is used to retrieve the remote file described by the request.
     *
     * @param request
     *            request holding the remote file parent, name and the writer status
     *
     * @return response from the remote media
     */
    @Override
    public FileLocationResponse getFile(final FileLocationFileRequest request)
    {
        FileLocationResponse response = new FileLocationResponse();

        PacketWriterStatus pwStatus = request.getStatus();

        String parent = request.getParent();
        String fileName = request.getFileName();

        File file = null;

        HDFSAccount acc = getHdfsAccount();

        if (media == null)
        {
            media = (HDFSMedia) MediaManager.newInstance().getMediaByAccount(this.account);
        }
        if (media != null)
        {
            media.setAccount(acc);

            // Because the status check comes last, connect is still attempted when the status is
            // null. In that case a failed connect does not stop the method, and it goes on to the
            // file system. When the status is present, it gets status 2 and a message, and the
            // response is returned without a file.
            if (!media.isConnected() && !media.connect() && pwStatus != null)
            {
                pwStatus.setStatus(2);
                pwStatus.addMessage("Failed to connect to " + media.getAccount().getAccountName());
                return response;
            }

            ZalmerioHdfsFileSystem fs = media.getFs();

            // A null file system leaves file as null, so the response carries a null file. When no
            // media is found at all, setFile is never called.
            if (fs != null)
            {
                file = fs.createHdfsFile(parent, fileName);
            }
            response.setFile(file);
        }
        return response;
    }

    @Override
    public CollectionFileWriter createCollectionFileWriter(File file) throws Exception
    {
        return null;
    }

    @Override
    public void cropFile(File file, long size)
    {
        try
        {
            // An IOException is only logged, so the caller gets no sign that cropping failed.
            HdfsUtil.cropFile(file, size);
        } catch (IOException e)
        {
            log.error("Failed to crop file " + file, e);
        }
    }

    /**
     * Destructor: Disconnects from media. For other documentation refer to java.lang.Object
     */
    @Override
    public void finalize()
    {
        if (media != null)
        {
            media.close();
            // Clearing the field makes a later init or getFile fetch and connect new media instead
            // of reusing the closed one.
            media = null;
        }
    }

    public HDFSAccount getHdfsAccount()
    {
        // Calls super.getAccount, because this class's getAccount calls back into this method.
        Account acc = super.getAccount();
        if (acc instanceof HDFSAccount)
        {
            return (HDFSAccount) acc;
        }
        return null;
    }

    @Override
    public Account getAccount()
    {
        // Callers see null here whenever the stored account is not an HDFSAccount.
        return getHdfsAccount();
    }

    @Override
    public void setAccount(Account account)
    {
        // Any other account type is ignored without error, and the previously stored account is
        // kept.
        if (account instanceof HDFSAccount)
        {
            super.setAccount(account);
        }
    }
}
