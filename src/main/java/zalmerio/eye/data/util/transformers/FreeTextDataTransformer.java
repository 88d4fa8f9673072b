/*
 * Puts a fixed text into column index of every row, adding one column; a negative index, the
 * default, leaves rows unchanged. The index and text are read from and written to the "index" and
 * "text" XML attributes, with -1 and an empty string as defaults.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

public class FreeTextDataTransformer extends DataPatternTransformer {
    public static final String INDEX_ATT = "index";
    public static final String TEXT_ATT = "text";

    protected int index = -1;
    protected String text = "";

    public FreeTextDataTransformer() {
    }

    public FreeTextDataTransformer(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public Object[] transformDataPattern(Object[] data) {
        if (index >= 0) {
            // The same text object is placed in each row; nothing from the row itself is read.
            data[index] = text;
        }
        return data;
    }

    public int getExtraColumns() {
        return 1;
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(INDEX_ATT, String.valueOf(index));
        e.setAttribute(TEXT_ATT, text);
        return e;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        this.index = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
        this.text = XMLUtil.getAttribute(elem, TEXT_ATT, "");
    }

}
