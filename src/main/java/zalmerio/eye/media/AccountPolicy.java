/*
 * Base for account policies that round-trip through an AccountPolicy XML element carrying the
 * subclass type and a default flag. getConfiguration writes both attributes, while
 * setConfiguration reads back only isDefault, since subclasses supply getType.
 */
package zalmerio.eye.media;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * Base class for account policies, stored as an AccountPolicy XML element.
 */
public abstract class AccountPolicy implements XmlCofingFile, Cloneable {
    static Logger log = Logger.getLogger(AccountPolicy.class);

    public static final String ACCOUNT_POLICY_TAG = "AccountPolicy";
    public static final String ATT_TYPE = "type";
    public static final String ATT_IS_DEFAULT = "isDefault";

    protected boolean isDefault;

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(ACCOUNT_POLICY_TAG);
        elem.setAttribute(ATT_TYPE, getType());
        elem.setAttribute(ATT_IS_DEFAULT,  Boolean.toString(isDefault()));
        return elem;
    }

    @Override
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        // False is passed as the fallback for a missing isDefault attribute; a null element
        // returns early and leaves the current flag unchanged.
        setDefault(XMLUtil.getAttribute(elem,  ATT_IS_DEFAULT, false));
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public abstract String getType();

    /**
     * Object.clone makes a shallow copy, so a subclass's object fields are shared with the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
