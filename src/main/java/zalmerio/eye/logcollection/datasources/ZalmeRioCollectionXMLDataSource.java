/*
 * Builds packets of LogRecords from an XMLElementDataSource. getDataSource returns the source
 * nested inside the XML element wrapper rather than the wrapper itself. createLogRecordDataPacket
 * turns a DOM Element held as a record's original data into its XML text before packing the
 * record. Position, source and length are taken from the current data source, not from the record.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;

import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.LogRecordDataPacket;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioCollectionXMLDataSource extends ZalmeRioCollectionMultiFilesDataSource {

    public ZalmeRioCollectionXMLDataSource() {

    }

    public LinearDataSource getDataSource() {
        // Returns null when lds is unset or is not an XMLElementDataSource.
        if (lds == null) {
            return null;
        } else if (lds instanceof XMLElementDataSource) {
            XMLElementDataSource xmlDs = (XMLElementDataSource) lds;
            return xmlDs.getDataSource();
        }

        return null;
    }

    protected DataPacket createLogRecordDataPacket(LogRecord rec) {
        LogRecordDataPacket dp = new LogRecordDataPacket();

        if (rec != null) {
            Object data = rec.getOriginalData();
            if (data != null && data instanceof Element) {
                Element e = (Element)data;
                // The record keeps the Element itself when XMLUtil returns null; otherwise the
                // Element is replaced by its XML text.
                String elemStr = XMLUtil.getXml(e, true);
                
                if (elemStr != null) {
                    rec.setOriginalData(elemStr);
                }
            }
        }
        
        dp.setData(rec);

        // A null record still gives a packet, with null data and a null ref, while position,
        // source and length are filled as usual.
        CollectionDataRef ref = (rec != null ? new CollectionDataRef(rec.getDataReference()) : null);
        dp.setRef(ref);
        // No DataSourceResult is available here, so the helpers get null and work from the current
        // data source alone.
        dp.setPosition(getPosition(getCurrentDataSource(), null));
        dp.setSource(getCurrentDataSource());
        dp.setLength(getLength(null));

        return dp;
    }
    
}
