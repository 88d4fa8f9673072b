/*
 * A wizard tree node that stands for a matched template. It keeps the template's id and name, a
 * match percentage, an attached element, and a display text built from the percentage.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;

public class InfoNode extends WizardNode {

    public static final String WIZARD_INFO_NODE_TYPE = "wizardInfoNode";

    protected String templateName = "";
    protected String templateId = "";
    protected int matchPrecentage = 0;
    protected Element lbmElem;
    protected String txtDescription = "";

    /**
     * Sets the inherited parent, id and name from the template, so the node's identity is the
     * template id. A precent of 85 gives the description (85%).
     */
    public InfoNode(WizardNode parent, String templateId, String templateName, int precent) {
        this.parent = parent;
        this.id = templateId;
        this.name = templateName;
        this.templateName = templateName;
        this.templateId = templateId;
        this.matchPrecentage = precent;

        this.setTxtDescription(Integer.toString(precent));

    }

    @Override
    public String getType() {
        return WIZARD_INFO_NODE_TYPE;
    }

    public int getMatchPrecentage() {
        return matchPrecentage;
    }

    public Element getLbmElem() {
        return lbmElem;
    }

    public void setLbmElem(Element lbmElem) {
        this.lbmElem = lbmElem;
    }

    public String getTxtDescription() {
        return txtDescription;
    }

    public void setTxtDescription(String txtDescription) {
        String txt = "(" + txtDescription + "%)";
        this.txtDescription = txt;
    }

    /**
     * Adds the name expression after the percentage only when it is non-empty. For example, 85
     * with expr gives (85% - expr), while a null or empty expression gives (85%).
     */
    public void setTxtDescription(String txtDescription, String nameExpr) {
        String txt = "(" + txtDescription + "%)";
        if (nameExpr != null && nameExpr.length() > 0)
            txt = "(" + txtDescription + "% - " + nameExpr + ")";

        this.txtDescription = txt;
    }

}
