/*
 * Adds a single enabled flag to the inherited multiple-id input.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.io.Serializable;

public class EnableAccountDetails extends MultipleAccountIdsDetails implements Serializable {
    
	private static final long serialVersionUID = 8432603447804927806L;
	
	/**
	 * The accessors are isEnabled and setEnabled, so the bean property is named enabled, not
	 * isEnabled.
	 */
	protected boolean isEnabled;
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
