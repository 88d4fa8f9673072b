/*
 * Abstract entry point for reading and saving per-user environment records. Callers get one shared
 * manager from getInstance, which on first use is the files-based implementation, then call
 * getUserEnv and updateUserEnv. checkForChanged is an optional hook that does nothing unless a
 * subclass overrides it.
 */
package zalmerio.eye.users;

public abstract class UserEnvsManager {
    private static UserEnvsManager instance = null;

    /**
     * Double-checked lazy creation; the lock is the same class object that
     * FilesBasedUserEnvsManager.getFilesInstance synchronizes on.
     */
    public static UserEnvsManager getInstance() {
        if (instance == null) {
            synchronized (UserEnvsManager.class) {
                if (instance == null) {
                    instance = getDefaultUserEnvsManager();
                }
            }
        }
        return instance;
    }

    private static UserEnvsManager getDefaultUserEnvsManager() {
        return FilesBasedUserEnvsManager.getFilesInstance();
    }

    public abstract PersistedUserEnv getUserEnv(String username);

    public abstract void updateUserEnv(PersistedUserEnv persistedUserEnv);

    public void checkForChanged() {
        // nothing to do
        // allow no implementation
    }
}
