/*
 * Reads a file source whose records may be stored as blocks that start with "<[SNAPSTART[", carry
 * property text up to "]]>", then the record text, and end with "[SNAPEND]", possibly several
 * lines later. Reading forward from a line that starts a block, or backward from one that ends it,
 * the lines are joined with the platform line separator. The property text becomes the result's
 * metadata, and the value is replaced by the record text alone. Other lines pass through
 * unchanged.
 */
package zalmerio.eye.snapshot;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.util.ZalmerioUtil;

public class SnapshotFileDataSource extends FileDataSource{
    public static final String LINE_SEP =
            System.getProperty("line.separator", "\n");
    static final long serialVersionUID = -1446619857566576214L;

    /**
     * Every instance of this class returns the same key: its class name.
     */
    protected String getInstanceKey() {
        return this.getClass().getName();
    }

    /**
     * Returns the first line's result with its value rewritten, leaving the source positioned
     * after the block. Collection stops at a line ending in "[SNAPEND]", at a null value, or at
     * the end of the source. For the lines "<[SNAPSTART[P]]>first" and "second[SNAPEND]", the
     * properties come from "P" and the value becomes "first", a line separator, then "second".
     */
    public LogDataSourceResult nextLogResult() throws Exception {
        LogDataSourceResult result = super.nextLogResult();
        if (result == null) return null;
        String value = result.getValue() == null ? null : result.getValue().toString();
        if (value == null) return null;
        if (value.startsWith("<[SNAPSTART[")){
            StringBuffer buffer = new StringBuffer();
            LogDataSourceResult tmp = result;
            while(tmp != null){
                value = tmp.getValue() == null ? null : tmp.getValue().toString();
                if (value == null) break;
                if (buffer.length()> 0) buffer.append(LINE_SEP);
                buffer.append(value);
                if (value.endsWith("[SNAPEND]")) break;
                tmp = super.nextLogResult();
            }
            value = buffer.toString();
            int index = value.indexOf("]]>");
            if (index > 0){
                // Offset 12 is the length of "<[SNAPSTART[", so the properties are the text
                // between that marker and "]]>".
                String propStr = value.substring(12, index);
                if ((propStr != null) && (propStr.length() > 0)){
                    Properties prop = new Properties();
                    ZalmerioUtil.addPropertiesFromString(propStr, prop, "^^", false);
                    result.setMetaDataProp(prop);
                }
                // Drops "]]>" (3 chars) and the trailing "[SNAPEND]" (9 chars), when present, to
                // leave the original record text.
                String origRecord = value.substring(index + 3,
                        value.endsWith("[SNAPEND]") ? value.length() - 9 : value.length());
                result.setValue(origRecord);
            } else {
                result.setValue(buffer.toString());
            }
        } else {
            return result;
        }
        return result;
    }

    /**
     * Walks backward from a line ending in "[SNAPEND]" until it reaches one starting with
     * "<[SNAPSTART[", a null value or the start of the source. It collects lines last-first,
     * rebuilds them in file order, and returns the result of the earliest line read.
     */
    public LogDataSourceResult prevLogResult() throws Exception {
        LogDataSourceResult result = super.prevLogResult();
        if (result == null) return null;
        String value = result.getValue() == null ? null : result.getValue().toString();
        if (value == null) return null;
        if (value.endsWith("[SNAPEND]")){
            ArrayList list = new ArrayList();
            LogDataSourceResult tmp = result;
            while(tmp != null){
                value = tmp.getValue() == null ? null : tmp.getValue().toString();
                if (value == null) break;
                list.add(value);
                result = tmp;
                if (value.startsWith("<[SNAPSTART[")) break;
                tmp = super.prevLogResult();
            }
            StringBuffer buffer = new StringBuffer();
            if (list.size() > 0){
                int i = list.size();
                while(--i >= 0){
                    String str = (String)list.get(i);
                    buffer.append(str);
                    if (i > 0) buffer.append(LINE_SEP);
                }
            }
            value = buffer.toString();
            int index = value.indexOf("]]>");
            if (index > 0){
                String propStr = value.substring(12, index);
                if ((propStr != null) && (propStr.length() > 0)){
                    Properties prop = new Properties();
                    ZalmerioUtil.addPropertiesFromString(propStr, prop, "^^", false);
                    result.setMetaDataProp(prop);
                }
                // The last line joined is the one that ended with "[SNAPEND]", so cutting 9
                // characters always drops that marker.
                String origRecord = value.substring(index + 3, value.length() - 9);
                result.setValue(origRecord);
            } else {
                result.setValue(buffer.toString());
            }
        }
        return result;
    }
}
