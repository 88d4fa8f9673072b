/*
 * A group whose name is pinned to ALL_GROUP_NAME: each constructor passes that constant up, and
 * setName replaces whatever argument it receives.
 */
package zalmerio.eye.entities;

public class ZalmerioAllGroup extends ZalmerioGroup  {

    public static final String ALL_GROUP_NAME = "All";

    public ZalmerioAllGroup() {
        super(ALL_GROUP_NAME);
    }

    public ZalmerioAllGroup(String displayName) {
        super(ALL_GROUP_NAME);
        setDisplayName(displayName);
    }

    /**
     * The name argument is not used; only the display name and description are applied on top of
     * the fixed name.
     */
    public ZalmerioAllGroup(String name, String displayName, String description) {
        super(ALL_GROUP_NAME);
        setDisplayName(displayName);
        setDescription(description);
    }

    // The name of this group is fixed and cannot be changed
    public void setName(String name) {
        name = ALL_GROUP_NAME;
        super.setName(name);
    }

}
