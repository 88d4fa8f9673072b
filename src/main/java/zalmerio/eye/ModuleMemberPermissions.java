/*
 * Keeps three sets of group or user names, for edit, view and execute rights, and converts them to
 * and from XML. setConfiguration clears every set and refills it from GroupPermissions elements
 * chosen by their type attribute. getConfiguration writes one element per set and, when security
 * is enabled, skips temporary principals. Getters hand out copies, clone copies every set, and
 * mergePermissions joins two instances into a new one.
 */
package zalmerio.eye;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class ModuleMemberPermissions implements Cloneable, Serializable {

    private static final long serialVersionUID = -1266531420448800732L;

    public static final String MODULE_MEM_PERMISSIONS_TAG = "ModuleMemberPermissions";

    protected static final String GROUP_PERMISSIONS_TAG = "GroupPermissions";

    protected static final String GROUP_PERMISSIONS_MEM_TAG = "GroupMember";

    protected static final String GROUP_PERMISSIONS_TYPE_ATT = "type";

    protected static final String GROUP_PERMISSIONS_MEM_NAME_ATT = "name";

    public static final String EDIT_TYPE = "edit";

    public static final String VIEW_TYPE = "view";

    public static final String EXECUTE_TYPE = "execute";

    protected Set editMembers = new HashSet();

    protected Set viewMembers = new HashSet();

    protected Set executeMembers = new HashSet();

    /**
     * Only stored and returned; the XML methods neither read nor write it.
     */
    protected boolean usingMetaDataPermissions;

    /**
     * Clearing first makes a reload replace earlier contents. Elements with an unknown type are
     * ignored, and several elements of one type all add to the same set. getElementsByTagName
     * searches descendants at any depth.
     */
    public void setConfiguration(Element elem) {
        clearEditMembers();
        clearViewMembers();
        clearExecuteMembers();
        NodeList list = elem.getElementsByTagName(GROUP_PERMISSIONS_TAG);
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element e = (Element)list.item(i);
            String type = e.getAttribute(GROUP_PERMISSIONS_TYPE_ATT);
            if (EDIT_TYPE.equals(type)) {
                setPermissionMembersConfiguration(e, editMembers);
            } else if (VIEW_TYPE.equals(type)) {
                setPermissionMembersConfiguration(e, viewMembers);
            } else if (EXECUTE_TYPE.equals(type)) {
                setPermissionMembersConfiguration(e, executeMembers);
            }
        }
    }

    /**
     * Adds to the given set without clearing it; members without a name are dropped by the length
     * check, and repeated names collapse because the target is a set.
     */
    public void setPermissionMembersConfiguration(Element elem, Set set) {
        NodeList list = elem.getElementsByTagName(GROUP_PERMISSIONS_MEM_TAG);
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element e = (Element)list.item(i);
            String name = e.getAttribute(GROUP_PERMISSIONS_MEM_NAME_ATT);
            if (name != null && name.length() > 0) {
                set.add(name);
            }
        }
    }

    /**
     * Always emits three GroupPermissions children in the order edit, view, execute, even for
     * empty sets, so a reload through setConfiguration restores each set.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MODULE_MEM_PERMISSIONS_TAG);
        elem.appendChild(getPermissionMembersConfiguration(doc, EDIT_TYPE,
                editMembers));
        elem.appendChild(getPermissionMembersConfiguration(doc, VIEW_TYPE,
                viewMembers));
        elem.appendChild(getPermissionMembersConfiguration(doc, EXECUTE_TYPE,
                executeMembers));
        return elem;
    }

    public Element getPermissionMembersConfiguration(Document doc, String type, Set set) {
        Element elem = doc.createElement(GROUP_PERMISSIONS_TAG);
        elem.setAttribute(GROUP_PERMISSIONS_TYPE_ATT, type);
        for (Iterator i = set.iterator(); i.hasNext();) {
            String name = i.next().toString();
            // With security enabled, the name is looked up as a group first and then as a user;
            // only a principal found and marked temporary is left out. Names matching neither are
            // still written. With security off every name is written.
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {
                ZalmerioGroupMemberPrincipal p = WebSecurityManager.getInstance()
                        .getGroup(null, name);
                if (p == null) {
                    p = WebSecurityManager.getInstance().getUser(null, name);
                }
                if (p != null && p.isTemporery()) {
                    continue;
                }
            }
            Element e = doc.createElement(GROUP_PERMISSIONS_MEM_TAG);
            e.setAttribute(GROUP_PERMISSIONS_MEM_NAME_ATT, name);
            elem.appendChild(e);
        }
        return elem;
    }

    public void addEditMember(String member) {
        editMembers.add(member);
    }

    public void addEditMembers(Collection members) {
        editMembers.addAll(members);
    }

    public void removeEditMember(String member) {
        editMembers.remove(member);
    }

    /**
     * Replaces the whole edit set with the collection's contents.
     */
    public void setEditMembers(Collection col) {
        clearEditMembers();
        editMembers.addAll(col);
    }

    public void clearEditMembers() {
        editMembers.clear();
    }

    /**
     * Returns a copy, so callers cannot change this instance's set through it.
     */
    public Collection getEditMembers() {
        return new HashSet(editMembers);
    }

    public void addViewMember(String member) {
        viewMembers.add(member);
    }

    public void addViewMembers(Collection members) {
        viewMembers.addAll(members);
    }

    public void removeViewMember(String member) {
        viewMembers.remove(member);
    }

    public void setViewMembers(Collection col) {
        clearViewMembers();
        viewMembers.addAll(col);
    }

    public void clearViewMembers() {
        viewMembers.clear();
    }

    public Collection getViewMembers() {
        return new HashSet(viewMembers);
    }

    public void addExecuteMember(String member) {
        executeMembers.add(member);
    }

    public void addExecuteMembers(Collection members) {
        executeMembers.addAll(members);
    }

    public void removeExecuteMember(String member) {
        executeMembers.remove(member);
    }

    public void setExecuteMembers(Collection col) {
        clearExecuteMembers();
        executeMembers.addAll(col);
    }

    public void clearExecuteMembers() {
        executeMembers.clear();
    }

    public Collection getExecuteMembers() {
        return new HashSet(executeMembers);
    }

    /**
     * super.clone copies usingMetaDataPermissions; only the sets need fresh copies.
     */
    public Object clone() throws CloneNotSupportedException {
        ModuleMemberPermissions result = (ModuleMemberPermissions)super.clone();
        // the clone gets its own sets so changes to it do not affect this instance
        result.viewMembers = new HashSet();
        result.editMembers = new HashSet();
        result.executeMembers = new HashSet();
        result.viewMembers.addAll(viewMembers);
        result.editMembers.addAll(editMembers);
        result.executeMembers.addAll(executeMembers);
        return result;
    }

    /**
     * Both null gives null, and one null gives a clone of the other. Otherwise the result is a
     * clone of perms1 holding the union of each set: edit {a} and edit {a, b} merge to {a, b}. The
     * metadata flag comes from perms1, and any exception yields null.
     */
    public static ModuleMemberPermissions mergePermissions(ModuleMemberPermissions perms1, ModuleMemberPermissions perms2) {
        try {
            if (perms1 == null && perms2 == null) {
                return null;
            }
            if (perms1 == null) {
                return (ModuleMemberPermissions)perms2.clone();
            }
            if (perms2 == null) {
                return (ModuleMemberPermissions)perms1.clone();
            }
            ModuleMemberPermissions result = (ModuleMemberPermissions)perms1.clone();
            result.addEditMembers(perms2.getEditMembers());
            result.addViewMembers(perms2.getViewMembers());
            result.addExecuteMembers(perms2.getExecuteMembers());
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isUsingMetaDataPermissions() {
        return usingMetaDataPermissions;
    }

    public void setUsingMetaDataPermissions(boolean usingMetaDataPermissions) {
        this.usingMetaDataPermissions = usingMetaDataPermissions;
    }

    /**
     * Counts only the three sets; the metadata flag does not affect the result.
     */
    public boolean isEmpty() {
        return editMembers.size() == 0 && viewMembers.size() == 0 && executeMembers.size() == 0;
    }

}
