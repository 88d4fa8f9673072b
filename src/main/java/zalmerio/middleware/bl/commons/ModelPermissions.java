/*
 * Serializable holder of a model's permission settings: a parent name, three flags that choose
 * parent, apptag or specified permissions, and three lists of UserPermission. Each list setter
 * keeps its argument as given only when it is an ArrayList whose first element is a non-null
 * UserPermission. Any other list is rebuilt by loadList, which reads each element as a map with
 * "id" and "role" strings. Only the first element is inspected, so the rest of a kept list is not
 * checked.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

public class ModelPermissions implements Serializable {

    /**
     * Changing this value stops earlier serialized forms from deserializing into this class.
     */
    private static final long serialVersionUID = -2529057079685872425L;

    protected String parentName;
    protected boolean useParentPermissions;
    protected boolean useApptagPermissions;
    protected boolean useSpecifiedPermissions;
    protected List<UserPermission> customPermissionsIds;
    protected List<UserPermission> parentPermissionsIds;
    protected List<UserPermission> apptagPermissionsIds;

    /**
     * Leaves all three lists and the parent name null and all three flags false.
     */
    public ModelPermissions() {
    }

    public boolean isUseParentPermissions() {
        return useParentPermissions;
    }

    public void setUseParentPermissions(boolean useParentPermissions) {
        this.useParentPermissions = useParentPermissions;
    }

    public boolean isUseApptagPermissions() {
        return useApptagPermissions;
    }

    public void setUseApptagPermissions(boolean useApptagPermissions) {
        this.useApptagPermissions = useApptagPermissions;
    }

    public boolean isUseSpecifiedPermissions() {
        return useSpecifiedPermissions;
    }

    public void setUseSpecifiedPermissions(boolean useSpecifiedPermissions) {
        this.useSpecifiedPermissions = useSpecifiedPermissions;
    }

    public List<UserPermission> getCustomPermissionsIds() {
        return customPermissionsIds;
    }

    public void setCustomPermissionsIds(List<UserPermission> customPermissionsIds) {
        // A null argument fails instanceof and reaches loadList, which returns null. An empty
        // ArrayList fails the size check and becomes a new empty list. For example, a list holding
        // one map {id: "a", role: "r"} becomes [UserPermission("a", "r")].
        if (customPermissionsIds instanceof ArrayList && (customPermissionsIds != null && customPermissionsIds.size() > 0 && customPermissionsIds.get(0) != null && customPermissionsIds.get(0) instanceof UserPermission))
            this.customPermissionsIds = customPermissionsIds;
        else {
            this.customPermissionsIds = loadList(customPermissionsIds);
        }
    }

    public List<UserPermission> getParentPermissionsIds() {
        return parentPermissionsIds;
    }

    public void setParentPermissionsIds(List<UserPermission> parentPermissionsIds) {
        // Follows the same keep-or-rebuild rule as setCustomPermissionsIds.
        if (parentPermissionsIds instanceof ArrayList && (parentPermissionsIds != null && parentPermissionsIds.size() > 0 && parentPermissionsIds.get(0) != null && parentPermissionsIds.get(0) instanceof UserPermission))
            this.parentPermissionsIds = parentPermissionsIds;
        else {
            this.parentPermissionsIds = loadList(parentPermissionsIds);
        }
    }

    public List<UserPermission> getApptagPermissionsIds() {
        return apptagPermissionsIds;
    }

    public void setApptagPermissionsIds(List<UserPermission> apptagPermissionsIds) {
        // As in the other setters, the first element is checked for both null and type.
        if (apptagPermissionsIds instanceof ArrayList && (apptagPermissionsIds != null && apptagPermissionsIds.size() > 0 && apptagPermissionsIds.get(0) != null && apptagPermissionsIds.get(0) instanceof UserPermission))
            this.apptagPermissionsIds = apptagPermissionsIds;
        else {
            // A list of UserPermission that is not an ArrayList also arrives here, and the Map
            // cast in loadList then throws ClassCastException.
            this.apptagPermissionsIds = loadList(apptagPermissionsIds);
        }
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }


    /**
     * Takes a raw list so it can accept maps as well as typed lists. Null input returns null, and
     * the order of elements is preserved.
     */
    private List<UserPermission> loadList(List fieldsMap) {
        List<UserPermission> result = null;

        if (fieldsMap != null) {
            result = new ArrayList<UserPermission>();
            for (Object obj : fieldsMap) {
                // Unchecked cast: an element that is not a Map throws ClassCastException, and a
                // null element makes the get below throw NullPointerException.
                Map<String, Object> userObjMap = (Map<String, Object>) obj;

                // A missing "id" or "role" key gives null; a value that is not a String throws
                // ClassCastException.
                String id = (String) userObjMap.get("id");
                String role = (String) userObjMap.get("role");

                UserPermission user = new UserPermission(id, role);

                result.add(user);
            }
        }

        return result;
    }
}
