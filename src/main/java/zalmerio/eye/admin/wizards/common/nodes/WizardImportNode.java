/*
 * Wizard node that points to another wizard's configuration. Its XML form is a WizardImport
 * element that carries only the wizard config path. The config file path and wizard id are kept in
 * memory but are not written to the XML.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;

public class WizardImportNode extends WizardNode
{
    public static final String WIZARD_IMPORT_NODE_TYPE = "WizardImport";
    protected String wizardConfigPath;
    protected String configFilePath;
    protected String wizardId;

    public Element getConfiguration(Document doc)
    {
        // The element name is the same string that getType returns.
        Element elem = doc.createElement( WIZARD_IMPORT_NODE_TYPE);
        // A null path leaves the attribute off entirely instead of writing an empty value.
        if ( wizardConfigPath != null)
            elem.setAttribute("wizardConfigPath", wizardConfigPath);

        return elem;
    }

    public String getType()
    {
        return WIZARD_IMPORT_NODE_TYPE;
    }

    public String getWizardConfigPath()
    {
        return wizardConfigPath;
    }

    public void setWizardConfigPath(String wizardConfigPath)
    {
        this.wizardConfigPath = wizardConfigPath;
    }

    public String getWizardId()
    {
        return wizardId;
    }

    public void setWizardId(String wizardId)
    {
        this.wizardId = wizardId;
    }

    public String getConfigFilePath()
    {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath)
    {
        this.configFilePath = configFilePath;
    }
}
