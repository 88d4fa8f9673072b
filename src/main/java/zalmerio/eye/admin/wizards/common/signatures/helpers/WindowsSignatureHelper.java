/*
 * Finds installations of a Windows application described by a WindowsSignature, on the local
 * machine or on a remote host reached through UNC admin shares. discover tries a registry value,
 * then a web container property, then the signature's default paths, and collects unique
 * signatures in the inherited applicationSignatures list. For a remote host, filesystem access is
 * wrapped by prepareMedia and releaseMedia, which open and close the connection held in winMedia.
 * Once a default path is connected, the external flag turns both into no-ops, so one connection
 * serves that path's version and permission calls until discoverByDefaultPath clears the flag and
 * releases it.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class WindowsSignatureHelper extends WizardSignatureHelper {

    protected static final Logger log = Logger.getLogger(WindowsSignatureHelper.class);
    /**
     * Supplies the registry key, default paths, regexps and executable checks; the constructor
     * taking a signature also passes it to the superclass.
     */
    protected WindowsSignature windowsSignature;
    /**
     * Connection to the remote host; set by prepareMedia, cleared by releaseMedia, null when
     * nothing is connected.
     */
    protected WinAuthenticationMedia winMedia;

    public WindowsSignatureHelper() {

    }

    public WindowsSignatureHelper(WindowsSignature windowsSignature) {

        super(windowsSignature);
        this.windowsSignature = windowsSignature;
    }

    /**
     * Reports discovered when any step yields a signature; the shared list replaces the result's
     * own empty list only in that case.
     */
    public ApplicationDiscoveryResult discover() {

        ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();

        ApplicationSignature applicationSignature = null;

        // try to discover by registry
        if(!discoverByDefaultPathOnly) {
            // Skipped when discoverByDefaultPathOnly is set; null means the key, data name,
            // registry value or file was missing.
            applicationSignature = discoverByRegistry();

            if(applicationSignature!=null) {
                result.setDiscovered(true);
                applicationSignatures.add(applicationSignature);
            }
        }

        // Try to discover by web container java system properties
        // Works only for war app on the local host
        if(!discoverByDefaultPathOnly && isLocalhost() && Configuration.isWar() && isUseWebContainerProperty()) {
            // Tried only on localhost in a war deployment; a path already collected is not added
            // twice.
            applicationSignature = discoverByWebContainerProperty();

            if(applicationSignature!=null && isPathUnique(applicationSignature.getPath())) {
                result.setDiscovered(true);
                applicationSignatures.add(applicationSignature);
            }
        }

        // Try to discover by default path
        if(windowsSignature.getDefaultPath()!=null) {
            // Runs even when discoverByDefaultPathOnly is set. The returned list is the same
            // shared list the earlier steps filled, so its size is non-zero here also when only
            // those steps found something.
            ArrayList defaultPathSignatures = discoverByDefaultPath();

            if(defaultPathSignatures.size()>0) {
                result.setDiscovered(true);
            }

            // This is the last error recorded by a path lookup, such as a missing default path,
            // and it is set even when another token succeeded.
            if(getErrorMeassge()!=null)
                result.setMessage(getErrorMeassge());
        }

        if(result!=null && result.isDiscovered())
            result.setApplicationSignatures(applicationSignatures);

        return result;
    }

    /**
     * Returns an empty string instead of the host when no account is set.
     */
    public String getHost() {

        if(account==null)
            return "";

        return host;
    }

    /**
     * Builds a signature only when key and data name are set, the registry yields a path and the
     * file at that path exists, in UNC form for a remote host.
     */
    protected ApplicationSignature discoverByRegistry() {

        ApplicationSignature applicationSignature = null;
        String path = null;
        String version = null;

        if(windowsSignature.getRegistryKey()!=null && windowsSignature.getRegistryDataName()!=null) {
            path = getPathFromRegistry(getHost(), windowsSignature.getRegistryKey(), windowsSignature.getRegistryDataName(), windowsSignature.getRegistryRegexp());

            if(path!=null) {
                path = getNetworkPathFromPath(path);
                if(isFileExists(path)) {
                    version = getVersionFromPath(path);
                    applicationSignature = createApplicationSignature(path, version, "\\");
                    validateAppPermissions(applicationSignature);
                }
            }
        }

        return applicationSignature;
    }


    /**
     * For a remote host the media is connected to the host root, e.g. \\srv, and released after
     * the read; if that connection fails the registry is not read and null is returned. A
     * non-empty regexp is then applied to the value read.
     */
    protected String getPathFromRegistry(String host, String registryKey, String registryDataName, String registryRegexp) {

        String path = null;
        boolean connected = true;

        // Get the reg key
        WinRegistryReader winRegistryReader = new WinRegistryReader();

        // prepare media
        if(!isLocalhost())
            connected = prepareMedia("\\\\" + host);

        if(connected) {
            path = winRegistryReader.readRegistryValue(host, registryKey, registryDataName);

            if(!isLocalhost())
                releaseMedia();
        }

        // Apply regexp if needed
        if(path!=null && registryRegexp!=null && !registryRegexp.equals(""))
            path = getRegexpValue(path, registryRegexp, false);

        return path;
    }

    /**
     * Searches each of the ';'-separated default paths of the signature, locally or
     * in UNC format on a remote host, and adds a signature for every path with a version.
     */
    protected ArrayList discoverByDefaultPath() {

        ArrayList paths = null;
        ApplicationSignature applicationSignature = null;
        // StringTokenizer skips empty tokens, so "C:\A;;D:\B" yields two paths.
        StringTokenizer tokenizer = new StringTokenizer(windowsSignature.getDefaultPath(), ";");
        String currentToken = null;
        String path = null;
        String version = null;

        while (tokenizer.hasMoreTokens()) {
            currentToken = tokenizer.nextToken();

            // If it is localhost
            if(isLocalhost()) {
                paths = getLocalPathFromDefaultPath(currentToken);
            }
            else {
                paths = getNetworkPathFromDefaultPath(currentToken);
            }

            // Go to every path and try to get the version
            if(paths!=null && paths.size()>0) {
                for(int i=0; i<paths.size(); i++) {
                    path = (String)paths.get(i);
                    // Falls back to the meta data version, so a path is skipped only when neither
                    // source gives a version.
                    version = getVersionFromPath(path);
                    if(version!=null) {
                        applicationSignature = createApplicationSignature(path, version, "\\");
                        // Paths already collected, for example by the registry step, are not added
                        // again.
                        if(isPathUnique(applicationSignature.getPath())) {
                            validateAppPermissions(applicationSignature);
                            applicationSignatures.add(applicationSignature);
                        }
                    }
                }
            }

            // The network lookup sets this flag after connecting, so version and permission calls
            // reuse one connection; clearing it first lets releaseMedia actually close that
            // connection before the next token.
            setExternalPrepareMedia(false);
            if(!isLocalhost())
                releaseMedia();
        }

        // Holds the signatures from every token and from the earlier discovery steps.
        return applicationSignatures;
    }

    /**
     * A missing non-wildcard path gives an empty list and records an error message.
     */
    protected ArrayList getLocalPathFromDefaultPath(String defaultPath) {

        ArrayList paths = new ArrayList();
        File f = null;
        String defaultPathRegexp = null;
        String path = null;

        // check if the path is a wildcard one
        if(defaultPath.indexOf("*")>-1) {
            paths = getLocalPathFromWildcardDefaultPath(defaultPath);
        }
        // not wildcard one
        else {
            f = new File(defaultPath);

            if(f.exists()) {
                paths.add(f.getPath());
            }
            else {
                setErrorMeassge("The specified path " + defaultPath + " does not exist");
            }
        }

        // if need to apply regexp on result default paths
        if(windowsSignature.isUseRegexpOnDefaultPath()) {
            // Example: "[HOST]C:\Apps\Tool[0-9]" becomes "C:\\Apps\\Tool[0-9]", so each backslash
            // matches literally; when the regexp yields null the found path is kept.
            for(int i=0; i<paths.size(); i++) {
                path = (String)paths.get(i);
                defaultPathRegexp = windowsSignature.getDefaultPathRegexp();
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "[HOST]", "");
                // the file path contains \, which must be changed to \\ to act as a regexp
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "\\", "\\\\");
                path = getRegexpValue(path, defaultPathRegexp, false);

                if(path!=null)
                    paths.set(i,path);
            }
        }

        return paths;
    }

    /**
     * Works on the UNC form of the token; for a plain path it connects and sets the external flag,
     * leaving the connection open for discoverByDefaultPath to release.
     */
    protected ArrayList getNetworkPathFromDefaultPath(String defaultPath) {

        ArrayList paths = new ArrayList();
        File f = null;
        String networkDefaultPath = getNetworkDefaultPath(defaultPath);
        String defaultPathRegexp = null;
        String path = null;

        // check if the path is a wildcard one
        if(defaultPath.indexOf("*")>-1) {
            paths = getNetworkPathFromWildcardDefaultPath(networkDefaultPath);
        }
        // not wildcard one
        else {

            f = new File(networkDefaultPath);

            // prepare media
            prepareMedia(networkDefaultPath);
            setExternalPrepareMedia(true);

            if(f.exists()) {
                // default paths list will contain the UNC format
                paths.add(f.getPath());
            }
            else {
                setErrorMeassge("The specified path " + defaultPath + " does not exist");
            }
        }

        // if need to apply regexp on result default paths
        if(windowsSignature.isUseRegexpOnDefaultPath()) {
            // Example on host srv: "[HOST]C:\App" becomes "\\srv\C:\App", then "\\\\srv\\C:\\App",
            // then "\\\\srv\\C\$\\App", which matches the literal path "\\srv\C$\App".
            for(int i=0; i<paths.size(); i++) {
                path = (String)paths.get(i);
                defaultPathRegexp = windowsSignature.getDefaultPathRegexp();
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "[HOST]", "\\\\" + host + "\\");
                // the file path contains \, which must be changed to \\ to act as a regexp
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, "\\", "\\\\");

                // in the network path the drive colon is a $, which must be escaped as \$
                defaultPathRegexp = ZalmerioUtil.replaceAll(defaultPathRegexp, ":", "\\$");
                path = getRegexpValue(path, defaultPathRegexp, false);

                if(path!=null)
                    paths.set(i,path);
            }
        }

        return paths;
    }

    /**
     * Only the text between the last separator and the first '*' is used, as a name prefix;
     * anything after the '*' is ignored. Example: "C:\Apps\Tool*" lists C:\Apps and keeps files
     * and folders whose names start with "Tool", such as "Tool2". The '*' must lie in the last
     * path element, otherwise the substring bounds are reversed and substring throws.
     */
    protected ArrayList getLocalPathFromWildcardDefaultPath(String wildcardDefaultPath) {

        ArrayList paths = new ArrayList();
        File[] files = null;
        File tmp = null;

        int slashIndex = wildcardDefaultPath.lastIndexOf(File.separator);
        int astericIndex = wildcardDefaultPath.indexOf("*");
        if(slashIndex>-1 && astericIndex>-1) {
            String path = wildcardDefaultPath.substring(0, slashIndex);
            String folderName = wildcardDefaultPath.substring(slashIndex+1, astericIndex);

            File directory = new File(path);
            if(directory!=null && directory.exists()) {
                files = directory.listFiles();

                if(files!=null && files.length>0) {
                    for(int i=0; i<files.length; i++) {
                        tmp = files[i];
                        if(tmp.getName().startsWith(folderName))
                            paths.add(path + File.separator + tmp.getName());
                    }
                }
            }
        }
        else {
            log.info("Cannot get local path from wildcard default path " + wildcardDefaultPath);
        }
        return paths;
    }

    /**
     * Same prefix matching as the local variant, but it first connects to the parent directory and
     * sets the external flag so the connection stays open for the version and permission calls.
     */
    protected ArrayList getNetworkPathFromWildcardDefaultPath(String wildcardDefaultPath) {

        ArrayList paths = new ArrayList();
        File[] files = null;
        File tmp = null;

        int slashIndex = wildcardDefaultPath.lastIndexOf(File.separator);
        int astericIndex = wildcardDefaultPath.indexOf("*");
        if(slashIndex>-1 && astericIndex>-1) {
            String path = wildcardDefaultPath.substring(0, slashIndex);
            String folderName = wildcardDefaultPath.substring(slashIndex+1, astericIndex);

            // prepare media
            File directory = new File(path);
            prepareMedia(path);
            setExternalPrepareMedia(true);

            if(directory!=null && directory.exists()) {
                files = directory.listFiles();

                if(files!=null && files.length>0) {
                    for(int i=0; i<files.length; i++) {
                        tmp = files[i];
                        if(tmp.getName().startsWith(folderName))
                            paths.add(path + File.separator + tmp.getName());
                    }
                }
            }
        }
        else {
            log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath);
        }
        return paths;
    }

    /**
     * Errors on a remote host are logged and treated as no version; a null version is then
     * replaced by the meta data version when meta data exists.
     */
    protected String getVersionFromPath(String path) {

        String version = null;

        if(isLocalhost()) {
            version = getLocalVersionFromPath(path);
        }
        else {
            try {
                version = getNetworkVersionFromPath(path);
            } catch (Exception e) {
                log.error("Cannot get version from path " + path + " for account " + account.getAccountName(), e);
            }
        }

        // If version is not discovered set it from the meta data
        if(version==null && wizardSignature.getWizardInfo().getMetaData()!=null)
            version = wizardSignature.getWizardInfo().getMetaData().getVersion();

        return version;
    }


    protected String getLocalVersionFromPath(String path) {

        String version = null;

        // not detected here; the caller falls back to the meta data version

        return version;
    }

    protected String getNetworkVersionFromPath(String path) {

        String version = null;

        // not detected here; the caller falls back to the meta data version

        return version;
    }

    /**
     * Example: "D:\Data" on host srv becomes "\\srv\D$\Data"; a path that already starts with two
     * backslashes is returned unchanged.
     */
    protected String getNetworkDefaultPath(String defaultPath) {

        String networkDefaultPath = defaultPath;

        if(!networkDefaultPath.startsWith("\\\\"))
            networkDefaultPath = "\\\\" + getHost() + "\\" + ZalmerioUtil.replaceAll(networkDefaultPath, ":", "$");

        return networkDefaultPath;
    }

    /**
     * For a remote host, "C:\App\run.exe" becomes "\\srv\C$\App\run.exe"; on localhost the path is
     * returned unchanged.
     */
    protected String getNetworkPathFromPath(String path) {

        String networkPath = path;

        if(!isLocalhost()) {
            networkPath = "\\\\" + getHost() + "\\" + networkPath;
            networkPath = ZalmerioUtil.replaceAll(networkPath, ":","$");
        }

        return networkPath;
    }

    /**
     * While the external flag is set, returns true and keeps the connection opened earlier.
     * Otherwise a remote host with an account gets its media from MediaManager, connected to the
     * given path. On localhost it connects only if winMedia is still set from an earlier call, and
     * else returns false.
     */
    protected boolean prepareMedia(String path) {

        if(isExternalPrepareMedia())
            return true;

        boolean prepared = false;

        if(!isLocalhost() && account!=null)
            winMedia = (WinAuthenticationMedia)MediaManager.newInstace().getMediaByAccount(account);

        if(winMedia != null) {
            winMedia.setPath(path);
            winMedia.setAccount((WinAuthenticationAccount)account);

            prepared = winMedia.connect();
        }

        return prepared;
    }

    /**
     * While the external flag is set, returns true and leaves the media open. Otherwise it closes
     * the media and drops it, so the next prepareMedia fetches a new one.
     */
    protected boolean releaseMedia() {

        if(isExternalPrepareMedia())
            return true;

        boolean closed = false;

        if (winMedia != null) {
            closed = winMedia.close(true);
            winMedia.setPath(null);
            winMedia = null;
        }

        return closed;
    }

    /**
     * Returns false when the parent directory cannot be connected, whether or not the file exists.
     */
    protected boolean isNetworkFileExists(String filePath) {

        boolean fileExists = false;
        boolean connected = false;

        File file = new File(filePath);

        // prepare media
        connected = prepareMedia(file.getParent());
        if(connected) {
            fileExists = file.exists();

            releaseMedia();
        }

        return fileExists;
    }

    /**
     * Returns null for an empty path, or when the checks are off and the connection succeeded. A
     * failed remote connection gives "Access denied" and skips the checks. The ';'-separated
     * "file:" or "dir:" entries, relative to the path, are tried in order until one passes, and
     * the last one tried decides. Example: with "file:bin\run.exe;dir:conf", run.exe missing and
     * conf readable, the second entry passes.
     */
    protected AppCanBeExecutedWrapper validateAppPermissions(String path) {

        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        String[] canBeExecutedChecks = null;
        String canBeExecutedCheck = null;

        if(path!=null && !path.equals("")) {

            // remove the trailing "\"
            if(path.endsWith("\\"))
                path = path.substring(0, path.length()-1);

            if(!isLocalhost()) {
                boolean connected = prepareMedia(path);
                if(!connected)
                    appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(false, "Access denied");
            }

            // verify the selected signature
            if(appCanBeExecutedWrapper==null && isUseCanBeExecutedCheck()) {

                canBeExecutedChecks = windowsSignature.getCanBeExecutedCheck().split(";");

                if(canBeExecutedChecks!=null && canBeExecutedChecks.length>0) {
                    for(int i=0; i<canBeExecutedChecks.length; i++) {
                        canBeExecutedCheck = canBeExecutedChecks[i];

                        if(canBeExecutedCheck.startsWith("file:")) {
                            canBeExecutedCheck = canBeExecutedCheck.substring("file:".length());
                            appCanBeExecutedWrapper = validateFilePermissions(path, canBeExecutedCheck);
                        }
                        else if(canBeExecutedCheck.startsWith("dir:")) {
                            canBeExecutedCheck = canBeExecutedCheck.substring("dir:".length());
                            appCanBeExecutedWrapper = validateDirPermissions(path, canBeExecutedCheck);
                        }
                        else {
                            // An unknown prefix leaves the previous entry's result in place.
                            log.error("Invalid type of check " + canBeExecutedCheck, new Throwable());
                        }

                        if(appCanBeExecutedWrapper!=null && appCanBeExecutedWrapper.canBeExecuted)
                            break;
                    }
                }
            }

            // Runs even when the connection above failed; it does nothing while the external flag
            // is set.
            if(!isLocalhost())
                releaseMedia();
        }

        return appCanBeExecutedWrapper;
    }

    /**
     * Joins with one backslash, e.g. "C:\App" and "bin\run.exe" give "C:\App\bin\run.exe"; passes,
     * with a null message, only when the file exists and is readable.
     */
    protected AppCanBeExecutedWrapper validateFilePermissions(String path, String file) {

        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        boolean canBeExecuted = true;
        String message = null;

        if(!path.endsWith("\\"))
            path = path + "\\";
        path = path + file;

        File f = new File(path);

        if(!f.exists()) {
            canBeExecuted = false;
            message = windowsSignature.getWizardInfo().getName() + " was not found under the specified path";
        }
        else {
            if(!f.canRead()) {
                canBeExecuted = false;
                message = "No read permissions";
            }
        }

        appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);

        return appCanBeExecutedWrapper;
    }


    /**
     * Same existence and read checks as validateFilePermissions, applied to a directory under the
     * path.
     */
    protected AppCanBeExecutedWrapper validateDirPermissions(String path, String dir) {

        AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
        boolean canBeExecuted = true;
        String message = null;

        if(!path.endsWith("\\"))
            path = path + "\\";
        path = path + dir;

        File f = new File(path);

        if(!f.exists()) {
            canBeExecuted = false;
            message = windowsSignature.getWizardInfo().getName() + " was not found under the specified path";
        }
        else {
            if(!f.canRead()) {
                canBeExecuted = false;
                message = "No read permissions";
            }
        }

        appCanBeExecutedWrapper = new AppCanBeExecutedWrapper(canBeExecuted, message);

        return appCanBeExecutedWrapper;
    }
}
