/*
 * Bundles a scanned directory with the name expression found for it, the element and id of the
 * matched entry, and a result that is set later through setResult.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.knowledge.log.LogAdminResult;

/**
 * this class encapsulate information about the directory and the name expression that was found for logs in the
 * directory
 */
public class NamePatternWrapper {

    File directory;

    Element lbmElem;

    /**
     * Stays null when no name-expression element is given, so callers of getNameExpression must
     * allow for null.
     */
    NameExpression nameExpression = null;

    String lbmId;

    /**
     * Null until setResult is called, because the constructor never sets it.
     */
    LogAdminResult result;

    public NamePatternWrapper(File directory, Element nameExpressionElem, Element lbmElem, String lbmId) {
        super();
        this.directory = directory;
        this.lbmElem = lbmElem;
        // Only a non-null element creates a NameExpression, which then reads its settings from
        // that element through setConfiguration.
        if (nameExpressionElem != null) {
            this.nameExpression = new NameExpression();
            this.nameExpression.setConfiguration(nameExpressionElem);
        }

        this.lbmId = lbmId;

    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public Element getLbmElem() {
        return lbmElem;
    }

    public void setLbmElem(Element lbmElem) {
        this.lbmElem = lbmElem;
    }

    public NameExpression getNameExpression() {
        return nameExpression;
    }

    public void setNameExpression(NameExpression nameExpression) {
        this.nameExpression = nameExpression;
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    public LogAdminResult getResult() {
        return result;
    }

    public void setResult(LogAdminResult result) {
        this.result = result;
    }
}
