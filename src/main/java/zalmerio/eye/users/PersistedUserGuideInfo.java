/*
 * Holds a user's guide states as a mutable map from guide id to state string, stored as part of
 * the persisted user record.
 */
package zalmerio.eye.users;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class PersistedUserGuideInfo {


    /**
     * Starts as an empty HashMap. The setter can swap in any map, including an immutable one or
     * null, and the getter returns the live map, so callers edit it in place.
     */
    protected Map<String, String> guideIdToState;

    public PersistedUserGuideInfo() {
        guideIdToState = new HashMap<>();
    }

    public Map<String, String> getGuideIdToState() {
        return guideIdToState;
    }

    public void setGuideIdToState(Map<String, String> guideIdToState) {
        this.guideIdToState = guideIdToState;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", PersistedUserGuideInfo.class.getSimpleName() + "[", "]")
                .add("guideIdToState=" + guideIdToState)
                .toString();
    }
}
