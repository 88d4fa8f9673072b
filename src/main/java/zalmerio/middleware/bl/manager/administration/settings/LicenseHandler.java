/*
 * Installs a new license from pasted text or an uploaded file after checking it against the
 * running system. setLicense reads the file into the text and splits the text into key=value lines
 * collected in a map. It rejects the license if it has expired, targets an older version, carries
 * an invalid server key, or, outside demo mode, is not newer than the current one. Only then is
 * the map saved through the license manager, the properties reloaded, the change audited and, for
 * a valid license, upgrade actions run; the response says whether a restart is needed.
 */
package zalmerio.middleware.bl.manager.administration.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SaveLicenseResponse;

public class LicenseHandler extends ModelHandler {
    private static final Logger log = Logger.getLogger(LicenseHandler.class);
    
    /**
     * When both inputs are given and the file exists, the file's content replaces the text; every
     * rejection is a MiddlewareException with a localized message.
     */
    public static Object setLicense(UserContext userContext, String licenseText, File licenseFile, LocalizationService locSrv) throws MiddlewareException {
        // Whitespace-only text counts as absent.
        boolean foundText = licenseText != null && licenseText.trim().length() > 0;
        if (!foundText && licenseFile == null) {
            throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.failedMessage"));
        }
        
        if (licenseFile != null) {
            BufferedReader br = null;
            try {
                // A file that does not exist is skipped, keeping licenseText as passed. Lines are
                // rejoined with "\n" so the tokenizer below sees one break per line whatever line
                // endings the file used.
                if (licenseFile.exists()) {
                    br = new BufferedReader(new FileReader(licenseFile));
                    String line = null;
                    StringBuffer buffer = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        buffer.append(line);
                        buffer.append("\n");
                    }
                    licenseText = buffer.toString();
                }
            } catch (Exception e) {
                log.error("Failed to upload license file", e);
                throw new MiddlewareMissingArgumentException(locSrv.translate("manager.pages.license.failedMessage"));
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    // The upload is deleted whether reading succeeded or not; errors while closing
                    // or deleting are only logged.
                    if (licenseFile != null && licenseFile.exists()) {
                        FileUtil.deleteFile(licenseFile);
                    }
                } catch (Exception e) {
                    log.error("Failed to close license file reader", e);
                }
            }
        }

        SiteManagment mgmt = SiteManagment.getInstance();
        ZalmerioManagment xman = mgmt.getZalmerioManagment();
        // Holds every parsed pair, including keys not checked below, and is what gets saved as the
        // new license.
        Map map = new HashMap();
        
        // parse the license entries and validate them
        try {
            licenseText = licenseText.trim();

            StringTokenizer tokenizer = new StringTokenizer(licenseText, "\n");
            String line = null;
            String[] parts = null;
            String key = null;
            String value = null;
            String expirationString = null;
            String permanentString = null;
            String versionString = null;
            String serverKeyString = null;
            String createdTimeString = null;

            while (tokenizer.hasMoreTokens()) {
                line = tokenizer.nextToken().trim();
                if (line.length() == 0) {
                    continue;
                }
                // "Version=5.2" gives key Version and value 5.2; "Permanent=" and a line with no
                // '=' give an empty value; a line like "a=b=c" yields three parts and is skipped,
                // so its key never reaches the map.
                parts = line.split("=");
                if (parts.length < 1) {
                    continue;
                }
                if (parts.length < 2) {
                    key = parts[0];
                    value = "";
                } else if (parts.length == 2) {
                    key = parts[0];
                    value = parts[1];
                } else {
                    continue;
                }

                if (key.equals("Expiration")) {
                    expirationString = value;
                } else if (key.equals("Permanent")) {
                    permanentString = value;
                } else if (key.equals("Version")) {
                    versionString = value;
                } else if (key.equals("ServerKey")) {
                    serverKeyString = value;
                } else if (key.equals("CreatedTime")) {
                    createdTimeString = value;
                }

                // A repeated key keeps its last value, both here and in the strings above.
                map.put(key, value);
            }

            // expired
            try {
                SimpleDateFormat sdf = null;
                Date expirationDate = null;
                // Checked only when Permanent is present and not "true" in any letter case; with
                // no Permanent line, Expiration is never compared. The date parses to the start of
                // its day in the default time zone, so a license expiring today is already
                // rejected once that day has begun.
                if (expirationString != null && expirationString.length() > 0 && permanentString != null && !permanentString.equalsIgnoreCase("true")) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    expirationDate = sdf.parse(expirationString);

                    if (expirationDate.before(new Date(System.currentTimeMillis()))) {
                        throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.expiredMessage"));
                    }
                }

                // incompatible version
                if (versionString != null && versionString.length() > 0 && !versionString.equals(Configuration.getVersion())) {
                    // Reached only when the version text differs from the running one; the values
                    // compare as numbers, so license 5.1 against running 5.2 is rejected and 6.0
                    // passes. Non-numeric text throws and lands in the generic handler below.
                    double licenseVersion = Double.parseDouble(versionString);
                    double existingVersion = Double.parseDouble(Configuration.getVersion());
                    if (licenseVersion < existingVersion) {
                        throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.versionMessage"));
                    }
                }

                // check if server key is valid
                if (serverKeyString != null && serverKeyString.length() > 0) {
                    // Only a key that is found and invalid rejects the license; a key with no info
                    // passes.
                    ZalmeRioLicenseServerKeyInfo serverKeyInfo = ZalmeRioServerKeyManager.getInstance().getServerKeyInfo(serverKeyString);
                    if (serverKeyInfo != null && !serverKeyInfo.isValid()) {
                        throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.serverKeyMessage"));
                    }

                }

                // Demo installations skip the creation-time comparison.
                if (!ZalmerioLicenseManager.getInstance().isDemo()) {
                    // the new license must be created after the current one
                    if (createdTimeString != null && createdTimeString.length() > 0) {
                        // Parsed in GMT; -1 marks text that failed to parse, which is logged and
                        // skips the comparison.
                        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long createdTimeAfter = -1;
                        try {
                            createdTimeAfter = simpledateformat.parse(createdTimeString).getTime();
                        } catch (Exception e) {
                            log.error("Failed to parse license created time " + createdTimeString, e);
                        }
                        if (createdTimeAfter != -1) {
                            long createdTimeBefore = xman.getCreatedTime();
                            // The new license must be strictly later, so an equal creation time is
                            // rejected too.
                            if (createdTimeAfter <= createdTimeBefore) {
                                throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.createdTimeMessage"));
                            }
                        }
                    } else {
                        xman.getCreatedTime();
                    }

                }
            } catch (MiddlewareException e) {
                throw e;
            }

        } catch (MiddlewareException e) {
            // Rejections keep their localized message; any other exception, such as a bad date, is
            // logged and replaced by a fixed untranslated one.
            throw e;
        } catch (Exception e) {
            log.error("Failed to update license", e);
            throw new MiddlewareIllegalArgumentException("Failed to update license");
        }
        ZalmerioLicenseManager man = ZalmerioLicenseManager.getInstance();
        // A false return stops before the properties reload, audit and upgrade steps.
        boolean suc = man.saveNewLicense(map);
        if (!suc) {
            throw new MiddlewareIllegalArgumentException(locSrv.translate("manager.pages.license.failedMessage"));
        }

        xman.updateProperties(true);

        AuditWriter.audit(userContext, "save license configuration", AuditActionType.CHANGE);
        
        if (xman.isLicenseValid()) {
            UpgradeActions upgradeActions = new UpgradeActions();
            upgradeActions.doUpgradeActions(false);
        }
        
        SaveLicenseResponse response = new SaveLicenseResponse();
        // A restart is requested only for a standalone server: false for a WAR deployment or a
        // cluster.
        response.setRestart(!Configuration.isWar() && !Configuration.getInstance().isCluster());
        return response;
    }
}
