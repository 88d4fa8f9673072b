package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

/**
 * Inserts the source key of the query into one of the columns
 */
public class SourceTransformer extends DataPatternTransformer {
    /**
     * constant
     */
    public static final String INDEX_ATT = "index";

    /**
     * -1 means no column receives the source key.
     */
    protected int index = -1;

    /**
     * constructor
     */
    public SourceTransformer() {

    }

    /**
     * constructor
     * 
     * @param index
     *            column index where the source key is inserted
     */
    public SourceTransformer(int index) {
        super();
        this.index = index;
    }

    /**
     * Returns the data unchanged; the source key is inserted only when a query
     * is given
     * 
     * @param data
     *            data to transform
     * 
     * @return data
     */
    @Override
    public Object[] transformDataPattern(Object[] data) {
        // Without a query there is no source key, so nothing is written.
        return data;
    }

    @Override
    public int getExtraColumns() {
        // One column is always reserved for the source key, even when index is -1.
        return 1;
    }

    /**
     * Inserts the source key of the query into the configured column
     * 
     * @param data
     *                 data to transform
     * @param header
     *                 header of the log data source
     * @param query
     *                 query providing the source key
     * 
     * @return data transformed
     */
    @Override
    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        if (this.index >= 0) {
            // query is used without a null check, so callers must pass one whenever index is 0 or
            // more.
            String sourceKey = query.getSourceKey();
            if (sourceKey == null) {
                // A missing source key is written as "" so the column never receives null.
                sourceKey = "";
            }
            // index must be below data.length.
            data[this.index] = sourceKey;
        }
        return data;
    }

    /**
     * 
     * @return column index where the source key is inserted
     */
    public int getIndex() {
        return index;
    }

    /**
     * 
     * @param index
     *                 column index where the source key is inserted
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(INDEX_ATT, String.valueOf(this.index));
        return e;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // An absent attribute gives -1, which disables the insertion.
        index = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
    }
}
