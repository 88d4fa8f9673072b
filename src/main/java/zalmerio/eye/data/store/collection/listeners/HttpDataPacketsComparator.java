/*
 * Comparator that HttpListenerMultiStoreDataSourceReader installs to order collected HTTP listener
 * packets.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.Comparator;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

/**
 * Orders packets by the number between "XPLG:[" and the first "]" after it in their value, packets
 * with it before those without; null packets and null results sort first.
 */
public class HttpDataPacketsComparator implements Comparator<DataSourceResultDataPacket> {

    public static final String EVENT_PREFIX = "XPLG:[";

    @Override
    public int compare(DataSourceResultDataPacket dp1, DataSourceResultDataPacket dp2) {
        // The same reference, including two nulls, compares equal before any value is read.
        if (dp1 == dp2) {
            return 0;
        } else if (dp1 == null) {
            return -1;
        } else if (dp2 == null) {
            return 1;
        }
        LogDataSourceResult dsResult1 = dp1.getDataSourceResult();
        LogDataSourceResult dsResult2 = dp2.getDataSourceResult();
        if (dsResult1 != null && dsResult2 != null) {
            String data1 = (String) dsResult1.getValue();
            String data2 = (String) dsResult2.getValue();
            int start1 = data1.indexOf(EVENT_PREFIX);
            int start2 = data2.indexOf(EVENT_PREFIX);
            // The end is the first "]" after the prefix; the 6 is the prefix length.
            if (start1 != -1 && start2 != -1) {
                // Example: "XPLG:[42]" against "XPLG:[7]" parses 42 and 7, so the first sorts
                // after the second.
                int end1 = data1.indexOf("]", start1 + 6);
                int end2 = data2.indexOf("]", start2 + 6);

                try {
                    String tsStr1 = data1.substring(start1 + 6, end1);
                    String tsStr2 = data2.substring(start2 + 6, end2);
                    long ts1 = Long.parseLong(tsStr1);
                    long ts2 = Long.parseLong(tsStr2);
                    if (ts1 > ts2) {
                        return 1;
                    } else if (ts1 < ts2) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (Throwable e) {
                    return 0;
                }
            } else if (start1 != -1) {
                return -1;
            } else if (start2 != -1) {
                return 1;
            } else {
                return 0;
            }
        } else if (dsResult1 != null) {
            return 1;
        } else if (dsResult2 != null) {
            return -1;
        } else {
            return 0;
        }
    }


}
