package zalmerio.eye.search.ui.helper.pojos;

/**
 * A linkable ext column of a row (such as ext.log or ext.host) and the row's value in it, added
 * to the drill-down query of the row's cells.
 */
public class ExtColumnData {

    private final String extType;
    private final String extValue;

    public ExtColumnData(String extType, String extValue) {
        this.extType = extType;
        this.extValue = extValue;
    }

    public String getExtType() {
        return extType;
    }

    public String getExtValue() {
        return extValue;
    }
}
