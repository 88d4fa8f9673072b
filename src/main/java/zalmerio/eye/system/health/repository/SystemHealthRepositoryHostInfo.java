/*
 * Holds one monitored host's connection record (host, account, connection type code, extra params,
 * enabled flag, validity, failure count and connection time). It renders that record as a
 * plain-text line, an HTML table row or a grid row. The constructors build a key by joining host,
 * type, account and params, so records for the same target share a key. updateWithPreviousInfo
 * carries the failure count and creation time forward from the prior record. canBeRun uses the two
 * recheck intervals together with the creation and last-update times to decide whether a failed
 * host is polled again.
 */
package zalmerio.eye.system.health.repository;

import java.util.List;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;

/**
 * 
 * Host information data for monitoring
 * 
 * 
 */
public class SystemHealthRepositoryHostInfo extends SystemHealthRepositoryData {

  private static final long serialVersionUID = 840266655190177656L;

  /**
   * Connection type codes stored in type; NONE is left out of the info key, and getTypeDisplayName
   * maps each code to a label.
   */
  public static final int NONE = 0;

  public static final int GLOBAL = 1;
  public static final int SSH = 2;
  public static final int WINDOWS_NETWORK = 3;
  public static final int REMOTE_ZALMERIO = 4;
  public static final int DATABASE = 5;

  protected String host = "";
  protected String account = "";
  protected int type = NONE;
  protected boolean enable = true;
  protected boolean connectionValid = true;

  /**
   * Consecutive failure count: setConnectionValid(false) raises 0 to 1, setConnectionValid(true)
   * resets it to 0, and updateWithPreviousInfo adds the previous record's count.
   */
  protected int failureCount = 0;

  /**
   * -1 means no connection time was measured; the text line skips any negative value, while the
   * HTML and grid cells show a blank only for exactly -1.
   */
  protected long connectionTime = -1l;

  protected boolean isGlobal = false;

  /**
   * Milliseconds since the last update before a failed non-global host is checked again; with the
   * default -1, diff >= -1 always holds, so such a host is always allowed to run.
   */
  protected long timeToRecheck = -1l;

  /**
   * Shorter interval canBeRun applies while the record is still within timeToRecheck of its
   * creation time.
   */
  protected long firstTimeToRecheck = -1l;

  protected String params = null;

  public SystemHealthRepositoryHostInfo() {

  }

  /**
   * A null account becomes "" so the key and the display code never see null; setKey runs last
   * because getInfoKey reads the fields just assigned.
   */
  public SystemHealthRepositoryHostInfo(String host, int type, String account, String params) {
    this.host = host;
    this.type = type;
    this.account = account == null ? "" : account;
    this.params = params;
    setKey(getInfoKey());
  }

  /**
   * Type stays NONE and account stays "", so the key is the host name alone unless params are set
   * later.
   */
  public SystemHealthRepositoryHostInfo(String host, boolean isGlobal) {
    this.host = host;
    this.isGlobal = isGlobal;
    setKey(getInfoKey());
  }

  /**
   * Codes outside the six constants fall through the switch and return "".
   */
  public static String getTypeDisplayName(int type) {
    String displayName = "";
    switch (type) {

    case NONE:
      displayName = "N/A";
      break;
    case GLOBAL:
      displayName = "Global";
      break;
    case SSH:
      displayName = "SSH";
      break;
    case WINDOWS_NETWORK:
      displayName = "Windows Network";
      break;
    case REMOTE_ZALMERIO:
      displayName = "Remote ZalmeRio";
      break;
    case DATABASE:
      displayName = "Database";
      break;
    }

    return displayName;

  }

  /**
   * Merges the prior record for the same target only when the enabled and validity states are
   * unchanged, so a state change starts a new run with this record's own count and creation time.
   * The old count is added only after the prior record has left its first period, e.g. previous 2
   * plus new 1 gives 3. Keeping createdTime lets isOnFirstPeriod and canBeRun measure from the
   * start of the run.
   */
  public void updateWithPreviousInfo(SystemHealthRepositoryHostInfo info) {
    if (info != null && connectionValid == info.isConnectionValid() && enable == info.isEnable()) {
      if (!info.isOnFirstPeriod()) {
        failureCount += info.failureCount;
      }
      this.createdTime = info.getCreatedTime();
    }

  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public boolean isConnectionValid() {
    return connectionValid;
  }

  /**
   * On failure only 0 is raised to 1, so a count already merged from a previous record is kept;
   * any success clears it.
   */
  public void setConnectionValid(boolean connectionValid) {
    this.connectionValid = connectionValid;
    if (!this.connectionValid) {
      if (this.failureCount == 0) {
        this.failureCount = 1;
      }
    } else {
      this.failureCount = 0;
    }
  }



  public long getConnectionTime() {
    return connectionTime;
  }

  public void setConnectionTime(long connectionTime) {
    this.connectionTime = connectionTime;
  }

  public int getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(int failureCount) {
    this.failureCount = failureCount;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  /**
   * The connection error is kept in the inherited errorMessage field.
   */
  public String getConnectionError() {
    return errorMessage;
  }

  public void setConnectionError(String connectionError) {
    this.errorMessage = connectionError;
  }

  /**
   * Disabled hosts never run, valid hosts always do, and failed global hosts never do. A failed
   * non-global host runs once diff reaches timeToRecheck. Failing that, it also runs while still
   * within timeToRecheck of creation once diff reaches firstTimeToRecheck. Example: timeToRecheck
   * 600000, firstTimeToRecheck 60000, created 120000 ms ago, last updated 70000 ms ago: 70000 <
   * 600000, but 120000 < 600000 and 70000 >= 60000, so it returns true.
   */
  public boolean canBeRun() {
    boolean result = isEnable();
    if (result) {
      if (!isConnectionValid()) {
        if (!isGlobal()) {
          long now = System.currentTimeMillis();
          // A record never updated (-1) gets diff 0, so it runs only if timeToRecheck is at most 0
          // or the first-period test passes.
          long diff = this.getLastUpdateTime() == -1 ? 0 : now - this.getLastUpdateTime();

          if (diff >= timeToRecheck) {
            result = true;
          } else {

            if (this.timeToRecheck >= 0 && now - this.getCreatedTime() < this.timeToRecheck && diff >= this.firstTimeToRecheck) {
              result = true;
            } else {
              result = false;
            }

          }
        } else {
          result = false;
        }
      }
    }

    return result;

  }

  public boolean isGlobal() {
    return isGlobal;
  }

  public void setGlobal(boolean isGlobal) {
    this.isGlobal = isGlobal;
  }


  /**
   * Joins the non-empty parts with underscores, e.g. host "db1", type SSH, account "a7", params
   * null gives "db1_2_a7". A NONE type and an empty or null account or params are omitted.
   */
  public static String getInfoKey(String host, int type, String account, String params) {
    String key = host;
    if (type != NONE) {
      key += "_" + type;
    }
    if (account != null && account.length() > 0) {
      key += "_" + account;
    }
    if (params != null && params.length() > 0) {
      key += "_" + params;
    }
    return key;
  }

  /**
   * Returns the stored key when set, so it stays stable after setters change the fields; it is
   * recomputed only when no key exists.
   */
  public String getInfoKey() {
    if (this.key != null && this.key.length() != 0) {
      return key;
    }

    return getInfoKey(getHost(), getType(), getAccount(), getParams());
  }

  /**
   * Only SSH, Windows Network and Remote ZalmeRio have labels here; NONE, GLOBAL and DATABASE give
   * "", unlike getTypeDisplayName.
   */
  public String getTypeAsString() {
    switch (getType()) {
    case SSH:
      return "SSH";
    case WINDOWS_NETWORK:
      return "Windows Network";
    case REMOTE_ZALMERIO:
      return "Remote ZalmeRio";
    }
    return "";
  }

  /**
   * Passing a null book makes the shared AddressBook instance be used for the account lookup.
   */
  protected void updateTextDescriotionData(SystemHealthDataDescriptionRequest request) {
    updateTextDescriotionDataErrorHost(request, null);
  }

  protected void updateTextDescriotionHeader(SystemHealthDataDescriptionRequest request) {

  }

  /**
   * The account is appended only when the book finds it, and status is skipped for global records.
   * The tail shows, in priority order, the disabled state, the error text, or the connection time
   * when it is non-negative.
   */
  protected void updateTextDescriotionDataErrorHost(SystemHealthDataDescriptionRequest request, AddressBook book) {
    StringBuilder buffer = request.getBuffer();

    String prefix = request.getPrefix();

    if (prefix != null) {
      buffer.append(prefix);
    }
    buffer.append("Host = ").append(getHost());

    if (getAccount() != null && getAccount().length() > 0) {
      if (book == null) {
        book = AddressBook.getInstance();
      }
      Account acc = book.getAccountById(getAccount());

      if (acc != null) {
        buffer.append(" , Account = ").append(acc.getAccountName()).append(" ( ").append(acc.getId()).append(")");
      }
    }

    if (!isGlobal()) {
      buffer.append(" ,Status: ").append(getStatusString());
    }
    buffer.append(" , Last Update Time: ").append(SystemHealthHelper.getDateInStringFormat(getLastUpdateTime()));

    if (!isEnable()) {
      buffer.append(" , State = Disable");
    } else {
      if (!isConnectionValid()) {
        buffer.append(" , Error = ");
        if (getConnectionError() != null) {
          buffer.append(getConnectionError());
        }

      } else {

        if (getConnectionTime() >= 0) {
          buffer.append(" , Connection Time = ").append(formatTime(getConnectionTime()));
        }

      }

    }

    appendEndOfLine(buffer, request);

  }

  /**
   * Global records produce three cells (host, last update, severity). Non-global records produce
   * seven: host, account, status, last update, connection time, error, severity. The surrounding
   * table must use the same column layout.
   */
  protected void updateHtmlDescriptionDataErrorHost(SystemHealthDataDescriptionRequest request, AddressBook book) {
    StringBuilder buffer = request.getBuffer();

    buffer.append("<tr>");

    buffer.append("<td align=\"left\">").append(this.doHTMLEncoding(getHost())).append("</td>");

    if (!isGlobal()) {
      String accountStr = "N/A";
      if (getAccount() != null && getAccount().length() > 0) {
        if (book == null) {
          book = AddressBook.getInstance();
        }
        Account acc = book.getAccountById(getAccount());
        if (acc != null) {
          accountStr = acc.getAccountName();
        }

      }

      buffer.append("<td align=\"left\">").append(this.doHTMLEncoding(accountStr)).append("</td>");
      if (isEnable()) {
        String statusColor = SystemHealthRepositoryData.getStatusHtmlColor(getStatus(), false);
        buffer.append("<td align=\"left\" style=\"color:").append(statusColor).append(";\">").append(SystemHealthStatus.getStatusAsString(getStatus())).append("</td>");

      } else {
        buffer.append("<td align=\"left\">").append("Disabled").append("</td>");
      }
    }

    buffer.append("<td align=\"left\">").append(SystemHealthHelper.getDateInStringFormat(getLastUpdateTime())).append("</td>");

    if (!isGlobal()) {
      if (getConnectionTime() == -1) {
        buffer.append("<td align=\"left\">").append("&nbsp;").append("</td>");
      } else {
        buffer.append("<td align=\"left\">").append(formatTime(getConnectionTime())).append("</td>");
      }

      if (isConnectionValid()) {
        buffer.append("<td align=\"left\">").append("&nbsp;").append("</td>");
      } else {
        String error = getConnectionError();
        if (error == null) {
          error = " ";
        }
        buffer.append("<td align=\"left\">").append(this.doHTMLEncoding(error)).append("</td>");
      }
    }

    String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(), false);
    buffer.append("<td align=\"left\" style=\"color:").append(severityColor).append(";\">").append(SystemHealthStatus.getSeverityAsString(getSeverity())).append("</td>");

    buffer.append("</tr>");
  }

  /**
   * Fills cells in the same order as the HTML row but without the status column: six for
   * non-global records and three for global ones. The arrays are sized by the model's column
   * count, so unused trailing cells stay null and too few columns would throw
   * ArrayIndexOutOfBoundsException.
   */
  @Override
  public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {

    String[] strings = new String[gridTableModel.getColumnsCount()];

    String[] styles = new String[gridTableModel.getColumnsCount()];

    int index = 0;

    strings[index++] = this.doHTMLEncoding(getHost());

    if (!isGlobal()) {
      String accountStr = "N/A";
      if (getAccount() != null && getAccount().length() > 0) {
        AddressBook book = AddressBook.getInstance();
        Account acc = book.getAccountById(getAccount());
        if (acc != null) {
          accountStr = acc.getAccountName();
        }

      }
      strings[index++] = this.doHTMLEncoding(accountStr);
    }

    strings[index++] = SystemHealthHelper.getDateInStringFormat(getLastUpdateTime());

    if (!isGlobal()) {
      if (getConnectionTime() == -1) {
        strings[index++] = "&nbsp;";
      } else {
        strings[index++] = formatTime(getConnectionTime());
      }

      if (isConnectionValid()) {
        strings[index++] = "&nbsp;";
      } else {
        String error = getConnectionError();
        if (error == null) {
          error = " ";
        }
        strings[index++] = this.doHTMLEncoding(error);
      }
    }

    String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(), false);
    // The style is written before index advances, so it lands on the severity cell, which is the
    // only styled one.
    styles[index] = "color:" + severityColor + ";";
    strings[index++] = SystemHealthStatus.getSeverityAsString(this.getSeverity());

    SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);

  }

  public long getTimeToRecheck() {
    return timeToRecheck;
  }

  public void setTimeToRecheck(long timeToRecheck) {
    this.timeToRecheck = timeToRecheck;
  }

  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Global records sort by host ignoring case. Otherwise failed records come before valid ones.
   * Valid records go by connection time descending, then host. Failed records go by error text
   * ignoring case, with a null message after a non-null one, then host. Ties, and the case where
   * both messages are empty, fall back to the superclass order. Only this record's isGlobal is
   * checked, and a non-host argument makes the cast throw ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    int result = 0;

    SystemHealthRepositoryHostInfo other = (SystemHealthRepositoryHostInfo) o;

    if (isGlobal()) {
      result = getHost().toLowerCase().compareTo(other.getHost().toLowerCase());
      if (result == 0) {
        result = super.compareTo(o);
      }
    } else {
      long ct = getConnectionTime();
      long oct = other.getConnectionTime();

      if (isConnectionValid()) {

        if (!other.isConnectionValid()) {
          result = 1;
        } else {
          result = ct < oct ? 1 : ct > oct ? -1 : 0;

          if (result == 0) {
            result = getHost().toLowerCase().compareTo(other.getHost().toLowerCase());
            if (result == 0) {
              result = super.compareTo(o);
            }
          }
        }

      } else {
        if (other.isConnectionValid()) {
          result = -1;
        } else {
          String em = getErrorMessage();
          String oem = other.getErrorMessage();

          if (((em == null || em.length() == 0) && (oem == null || oem.length() == 0))) {
            result = super.compareTo(o);
          } else {

            if (em == null) {
              result = 1;
            } else if (oem == null) {
              result = -1;
            } else {

              result = em.toLowerCase().compareTo(oem.toLowerCase());
              if (result == 0) {
                result = getHost().toLowerCase().compareTo(other.getHost().toLowerCase());
                if (result == 0) {
                  result = super.compareTo(o);
                }
              }
            }
          }
        }

      }

    }

    return result;

  }

  public long getFirstTimeToRecheck() {
    return firstTimeToRecheck;
  }

  public void setFirstTimeToRecheck(long firstTimeToRecheck) {
    this.firstTimeToRecheck = firstTimeToRecheck;
  }

  /**
   * True while the last update lies within timeToRecheck ms of creation, e.g. created at 0,
   * updated at 300000, timeToRecheck 600000 gives true. It is always false when timeToRecheck is
   * not positive.
   */
  public boolean isOnFirstPeriod() {

    return timeToRecheck > 0 && this.getLastUpdateTime() - this.getCreatedTime() < timeToRecheck;
  }

}
