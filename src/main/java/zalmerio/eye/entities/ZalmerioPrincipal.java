/*
 * Base principal with a name, display name, description and three flags, where identity and
 * ordering use different fields: equals and hashCode look only at the name, while compareTo orders
 * by lower-cased display name. The constructors chain down to the three-argument one, which goes
 * through the overridable setters, so a subclass override of setName, as in ZalmerioAllGroup,
 * takes effect during construction.
 */
package zalmerio.eye.entities;

import java.security.Principal;

public class ZalmerioPrincipal  implements Principal , Comparable, Cloneable {

    protected String name;
    protected String displayName;
    protected String desc;
    
    protected boolean isTemporery = false;
    protected boolean isDeletable = true;
    protected boolean isEditable = true;

    /**
     * The default name is the empty string rather than null, so equals and hashCode still work.
     */
    public ZalmerioPrincipal() {
        this("");
    }


    public ZalmerioPrincipal(String name) {
        this(name, name);
    }

    public ZalmerioPrincipal(String name, String displayName) {
        this(name, displayName, "");
    }

    public ZalmerioPrincipal(String name, String displayName, String description) {
        setName(name);
        setDisplayName(displayName);
        setDescription(description);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Case-sensitive name comparison; the name must be non-null here and in hashCode.
     */
    public boolean equals(Object another) {
        if (another instanceof ZalmerioPrincipal) {
            return this.name.equals(((ZalmerioPrincipal)another).name);
        } else {
            return false;
        }
    }

    public String toString() {
        return getName();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns -1 for a null or non-principal argument instead of throwing, and needs non-null
     * display names on both sides. Example: "alice" against "Bob" compares "alice" with "bob" and
     * gives a negative value. Because the name is ignored, two unequal principals with the same
     * display name compare as 0.
     */
    public int compareTo(Object obj) {
        int result = -1;
        if (obj != null && obj instanceof ZalmerioPrincipal) {
            ZalmerioPrincipal principal = (ZalmerioPrincipal)obj;
            result = (getDisplayName().toLowerCase()).compareTo(principal.getDisplayName().toLowerCase());
        }
        return result;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    public String getDescription() {
        return desc;
    }


    public void setTemporery(boolean state) {
        isTemporery = state;
    }

    public boolean isTemporery() {
        return isTemporery;
    }

    public void setDeletable(boolean state) {
        isDeletable = state;
    }

    public boolean isDeletable() {
        return isDeletable;
    }

    public void setEditable(boolean state) {
        isEditable = state;
    }

    public boolean isEditable() {
        return isEditable;
    }

    
    /**
     * Shallow copy; subclasses replace the collections they own after calling this.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Subclasses return their own tag, such as "group" or "policy".
     */
    public String getType() {
        return "";
    }

}
