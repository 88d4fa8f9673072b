/*
 * A process-wide singleton that opens MapDB file databases and keeps each open DB in a Guava cache
 * keyed by its absolute file path. A request that names a path whose DB is cached and still open
 * gets that same DB back. Without a path, each DB goes into a new uniquely named file in the
 * requested directory. A cache entry idle for the configured number of seconds (default 60) is
 * removed, and the removal listener closes its DB. The first getInstance call also deletes
 * leftover lz4 native library files from the JVM temp directory.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

public class MapDBManager {
    /**
     * Seeded with the current time and incremented for every generated file name, so two files
     * created in the same millisecond still get different names.
     */
    protected static AtomicLong counter = new AtomicLong(System.currentTimeMillis());
    protected static CreateMapDBRequest DEFAULT_CREATE_REQUEST = CreateMapDBRequest.builder().build();

    private static MapDBManager instance = null;

    private MapDBManager() {
    }

    private void init() {
        cleanTmpFiles();
    }

    /**
     * Guava also calls the removal listener when put replaces an entry under the same key, so a
     * replaced DB is closed too.
     */
    protected Cache<String, DB> existingDBs = CacheBuilder.newBuilder().expireAfterAccess(Configuration
            .getInstance().getPropertiesManager().getPropertyAsLong("largeScaleCollections.mapDB.existingDBExpireAfterWriteInSeconds", 60l), TimeUnit.SECONDS).removalListener(removalListener -> {
        DB db = (DB) removalListener.getValue();
        dispose(db);
    }).build();

    /**
     * init runs before the instance is published, so the temp-file cleanup happens once, under the
     * class lock.
     */
    public static MapDBManager getInstance() {
        if (instance == null) {
            synchronized (MapDBManager.class) {
                if (instance == null) {
                    MapDBManager mapDBManager = new MapDBManager();
                    mapDBManager.init();
                    instance = mapDBManager;
                }
            }
        }
        return instance;
    }

    public CreateMapDBResponse createDB() {
        return createDB(DEFAULT_CREATE_REQUEST);
    }

    /**
     * A null DB is ignored and any error from close is swallowed; both the cache eviction and
     * MapDBListImpl.sort call this.
     */
    public void dispose(DB db) {
        try {
            if (db != null) {
                db.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * With a full path, the cached DB is reused if it is still open; otherwise the file is opened
     * at exactly that path. Without one, dirPath is required, or a MapDBException is thrown.
     */
    public CreateMapDBResponse createDB(CreateMapDBRequest createMapDBRequest) {
        CreateMapDBResponse createMapDBResponse = new CreateMapDBResponse();
        File dbFile = null;
        File dirFile = null;
        boolean shouldCreateFileName = true;
        String fullFilePath = createMapDBRequest.getFullFilePath();

        if (fullFilePath != null) {
            DB db = existingDBs.getIfPresent(fullFilePath);
            if (db != null && !db.isClosed()) {
                createMapDBResponse.setDb(db);
                return createMapDBResponse;
            }
            dbFile = new File(fullFilePath);
            dirFile = dbFile.getParentFile();
            shouldCreateFileName = false;
        } else {
            String dirPath = createMapDBRequest.getDirPath();
            if (dirPath == null) {
                throw new MapDBException("dirPath is null, can not create MapDB instance");
            }
            dirFile = new File(dirPath);
        }

        // Failures to create the directory are ignored; a missing directory then shows up as a
        // failure of make() below.
        try {
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        } catch (Throwable e) {
        }
        // Every failed attempt is retried until the count runs out. The last failure is rethrown
        // with its cause, and a count of zero or less skips the loop and throws without a cause.
        int retries = createMapDBRequest.getCreateDbRetries();
        for (int i = 0; i < retries; i++) {
            try {
                if (shouldCreateFileName) {
                    // A new name of the form millis_counter is made on each attempt, so a retry
                    // never reuses the file that just failed.
                    dbFile = new File(dirFile, System.currentTimeMillis() + "_" + counter.getAndIncrement());
                }
                DBMaker.Maker dbMaker = DBMaker.fileDB(dbFile);
                if (createMapDBRequest.isReadOnly()) {
                    dbMaker.readOnly();
                }
                if (createMapDBRequest.isCloseOnJvmShutdown()) {
                    dbMaker.closeOnJvmShutdown();
                }
                if (createMapDBRequest.isFileMmapEnableIfSupported()) {
                    dbMaker.fileMmapEnableIfSupported();
                }
                if (createMapDBRequest.isFileDeleteAfterClose()) {
                    dbMaker.fileDeleteAfterClose();
                }
                if (createMapDBRequest.isFileChannelEnable()) {
                    dbMaker.fileChannelEnable();
                }
                if (createMapDBRequest.getAllocateIncrement() > 0) {
                    dbMaker.allocateIncrement(createMapDBRequest.getAllocateIncrement());
                }
                DB db = dbMaker.make();
                if (createMapDBResponse != null) {
                    createMapDBResponse.setActualFullFilePath(dbFile.getAbsolutePath());
                }
                // The new DB is cached under its absolute path, which is what a later request with
                // the same full path looks up.
                existingDBs.put(dbFile.getAbsolutePath(), db);
                createMapDBResponse.setDb(db);
                return createMapDBResponse;
            } catch (Throwable t) {
                if (i + 1 >= retries) {
                    throw new MapDBException("Could not initialize map db after " + retries + " retries", t);
                }
            }
        }
        throw new MapDBException("Could not initialize map db after " + retries + " retries");
    }

    /**
     * Deletes files in java.io.tmpdir whose names start with "liblz4-java" and end with "so";
     * every error is ignored.
     */
    private void cleanTmpFiles() {
        try {
            String tmpDirPath = System.getProperty("java.io.tmpdir");
            if (tmpDirPath != null) {
                File tmpDir = new File(tmpDirPath);
                if (tmpDir.exists() && tmpDir.isDirectory()) {
                    String[] liblz4Files = tmpDir.list((dir, name) -> {
                        return name.startsWith("liblz4-java") && name.endsWith("so");
                    });
                    if (ArrayUtils.isNotEmpty(liblz4Files)) {
                        for (String liblz4File : liblz4Files) {
                            FileUtil.deleteFile(new File(tmpDir, liblz4File));
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
}
