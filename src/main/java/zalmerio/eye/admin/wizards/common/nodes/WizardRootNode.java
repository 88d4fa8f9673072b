/*
 * Fixed, always-selected root of the wizard tree with ID ROOT, which skips reading configuration.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import org.w3c.dom.Element;

public class WizardRootNode extends WizardModuleNode
{
    public WizardRootNode()
    {
        setInfo("ROOT", "", null);
        setID("ROOT");
        setSelected(true);
    }

    protected void setCurrentConfiguration(Element elem)
    {
    }
}
