/*
 * Singleton registry that maps cache names to handlers, creating, initialising and recording each
 * handler on its first request. Building the instance at class load starts two background threads.
 * One periodically calls checkForChanged on every registered handler. The other saves a handler
 * when it has an auto-persist interval, was modified after its last save, and that interval has
 * passed. The static default and commit handlers are initialised lazily on first access. main is a
 * demo that registers a file handler and repeatedly updates and saves one JSON file.
 */
package zalmerio.eye.cache.handlers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.custom.CommitMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.cache.handlers.files.FileWrappersZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.FilesZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.persistence.PersistenceHandler;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.util.JSONUtil;

public class ZalmeRioMemoryCacheHandlerManager {

    private final Logger log = Logger.getLogger(getClass());
    private static ZalmeRioMemoryCacheHandlerManager instance = new ZalmeRioMemoryCacheHandlerManager();
    /**
     * Read once when the class loads, so later changes to the property are not seen.
     */
    public final static String DEFAULT_MEMORY_HANDLER = Configuration.getInstance().getPropertiesManager().getProperty("memory.cache.handler.default" , "local" );
    private static DefaultZalmeRioMemoryCacheHandler DEFAULT_HANDLER = new DefaultZalmeRioMemoryCacheHandler();
    private static CommitMemoryCacheHandler COMMIT_HANDLER        = new CommitMemoryCacheHandler();
    /**
     * A concurrent map, so getCacheHandler and the check thread can read it without the lock;
     * every write here happens while holding this map's monitor.
     */
    private final Map<String, ZalmeRioMemoryCacheHandler> cacheHandlers = new ConcurrentHashMap<>();
    /**
     * Holds only handlers whose persistence handler has an auto-persist interval other than -1; it
     * is filled inside registerHandler under the cacheHandlers lock.
     */
    private final Map<String, ZalmeRioMemoryCacheHandler> persistableCacheHandlers = new HashMap<>();
    private Thread autoPersistThread = new AutoPersistThread();
    private Thread checkForChangedThread = new CheckForChangedThread();

    /**
     * Private, so the two threads start once, when the singleton is created.
     */
    private ZalmeRioMemoryCacheHandlerManager(){
        autoPersistThread.start();
        checkForChangedThread.start();
    }

    public static ZalmeRioMemoryCacheHandlerManager getInstance(){
        return instance;
    }

    /**
     * The isInit check is unlocked, but init itself is synchronized and guarded, so callers that
     * race here still initialise the handler only once.
     */
    public static CommitMemoryCacheHandler getCommitCacheHandler(){
        if( !COMMIT_HANDLER.isInit() ){
            COMMIT_HANDLER.init();
        }
        return COMMIT_HANDLER;
    }

    public static DefaultZalmeRioMemoryCacheHandler getDefaultCacheHandler(){
        if( !DEFAULT_HANDLER.isInit() ){
            DEFAULT_HANDLER.init();
        }
        return DEFAULT_HANDLER;
    }

    /**
     * When the name is already registered to a handler of another type, this returns null instead
     * of failing on the cast. Example: if getCacheHandler("x") first created a local handler, a
     * later getWrappedFilesCacheHandler("x") returns null.
     */
    public <T> FileWrappersZalmeRioMemoryCacheHandler<T> getWrappedFilesCacheHandler( String cacheName , Function<String,FileWrappersZalmeRioMemoryCacheHandler<T>> cacheHandlerCreatorFunction  ){
        if( cacheHandlerCreatorFunction == null ){
            cacheHandlerCreatorFunction = ( name ) -> new FileWrappersZalmeRioMemoryCacheHandler.Builder<T>().setCacheName(name).build();
        }
        ZalmeRioMemoryCacheHandler<String, CachedFileWrapper<T>> cacheHandler = getCacheHandler(cacheName, cacheHandlerCreatorFunction);
        if( cacheHandler instanceof FileWrappersZalmeRioMemoryCacheHandler ) {
            return (FileWrappersZalmeRioMemoryCacheHandler)cacheHandler;
        }
        return null;

    }

    public <T> FileWrappersZalmeRioMemoryCacheHandler<T> getWrappedFilesCacheHandler( String cacheName ){
        return getWrappedFilesCacheHandler(cacheName, null);
    }


    /**
     * Builds a new handler on every call; this method neither registers it nor calls init, so two
     * calls with the same name give two separate handlers.
     */
    public <V> ZalmeRioMemoryCacheHandler<String,V> getFilesCacheHandler(String cacheName , Function<String, V> contentLoaderFunction){
        return new FilesZalmeRioMemoryCacheHandler.Builder<V>()
                .setCacheName(cacheName)
                .setContentLoaderFunction(contentLoaderFunction)
                .noExpiration()
                .build();
    }

    public <K,V> ZalmeRioMemoryCacheHandler<K,V> getCacheHandler( String cacheName ){
        return getCacheHandler(cacheName , null);
    }


    /**
     * Double-checked lookup: the first get is unlocked on a concurrent map, and the second get under
     * the lock decides. At most one handler per name is created and initialised.
     */
    public <K,V> ZalmeRioMemoryCacheHandler<K,V> getCacheHandler(String cacheName , Function<String,? extends ZalmeRioMemoryCacheHandler< K, V >> cacheHandlerCreatorFunction ){
        ZalmeRioMemoryCacheHandler<K,V> handler = cacheHandlers.get(cacheName);
        if( handler == null ){
            synchronized (cacheHandlers){
                handler = cacheHandlers.get(cacheName);
                if( handler == null ){
                    // no local memory cache
                    if( cacheHandlerCreatorFunction == null ){
                        // With no creator, the handler is a local memory handler that uses the
                        // requested name.
                        cacheHandlerCreatorFunction = ( name ) -> getInstance().createDefaultCacheHandler(name);
                    }
                    // The creator must return a non-null handler, because init is called on it
                    // straight away, still inside the lock.
                    handler = cacheHandlerCreatorFunction.apply(cacheName);
                    handler.init();
                    // registerHandler takes the same monitor again, which Java allows because the
                    // lock is reentrant. It keys the map by the handler's own name, while the next
                    // line keys it by the requested name, so a creator that names the handler
                    // differently leaves it under both keys.
                    registerHandler(handler);
                    cacheHandlers.put( cacheName , handler);
                }
            }
        }
        return handler;
    }

    private <K,V> ZalmeRioMemoryCacheHandler<K,V> createDefaultCacheHandler(String cacheName){
        return new ZalmeRioLocalMemoryCacheHandler.Builder<K,V>().setCacheName(cacheName).build();
    }


    /**
     * Public hook to restart either background thread, each gated by its own property that
     * defaults to true. A thread is replaced only when its field is null or the old thread reports
     * that it was interrupted.
     */
    public void checkForChanged(){
        if( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.checkForChanged.restartAutoPersistIfNeeded", true) ){
            if( autoPersistThread == null || autoPersistThread.isInterrupted() ){
                autoPersistThread = new AutoPersistThread();
                autoPersistThread.start();
            }
        }

        if( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.checkForChanged.restartCheckForChangedIfNeeded", true) ){
            if( checkForChangedThread == null || checkForChangedThread.isInterrupted() ){
                checkForChangedThread = new CheckForChangedThread();
                checkForChangedThread.start();
            }
        }

    }


    /**
     * putIfAbsent keeps the first handler registered under a name. An interval of -1 leaves the
     * handler out of auto-persist. Any Throwable is only printed, so the caller is not told that
     * registration failed.
     */
    public <K,V> void registerHandler(ZalmeRioMemoryCacheHandler<K,V> handler){
        try {
            synchronized (cacheHandlers) {
                String cacheName = handler.getCacheName();
                cacheHandlers.putIfAbsent(cacheName, handler);
                PersistenceHandler<?,?> persistenceHandler = handler.getPersistenceHandler();
                if( persistenceHandler != null && persistenceHandler.getAutoPersistIntervalInSeconds() != -1 ){
                    persistableCacheHandlers.putIfAbsent(cacheName , handler);
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    private static class CheckForChangedThread extends Thread{
        public void run() {
            // The flag is read once when the thread starts; if it is false, the thread ends at
            // once.
            if( ! Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.checkForChanged.enabled", true) ){
                return;
            }
            while(true){
                try {
                    Map<String, ZalmeRioMemoryCacheHandler> cacheHandlers = ZalmeRioMemoryCacheHandlerManager.getInstance().cacheHandlers;
                    if( cacheHandlers != null ){
                        try {
                            // Iterates the concurrent map without the lock; a handler that throws
                            // ends the pass, and the rest wait for the next interval.
                            for (ZalmeRioMemoryCacheHandler cacheHandler : cacheHandlers.values()) {
                                if (cacheHandler != null) {
                                    cacheHandler.checkForChanged();
                                }
                            }
                        }catch (Exception e){ }
                    }
                    // The interval is re-read on every pass and defaults to 10000 ms. The outer
                    // catch also swallows InterruptedException, so the loop keeps running.
                    Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memory.cache.handler.checkForChanged.sleep.interval", 10000));
                } catch (Throwable e) {
                }
            }
        }
    }

    private static class AutoPersistThread extends Thread{
        private final Logger log = Logger.getLogger(getClass());
        public void run() {

            // Read once at thread start; when false, no automatic saving happens.
            if( ! Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.persist.auto.enabled", true) ){
                return;
            }

            boolean debug = false;

            while(true){
                try {
                    // Taken once per pass, so every handler in that pass is judged against the
                    // same time.
                    long now = System.currentTimeMillis();
                    Map<String, ZalmeRioMemoryCacheHandler> persistableCacheHandlers = ZalmeRioMemoryCacheHandlerManager.getInstance().persistableCacheHandlers;
                    if( MapUtils.isNotEmpty(persistableCacheHandlers) ){
                        persistableCacheHandlers.forEach((cacheName, handler)->{
                            try{
                                PersistenceHandler<?, ?> persistenceHandler = handler.getPersistenceHandler();
                                long lastPersistTime = persistenceHandler.getLastPersistTime();
                                long autoPersistIntervalInSeconds = persistenceHandler.getAutoPersistIntervalInSeconds();
                                long lastModified = handler.getLastModified();
                                // Example: lastPersist=1000, lastModified=20000, interval 5 s. At
                                // now=7000, 6000 > 5000 and the handler persists. At now=5500,
                                // 4500 is not above 5000, so the handler waits for the next pass.
                                if( lastModified > lastPersistTime &&
                                        (now - lastPersistTime) > autoPersistIntervalInSeconds * 1000){
                                    if( debug ) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
                                        System.out.printf("Auto persist, cacheName = %s, lastModified = %s, lastPersist = %s, autoPersistIntervalInSeconds = %d%n",
                                                cacheName, dateFormat.format(new Date(lastModified)), dateFormat.format(new Date(lastPersistTime)), autoPersistIntervalInSeconds);
                                    }
                                    handler.persist();
                                }
                            }catch (Exception e1){
                                log.error("Could not auto persist handler, cacheName = " + cacheName , e1);
                            }
                        });
                    }
                    // Defaults to 10 s, so a save can come up to one sleep after the interval has
                    // passed.
                    Thread.sleep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memory.cache.handler.persist.auto.interval", 10000));
                } catch (Throwable e) {
                }
            }
        }
    }



    /**
     * Demo that builds a JSON file handler with a 5 s auto-persist interval and registers it,
     * which also puts it in the auto-persist map.
     */
    public static void main( String[] args ){
        FilesZalmeRioMemoryCacheHandler<MyJson> handler = new FilesZalmeRioMemoryCacheHandler.Builder<MyJson>()
                .setCacheName("test")
                .setPersistenceType(PersistenceType.JSON)
                .setContentLoaderFunction( (filepath) -> JSONUtil.readFromFile(MyJson.class,filepath) )
                .setSync(true)
                .setAutoPersistIntervalInSeconds(5)
                .noExpiration()
                .build();

        ZalmeRioMemoryCacheHandlerManager.getInstance().registerHandler(handler);
        String path = "C:\\Users\\sampleuser\\Desktop\\junk\\cacheHandler\\myTest.json";

        // Twenty passes about one second apart. Each pass adds the loop index as both key and
        // value, puts the object back, and saves the whole cache explicitly; errors are ignored.
        for( int loops = 0 ; loops < 20 ; loops ++ ){
            try {
                MyJson myJson = handler.get(path);
                if (myJson == null) {
                    myJson = new MyJson();
                    myJson.setMap(new HashMap<>());
                }

                myJson.getMap().put( String.valueOf(loops) , String.valueOf(loops) );

                System.out.println("adding loops = " + loops );

                handler.put(path, myJson);
                handler.persist();

                Thread.sleep(1000);
            } catch (Throwable e1) { }
        }

        // Needed to end the program, because the two background threads are not daemon threads and
        // loop forever.
        System.exit(0);
    }

    /**
     * Plain bean that the JSON reader fills from the file in the demo above.
     */
    private static class MyJson{
        protected String id;
        protected HashMap<String,String> map;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public HashMap<String, String> getMap() {
            return map;
        }

        public void setMap(HashMap<String, String> map) {
            this.map = map;
        }
    }

}
