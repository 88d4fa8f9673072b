/*
 * Builds the license page summary from the license manager's current state plus the server key.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.pojo.LicensePage;

public class LicenseBEExecuter extends BEExecuter {
    @Override
    protected Object executeProcess() throws Exception {
        LicensePage retVal = new LicensePage();

        // license
        ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();

        retVal.setLicenseType(licenseManager.getLicensee());
        retVal.setComponents(licenseManager.getComponentsString());
        retVal.setVersion(licenseManager.getVersion());
        retVal.setDemo(licenseManager.isDemo());
        // A permanent license gets only the flag and no expiry text. Demo licenses show days
        // relative to today: 3 gives "In 3 days", 0 "Today", -2 "Expired 2 days ago"; other
        // licenses show "On " followed by the manager's expiration text.
        if (licenseManager.isPermanentLicense()) {
            retVal.setPermanent(true);
        } else {
            String expirationStr = "";
            if (licenseManager.isDemo()) {
                int daysLeft = licenseManager.getDaysLeft();
                if (daysLeft > 0) {
                    expirationStr += "In " + licenseManager.getDaysLeft() + " days";
                } else if (daysLeft == 0) {
                    expirationStr += "Today";
                } else {
                    expirationStr += "Expired " + Math.abs(daysLeft) + " days ago";
                }
            } else {
                expirationStr = "On " + licenseManager.getLicenseExpiration();
            }
            retVal.setExpires(expirationStr);
        }

        // Limits of zero or below are left unset on the page.
        if (licenseManager.getMaxLogs() > 0) {
            retVal.setMaxLogs(licenseManager.getMaxLogs());
        }
        if (licenseManager.getMaxDataSources() > 0) {
            retVal.setMaxDataSources(licenseManager.getMaxDataSources());
        }

        // The time frame is copied only together with a non-empty data volume.
        if (licenseManager.getDataVolume() != null && licenseManager.getDataVolume().length() > 0) {
            retVal.setDataVolume(licenseManager.getDataVolume());
            retVal.setDataTimeFrame(licenseManager.getDataTimeFrame());
        }

        // The server key is included for every license type.
        retVal.setServerKey(ZalmeRioServerKeyManager.getInstance().getServerKey());
        return retVal;
    }
}
