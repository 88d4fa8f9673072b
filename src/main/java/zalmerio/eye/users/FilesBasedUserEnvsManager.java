/*
 * Keeps one persisted environment record per user as a JSON file, read and written through a
 * file-backed memory cache keyed by file path. getUserEnv resolves the user's path and looks it up
 * in the cache. When nothing comes back, it creates a fresh record and saves it through
 * updateUserEnv, which puts the record in the cache and persists it. checkForChanged runs the base
 * hook and then the cache's own change check. One lazily created instance is shared, reached
 * through UserEnvsManager.getInstance or getFilesInstance; main is a console walk-through of
 * create, add, remove and reread.
 */
package zalmerio.eye.users;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.FilesZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FilesBasedUserEnvsManager extends UserEnvsManager {
    /**
     * Lazily created shared instance handed out by getFilesInstance.
     */
    private static FilesBasedUserEnvsManager instance = null;

    private FilesBasedUserEnvsManager() {
    }

    /**
     * Double-checked lazy creation that locks on UserEnvsManager.class, the same lock the base
     * getInstance takes, so both entry points hand out the one object.
     */
    static FilesBasedUserEnvsManager getFilesInstance() {
        if (instance == null) {
            synchronized (UserEnvsManager.class) {
                if (instance == null) {
                    instance = new FilesBasedUserEnvsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Cache entries are keyed by the full path of a user's JSON file and never expire. On a miss,
     * the loader parses that file into a PersistedUserEnv.
     */
    protected ZalmeRioMemoryCacheHandler<String, PersistedUserEnv> cacheHandler
            = new FilesZalmeRioMemoryCacheHandler.Builder<PersistedUserEnv>()
            .setCacheName("persistedUserEnvs")
            .setPersistenceType(PersistenceType.JSON)
            .setContentLoaderFunction(filepath -> {
                // readFromFile logs and returns null on any failure, such as a missing or
                // malformed file, so the loader yields null rather than throwing.
                return JSONUtil.readFromFile(PersistedUserEnv.class, filepath);
            })
            .setSync(true)
            .noExpiration()
            .build();

    @Override
    public PersistedUserEnv getUserEnv(String username) {
        String filepath= getPathToPersistedUserEnv(username);
        // A null here means the loader found no readable record at that path.
        PersistedUserEnv persistedUserEnv = cacheHandler.get(filepath);
        if (persistedUserEnv == null) {
            // A missing or unreadable record is replaced by an empty one for this user and written
            // out at once, so the caller always gets a non-null record that is already in the
            // cache.
            persistedUserEnv = new PersistedUserEnv(username);
            updateUserEnv(persistedUserEnv);
        }
        return persistedUserEnv;
    }

    @Override
    public void updateUserEnv(PersistedUserEnv persistedUserEnv) {
        // put to cache and call persist immediately
        String username = persistedUserEnv.getUsername();
        // The path comes from the record's own username, so a record is always stored under the
        // same key that getUserEnv builds for that name.
        String filepath = getPathToPersistedUserEnv(username);
        cacheHandler.put(filepath, persistedUserEnv);
        cacheHandler.persist();
    }

    @Override
    public void checkForChanged() {
        // The base implementation does nothing, so the real work is the cache check that follows.
        super.checkForChanged();

        cacheHandler.checkForChanged();
    }

    private static String getPathToPersistedUserEnv(String username) {
        if (StringUtil.isEmpty(username)) {
            username = "noSecurity";
        }
        String userEnvFolderForUsername = ZalmerioUtil.getUserEnvFolderForUsername(username);
        // Plain concatenation, so the folder string from ZalmerioUtil must already end with a path
        // separator.
        return userEnvFolderForUsername + "persistedInfo.json";
    }

    /**
     * Works on the real files: it sets the guide map to a single entry k1 holding the current
     * time, adds k2, removes k1, and at exit prints a map that should hold only k2.
     */
    public static void main(String[] args) {
        String username = "admin";

        FilesBasedUserEnvsManager manager = FilesBasedUserEnvsManager.getFilesInstance();
        PersistedUserEnv userEnv = manager.getUserEnv(username);
        if (null == userEnv) {
            System.out.println("userEnv is null, creating a new one. username = " + username);
            userEnv = new PersistedUserEnv(username);
        }


        System.out.println("put new k1 -> date:");
        PersistedUserGuideInfo guideInfo = new PersistedUserGuideInfo();
        // Copied into a HashMap because Map.of gives an immutable map, and later steps put and
        // remove keys in place.
        guideInfo.setGuideIdToState(new HashMap<String, String>(Map.of("k1", "" + new SimpleDateFormat().format(new Date()))));
        userEnv.setGuideInfo(guideInfo);
        manager.updateUserEnv(userEnv);
        System.out.println(manager.getUserEnv(username).getGuideInfo().getGuideIdToState());

        System.out.println("put k2 -> v2");
        // Each step rereads the record, edits its guide map in place, then calls updateUserEnv so
        // the change is written to the file.
        userEnv = manager.getUserEnv(username);
        userEnv.getGuideInfo().getGuideIdToState().put("k2", "v2");
        manager.updateUserEnv(userEnv);

        System.out.println("remove k1:");
        userEnv = manager.getUserEnv(username);
        userEnv.getGuideInfo().getGuideIdToState().remove("k1");
        manager.updateUserEnv(userEnv);

        System.out.println("on exit:");
        System.out.println(manager.getUserEnv(username).getGuideInfo().getGuideIdToState());
    }
}
