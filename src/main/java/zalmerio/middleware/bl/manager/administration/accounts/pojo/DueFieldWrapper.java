/*
 * Holds one numeric setting as a nullable Long plus a dropdown string; SshAccount fills both from
 * the "field" and "dropdown" keys of an incoming map.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public class DueFieldWrapper {
    protected String dropdown;
    /**
     * Stays null when no value was given or when parsing it failed.
     */
    protected Long field = null;
    
    public DueFieldWrapper() {
        
    }

    public DueFieldWrapper(Long field, String dropdown) {
        this.dropdown = dropdown;
        this.field = field;
    }
    
    public String getDropdown() {
        return dropdown;
    }

    public void setDropdown(String dropdown) {
        this.dropdown = dropdown;
    }

    public Long getField() {
        return field;
    }

    public void setField(Long field) {
        this.field = field;
    }
}
