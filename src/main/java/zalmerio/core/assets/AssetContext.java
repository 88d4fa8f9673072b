/*
 * Holds the profile ids a manager view is scoped to: null by default, a caller-supplied collection
 * kept as given, or an immutable one-element list built from a single id.
 */
package zalmerio.core.assets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class AssetContext implements Serializable {
    private static final long serialVersionUID = -5039219735293306934L;
    protected Collection<String> profiles = null;
    
    public AssetContext() {
	
    }
    
    public AssetContext(Collection<String> profiles) {
	this.profiles = profiles;
    }
    
    public AssetContext(String profileId) {
	this.profiles = Collections.singletonList(profileId);
    }
    
    public Collection<String> getProfiles() {
	return profiles;
    }
    
    public void setProfiles(Collection<String> profiles) {
	this.profiles = profiles;
    }

}
