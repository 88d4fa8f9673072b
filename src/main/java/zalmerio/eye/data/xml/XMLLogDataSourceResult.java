/*
 * Carries a parsed log element together with the escaped XML text it was parsed from, so a caller
 * holding the Element can still read the source string.
 */
package zalmerio.eye.data.xml;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataSourceResult;

public class XMLLogDataSourceResult extends LogDataSourceResult {
    private static final long serialVersionUID = -6601837703189633295L;
    protected String elementString;

    protected DataSourceResult createInstance() {
        return new XMLLogDataSourceResult();
    }

    /**
     * Copies this result into the argument, and the element text as well when the argument is also
     * an XMLLogDataSourceResult.
     */
    public void copy(DataSourceResult result) {
        super.copy(result);
        if (result instanceof XMLLogDataSourceResult) {
            XMLLogDataSourceResult xmlLogDsResult = (XMLLogDataSourceResult) result;
            xmlLogDsResult.setElementString(this.elementString);
        }

    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getElementString() {
        return this.elementString;
    }

    public void setElementString(String elementString) {
        this.elementString = elementString;
    }
}
