/*
 * Models a tree for organising dashboards: each group has a name, an icon key, a selected flag and
 * an ordered list of children that are either plain dashboard items or nested groups. A group can
 * be built from a JSON object through the constructor or from XML through setConfiguration. It is
 * written back with getConfiguration and toJsonObject, both of which recurse through the children.
 * clone deep-copies the child list, and getNumOfDashboardsChild walks the tree to count leaf
 * dashboards under unselected branches. The id comes from DashboardsGroupItem, while getType is
 * overridden to "group".
 */
package zalmerio.eye.apps.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class DashboardsGroup extends DashboardsGroupItem {

    private static final long serialVersionUID = 3928492804761168655L;

    public static final String DASHBOARDS_GROUPS_TAG = "DashboardsGroups";
    public static final String DASHBOARDS_GROUP_TAG = "DashboardsGroup";

    public static final String NAME_ATT = "name";
    public static final String ICON_KEY_ATT = "iconKey";
    public static final String SELECTED_KEY_ATT = "selected";

    protected String name;
    protected String iconKey;
    protected List<DashboardsGroupItem> items = null;
    /**
     * Defaults to true. The XML attribute is written only when the value is false and is read with
     * a default of true, so a round trip through XML preserves it.
     */
    protected boolean seleceted = true;

    public DashboardsGroup() {
    }

    @SuppressWarnings("unchecked")
    public DashboardsGroup(JSONObject groupObj) {
        if (groupObj.get("name") != null) {
            setName((String) groupObj.get("name"));
        }
        if (groupObj.get("id") != null) {
            setId((String) groupObj.get("id"));
        }
        if (groupObj.get("iconKey") != null) {
            setIconKey((String) groupObj.get("iconKey"));
        }
        if (groupObj.get("selected") != null) {
            setSeleceted((Boolean) groupObj.get("selected"));
        }
        JSONArray itemsArr = (JSONArray) groupObj.get("items");
        // When items is absent or empty, the list stays null rather than empty, unlike
        // setConfiguration, which always creates a list.
        if (itemsArr != null && itemsArr.size() > 0) {
            items = new ArrayList<DashboardsGroupItem>();
            for (int i = 0; i < itemsArr.size(); i++) {
                JSONObject item = (JSONObject) itemsArr.get(i);
                if (item.get("type") != null) {
                    if (item.get("type").equals("group")) {
                        // Groups named DASHBOARDS or OTHERS are skipped whole, so none of their
                        // children are kept either.
                        if (item.get("name").equals("DASHBOARDS")
                                || item.get("name").equals("OTHERS")) {
                            // Well do not take this group
                        } else {
                            DashboardsGroup group = new DashboardsGroup(item);
                            items.add(group);
                        }

                    } else if (item.get("type").equals("dashboard")) {
                        DashboardsGroupItem dash = new DashboardsGroupItem();
                        if (item.get("id") != null) {
                            dash.setId((String) item.get("id"));
                            items.add(dash);
                        }
                    }
                }
            }
        }
    }

    /**
     * Nested groups are visited with isParentSelected false, which makes their condition true, so
     * everything below the first counted level is counted; group nodes themselves add nothing.
     * Example: a selected root called with true returns 0, while an unselected root holding two
     * dashboards and a selected subgroup of three returns 2 + 3 = 5.
     */
    public int getNumOfDashboardsChild(boolean isParentSelected) {
        // Children are counted only when this group or its parent is not selected
        int retVal = 0;
        if ((!seleceted || !isParentSelected) && items != null) {
            for (DashboardsGroupItem item : items) {
                if (item instanceof DashboardsGroup) {
                    retVal += ((DashboardsGroup) item).getNumOfDashboardsChild(false);
                } else {
                    retVal++;
                }
            }
        }
        return retVal;
    }

    @Override
    public String getTagName() {

        return DASHBOARDS_GROUP_TAG;
    }

    @SuppressWarnings("unchecked")
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        // Absent name or iconKey become null, overwriting earlier values rather than keeping them.
        setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
        setIconKey(XMLUtil.getAttribute(elem, ICON_KEY_ATT, null));
        setSeleceted(XMLUtil.getAttribute(elem, SELECTED_KEY_ATT, true));
        DashboardsGroupItem item;
        items = new ArrayList<DashboardsGroupItem>();
        List list = XMLUtil.getChildsElementsByTagName(elem, DASHBOARDS_GROUP_ITEM_TAG);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                if (e != null) {
                    item = new DashboardsGroupItem();
                    item.setConfiguration(e);
                    items.add(item);
                }
            }
        }
        list = XMLUtil.getChildsElementsByTagName(elem, DASHBOARDS_GROUP_TAG);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element) list.get(i);
                if (e != null) {
                    item = new DashboardsGroup();
                    item.setConfiguration(e);
                    items.add(item);
                }
            }
        }
    }

    /**
     * Serialize object by building the XML document for it.
     *
     * @param doc
     *        Generic utility to build XML document.
     * @return Element xml element corresponding to serialized object of this class
     */
    @SuppressWarnings("unchecked")
    public Element getConfiguration(Document doc) {
        // super creates the element with getTagName, which this class overrides, so the element is
        // named DashboardsGroup and already carries the id attribute.
        Element elem = super.getConfiguration(doc);

        if (getName() != null) {
            elem.setAttribute(NAME_ATT, getName());
        }
        if (getIconKey() != null) {
            elem.setAttribute(ICON_KEY_ATT, getIconKey());
        }

        if (!isSeleceted()) {
            elem.setAttribute(SELECTED_KEY_ATT, String.valueOf(isSeleceted()));
        }

        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                DashboardsGroupItem item = items.get(i);
                Element itemElem = null;
                itemElem = item.getConfiguration(doc);
                if (itemElem != null) {
                    elem.appendChild(itemElem);
                }
            }
        }
        return elem;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *        the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the iconKey
     */
    public String getIconKey() {
        return iconKey;
    }

    /**
     * @param iconKey
     *        the iconKey to set
     */
    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    /**
     * The inherited clone shares the items list, so it is replaced with a new list of cloned
     * children; nested groups deep-copy recursively through this same override.
     */
    public DashboardsGroup clone() throws CloneNotSupportedException {
        DashboardsGroup result = (DashboardsGroup) super.clone();
        if (items != null) {
            result.items = new ArrayList<DashboardsGroupItem>();
            for (DashboardsGroupItem item : items) {
                result.items.add(item.clone());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public JSONObject toJsonObject(HashMap<String, Object> extData) {
        // super supplies id and type, with type "group" from the override. selected is always
        // written here, unlike in the XML form. A null list yields no items key, while an empty
        // list yields an empty array.
        JSONObject result = super.toJsonObject(extData);
        if (getName() != null) {
            result.put("name", getName());
        }
        if (getIconKey() != null) {
            result.put("iconKey", getIconKey());
        }
        result.put("selected", isSeleceted());

        if (items != null) {
            JSONArray arr = new JSONArray();
            for (DashboardsGroupItem item : items) {
                JSONObject itemObj = item.toJsonObject(extData);
                if (itemObj != null)
                    arr.add(itemObj);
            }
            result.put("items", arr);
        }
        return result;
    }

    /**
     * Creates the list on first use, because groups built from JSON with no items leave it null.
     */
    public void addItem(DashboardsGroupItem dash) {
        if (items == null) {
            items = new ArrayList<DashboardsGroupItem>();
        }
        items.add(dash);
    }

    /**
     * @return the items
     */
    public List<DashboardsGroupItem> getItems() {
        // Returns the internal list itself, which may be null, so changes made through it alter
        // this group.
        return items;
    }

    /**
     * @return the selected
     */
    public boolean isSeleceted() {
        return seleceted;
    }

    /**
     * @param seleceted
     *        the selected to set
     */
    public void setSeleceted(boolean seleceted) {
        this.seleceted = seleceted;
    }

    /**
     * Returns "group" whatever type was read from XML; toJsonObject writes this value and the JSON
     * constructor dispatches on it, so JSON output can be read back.
     */
    public String getType() {
        return "group";
    }

}
