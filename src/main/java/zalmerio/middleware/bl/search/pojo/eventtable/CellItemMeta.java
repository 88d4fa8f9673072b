package zalmerio.middleware.bl.search.pojo.eventtable;

import java.io.Serializable;

/**
 * Styling of a part of a cell's text: the start and end indices of the part and the style names
 * to apply to it.
 */
public class CellItemMeta implements Serializable {
    private static final long serialVersionUID = -4433270154468092871L;

    private Integer[] indices;
    private String[] styles;

    public Integer[] getIndices() {
        return indices;
    }

    public void setIndices(Integer[] indices) {
        this.indices = indices;
    }

    public String[] getStyles() {
        return styles;
    }

    public void setStyles(String[] styles) {
        this.styles = styles;
    }
}
