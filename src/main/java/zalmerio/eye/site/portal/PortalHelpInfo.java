/*
 * Loads portal help content from an XML file into an object holding a background color, header
 * text and help item strings. The two static accessors point getHelpInfo at fixed files under the
 * configured root. getHelpInfo parses the file, needs exactly one PortalHelp element, and reads
 * that element's bgColor attribute, its header child and each help item child into the setters. It
 * returns null when the file does not exist or when the PortalHelp element count is not one.
 */
package zalmerio.eye.site.portal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class PortalHelpInfo {

    /**
     * Both paths are built once at class load by appending directly to
     * Configuration.ZALMERIO_ROOT_PATH, so the root must already end with a separator.
     */
    public static final String userPortalHelpFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/portalHelp.xml";
    public static final String userLeftPanelPortalHelpFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/leftPanelPortalHelp.xml";

    public static final String PORTAL_HELP_TAG = "PortalHelp";

    public static final String BG_COLOR_ATT = "bgColor";

    public static final String PORTAL_HELP_HEADER_TAG = "PortalHelpHeader";

    public static final String PORTAL_HELP_ITEM_TAG = "PortalHelpItem";

    /**
     * These stay null until getHelpInfo fills them; a file with no header element leaves
     * headerText null.
     */
    protected String bgColor = null;

    protected String headerText = null;

    protected String[] helpItems = null;

    public static PortalHelpInfo getPortalHelpInfo() {
        return getHelpInfo(userPortalHelpFilePath);
    }

    public static PortalHelpInfo getLeftPanelPortalHelpInfo() {
        return getHelpInfo(userLeftPanelPortalHelpFilePath);
    }


    public static PortalHelpInfo getHelpInfo(String filePath) {
        File file = new File(filePath);
        PortalHelpInfo info = null;
        // A missing file returns null at once, with no parse attempted.
        if (file.exists() == true) {
            Document doc = XMLUtil.parseXML(filePath);
            NodeList nl = doc.getElementsByTagName(PORTAL_HELP_TAG);
            // Zero or several PortalHelp elements leave info null, so the caller gets null even
            // though the file exists.
            if (nl != null && nl.getLength() == 1) {
                info = new PortalHelpInfo();
                Element elem = (Element) nl.item(0);
                // "#707070" is passed as the fallback for the bgColor attribute.
                String bgColor = XMLUtil.getAttribute(elem, BG_COLOR_ATT, "#707070");
                info.setBgColor(bgColor);
                Element e = null;
                e = XMLUtil.getElementByTagName(elem, PORTAL_HELP_HEADER_TAG);
                if (e != null) {
                    String headerText = XMLUtil.getElementData(e);
                    info.setHeaderText(headerText);
                }
                // Items are gathered in list order; entries with null data are skipped and the
                // rest trimmed, so three item elements with one null body give an array of two.
                List<Element> list = XMLUtil.getChildsElementsByTagName(elem, PORTAL_HELP_ITEM_TAG);
                if (list != null) {
                    ArrayList<String> helpItems = new ArrayList<String>();
                    for (int i = 0; i < list.size(); i++) {
                        e = list.get(i);
                        String helpItemData = XMLUtil.getElementData(e);
                        if (helpItemData != null) {
                            helpItems.add(helpItemData.trim());
                        }
                    }
                    // If the item list call returned null, this is never reached and helpItems
                    // stays null rather than empty.
                    info.setHelpItems(helpItems.toArray(new String[helpItems.size()]));
                }
            }
            return info;
        } else {
            return null;
        }
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String[] getHelpItems() {
        return helpItems;
    }

    public void setHelpItems(String[] helpItems) {
        this.helpItems = helpItems;
    }


}
