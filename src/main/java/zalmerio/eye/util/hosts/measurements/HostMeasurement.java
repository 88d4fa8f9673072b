/*
 * Base for one sampled host value such as CPU, memory or disk space, carrying a millisecond
 * timestamp plus a subclass-defined id and value. A static registry maps each type key to an
 * implementation class name and a display name, and getHostMeasurementByType builds an instance
 * from it. Subclasses fill themselves through update. After that, a measurement can copy itself
 * into alert info or hand itself to a writer chosen by the query's writer type.
 */
package zalmerio.eye.util.hosts.measurements;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo;
import zalmerio.eye.util.hosts.measurements.impl.HostCpu;
import zalmerio.eye.util.hosts.measurements.impl.HostDiskSpace;
import zalmerio.eye.util.hosts.measurements.impl.HostMemory;

public abstract class HostMeasurement {
  /**
   * Zero means never set; isValid treats any timestamp of zero or below as not yet measured.
   */
  protected long timestamp = 0;
  public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
  public static final HostMeasurementComparator hostMeasurementComp = new HostMeasurementComparator();
  /**
   * Maps type key to fully qualified class name. It is filled once in the static block and only
   * read afterwards.
   */
  protected static final HashMap measurements = new HashMap();
  protected static final HashMap measurementsDisplayNames = new HashMap();
  
  static {
    measurements.put("cpu", HostCpu.class.getName());
    measurements.put("memory", HostMemory.class.getName());
    measurements.put("diskSpace", HostDiskSpace.class.getName());
    
    measurementsDisplayNames.put("cpu", "CPU");
    measurementsDisplayNames.put("memory", "Memory");
    measurementsDisplayNames.put("diskSpace", "Disk Space");
  }

  public abstract String getId();

  public abstract String getType();

  public abstract String getAsString();

  public abstract void update(Object[] values) throws Exception;

  public abstract boolean inRange(double low, double high);

  public abstract double getMeasurementValue();

  public boolean isValid() {
    return getTimestamp() > 0;
  }

  /**
   * Returns null for an unregistered type. Otherwise Configurator creates a new instance from the
   * stored class name on every call.
   */
  public static HostMeasurement getHostMeasurementByType(String type) {
    HostMeasurement measurement = null;
    String cls = (String)measurements.get(type);
    if( cls != null ) {
      measurement = (HostMeasurement)Configurator.createInstance(cls);
    }
    return measurement;
  }

  /**
   * Key order follows the HashMap and is not fixed.
   */
  public static String[] getMeasurementTypes() {
    return (String[])measurements.keySet().toArray(new String[measurements.size()]);
  }
  
  public static String getMeasurementDisplayName(String measurementType) {
    return (String)measurementsDisplayNames.get(measurementType);
  }

  /**
   * A Date is used directly; anything else is turned into text and parsed with DATE_FORMAT in the
   * default time zone. Unparseable text throws ParseException, and a null argument throws
   * NullPointerException at toString. A fresh SimpleDateFormat per call avoids sharing that
   * non-thread-safe class.
   */
  protected void setTimeStampFromObject(Object o) throws Exception {
    if (o instanceof Date) {
      Date d = (Date)o;
      setTimestamp(d.getTime());
    }
    else {
      String dateStr = o.toString();
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
      Date d = sdf.parse(dateStr);
      if( d != null ) {
        setTimestamp(d.getTime());
      }
    }
  }

  protected String getTimestampAsString() {
    Date date = new Date(getTimestamp());
    return new SimpleDateFormat(DATE_FORMAT).format(date);
  }

  // -- copies this measurement's id, value and time into the alert information --
  public void updateHostMeasurementAlertInfo(
        HostMeasurementComputationInfo info) {
    info.setId(this.getId());
    info.setMeasurementValue(getMeasurementValue());
    info.setMeasurementTime(getTimestamp());
  }

  /**
   * Writes nothing when the query is null, its host is null, or no writer exists for its writer
   * type.
   */
  public void write(HostMeasurementWriteQuery query) {
    if( query != null ) {
      String host = query.getHost();
      String writerType = query.getWriterType();
      HostMeasurementWriter writer = HostMeasurementWriter
            .getHostMeasurementWriterByType(writerType);
      if( host != null && writer != null ) {
        writer.writeHostMeasurement(host, this);
      }
    }
  }

  /**
   * The default ignores the extra info and delegates to update(values); subclasses may override it
   * to use the info.
   */
  public void update(Object[] values, HostMeasurementUpdateInfo info) throws Exception {
    update(values);
  }
  
  public String toString() {
    return getAsString();
  }
  
  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Orders measurements by timestamp, then by id, which must be non-null. A null sorts first, and
   * two nulls compare as -1 rather than 0.
   */
  static class HostMeasurementComparator implements Comparator, Serializable {
    private static final long serialVersionUID = -2325711156318817049L;

    public int compare(Object o1, Object o2) {
      if (o1 == null) return -1;
      if (o2 == null) return 1;
      HostMeasurement e1 = (HostMeasurement)o1;
      HostMeasurement e2 = (HostMeasurement)o2;
      long st1 = e1.getTimestamp();
      long st2 = e2.getTimestamp();
      if (st1 < st2) return -1;
      if (st1 > st2) return 1;
      String n1 = e1.getId();
      String n2 = e2.getId();
      return n1.compareTo(n2);
    }
  }
}
