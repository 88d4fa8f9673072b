/*
 * Orders two positions in data sources, returning 1, -1 or 0 like a comparator. compareDataRefs
 * chooses by runtime type. File references with file metadata are ordered by a number embedded in
 * the data source name, then by last-modified time, then by pointer. Store references are ordered
 * by block id, then internal block id, then event id. Any other mix of types compares as 0.
 */
package zalmerio.eye.util;

import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class DataUtil {
    
    /**
     * The file branch needs all four arguments of file types; the store branch checks only the
     * references and passes the metadata through as given. A null reference fails instanceof and
     * so gets 0 here, never reaching the null rules of the typed methods.
     */
    public static int compareDataRefs(DataReference sourceDataRef,
            DataSourceMetaData sourceMetaData, DataReference dataRef,
            DataSourceMetaData metaData) {
        if (sourceDataRef instanceof FileDataReference 
                && sourceMetaData instanceof FileDataSourceMetaData
                && dataRef instanceof FileDataReference 
                && metaData instanceof FileDataSourceMetaData) {
            FileDataReference fileSourceDataRef = (FileDataReference) sourceDataRef;
            FileDataSourceMetaData fileSourceMetaData = (FileDataSourceMetaData) sourceMetaData;
            FileDataReference fileDataRef = (FileDataReference) dataRef;
            FileDataSourceMetaData fileMetaData = (FileDataSourceMetaData) metaData;
            return compareFileDataRefs(fileSourceDataRef, fileSourceMetaData,
                    fileDataRef, fileMetaData);
        } else if (sourceDataRef instanceof StoreFileDataReference && 
                dataRef instanceof StoreFileDataReference) { 
            StoreFileDataReference storeFileSourceDataRef = (StoreFileDataReference) sourceDataRef;
            StoreFileDataReference storeFileDataRef = (StoreFileDataReference) dataRef;
            return compareStoreDataRefs(storeFileSourceDataRef, sourceMetaData, storeFileDataRef, metaData);
        }
        return 0;
    }
    
    public static int compareFileDataRefs(FileDataReference sourceDataRef,
            FileDataSourceMetaData sourceMetaData, FileDataReference dataRef,
            FileDataSourceMetaData metaData) {
        // The same reference, or two nulls, gives 0; otherwise a null source sorts after any
        // reference and a null target sorts before.
        if (sourceDataRef == dataRef) {
            return 0;
        }

        if (sourceDataRef == null) {
            return 1;
        }

        if (dataRef == null) {
            return -1;
        }

        // Takes the text between the first and second dots of the name; for example
        // "app.123456.log" gives "123456".
        String sourceName = sourceMetaData.getDsName();
        int startIndex = sourceName.indexOf(".");
        int endIndex = sourceName.indexOf(".", startIndex + 1);

        // If either name lacks two dots, the method returns 0 without comparing pointers.
        if (startIndex != -1 && endIndex > startIndex) {
            String sourceFileDateStr = sourceName.substring(startIndex + 1,
                    endIndex);

            sourceName = metaData.getDsName();

            startIndex = sourceName.indexOf(".");
            endIndex = sourceName.indexOf(".", startIndex + 1);

            if (startIndex != -1 && endIndex > startIndex) {
                String listenerSourceFileDateStr = sourceName.substring(
                        startIndex + 1, endIndex);

                int sourceDateLength = sourceFileDateStr.length();
                int listenerSourceDateLength = listenerSourceFileDateStr
                        .length();

                boolean checkLastModified = false;

                // When the numbers differ in length, the longer one is cut to the shorter's
                // length, and a tie then falls back to last-modified times. For example, "1234"
                // against "12" compares 12 with 12.
                if (sourceDateLength > listenerSourceDateLength) {
                    sourceFileDateStr = sourceFileDateStr.substring(0,
                            listenerSourceDateLength);
                    checkLastModified = true;
                } else if (listenerSourceDateLength > sourceDateLength) {
                    listenerSourceFileDateStr = listenerSourceFileDateStr.substring(0,
                            sourceDateLength);
                    checkLastModified = true;
                }

                // Throws NumberFormatException if a segment is empty, as in "a..b", or is not a
                // number.
                long sourceDate = Long.parseLong(sourceFileDateStr);
                long listenerSourceDate = Long
                        .parseLong(listenerSourceFileDateStr);

                if (sourceDate > listenerSourceDate) {
                    return 1;
                } else if (sourceDate < listenerSourceDate) {
                    return -1;
                } else if (checkLastModified) {
                    long sourceLastModified = sourceMetaData.getLastModified();
                    long listenerSourceLastModified = metaData
                            .getLastModified();

                    if (sourceLastModified > listenerSourceLastModified) {
                        return 1;
                    } else if (listenerSourceLastModified > sourceLastModified) {
                        return -1;
                    }
                }

                // Equal numbers, with equal or unchecked modification times, fall back to the
                // pointers; only the sign of their difference is returned.
                long diff = sourceDataRef.getPointer() - dataRef.getPointer();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        }

        return 0;
    }
    
    public static int compareStoreDataRefs(StoreFileDataReference sourceDataRef,
            DataSourceMetaData sourceMetaData, StoreFileDataReference dataRef,
            DataSourceMetaData metaData) {
        if (sourceDataRef == dataRef) {
            return 0;
        }

        if (sourceDataRef == null) {
            return 1;
        }

        if (dataRef == null) {
            return -1;
        }

        // Compares field by field: block id, then internal block id, then event id, and the first
        // field that differs decides.
        long sourceDataRefBlockId = sourceDataRef.getBlockId();
        long dataRefBlockId = dataRef.getBlockId();
        
        if (sourceDataRefBlockId > dataRefBlockId) {
            return 1;
        } else if (sourceDataRefBlockId < dataRefBlockId) {
            return -1;
        }
        
        int sourceDataRefInternalBlockId = sourceDataRef.getInternalBlockId();
        int dataRefInternalBlockId = dataRef.getInternalBlockId();
        
        if (sourceDataRefInternalBlockId > dataRefInternalBlockId) {
            return 1;
        } else if (sourceDataRefInternalBlockId < dataRefInternalBlockId) {
            return -1;
        }
        
        int sourceDataRefEventId = sourceDataRef.getEventId();
        int dataRefEventId = dataRef.getEventId();
        
        if (sourceDataRefEventId > dataRefEventId) {
            return 1;
        } else if (sourceDataRefEventId < dataRefEventId) {
            return -1;
        }

        return 0;
    }

}
