/*
 * Holds the status, message, and start and end times of one patch publish for an instance, and
 * maps the int status codes to display text. EnterpriseInstance creates, updates and audits these
 * objects, and toString joins the fields.
 */
package zalmerio.eye.patch;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.config.Configuration;

public class EnterpriseInstancePublishingInfo implements Serializable {
  
  private static final long serialVersionUID = -1582376039268094178L;

  /**
   * Read from configuration when the object is constructed, with a default pattern; as a plain
   * instance field, it is serialized along with the object.
   */
  String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

  /**
   * Status codes 0 to 6; a new object starts at STATUS_READY, and codes outside this range display
   * as "Unknown".
   */
  public static final int STATUS_READY = 0;
  public static final int STATUS_UPLOAD = 1;
  public static final int STATUS_RUNNING = 2;
  public static final int STATUS_UPDATING = 3;
  public static final int STATUS_COMPLETED = 4;
  public static final int STATUS_PARTIALLY_COMPLETED = 5;
  public static final int STATUS_FAILED = 6;

  
  int status = 0;
  String message;
  /**
   * Epoch milliseconds; 0 means unset, and an unset time is left out of toString.
   */
  long publishStart;
  long publishEnd;
  
  public int getStatus() {
    return status;
  }
  public void setStatus(int status) {
    this.status = status;
  }

  public String getDisplayStatus() {
    return getDisplayStatus(status);
  }
  public static String getDisplayStatus(int status) {
    switch (status) {
      case STATUS_READY:
        return "Ready";
      case STATUS_UPLOAD:
        return "Uploading";
      case STATUS_RUNNING:
        return "Running";
      case STATUS_UPDATING:
        return "Updating";
      case STATUS_COMPLETED:
        return "Completed";
      case STATUS_PARTIALLY_COMPLETED:
        return "Partially Completed";
      case STATUS_FAILED:
        return "Failed";
      default:
        return "Unknown";
    }
  }
  
  public String getMessage() {
    return message;
  }
  public void setMessage(String message) {
    this.message = message;
  }
  
  public long getPublishStart() {
    return publishStart;
  }
  public void setPublishStart(long publishStart) {
    this.publishStart = publishStart;
  }
  public long getPublishEnd() {
    return publishEnd;
  }

  public void getPublishEnd(long publishEnd) {
    this.publishEnd = publishEnd;
  }
  public void setPublishEnd(long publishEnd) {
    this.publishEnd = publishEnd;
  }

  /**
   * Appends status, start and end with no separator; for example, status 4 with both times 0
   * yields "4". A new SimpleDateFormat is created for each date.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append(status);
    
    String startDate = "";
    String endDate = "";
    
    if (publishStart != 0) {
      Date d = new Date(publishStart);
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
      startDate = sdf.format(d);
    }
    
    buffer.append(startDate);

    if (publishEnd != 0) {
      Date d = new Date(publishEnd);
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
      endDate = sdf.format(d);
    }
    
    buffer.append(endDate);

    return buffer.toString();
  }
}
