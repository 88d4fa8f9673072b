/*
 * Holds one AppDeploy entry of a wizard: a template id, an optional application name and an
 * optional data source string. setConfiguration reads the three values from an XML element's
 * attributes, and getConfiguration writes them back into a new AppDeploy element. WizardAppBuilder
 * reads these values to build deployment requests.
 */
package zalmerio.eye.admin.wizards.common.app;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * @exclude
 *
 */
public class WizardAppDeployInfo {

    public static final String WIZARD_APP_DEPLOY_TAG = "AppDeploy";
    public static final String TEMPLATE_ID_ATT = "templateId";
    public static final String NAME_ATT = "name";
    public static final String DATA_SOURCES_ATT = "dataSources";


    protected String templateId;
    protected String name;
    protected String dataSources;

    public WizardAppDeployInfo() {}

    public void setConfiguration(Element elem) {
        // Each value is read with a null default.
        this.templateId = XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, null);
        this.name = XMLUtil.getAttribute(elem, NAME_ATT, null);
        this.dataSources = XMLUtil.getAttribute(elem, DATA_SOURCES_ATT, null);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(WIZARD_APP_DEPLOY_TAG);
        elem.setAttribute(TEMPLATE_ID_ATT, this.templateId);

        // name and dataSources are written only when they are set, so a round trip keeps absent
        // attributes absent.
        if (this.name != null) {
            elem.setAttribute(NAME_ATT, this.name);
        }

        if (this.dataSources != null) {
            elem.setAttribute(DATA_SOURCES_ATT, this.dataSources);
        }

        return elem;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

}
