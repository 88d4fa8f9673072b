/*
 * Finds the reader, writer and location of a collection unit, reads and writes its per-adapter
 * writers.meta properties, and answers capacity and policy-grouping questions for log collection.
 * Most unit lookups start from the first adapter of the unit's handler and, when that adapter is a
 * ReaderAdapter, its first writer. Meta files live in a cuId/caId directory under the local infos
 * base or a location's path. For a TelnetAccount location the file passes through a local
 * temporary copy that is exchanged over SSH and deleted afterwards. Capacity checks consult system
 * health first and storage status second. All methods are static, and the only class state is the
 * set of non-collectable log types filled when the class loads.
 */
package com.zalmerio.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoConstraints;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class LogCollectionHelper
{
    protected static final Logger log = Logger.getLogger( LogCollectionHelper.class );
    public static final String COLLECTION_DELETION_FILE_NAME = ".del";
    public static final String COLLECTION_COMPLETION_FILE_NAME = "collectionComplete";
    public static final String IN_PROCESS_FILE_NAME = "collecting";
    public static final String FILE_NAMES_MAPPING_FILE_NAME = "fileNamesMapping.xml";
    public static final String LOCK_FILE_NAME = "collect.lck"; 
    
    /**
     * Filled once in the static block below and not changed anywhere in this class; being a set,
     * duplicate configured entries collapse to one.
     */
    protected static HashSet<String> nonCollectableLogTypes = new HashSet<String>();
    static
    {
        // The default is null, so an absent property and an empty one both take the built-in
        // fallback branch.
        String nonCollectableLogTypesList = Configuration.getInstance().getPropertiesManager().getProperty( "data.store.collection.nonCollectableLogTypes" , null );
        if( nonCollectableLogTypesList == null || nonCollectableLogTypesList.length() == 0 )
        {
            // Exactly these two types are used when nothing is configured.
            nonCollectableLogTypes.add( "MergeLog" );
            nonCollectableLogTypes.add( "PROXY_LOG_TYPE" );
        }
        else
        {
            // Entries are split on commas only and stored as they are, without trimming, so "A, B"
            // stores "A" and " B" with its leading space.
            String[] logTypes = nonCollectableLogTypesList.split( "," );
            for( int i=0; i<logTypes.length; i++ )
            {
                nonCollectableLogTypes.add( logTypes[i] );
            }
        }
    }

    /**
     * Returns the configured base path unchanged; the overloads below build per-unit and
     * per-adapter directories on top of it.
     */
    public static String getCollectionInfosDirectory()
    {
        return Configuration.LOG_COLLECTION_INFOS_DIR;
    }

    public static String getCollectionInfosDirectory( String id )
    {
        return getCollectionInfosDirectory( null, id );
    }

    /**
     * With a parentId, that id is appended to the base string with no separator added, so the base
     * must end in one; base "/infos/", parentId "cu1" and id "ca1" give "/infos/cu1/ca1". Without
     * a parentId, id becomes a child of the base through File. With both null, File's two-argument
     * constructor throws NullPointerException.
     */
    public static String getCollectionInfosDirectory( String parentId, String id )
    {
        if( parentId != null )
        {
            if( id != null )
            {
                return new File( getCollectionInfosDirectory() + parentId, id ).getAbsolutePath();
            }
            else
            {
                return new File( getCollectionInfosDirectory() + parentId ).getAbsolutePath();
            }
        }
        else
        {
            return new File( getCollectionInfosDirectory(), id ).getAbsolutePath();
        }
    }

    /**
     * Only the first adapter counts. A null unit, a null handler or an empty adapter array gives
     * null. The reader, writer, run-check and capacity lookups below build on this method.
     */
    public static CollectionAdapter getAdapterFromCollectionUnit( CollectionUnit cu )
    {
        if( cu != null )
        {
            CollectionHandler ch = cu.getCollectionHandler();
            if( ch != null )
            {
                CollectionAdapter[] adapters = ch.getAdapters();
                if( adapters != null && adapters.length > 0 )
                {
                    return adapters[0];
                }
            }
        }
        return null;
    }

    /**
     * Returns a location only when the first adapter is a ReaderAdapter; adapters of any other
     * type give null.
     */
    public static LocationInfo getLocationInfoFromCollectionUnit( CollectionUnit cu )
    {
        CollectionAdapter ca = getAdapterFromCollectionUnit( cu );
        if( ca != null && ca instanceof ReaderAdapter )
        {
            ReaderAdapter ra = (ReaderAdapter)ca;
            return ra.getLocationInfo();
        }
        return null;
    }

    /**
     * Gives the destination location held by the first file writer, as opposed to the reader's
     * source location above.
     */
    public static LocationInfo getWritersLocationInfoFromCollectionUnit( CollectionUnit cu )
    {
        FilePacketWriter pw = getFilePacketWriterFromCollectionUnit( cu );
        if( pw != null )
        {
            return pw.getLocationInfo();
        }
        return null;
    }

    /**
     * Looks the unit up in the global units manager; an unknown id gives null.
     */
    public static FilePacketWriter getFilePacketWriterFromCollectionUnitId( String cuId )
    {
        CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
        CollectionUnit cu = cuMgr.getCollectionUnit( cuId );
        if( cu != null )
        {
            return getFilePacketWriterFromCollectionUnit( cu );
        }
        return null;
    }

    /**
     * Only the first writer is examined, so the result is null when that writer is not a
     * FilePacketWriter, even if a later writer is one.
     */
    public static FilePacketWriter getFilePacketWriterFromCollectionUnit( CollectionUnit cu )
    {
        CollectionAdapter ca = getAdapterFromCollectionUnit( cu );
        if( ca != null && ca instanceof ReaderAdapter )
        {
            ReaderAdapter ra = (ReaderAdapter)ca;
            List writers = ra.getWriters();
            if( writers != null && writers.size() > 0 )
            {
                PacketWriter pw = (PacketWriter)writers.get(0);
                if( pw != null && pw instanceof FilePacketWriter )
                {
                    return (FilePacketWriter)pw;
                }
            }
        }
        return null;
    }

    /**
     * Follows the same path as the method above but returns the first writer of any type, so it
     * can be non-null where getFilePacketWriterFromCollectionUnit returns null.
     */
    public static PacketWriter getPacketWriterFromCollectionUnit( CollectionUnit cu )
    {
        CollectionAdapter ca = getAdapterFromCollectionUnit( cu );
        if( ca != null && ca instanceof ReaderAdapter )
        {
            ReaderAdapter ra = (ReaderAdapter)ca;
            List writers = ra.getWriters();
            if( writers != null && writers.size() > 0 )
            {
                return (PacketWriter)writers.get(0);
            }
        }
        return null;
    }
    
    /**
     * Returns the writers.meta properties for a unit and adapter pair. It returns null when the
     * file is absent or unreadable, so callers can tell missing meta from empty meta. A null info
     * reads from the local infos directory. A non-Telnet info reads the file in place under the
     * location's path.
     */
    public static Properties getWritersMeta( FileLocationInfo info, String cuId, String caId )
    {
        Properties prop = new Properties();
        FileInputStream in = null;
        File writersMetaFile = null;
        Account acc = null;
        boolean useTempFile = false;
        if( info != null )
        {
            acc = info.getAccount();
            if( acc instanceof TelnetAccount )
            {
                // remote location: fetch the meta file into the local infos directory first
                writersMetaFile = getWritersMetaFile( null, cuId, caId );
                // If the location has no path, dir stays null and is passed on as the remote
                // directory.
                String dir = info.getPath(); 
                if( dir != null )
                {
                    dir = dir + "/" + cuId + "/" + caId;
                }
                // The local file's name, writers.meta, doubles as the remote file name.
                getTempWritersMetaFileOverSsh( writersMetaFile.getName(), (TelnetAccount)acc, dir, writersMetaFile );
                // Marks the local copy as temporary, so the finally block deletes it on every exit
                // from the try, including the missing-file return.
                useTempFile = true;
            }
        }
        // Reached for a null info and for accounts that are not TelnetAccount.
        if( writersMetaFile == null )
        {
            writersMetaFile = getWritersMetaFile( info, cuId, caId );
        }
        try
        {
            // A missing file gives null rather than empty Properties.
            if( !writersMetaFile.exists() )
            {
                return null;
            }
            in = new FileInputStream( writersMetaFile );
            prop.load( in );
        }
        catch( Exception e )
        {
            log.error( "failed to read writers meta data file " + writersMetaFile.getName(), e );
            return null;
        }
        finally
        {
            // Close errors are ignored; by this point the properties are either loaded or the
            // method is already returning null.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( Exception e )
                {
                }
            }
            if( useTempFile )
            {
                try
                {
                    FileUtil.deleteFile( writersMetaFile );
                }
                catch( Exception e ) 
                {
                    log.error( "Failed to delete temp writers meta file " + writersMetaFile, e );  
                }
            }
        }
        return prop;
    }

    /**
     * The default is <infos>/<cuId>/<caId>/writers.meta. A non-null info replaces the infos base
     * with its own path: "/data", cu1 and ca1 give /data/cu1/ca1/writers.meta. If that path is
     * null, dir becomes null and File treats writers.meta as a path relative to the working
     * directory.
     */
    protected static File getWritersMetaFile( FileLocationInfo info, String cuId, String caId )
    {
        String dir = getCollectionInfosDirectory( cuId, caId );
        if( info != null )
        {
            dir = info.getPath(); 
            if( dir != null )
            {
                dir = new File( dir + "/" + cuId, caId ).getAbsolutePath();
            }
        }
        return new File( dir, "writers.meta" );
    }

    /**
     * Connects the account's SSH media and calls putFileAtLocation with the remote directory, the
     * file name and the local target. The session is closed in finally, and exceptions from
     * connect or the transfer reach the caller.
     */
    protected static void getTempWritersMetaFileOverSsh( String fileName, TelnetAccount acc, String sshFilePath, File targetFile )
    {
        TelShManager sshMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount( acc );
        sshMedia.setAccount( acc );
        try
        {
            sshMedia.connect();
            sshMedia.putFileAtLocation( sshFilePath, fileName, targetFile );
        }
        finally
        {
            sshMedia.close();
        }
    }
    
    /**
     * Public entry point that does nothing for null properties.
     */
    public static void saveWriterMetaDatasDigest( Properties prop, FileLocationInfo info, 
            String cuId, String caId )
    {
        if( prop != null )
        {
            saveWritersMeta( prop, info, cuId, caId );
        }
    }

    /**
     * Writes properties to the same place getWritersMeta reads them from. For a TelnetAccount
     * location it writes a local temporary copy, sends it to info path/cuId/caId over SSH and then
     * deletes the copy. Every other case writes directly to the resolved file. Failures are logged
     * and not thrown, so callers get no signal when a save fails.
     */
    protected static void saveWritersMeta( Properties prop, FileLocationInfo info,
            String cuId, String caId )
    {
        File writersMetaFile = null;
        Account acc = null;
        boolean copyOverSsh = false;
        if( info != null )
        {
            acc = info.getAccount();
            if( acc instanceof TelnetAccount )
            {
                writersMetaFile = getWritersMetaFile( null, cuId, caId );
                copyOverSsh = true;
            }
        }
        if( writersMetaFile == null )
        {
            writersMetaFile = getWritersMetaFile( info, cuId, caId );
        }
        // The unit and adapter directory is created on the first save. If it is absent and cannot
        // be made, nothing is written or sent.
        File parent = writersMetaFile.getParentFile();
        if( !parent.exists() && !parent.mkdirs() )
        {
            log.error( "Failed to save writers meta file - could not create parent directory " + parent );
            return;
        }
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream( writersMetaFile );
            // Properties.store writes the given comment and a timestamp comment before the escaped
            // key=value lines.
            prop.store( out, "writersMetaFile" );
        }
        catch( Exception e ) 
        {
            log.error( "Failed to save writers meta file", e );
        }
        finally
        {
            if( out != null )
            {
                try
                {
                    out.close();
                }
                catch( IOException e ) {}
            }
        }
        // The push runs only after the output stream is closed, so the file sent is fully written;
        // the local temporary copy is then removed.
        if( copyOverSsh && acc instanceof TelnetAccount && info != null )
        {
            String sshPath = info.getPath() + "/" + cuId + "/" + caId;
            saveWritersMetaOverSsh( writersMetaFile, (TelnetAccount)acc, sshPath );
            try
            {
                FileUtil.deleteFile( writersMetaFile );                
            }
            catch( Exception e ) 
            {
                log.error( "Failed to delete temp writers meta file " + writersMetaFile, e );  
            }
        }
    }

    /**
     * Connects, and only when connected checks that sshFilePath exists, with write-permission
     * checking requested. It creates the directory with mkDirs when it is missing, then sends the
     * file into it. Exceptions inside are logged without rethrow, and the session is closed at the
     * end whether or not it connected.
     */
    public static void saveWritersMetaOverSsh( File f, TelnetAccount acc, String sshFilePath )
    {
        TelShManager sshMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount( acc );
        sshMedia.setAccount( acc );
        sshMedia.connect();
        if( sshMedia.isConnected() )
        {
            try
            {
                SSHFilePermissionsRequest existsRequest = 
                    new SSHFilePermissionsRequest( sshFilePath );
                existsRequest.setCheckWritePermissions( true ); 
                SSHFilePermissionsResult existsResult = 
                    sshMedia.checkDirectoryPermissions( existsRequest );
                // A null result counts as a missing directory, so mkDirs is attempted.
                if( existsResult == null || !existsResult.exists() )
                {
                    SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs( sshFilePath );
                    if( mkdirsResult == null || mkdirsResult.isError() )
                    {
                        // The failure is logged only when the result carries a message. The send
                        // below is attempted in either case.
                        if( mkdirsResult != null && mkdirsResult.getMessage() != null )
                        {
                            log.error( "Failed to save writers meta file to " 
                                + sshFilePath + " on " + acc.getHost() );                        
                        }
                    }
                }
                // Sends with the account held by the media object, which was set from acc above.
                sshMedia.send( sshMedia.getAccount(), f, sshFilePath );
            }
            catch( Exception e ) 
            { 
                log.error( "Failed to save writers meta file to " 
                    + sshFilePath + " on " + acc.getHost() );                        
            }
        }
        sshMedia.close();
    }
    
    /**
     * Reads the meta from one location and saves it to the other. Nothing is written when the
     * source has no readable meta, and the source file is not deleted here.
     */
    public static void moveWritersMetaData( FileLocationInfo fromLocation, 
            FileLocationInfo toLocation, String cuId, String caId )
    {
        Properties writersMeta = getWritersMeta( fromLocation, cuId, caId );
        if( writersMeta != null )
        {
            saveWritersMeta( writersMeta, toLocation, cuId, caId );
        }
    }

    /**
     * A unit with no adapter is allowed to run, because packetWriterCanRun returns true for null.
     */
    public static boolean collectionUnitCanRun( CollectionUnit cu )
    {
        CollectionAdapter ca = getAdapterFromCollectionUnit( cu );
        return packetWriterCanRun( ca );
    }

    /**
     * Defaults to true; only an adapter that has a policy is checked against that policy's storage
     * capacity.
     */
    public static boolean packetWriterCanRun( CollectionAdapter ca )
    {
        if( ca != null )
        {
            LogCollectionPolicy logCollectionPolicy = ca.getLogCollectionPolicy();
            if( logCollectionPolicy != null )
            {
                return storageCapacityOk( logCollectionPolicy.getId() );
            }
            return true;
        }
        return true;
    }

    /**
     * When system health reports collection as OK, returns true without looking at the policy.
     * Otherwise it looks up health data under the key sequence monitor_diskspace, collections,
     * collection_policy_<id>; id p1 gives collection_policy_p1. Running is allowed unless that
     * entry failed. With no entry it falls back to the policy's storage status.
     */
    public static boolean storageCapacityOk( String logCollectionPolicyId )
    {
        LogCollectionSystemManager logCollectionSystemMgr = LogCollectionManager.getInstance().getSystemMgr();
        if( !ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK() )
        {
            String policyId = logCollectionPolicyId;
            String[] keys = new String[]{ "monitor_diskspace",
                                        "collections", 
                                        "collection_policy_" + policyId };
            SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys( keys );
            if( data != null )
            {
                return !data.isStatusFail();
            }
            else
            {
                // fall back to the storage status; 2 means the storage is full
                int storageStatus = logCollectionSystemMgr.getStorageStatus( logCollectionPolicyId );
                // Any other status value allows collection.
                if( storageStatus == 2 )
                {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Resolves the policy by id and delegates; a null policy yields {0, 0}.
     */
    public static long[] getLogCollectionPolicyCapacity( 
        String logCollectionPolicyId, boolean skipSizeCheckWhenNotLimited )
    {
        LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy( logCollectionPolicyId );
        return getLogCollectionPolicyCapacity( policy, skipSizeCheckWhenNotLimited );
    }
    
    // returns { current size, max size } in bytes
    public static long[] getLogCollectionPolicyCapacity( LogCollectionPolicy policy, 
        boolean skipSizeCheckWhenNotLimited )
    {
        long current = 0;
        // The limit stays 0 when the policy has no default location or no constraints.
        long total = 0;
        if( policy != null )
        {
            FileLocationInfo fli = policy.getDefaultFileLocationInfo();
            if( fli != null )
            {
                LocationInfoConstraints constraints = fli.getConstraints();
                if( constraints != null )
                {
                    total = constraints.getMaxSizeInBytes();
                }
            }
            // When skipSizeCheckWhenNotLimited is true and the limit is 0 or less, directory sizes
            // are not summed and the result is {0, total}.
            if( !skipSizeCheckWhenNotLimited || total > 0 )
            {
                // A null user context is passed, so the log list is not narrowed to a user.
                List<String> lbmIds = 
                    getLbmsByLogCollectionPolicy( policy.getId(), null );
                // Sums the base-directory size of every log in the policy, skipping logs without a
                // directory and any size that is not positive; sizes 100, -1 and 50 give a current
                // size of 150.
                if( lbmIds != null && lbmIds.size() > 0 )
                {
                    for( int i=0; i<lbmIds.size(); i++ )
                    {
                        String lbmId = lbmIds.get( i );
                        File logBaseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory( lbmId );
                        if( logBaseDirectory != null )
                        {
                            long size = FileUtil.getFileSize( logBaseDirectory );
                            if( size > 0 )
                            {
                                current += size;
                            }
                        }
                    }
                }
            }
        }
        return new long[]{ current, total };
    }
    
    /**
     * Measures the unit's output directory. The first file writer's location path is resolved for
     * this unit and adapter id through FileLocationInfo.getActualPath, the location is asked for
     * that file, and its size is read through the ZalmeRio file-system wrapper. Returns 0 for a
     * null unit, no file writer, no location, no adapter or a null file.
     */
    public static long getCollectionUnitCapacity( CollectionUnit cu )
    {
        if( cu == null )
        {
            return 0;
        }
        long current = 0;
        FilePacketWriter fpw = LogCollectionHelper.getFilePacketWriterFromCollectionUnit( cu );
        if( fpw != null )
        {
            FileLocationInfo fli = fpw.getFileLocationInfo();            
            if( fli != null )
            {
                CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit( cu );
                if( ca != null )
                {
                    String path = fli.getPath();
                    path = FileLocationInfo.getActualPath( cu.getId(), ca.getId(), path );
                    FileLocationFileRequest request = new FileLocationFileRequest( null, path );
                    FileLocationResponse response = fli.getFile( request );
                    File dir = response.getFile();
                    if( dir != null )
                    {
                        dir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile( dir );
                        current = FileUtil.getFileSize( dir );
                    }
                }
            }
        }
        return current;
    }
    
    /**
     * Returns the log id of the first adapter that reads from an ZalmeRio log, or null. cu must not
     * be null.
     */
    public static String getSourceLog( CollectionUnit cu )
    {
        CollectionAdapter[] adapters = cu.getCollectionHandler() == null ? null : cu.getCollectionHandler().getAdapters();
        if( adapters != null && adapters.length > 0 )
        {
            // Unlike the lookups above, this scans every adapter and returns the first match;
            // adapters with other location types are skipped.
            for( int i=0; i<adapters.length; i++ )
            {
                LocationInfo info = adapters[i].getLocationInfo();                                    
                if( info instanceof ZalmerioLogLocationInfo )
                {
                    return ((ZalmerioLogLocationInfo)info).getLbmId(); 
                }
            }
        }
        return null;
    }
    
    /**
     * Runs the same scan as getSourceLog but returns the filter id of the first
     * ZalmerioLogLocationInfo; cu must be non-null here too.
     */
    public static String getSourceLogFilter( CollectionUnit cu )
    {
        CollectionAdapter[] adapters = cu.getCollectionHandler() == null ? null : cu.getCollectionHandler().getAdapters();
        if( adapters != null && adapters.length > 0 )
        {
            for( int i=0; i<adapters.length; i++ )
            {
                LocationInfo info = adapters[i].getLocationInfo();                                    
                if( info instanceof ZalmerioLogLocationInfo )
                {
                    return ((ZalmerioLogLocationInfo)info).getLbmFilterId(); 
                }
            }
        }
        return null;
    }
    
    /**
     * Excludes listeners by passing includeListener as false.
     */
    public static List<String> getLbmsByLogCollectionPolicy( String logCollectionPolicyId, UserContext userContext )
    {
        return getLbmsByLogCollectionPolicy( logCollectionPolicyId, userContext, false );
    }

    /**
     * Keeps the log browser ids visible to the user context whose log allows collection and whose
     * policy id equals the given one. Returns null, not an empty list, when fetching the ids
     * throws, and an empty list when none match. A null policy id matches nothing, since it is
     * only ever the argument of equals.
     */
    public static List<String> getLbmsByLogCollectionPolicy( 
        String logCollectionPolicyId, UserContext userContext, boolean includeListener )
    {
        Set lbmIds = null;
        try
        {
            lbmIds = SiteManagment.getInstance().getAllLogBrowsersIdsSet( userContext, false );
        }
        catch( Exception e )
        {
            log.error( "Failed to get all log browser ids", e );
            return null;
        }
        List<String> result = new ArrayList<String>();
        if( lbmIds != null && lbmIds.size() > 0 )
        {
            String lbmId = null;
            LogInfo logInfo = null;
            LogsManager logsMgr = LogsManager.getInstance();
            for( Iterator it=lbmIds.iterator(); it.hasNext(); )
            {
                lbmId = (String)it.next();
                // Blank ids are skipped before any log lookup.
                if( lbmId == null || lbmId.length() == 0 )
                {
                    continue;
                }
                logInfo = logsMgr.getLogInfo( lbmId );
                // Logs with no info, or not allowed for collection under the listener flag, are
                // left out.
                if( logInfo == null 
                    || !LogDataStoreHelper.isCollectionAllowed( logInfo, includeListener ) )
                {
                    continue;
                }
                String lbmLogCollectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;
                if( lbmLogCollectionPolicyId != null && lbmLogCollectionPolicyId.equals( logCollectionPolicyId ) )
                {
                    result.add( lbmId );
                }
            }
        }
        return result;
    }
        
    /**
     * Groups every log browser member by collection policy id, mapping each policy to its log ids
     * in member order. Unlike the method above, it takes no user context and skips the
     * isCollectionAllowed check. If fetching members fails, the error is logged and an empty map
     * is returned. Logs without info or without a policy id are omitted.
     */
    public static HashMap<String, List<String>> getLbmsByLogCollectionPolicies()
    {
        HashMap<String, List<String>> result = new HashMap<String, List<String>>();
        SiteManagment mgmt = SiteManagment.getInstance();
        ModuleMember[] members = null;
        try
        {
            members = mgmt.getAllLogBrowsersIds();
        }
        catch( Exception e ) 
        {
            log.error( "Failed to get all logs members", e );
        }
        if( members != null )
        {
            LogsManager logsMgr = LogsManager.getInstance();
            String lbmId = null;
            LogInfo logInfo = null;
            String collectionPolicyId = null;
            for( int i=0; i<members.length; i++ )
            {
                lbmId = members[i].getId();
                logInfo = logsMgr.getLogInfo( lbmId );
                collectionPolicyId = logInfo != null ? logInfo.getLogCollectionPolicyId() : null;
                if( collectionPolicyId != null )
                {
                    // The list for a policy is created the first time that policy appears; members
                    // a(p1), b(p2) and c(p1) give {p1: [a, c], p2: [b]}.
                    List<String> logs = result.get( collectionPolicyId );
                    if( logs == null )
                    {
                        logs = new ArrayList<String>();
                        result.put( collectionPolicyId, logs );
                    }
                    logs.add( lbmId );
                }
            }
        }
        return result;
    }        
}
