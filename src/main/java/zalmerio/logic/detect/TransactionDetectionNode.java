/*
 * Holds one observed step of a detected transaction: the lbm it came from, the column index and
 * name, the matched value, the detection id, a timestamp and a data reference. Only lbmId serves
 * as the node's key, and the sequence class compares and counts nodes by that key.
 * getConfiguration and setConfiguration round-trip just the lbm id and name and the column index
 * and name as XML attributes. Value, detection id, timestamp and data reference are never written,
 * so they stay at whatever the object already holds.
 */
package zalmerio.logic.detect;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.source.DataReference;

/**
 * Present a node in a transaction detection paradigm
 *
 */
public class TransactionDetectionNode implements XmlCofingFile
{
    public static final String TRANSACTION_DETECTION_NODE_TAG = "TransactionDetectionNode";

    public static final String LBM_ID_ATT = "lbmId";

    public static final String LBM_NAME_ATT = "lbmName";

    public static final String COLUMN_INDEX_ATT = "columnIndex";

    public static final String COLUMN_NAME_ATT = "columnName";

    private String lbmId;

    private String lbmName;

    /**
     * -1 means no column has been set; the three-argument constructor supplies a real index.
     */
    private int columnIndex = -1;

    private String columnName;

    private String value;

    private String detectionId;

    /**
     * -1 marks an unknown time: toString prints "N/A" for it, and the sequence's timestamp
     * handling skips it.
     */
    private long timestamp = -1;

    private DataReference dataReference;


    public TransactionDetectionNode()
    {
    }


    public TransactionDetectionNode(int columnIndex, String value, String detectionId)
    {
        this.columnIndex = columnIndex;
        this.value = value;
        this.detectionId = detectionId;
    }


    /**
     * Returns lbmId alone, so two nodes from the same lbm share a key even when their column or
     * value differs.
     */
    public String getKey()
    {
        return lbmId;
    }


    public String getLbmId()
    {
        return lbmId;
    }


    public void setLbmId(String lbmId)
    {
        this.lbmId = lbmId;
    }


    public String getLbmName()
    {
        return lbmName;
    }


    public void setLbmName(String lbmName)
    {
        this.lbmName = lbmName;
    }


    public int getColumnIndex()
    {
        return columnIndex;
    }


    public void setColumnIndex(int columnIndex)
    {
        this.columnIndex = columnIndex;
    }


    public String getColumnName()
    {
        return columnName;
    }


    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }


    public String getValue()
    {
        return value;
    }


    public void setValue(String value)
    {
        this.value = value;
    }


    public String getDetectionId()
    {
        return detectionId;
    }


    public void setDetectionId(String detectionId)
    {
        this.detectionId = detectionId;
    }


    public long getTimestamp()
    {
        return timestamp;
    }


    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }


    public DataReference getDataReference()
    {
        return dataReference;
    }


    public void setDataReference(DataReference dataReference)
    {
        this.dataReference = dataReference;
    }


    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(lbmName);
        buffer.append("-");
        buffer.append(columnName);
        buffer.append(": ");
        buffer.append(value);
        buffer.append(", time: ");

        if (timestamp == -1)
        {
            buffer.append("N/A");
        }
        else
        {
            // The timestamp is read as milliseconds since the epoch, as java.util.Date expects.
            buffer.append(new Date(timestamp));
        }

        return buffer.toString();
    }


    /**
     * Returns xml Element of detection node
     *
     * @return Element
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = null;

        elem = doc.createElement(TRANSACTION_DETECTION_NODE_TAG);

        if (elem != null)
        {
            // Only these four fields are written, matching exactly what setConfiguration reads
            // back.
            elem.setAttribute(LBM_ID_ATT, lbmId);
            elem.setAttribute(LBM_NAME_ATT, lbmName);
            elem.setAttribute(COLUMN_INDEX_ATT, Integer.toString(columnIndex));
            elem.setAttribute(COLUMN_NAME_ATT, columnName);
        }

        return elem;
    }


    /**
     * Sets detection node configuration from xml
     *
     * @param elem
     *            detection node configuration xml Element
     */
    public void setConfiguration(Element elem)
    {
        lbmId = elem.getAttribute(LBM_ID_ATT);
        lbmName = elem.getAttribute(LBM_NAME_ATT);
        // A missing or non-numeric columnIndex attribute makes parseInt throw
        // NumberFormatException, after lbmId and lbmName have already been overwritten.
        columnIndex = Integer.parseInt(elem.getAttribute(COLUMN_INDEX_ATT));
        columnName = elem.getAttribute(COLUMN_NAME_ATT);
    }
}
