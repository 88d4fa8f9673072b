/*
 * Builds the list of notices shown to a user: license expiry, invalid timestamps, invalid server
 * key, data volume, log limit, processor node, agent node and a missing admin mail address.
 * executeProcess calls one add method per notice in a fixed order. Each method appends to the
 * shared HomePageNotifications only when it has text, so the list order follows the call order.
 * The license notice is added only when the home flag was set through setHome before execution.
 * Every add method is protected, so a subclass can override a single notice.
 */
package zalmerio.middleware.bl.homepage.executers;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.homepage.pojo.HomePageNotifications;
import zalmerio.middleware.bl.homepage.pojo.enums.HomePageLinkType;
import zalmerio.middleware.bl.homepage.pojo.message.HomePageComplexMessageNotification;
import zalmerio.middleware.bl.homepage.pojo.message.HomePageLicenseMessageNotification;
import zalmerio.middleware.bl.homepage.pojo.message.HomePageMessageLink;
import zalmerio.middleware.bl.homepage.pojo.message.HomePageSimpleMessageNotification;

public class HomePageNotificationsBEExecuter extends BEExecuter {

    /**
     * Defaults to false, which leaves the license notice out. It is read inside executeProcess, so
     * it has to be set before that runs.
     */
    protected boolean home = false;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Get home page notifications", AuditActionType.VIEW, AuditActionContext.GENERAL);
    }

    @Override
    protected Object executeProcess() throws Exception {
        HomePageNotifications result = new HomePageNotifications();
        UserContext context = getUserContext();
        // Resolved before the try so the error log can name the user. A missing context or user
        // gives an empty name.
        ZalmerioUser user = (context != null && context.getUser() != null) ? context.getUser().getUser() : null;
        // An exception from any add step stops the remaining steps and is logged. The notices
        // already added are still returned.
        try {
            ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();

            if (isHome())
                addLicenseMessage(result, xman);//license message is only displayed in the home page
            addTimestampMessage(result, xman);
            addInvalidKeyMessage(result, xman);
            addDataVolumeMessage(result, xman);
            addTooManyLogs(result, xman);
            addProcessorMessage(result, xman);
            addAgentModeMessage(result, xman);
            addSystemHealthMessage(result, xman);
        } catch (Exception e) {
            log.error("Failed to get messages notifications for user " + ((user != null) ? user.getName() : ""), e);
        }
        return result;
    }

    /**
     * check the stats of the license and add the appropriate message
     *
     * @param result
     * @throws Exception
     */
    protected void addLicenseMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {

        boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
        boolean isHome = isHome();

        ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
        int daysLeft = licenseManager.getDaysLeft();
        String expirationDate = licenseManager.getLicenseExpiration();

        boolean isRegistered = licenseManager.isRegistered();
        boolean isPermanent = licenseManager.isPermanentLicense();
        boolean valid = xman.isLicenseValid();

        //display the license message from 30 days before expiration
        HomePageLicenseMessageNotification message = new HomePageLicenseMessageNotification();
        // The text starts empty and only grows inside the guard below, so the length check at the
        // end alone decides whether the notice is added.
        String licenseExpirationMessage = "";
        // Shown only on the home page, for non-permanent licenses with 30 days or fewer left. For
        // example, a trial with 12 days left gives "License Notification: Your trial license will
        // expire in 12 days."
        if (isHome && !isPermanent && daysLeft <= 30) {
            licenseExpirationMessage += "License Notification: ";
            // Zero or negative days mean the license has already expired. A commercial license
            // names its expiration date; a trial license does not.
            if (daysLeft <= 0) {
                if (isDemo) {
                    licenseExpirationMessage += "Your trial license has expired.";
                } else {
                    licenseExpirationMessage += "Your commercial license has expired on " + expirationDate + ".";
                }
            } else {
                if (isDemo) {
                    licenseExpirationMessage += "Your trial license will expire in " + daysLeft + " days.";
                    // The registration link is offered only for trial licenses that are
                    // unregistered and not yet expired.
                    if (!isRegistered) {
                        message.addLink(createLink("showRegistrationDiv", "registration", "images/portal/license/register.png", HomePageLinkType.FUNCTION));
                    }
                } else {
                    licenseExpirationMessage += "Your commercial license will expire on " + expirationDate + ".";
                }
            }
            // The purchase and save links are added to every notice that passes the guard, after
            // any registration link.
            message.addLink(createLink("mailto:orders@vendor.example?subject=ZalmeRio License Purchase", "Purchase License", "images/portal/license/purchase.png", HomePageLinkType.MAIL));
            if (valid) {
                message.addLink(createLink("componentAction.jsp?selectedCompId=ZalmeRio&forward=root.jsp?mainPage=manager/settings/license", "Save License", "images/portal/license/save.png", HomePageLinkType.LINK));
            } else {
                message.addLink(createLink("componentAction.jsp?selectedCompId=ZalmeRio&forward=root.jsp?mainPage=manager/settings/license", "Save License", "images/portal/license/save.png", HomePageLinkType.LINK));
            }
        }

        if (licenseExpirationMessage.length() > 0) {
            message.setMessage(licenseExpirationMessage);
            result.addMessage(message);
        }

    }

    /**
     * add simple messages to messages lists
     *
     * @param result
     * @param message
     * @throws Exception
     */
    protected void addSimpleMessage(HomePageNotifications result, String message) throws Exception {
        // Null or empty text adds nothing, so each caller can pass null when its condition is not
        // met.
        if (message != null && message.length() > 0) {
            result.addMessage(new HomePageSimpleMessageNotification(message));
        }
    }

    /**
     * add invalid timestamp message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addTimestampMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        // The text comes ready-made from the management object, and a null or empty text means no
        // notice. The next two methods work the same way.
        addSimpleMessage(result, xman.getInvalidTimestampsMessage());
    }

    /**
     * add invalid server key message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addInvalidKeyMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        addSimpleMessage(result, xman.getInvalidServerKeyMessage());
    }

    /**
     * add data volume exceeded message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addDataVolumeMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        addSimpleMessage(result, xman.getDataVolumeExceededMessage());
    }

    /**
     * add too many logs message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addTooManyLogs(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
        int maxLog = licenseManager.getMaxLogs();
        // Stays -1 when counting fails or throws, so in that case the notice appears only if the
        // limit is -1 or lower.
        int numberOfLogs = -1;
        try {
            numberOfLogs = LogsManager.getInstance().getLogsCount();
        } catch (Exception e) {
            //ignore
        }
        String tooManyLogsMessage = null;
        // The comparison is inclusive: with a limit of 1000, exactly 1000 logs already shows the
        // notice.
        if (numberOfLogs >= maxLog) {
            String noMoreLogsAllowedMessage = SiteManagment.getAdminInstance().getNoMoreLogsAllowedMessage();
            // Without an admin text the message stays null, and addSimpleMessage then adds
            // nothing.
            if (noMoreLogsAllowedMessage != null) {
                tooManyLogsMessage = "License Notification: " + noMoreLogsAllowedMessage;
            }

        }
        addSimpleMessage(result, tooManyLogsMessage);
    }

    /**
     * add invalid processor message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addProcessorMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        Configuration configuration = Configuration.getInstance();
        String message = null;
        // Checked only in cluster mode, and only while the property stays enabled; it defaults to
        // true.
        if (configuration.isCluster()) {
            boolean displayAlertWhenUsingProcessorNode = configuration.getPropertiesManager().getPropertyAsBoolean("cluster.ui.displayAlertWhenUsingProcessorNode", true);
            if (displayAlertWhenUsingProcessorNode) {
                boolean isAllowedMaster = configuration.isAllowedMaster(true);
                boolean isAllowedProcessor = configuration.isAllowedProcessor(true);

                // Holding either the master or the processor permission, both queried with true,
                // counts as a processor node for this notice.
                if (isAllowedMaster || isAllowedProcessor) {
                    message = "You are currently signed into a processor node, which may result in slow responsiveness. It is recommended to sign into a UI node (for more details please contact your system administrator or ZalmeRio support)";
                }
            }
        }
        addSimpleMessage(result, message);

    }

    /**
     * add invalid Agent message
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addAgentModeMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        Configuration configuration = Configuration.getInstance();
        String message = null;
        // Agent mode alone decides this notice; no property can switch it off.
        if (configuration.isAgentMode()) {
            message = "You are currently signed into an agent node. Some of the functionality may be disabled (for more details please contact your system administrator or ZalmeRio support)";
        }
        addSimpleMessage(result, message);

    }

    /**
     * add a message when the system administrator's email address is not set
     *
     * @param result
     * @param xman
     * @throws Exception
     */
    protected void addSystemHealthMessage(HomePageNotifications result, ZalmerioManagment xman) throws Exception {
        HomePageComplexMessageNotification notification = new HomePageComplexMessageNotification();
        Configuration configuration = Configuration.getInstance();
        String message = null;
        // The property defaults to true, so the check runs unless it is turned off.
        boolean showMissingSystemAdministratorEmailNotification = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("topMenu.showMissingSystemAdministratorEmailNotification", true);
        if (showMissingSystemAdministratorEmailNotification) {
            MailConfig mail = configuration.getMailConfigurationManager();
            String adminMail = mail.getAdminMail();
            boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
            UserContext userContext = getUserContext();

            // Skipped on demo licenses. Otherwise it is shown to admins, and also when there is no
            // user context or no user.
            if (!isDemo && (userContext == null || userContext.getUser() == null || userContext.isAdmin())) {
                // The address is trimmed first, so one made only of whitespace counts as missing.
                if (adminMail == null || adminMail.trim().length() == 0) {
                    message = "The system administrator's email address is not set.";
                    // A FUNCTION link with no image, named after the client function it calls.
                    notification.addLink(createLink("showMailSettingsDiv", "Mail Settings", null, HomePageLinkType.FUNCTION));
                }
            }
        }

        // The notification object is created at the start but is added only when a message was
        // set.
        if (message != null && message.length() > 0) {
            notification.setMessage(message);
            result.addMessage(notification);
        }
    }

    /**
     * helper creating HomePageMessageLink
     *
     * @param link
     * @param name
     * @param image
     * @param type
     * @return
     */
    protected HomePageMessageLink createLink(String link, String name, String image, HomePageLinkType type) {
        // Every link in this executer goes through this method, so a subclass can override it to
        // change how links are built.
        return new HomePageMessageLink(link, name, image, type);
    }

    public boolean isHome() {
        return home;
    }

    /**
     * Must be called before execution for the license notice to be included.
     */
    public void setHome(boolean home) {
        this.home = home;
    }
}
