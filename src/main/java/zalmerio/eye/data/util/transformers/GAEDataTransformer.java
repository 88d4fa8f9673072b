/*
 * Rewrites one column holding packed log entries into readable lines. The constructor reads a
 * severity mapping and a date format from configuration into properties, and prepares a
 * SimpleDateFormat and a Calendar that every call reuses, so one instance should not be used by
 * several threads at once. transformDataPattern splits the column into entries and turns each
 * "severity:timestamp message" entry into "[severity] [date] message" plus a newline. The entries
 * are then joined back into the same column.
 */
package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Google Cloud specific formatter
 */
public class GAEDataTransformer extends DataPatternTransformer {
    public static final String COL_INDEX_ATT = "colIndex";

    /**
     * Defaults to 0 with the no-argument constructor, while setConfiguration uses -1 when the
     * attribute is missing.
     */
    protected int colIndex;
    final protected String SEVERITY_MAPPING_PREFIX = "SEVERITY_";
    final protected String TIMESTAMP_DATE_FORMAT = "timestampDateFormat";

    protected Properties properties = new Properties();
    protected SimpleDateFormat dateFormat;
    protected Calendar calendar;

    public GAEDataTransformer() {
        // SEVERITY
        String severityMappingStr = Configuration.getInstance().getPropertiesManager().getProperty("cloud.gae.formatter.severityMapping", "0=Debug;1=Info;2=Warning;3=Error;4=Critical");
        // Each ";"-separated "key=value" pair is stored under "SEVERITY_" plus the key; for
        // example, "3=Error" becomes SEVERITY_3 = Error. Pairs that do not split into exactly two
        // pieces on "=" are dropped.
        String[] severityMappings = severityMappingStr.split(";");
        if (severityMappings != null) {
            for (int i = 0; i < severityMappings.length; i++) {
                String severityMapping = severityMappings[i];
                String[] tmp = severityMapping.split("=");
                if (tmp != null && tmp.length == 2) {
                    this.properties.put(SEVERITY_MAPPING_PREFIX + tmp[0], tmp[1]);
                }
            }
        }

        // DATE FORMAT
        String timestampDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("cloud.gae.formatter.timestampDateFormat", "dd/MMM/yyyy:HH:mm:ss.SSS");
        this.properties.put(TIMESTAMP_DATE_FORMAT, timestampDateFormat);
        this.dateFormat = new SimpleDateFormat(timestampDateFormat);

        this.calendar = Calendar.getInstance();

    }

    public GAEDataTransformer(int colIndex) {
        this();
        this.colIndex = colIndex;
    }

    public Object[] transformDataPattern(Object[] data) {

        // A null cell is left as it is; any other value is rewritten as a string.
        Object obj = data[colIndex];
        if (obj != null) {
            String result = "";
            String tmp = obj.toString();
            // normalize content
            tmp = ZalmerioUtil.replaceAll(tmp, "&;&", "\n");
            // "&;&" marks an embedded newline and "#;#" separates entries, so newlines are
            // restored before splitting.
            String[] parts = tmp.split("#;#");
            for (int i = 0; i < parts.length; i++) {
                // SEVERITY
                int colonIndex = parts[i].indexOf(":");
                int spaceIndex = parts[i].indexOf(" ");
                // Entries lacking a colon or a space are appended unchanged, with no added
                // newline.
                if (colonIndex != -1 && spaceIndex != -1) {
                    String severityPart = parts[i].substring(0, colonIndex);
                    String severity = this.properties.getProperty(SEVERITY_MAPPING_PREFIX + severityPart);

                    // DATE
                    String timestampPart = parts[i].substring(colonIndex + 1, spaceIndex);
                    int dotIndex = timestampPart.indexOf(".");
                    long timestamp = 0;
                    // Without a dot, the number is used directly as milliseconds. With a dot, the
                    // part before it counts as seconds and up to three digits after it as a
                    // fraction, scaled to milliseconds. For "1500000000.25", the seconds give
                    // 1500000000000 and the fraction "25" times 10 adds 250, giving 1500000000250.
                    if (dotIndex == -1) {
                        timestamp = Long.parseLong(timestampPart);
                    } else {
                        if (dotIndex > 0) {
                            timestamp = Long.parseLong(timestampPart.substring(0, dotIndex)) * 1000;
                        }
                        if (dotIndex < timestampPart.length() - 1) {
                            int remainderLength = timestampPart.length() - (dotIndex + 1);
                            // Digits beyond the third are ignored, so ".123456" gives 123 ms.
                            if (remainderLength > 3) {
                                remainderLength = 3;
                            }
                            int remainderProduct = 1;
                            if (remainderLength == 1) {
                                remainderProduct = 100;
                            } else if (remainderLength == 2) {
                                remainderProduct = 10;
                            }
                            // Non-numeric text here or in the parses above throws
                            // NumberFormatException out of the method.
                            long remainder = Long.parseLong(timestampPart.substring(dotIndex + 1, dotIndex + 1 + remainderLength));
                            timestamp = timestamp + remainder * remainderProduct;
                        }
                    }
                    this.calendar.setTimeInMillis(timestamp);
                    String timestampStr = this.dateFormat.format(this.calendar.getTime());

                    // BODY
                    String messagePart = parts[i].substring(spaceIndex + 1);

                    // Compose result
                    parts[i] = "[" + severity + "]" + " [" + timestampStr + "] " + messagePart + "\n";
                }

                result += parts[i];
            }
            data[colIndex] = result;
        }
        return data;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));

    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        return e;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
