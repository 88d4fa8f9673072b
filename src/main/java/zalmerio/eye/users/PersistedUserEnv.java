package zalmerio.eye.users;

import java.util.StringJoiner;

/**
 * JSON-mapped per-user environment kept in the user's env folder (persistedInfo.json): the user
 * name and the user's guide states.
 */
public class PersistedUserEnv {

    protected String username;

    /**
     * Starts as an empty guide info, so a new environment can be read and updated at once.
     */
    protected PersistedUserGuideInfo guideInfo;

    public PersistedUserEnv() {
        guideInfo = new PersistedUserGuideInfo();
    }

    public PersistedUserEnv(String username) {
        this();
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public PersistedUserGuideInfo getGuideInfo() {
        return guideInfo;
    }

    public void setGuideInfo(PersistedUserGuideInfo guideInfo) {
        this.guideInfo = guideInfo;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", PersistedUserEnv.class.getSimpleName() + "[", "]")
                .add("username=" + username)
                .add("guideInfo=" + guideInfo)
                .toString();
    }
}
