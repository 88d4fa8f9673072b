/*
 * Resolves an SSH configuration for a session by layering XML files stored under
 * SSH_CONFIGURATION_PATH. The layers are the default ssh.xml, then ssh.user.xml, then per-OS,
 * per-host and per-user files, each merged over the result so far so that later layers win. Parsed
 * files are cached in three maps that share one key per type and id, holding the object, its file
 * modification time and its source path. An entry is reread when its file is newer or, for users,
 * when the query now resolves to a different file. Callers usually build a query with
 * buildSshConfigurationQuery, pass it to getSshConfiguration, and get back clones of cached
 * entries.
 */
package zalmerio.eye.media.telsh.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.XMLUtil;

public class SshConfigurationManager {
    static Logger log = Logger.getLogger(SshConfigurationManager.class);

    /**
     * Type codes pick both the cache key prefix and the directory layout; the default type uses
     * the bare id as key and reads straight from the root directory.
     */
    private final int DEFAULT_SSH_CONFIGURATION_TYPE = 0;
    private final int OS_SSH_CONFIGURATION_TYPE = 1;
    private final int HOST_SSH_CONFIGURATION_TYPE = 2;
    private final int USER_SSH_CONFIGURATION_TYPE = 3;
    private final String DEFAULT_SSH_CONFIGURATION_ID = "default";
    private final String SSH_CONFIGURATION_FILE_NAME = "ssh.xml";
    private final String DEFAULT_USER_SSH_CONFIGURATION_ID = "defaultUser";
    private final String SSH_USER_CONFIGURATION_FILE_NAME = "ssh.user.xml";
    public final static String SSH_CONFIGURATION_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/ssh/";
    private final String OS_PATH = "os/";
    private final String HOSTS_PATH = "hosts/";
    private final String USERS_PATH = "users/";
    /**
     * Sole instance, created eagerly; the constructor is private, so every caller shares these
     * caches.
     */
    private static SshConfigurationManager current = new SshConfigurationManager();
    /**
     * Cache key to parsed configuration, with keys such as "os:linux", "host:h1", "user:bob", or
     * the bare "default" and "defaultUser".
     */
    private HashMap sshConfigurations = new HashMap();
    /**
     * Cache key to the file's lastModified value at load time, compared against the disk in
     * isSshConfigurationNeedsUpdate.
     */
    private HashMap sshConfigurationsTimestamps = new HashMap();
    /**
     * File path recorded per cache key when the entry was loaded; a user entry may come from a
     * host-specific file or from the global one.
     */
    private HashMap sshConfigurationsPaths = new HashMap();
    
    private SshConfigurationManager() {
    }
    
    public static synchronized SshConfigurationManager getInstance() {
        return current;
    }
    
    /**
     * Layers are merged in this order: default plus defaultUser, short OS, full OS, host, user.
     * Each merge overwrites properties, so a user file beats a host file, which beats OS files.
     * For example, if ssh.xml sets prompt=$ and hosts/h1/ssh.xml sets prompt=#, a query for host
     * h1 yields prompt=#. A null query returns only the default layers.
     */
    public SshConfiguration getSshConfiguration(SshConfigurationQuery sshConfigurationQuery) {
        SshConfiguration sshConfiguration = getDefaultSshConfiguration(sshConfigurationQuery);
        if (sshConfigurationQuery == null) {
            return sshConfiguration;
        }
        // OS ids are lowercased, so "Linux" and "linux" share the key os:linux and the directory
        // os/linux/; host and user ids keep their case.
        String id = sshConfigurationQuery.getShortOsType();
        if (id != null && id.length() > 0) {
            mergeSshConfigurationsByTypeAndId(sshConfiguration, OS_SSH_CONFIGURATION_TYPE, id.toLowerCase(), sshConfigurationQuery);
        }
        id = sshConfigurationQuery.getFullOsType();
        if (id != null && id.length() > 0) {
            mergeSshConfigurationsByTypeAndId(sshConfiguration, OS_SSH_CONFIGURATION_TYPE, id.toLowerCase(), sshConfigurationQuery);
        }
        id = sshConfigurationQuery.getHost();
        if (id != null && id.length() > 0) {
            mergeSshConfigurationsByTypeAndId(sshConfiguration, HOST_SSH_CONFIGURATION_TYPE, id, sshConfigurationQuery);
        }
        id = sshConfigurationQuery.getUsername();
        if (id != null && id.length() > 0) {
            mergeSshConfigurationsByTypeAndId(sshConfiguration, USER_SSH_CONFIGURATION_TYPE, id, sshConfigurationQuery);
        }
        // A non-empty less version selects which less configuration is active on the merged
        // result; an empty or null version leaves the result unchanged.
        String lessVersion = "";
        if (sshConfigurationQuery != null) {
            lessVersion = sshConfigurationQuery.getLessVersion();
            if (sshConfiguration != null && lessVersion != null && lessVersion.length() != 0) {
                sshConfiguration.setActiveLessConfiguration(lessVersion);
            }
        }
        return sshConfiguration;
    }
    
    /**
     * Takes the layer from the cache, or from disk when it is missing or stale, and merges it into
     * destination in place. Nothing is merged if no file exists for the layer or if destination is
     * null.
     */
    private void mergeSshConfigurationsByTypeAndId(SshConfiguration destination,
                                                   int type, 
                                                   String id,
                                                   SshConfigurationQuery sshConfigurationQuery) {
        SshConfiguration tmp = getSshConfigurationById(type, id);
        if (tmp == null || isSshConfigurationNeedsUpdate(type, id, sshConfigurationQuery)) {
            tmp = loadSshConfigurationByTypeAndId(type, id, sshConfigurationQuery);
        }
        if (tmp != null && destination != null) {
            mergeSshConfigurations(tmp, destination);
        }
    }
    
    /**
     * The default configuration plus the defaultUser file merged on top. If ssh.xml is missing or
     * unparsable the result is null, and the defaultUser merge step is skipped.
     */
    public SshConfiguration getDefaultSshConfiguration(SshConfigurationQuery sshConfigurationQuery) {
        // Both default layers use the DEFAULT type, so their keys are the bare ids and their paths
        // sit directly under the root directory.
        SshConfiguration sshConfiguration = getSshConfigurationById(DEFAULT_SSH_CONFIGURATION_TYPE, DEFAULT_SSH_CONFIGURATION_ID);
        if (sshConfiguration == null || isSshConfigurationNeedsUpdate(DEFAULT_SSH_CONFIGURATION_TYPE, DEFAULT_SSH_CONFIGURATION_ID, sshConfigurationQuery))
           sshConfiguration = loadSshConfigurationByTypeAndId(DEFAULT_SSH_CONFIGURATION_TYPE, DEFAULT_SSH_CONFIGURATION_ID, sshConfigurationQuery);
        mergeSshConfigurationsByTypeAndId(sshConfiguration, DEFAULT_SSH_CONFIGURATION_TYPE, DEFAULT_USER_SSH_CONFIGURATION_ID, sshConfigurationQuery);
        return sshConfiguration;
    }
    
    /**
     * Hands back a clone, so the caller's merges go into a copy and not into the cached object. A
     * missing entry yields null, which callers treat as a cue to load from disk.
     */
    private SshConfiguration getSshConfigurationById(int type, 
                                                     String id) {
        String key = constructSshConfigurationKey(type, id);
        if (key == null) {
            return null;
        }
        SshConfiguration sshConfiguration = (SshConfiguration)sshConfigurations.get(key);
        if (sshConfiguration != null) {
            return (SshConfiguration)sshConfiguration.clone();
        }
        return null;
    }
    
    /**
     * True when a timestamp exists and the file on disk is newer, or, for users, when the cached
     * entry was not loaded from the file this query resolves to. Uncached entries report
     * false, but callers reload those anyway because the cache lookup returned null.
     */
    private boolean isSshConfigurationNeedsUpdate(int type, 
                                                  String id,
                                                  SshConfigurationQuery sshConfigurationQuery) {
        boolean isSshConfigurationNeedsUpdate = false;
        String path = getSshConfigurationFilePath(type, id, sshConfigurationQuery);
        if (path == null) {
            // A user with no file on either candidate path reports true, and the reload that
            // follows returns null. For other types, no file means there is nothing to update.
            return type == USER_SSH_CONFIGURATION_TYPE;
        }
        String key = constructSshConfigurationKey(type, id);
        if (key == null) {
            return false;
        }        
        // User keys omit the host, so one username on several hosts shares one key. For example,
        // if user:bob was cached from hosts/h1/users/bob/ssh.xml and a query for host h2 resolves
        // to users/bob/ssh.xml, the paths differ and the entry is reloaded.
        if (type == USER_SSH_CONFIGURATION_TYPE && !path.equals(sshConfigurationsPaths.get(key))) {
            return true;
        }
        Long lastUpdate = (Long)sshConfigurationsTimestamps.get(key);
        if (lastUpdate == null) {
            return false;
        }
        long sshConfigurationLastUpdate = lastUpdate.longValue();
        File sshConfigurationFile = new File(path);
        //If the configuration file was changed we need to update the configuration
        isSshConfigurationNeedsUpdate = (sshConfigurationFile.lastModified() > sshConfigurationLastUpdate);
        return isSshConfigurationNeedsUpdate;
    }
    
    /**
     * Parses the XML at the resolved path into a new SshConfiguration and returns a clone. Any
     * exception during open or parse is logged and yields null, and the cache is left as it was.
     */
    private SshConfiguration loadSshConfigurationByTypeAndId(int type, 
                                                             String id, 
                                                             SshConfigurationQuery sshConfigurationQuery) {
        String path = getSshConfigurationFilePath(type, id, sshConfigurationQuery);
        if (path == null) {
            return null;
        }
        File sshConfigurationFile = new File(path);
        SshConfiguration sshConfiguration = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            Document doc = XMLUtil.parseXML(inputStream, path);
            if(doc != null) {
                Element root = doc.getDocumentElement();
                sshConfiguration = new SshConfiguration();
                sshConfiguration.setConfiguration(root);
                // Only configurations with a less configuration are cached
                if (sshConfiguration.getLessConfiguration() != null) {
                    String key = constructSshConfigurationKey(type, id);
                    if (key != null) {
                        sshConfigurations.put(key, sshConfiguration);
                        // The timestamp and the path are stored under the same key, so that
                        // isSshConfigurationNeedsUpdate can compare both later.
                        sshConfigurationsTimestamps.put(key, new Long(sshConfigurationFile.lastModified()));
                        sshConfigurationsPaths.put(key, path);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to load ssh configuration of type " + type + " with id " + id, e);
        } finally {
            // Errors while closing the stream are ignored, so they cannot hide the parsed result.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
            }
        }
        // A configuration without a less configuration is still returned but never cached, so
        // every request parses its file again.
        if (sshConfiguration != null) {
            return (SshConfiguration)sshConfiguration.clone();
        }
        return null;
    }
    
    /**
     * Users are looked up first at the host-specific file and then at the global users file; every
     * other type has one candidate. The method returns null when no candidate exists. The user
     * branch reads the host from the query, so user lookups need a non-null query.
     */
    private String getSshConfigurationFilePath(int type, String id, SshConfigurationQuery sshConfigurationQuery) {
        String path = null;
        String host = null;
        File sshConfigurationFile = null;
        if (type == USER_SSH_CONFIGURATION_TYPE) {
            host = sshConfigurationQuery.getHost();
            path = constructSshConfigurationPath(type, id, host);
            sshConfigurationFile = new File(path);
            if (sshConfigurationFile.exists()) {
                return path;
            }
            // The fallback is tried only when a host was given; with a null host, the first
            // attempt already used the global path.
            if (host != null) {
                path = constructSshConfigurationPath(type, id, null);
                sshConfigurationFile = new File(path);
                if (sshConfigurationFile.exists()) {
                    return path;
                }
            }
        } else {
            path = constructSshConfigurationPath(type, id, host);
            sshConfigurationFile = new File(path);
            if (sshConfigurationFile.exists()) {
                return path;
            }
        }
        return null;
    }
    
    private String constructSshConfigurationKey(int type, 
                                                String id) {
        String key = id;
        switch (type) {
            case OS_SSH_CONFIGURATION_TYPE:
                key = "os:" + id;
                break;
            case HOST_SSH_CONFIGURATION_TYPE:
                key = "host:" + id;
                break;
            case USER_SSH_CONFIGURATION_TYPE:
                key = "user:" + id;
                break;
            default:
        }
        return key;
    }
    
    private String constructSshConfigurationPath(int type, 
                                                 String id,
                                                 String host) {
        StringBuffer path = new StringBuffer(SSH_CONFIGURATION_PATH);
        // Any id equal to defaultUser maps to ssh.user.xml at the root, whatever its type. Other
        // examples: OS "linux" gives root/os/linux/ssh.xml, user "bob" with host "h1" gives
        // root/hosts/h1/users/bob/ssh.xml, and "default" gives root/ssh.xml.
        if (id.equals(DEFAULT_USER_SSH_CONFIGURATION_ID)) {
            path.append(SSH_USER_CONFIGURATION_FILE_NAME);
        } else {
            switch (type) {
                case OS_SSH_CONFIGURATION_TYPE:
                    path.append(OS_PATH);
                    path.append(id);
                    path.append("/");
                    break;
                case HOST_SSH_CONFIGURATION_TYPE:
                    path.append(HOSTS_PATH);
                    path.append(id);
                    path.append("/");
                    break;
                case USER_SSH_CONFIGURATION_TYPE:
                    if (host != null) {
                        path.append(HOSTS_PATH);
                        path.append(host);
                        path.append("/");
                    }
                    path.append(USERS_PATH);
                    path.append(id);
                    path.append("/");
                    break;
                default:
            }
            path.append(SSH_CONFIGURATION_FILE_NAME);
        }
        return path.toString();
    }
    
    /**
     * Top-level properties are copied first, then the less configurations are merged version by
     * version.
     */
    private void mergeSshConfigurations(SshConfiguration source, SshConfiguration destination) {
        Properties sourceProperties = source.getProperties();
        Properties destinationProperties = destination.getProperties();
        mergeProperties(sourceProperties, destinationProperties);
        mergeLessConfigurations(source, destination);
    }
    
    /**
     * Each source key overwrites the destination's value; keys present only in destination are
     * kept.
     */
    private void mergeProperties(Properties source, Properties destination) {
        Enumeration sourceKeys = source.keys();
        String key = null;
        while (sourceKeys.hasMoreElements()) {
            key = (String)sourceKeys.nextElement();
            destination.put(key, source.getProperty(key));
        }
    }
    
    /**
     * Each versioned less configuration in source has its properties merged into the destination's
     * less configuration of the same version; source entries without a version are skipped.
     */
    private void mergeLessConfigurations(SshConfiguration source, SshConfiguration destination) {
        LessConfiguration[] sourceLessConfigurations = source.getLessConfigurations();
        LessConfiguration sourceLessConfiguration = null;
        LessConfiguration destinationLessConfiguration = null;        
        Properties sourceProperties = null;
        Properties destinationProperties = null;
        if (sourceLessConfigurations != null) {
            for (int i=0;i<sourceLessConfigurations.length;i++) {
                sourceLessConfiguration = sourceLessConfigurations[i];
                if (sourceLessConfiguration.getVersion() != null) {
                    destinationLessConfiguration = destination.getLessConfiguration(sourceLessConfiguration.getVersion());
                    sourceProperties = sourceLessConfiguration.getProperties();
                    destinationProperties = destinationLessConfiguration.getProperties();
                    mergeProperties(sourceProperties, destinationProperties);
                }
            }
        }
    }
    
    /**
     * A null media gives an empty query, which getSshConfiguration resolves to the default layers
     * only. This builder never sets the full OS type.
     */
    public SshConfigurationQuery buildSshConfigurationQuery(TelShManager media) {
        SshConfigurationQuery sshConfigurationQuery = new SshConfigurationQuery();
        if (media == null) {
            return sshConfigurationQuery;
        }
        String shortOsType = media.getOsType();
        if (shortOsType != null && shortOsType.length() != 0) {
            sshConfigurationQuery.setShortOsType(shortOsType);
        }
        TelnetAccount account = media.getAccount();
        if (account != null) {
            String host = account.getHost();
            if (host != null && host.length() != 0) {
                sshConfigurationQuery.setHost(host);
            }
            String username = account.getUserName();
            if (username != null && username.length() != 0) {
                sshConfigurationQuery.setUsername(username);
            }
        }
        
        // The version is turned into text with String.valueOf and later used to select the active
        // less configuration.
        String lessVersion = String.valueOf(media.getLessVersion());
        if (lessVersion != null && lessVersion.length() != 0) {
            sshConfigurationQuery.setLessVersion(lessVersion);
        }
        
        return sshConfigurationQuery;
    }
}
