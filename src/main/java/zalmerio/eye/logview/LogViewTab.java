/*
 * A main-view tab for a single log. It is identified by an explicit lbmId, by a ModuleMember, or
 * by the LogViewContext it builds. updateUseStatus creates that context on demand by asking
 * SiteManagment for the log browsing manager. It then writes a VIEW audit entry and records the
 * user's log activity. dispose releases the manager and the context's index helper.
 */
package zalmerio.eye.logview;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.UserActivity;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.main.MainViewTabModel;

public class LogViewTab extends MainViewTabModel {

  protected static final Logger log = Logger.getLogger(LogViewTab.class);

  protected String lbmId;

  protected ModuleMember member;

  protected LogViewContext context;

  public LogViewTab() {

  }

  public LogViewTab(ModuleMember member) {
    setMember(member);
  }

  public LogBrowsingManager getLbm() {
    return context == null ? null : context.lbm;
  }

  public ModuleMember getMember() {
    return member;
  }

  public void setMember(ModuleMember member) {
    this.member = member;
  }

  /**
   * Priority order: lbmId first. Without a member, the context's logId is used, then the
   * superclass id. With a member, the superclass id is used, then the member id.
   */
  public String getDataId() {
    if (lbmId == null) {
      if (member == null) {
        if (context != null && context.logId != null)
          return context.logId;
        else
          return super.getDataId();
      } else {
        if (super.getDataId() != null)
          return super.getDataId();
        else
          return member.getId();
      }
    } else
      return lbmId;
  }

  /**
   * A context is built only when none exists or it has no manager. It is stored only once a
   * manager is found, so a failed lookup is retried on the next call.
   */
  public void updateUseStatus() {
    super.updateUseStatus();
    if (context == null || context.lbm == null) {
      try {
        LogViewContext con = new LogViewContext();
        con.isFirst = true;
        // If neither lbmId nor a member is set there is no request, and con.lbm stays null.
        String lbmIdToUse = lbmId == null ? (member == null ? null : member.getId()) : lbmId;//priority to lbm id
        LbmRequest lbmRequest = (lbmIdToUse != null) ? new LbmRequest(lbmIdToUse) : null;
        if (lbmRequest != null) {
          lbmRequest.setUseOnlineDataSource(true);
          con.lbm = (lbmRequest == null) ? null : SiteManagment.getInstance()
              .getLogBrowserManager(lbmId, lbmRequest);
        } else
          con.lbm = (lbmRequest == null) ? null : SiteManagment.getInstance().getLogBrowserManager(
              lbmId);

        if (con.lbm != null) {
          con.logId = con.lbm.getId();
          context = con;
          AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "VIEW",
              "log view", "LOGS", "view the log " + con.lbm.getName() + " [id:" + con.lbm.getId() + "]");
          if (userContext != null) {
            UserSecurity userSec = userContext.getUser();
            String userName = (userSec != null) ? userSec.getUser().getName() : null;
            // A missing or empty user name is recorded under "all".
            userName = (userName != null && userName.length() > 0) ? userName : "all";
            UserActivity.getInstance().updateLogsActivityMap(userName, con.lbm.getId(),
                con.lbm.getName(), System.currentTimeMillis());
          }
        }
      } catch (Exception e) {
        // Any failure is logged and leaves the existing context unchanged.
        log.error("Failed to update log status for log id " + lbmId, e);
      }
    }
  }

  public void updateOnlineStatus() {
    super.updateOnlineStatus();
  }

  public void updateOfflineStatus() {
    super.updateOfflineStatus();
  }

  public String getDisplayName() {
    if (member == null) {
      if (context != null && context.lbm != null)
        return context.lbm.getName();
      else
        return super.getDisplayName();
    } else
      return member.getName();
  }

  /**
   * Once a member or context exists, the URL is built from getDataId, following its priority
   * order.
   */
  public String getMainViewUrl() {
    return (member == null && context == null) ? super.getMainViewUrl() : "loggers/logviewSelectAction.jsp?logid="
        + getDataId();
  }

  public String getRemoveViewUrl() {
    return "loggers/clearLogAction.jsp";
  }

  /**
   * The index helper is released only when the context still holds a manager. Exceptions are
   * ignored, so the context is always dropped.
   */
  public void dispose() {
    try {
      if (context != null && context.lbm != null) {
        context.lbm.dispose();
        context.lbm = null;
        if (context.indexHelper != null) {
          context.indexHelper.dispose();
          context.indexHelper = null;
        }
      }
    } catch (Exception e) {

    }
    context = null;
  }

  public LogViewContext getContext() {
    return context;
  }

  public void setContext(LogViewContext context) {
    this.context = context;
  }

  /**
   * Takes the id from the member, else from the context's manager. Returns true only when
   * SiteManagment resolves it to a module; a missing id or a lookup exception gives false.
   */
  public boolean verify() {
    String id = null;
    if (member != null)
      id = member.getId();
    else if (context != null && context.lbm != null) {
      id = context.lbm.getId();
    }
    if (id == null)
      return false;
    try {
      if (SiteManagment.getInstance().getModuleFromId(id) != null)
        return true;
    } catch (Exception e) {
    }
    return false;

  }

  public String getLbmId() {
    return lbmId;
  }

  public void setLbmId(String lbmId) {
    this.lbmId = lbmId;
  }
}
