package zalmerio.middleware.bl.search.executers.trix.cep;

import zalmerio.eye.search.context.cep.CEPFlowViewMode;

/**
 * One tab of the CEP details top bar: the key of the flow view mode it opens, its title and icon.
 * An unknown mode gives a tab with no key, title or icon.
 */
public class TabHeaderElement {

    protected String key;
    protected String displayName;
    protected String icon;

    public TabHeaderElement(CEPFlowViewMode mode) {
        if (mode != null) {
            this.key = mode.getValue();
            this.displayName = mode.getDisplayName();
            this.icon = mode.getIcon();
        }
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }
}
