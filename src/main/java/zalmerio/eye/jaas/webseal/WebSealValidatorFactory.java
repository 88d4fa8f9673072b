/*
 * Creates WebSealValidator instances from factory XML settings. setConfiguration reads an optional
 * validator class name and WebSeal configuration path, and updateConfiguration writes them back.
 * createValidator instantiates the named class, or a plain WebSealValidator, and on each call
 * gives it a fresh configuration loaded from the stored path.
 */
package zalmerio.eye.jaas.webseal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

public class WebSealValidatorFactory extends ZalmerioValidatorFactory {

    protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
    protected static final String WEBSEAL_CONF_PATH_ATT = "websealConfPath";
    protected String validatorClass;
    protected String webbsealConfPath;

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        // DOM getAttribute returns an empty string for a missing attribute, so blank values are
        // turned into null and createValidator then uses the default class.
        validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
        if (validatorClass != null && validatorClass.trim().length() == 0) {
            validatorClass = null;
        }
        webbsealConfPath = XMLUtil.getAttribute(elem, WEBSEAL_CONF_PATH_ATT, null);
    }

    @Override
    public void updateConfiguration(Document doc, Element elem) {
        super.updateConfiguration(doc, elem);

        if (validatorClass != null) {
            elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
        } else {
            // Null is written as an empty string so the attribute is always present;
            // setConfiguration reads it back as null.
            elem.setAttribute(VALIDATOR_CLASS_ATT, "");
        }
        if (webbsealConfPath != null) {
            elem.setAttribute(WEBSEAL_CONF_PATH_ATT, webbsealConfPath);
        }
    }

    @Override
    public Validator createValidator(SecurityInfo info) throws Exception {
        WebSealValidator result = null;

        if (validatorClass != null && validatorClass.length() > 0) {
            // The named class must extend WebSealValidator, otherwise the cast throws
            // ClassCastException out of this method.
            result = (WebSealValidator) ClassResourceManager.createObject(validatorClass);
        } else {
            result = new WebSealValidator();
        }

        if (result != null) {
            // A null path selects the default file; each validator gets its own configuration,
            // re-read on every call.
            WebSealConfiguration websealConf = WebSealConfiguration.createWebSealConf(webbsealConfPath);
            result.setWebSealConf(websealConf);
        }

        return result;
    }

    /**
     * Returns the WebSeal configuration path.
     * @return String
     */
    public String getWebSealConfPath() {
        return webbsealConfPath;
    }

    /**
     * Sets the WebSeal configuration path.
     * @param webbsealConfPath The WebSeal configuration path to set
     */
    public void setWebSealConfPath(String webbsealConfPath) {
        this.webbsealConfPath = webbsealConfPath;
    }

}
