/*
 * Writes the name of the file a row was read from into column index. The name is taken from the
 * query's data reference when that reference is a MultiFilesDataReference; any other reference, or
 * a null file name, gives an empty string. Only the overload with header and query does this,
 * while the one-argument version returns the row untouched. index round-trips through the "index"
 * XML attribute, defaulting to -1, which leaves rows unchanged.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.XMLUtil;

public class FileNamePatternTransformer extends DataPatternTransformer {
    public static final String INDEX_ATT = "index";

    protected int index = -1;

    public FileNamePatternTransformer() {
    }

    public FileNamePatternTransformer(int index) {
        this.index = index;
    }

    public Object[] transformDataPattern(Object[] data) {
        return data;
    }

    public int getExtraColumns() {
        return 1;
    }

    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
        if (index >= 0) {
            String value = "";
            // query must be non-null whenever index is non-negative, because its data reference is
            // read unconditionally.
            DataReference ref = query.getDataRef();
            if (ref instanceof MultiFilesDataReference) {
                MultiFilesDataReference multiRef = (MultiFilesDataReference) ref;
                value = multiRef.getFileName();
                if (value == null) {
                    value = "";
                }
            }
            data[index] = value;
        }
        return data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(INDEX_ATT, String.valueOf(index));
        return e;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        this.index = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
    }

}
