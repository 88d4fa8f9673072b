/*
 * Keeps an ordered list of MenuAction entries loaded from the MenuAction children of an XML
 * element. The list is written back as XML, exposed as JSON and searched by id or by function
 * name. Entries lacking a label or an action are dropped on load, and both lookups scan the list
 * in order, returning the first match or null.
 */
package zalmerio.eye.apps.config;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MenuActions {
    public static final String MENU_ACTIONS_TAG = "MenuActions";

    protected ArrayList<MenuAction> actions;

    /**
     * A new list is built and swapped in only at the end. If there are no MenuAction children, the
     * previous list is kept rather than cleared.
     */
    public void setConfiguration(Element elem) {
        MenuAction menuAction;
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, MenuAction.MENU_ACTION_TAG);
        if (list != null && list.size() > 0) {
            ArrayList<MenuAction> actions = new ArrayList<MenuAction>();
            for (int i = 0; i < list.size(); i++) {
                Element e = list.get(i);
                menuAction = new MenuAction();
                menuAction.setConfiguration(e);
                // Entries without a label or action text are discarded, so every stored action has
                // both.
                if (menuAction.getLabel() != null && menuAction.getAction() != null) {
                    actions.add(menuAction);
                }
            }
            this.actions = actions;
        }
    }

    public Element getConfiguration(Document doc) {
        MenuAction menuAction;
        Element elem = doc.createElement(MENU_ACTIONS_TAG);

        ArrayList<MenuAction> actions = this.actions;
        if (actions != null && actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                menuAction = actions.get(i);
                Element e = menuAction.getConfiguration(doc);
                if (e != null) {
                    elem.appendChild(e);
                }
            }
        }
        return elem;
    }

    /**
     * The actions key is present only when the list is non-null; an empty list produces an empty
     * array.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJsonObject() {
        ArrayList<MenuAction> actions = getActions();
        JSONObject jsonObject = new JSONObject();
        JSONArray menuActionsArray = new JSONArray();
        if (actions != null) {
            for (int j = 0; j < actions.size(); j++) {
                MenuAction menuAction = actions.get(j);
                JSONObject menuActionJsonObj = menuAction.toJsonObject();
                menuActionsArray.add(menuActionJsonObj);
            }
            jsonObject.put("actions", menuActionsArray);
        }
        return jsonObject;
    }

    /**
     * Returns null for a null id. When ids are duplicated, the first entry in list order wins.
     */
    public MenuAction getMenuAction(String id) {
        MenuAction menuAction = null;
        if (id != null && actions != null && this.actions != null && this.actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                menuAction = actions.get(i);
                if (id.equals(menuAction.getId())) { return menuAction; }
            }
        }
        return null;
    }

    /**
     * Only actions shaped like name(args) have a function, so plain actions never match here; a
     * null functionName matches nothing.
     */
    public MenuAction getMenuActionByFunctionName(String functionName) {
        MenuAction menuAction = null;
        if (actions != null && this.actions != null && this.actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {
                menuAction = actions.get(i);
                String function = menuAction.getFunction();
                if (function != null && function.equals(functionName)) { return menuAction; }
            }
        }
        return null;
    }

    public ArrayList<MenuAction> getActions() {
        return actions;
    }

    /**
     * Stores the list as given, so later changes the caller makes to it show up here.
     */
    public void setActions(ArrayList<MenuAction> actions) {
        this.actions = actions;
    }
}
