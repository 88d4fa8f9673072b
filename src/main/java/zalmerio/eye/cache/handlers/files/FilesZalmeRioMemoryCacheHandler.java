/*
 * A path-keyed cache handler that stores each value inside a CachedFileWrapper held by an inner
 * FileWrappersZalmeRioMemoryCacheHandler, and strips the wrapper again on every read. Nearly every
 * method forwards to that inner handler, which is only assigned in Builder.build. State such as
 * name, flags and timestamps therefore lives in one place. The builder gives the inner handler its
 * settings with registration turned off, then may register the outer handler with the manager, so
 * callers of the manager see unwrapped values. Callbacks written against plain content are adapted
 * to wrapper callbacks by PersistenceCallbacksDelegate, and main walks through one read, update
 * and persist cycle.
 */
package zalmerio.eye.cache.handlers.files;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryCache;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryExpireCache;
import zalmerio.eye.cache.persistence.PersistenceCallbacks;
import zalmerio.eye.cache.persistence.PersistenceHandler;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.util.FileUtil;

public class FilesZalmeRioMemoryCacheHandler<V> extends ZalmeRioMemoryCacheHandler<String, V> {

    /**
     * Stays null until Builder.build assigns it, so any delegating call on an instance made
     * another way throws NullPointerException.
     */
    protected FileWrappersZalmeRioMemoryCacheHandler<V> wrappersHandler = null;

    /**
     * Protected so that instances come from Builder, which is the only shown place that fills
     * wrappersHandler.
     */
    protected FilesZalmeRioMemoryCacheHandler() {
    }

    @Override
    protected void updateEnabled() {
        // The flag is read with a default of true and goes through the overridden setEnabled, so
        // it is stored on the inner handler rather than in this object.
        setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.files.enabled", true));
    }

    @Override
    public V get(String path) {
        // The inner handler returns the wrapper's content directly, so callers never see the
        // CachedFileWrapper or its timestamp.
        return wrappersHandler.getContent(path);
    }

    @Override
    public void put(String path, V v) {
        // Each put stamps the wrapper with the wall-clock time in milliseconds at the moment of
        // the call, so replacing a value also replaces its timestamp.
        wrappersHandler.putContent(path, new CachedFileWrapper<>(v, System.currentTimeMillis()), false);
    }

    @Override
    public synchronized void init() {
        wrappersHandler.init();
    }

    @Override
    public void remove(String path) {
        wrappersHandler.remove(path);
    }

    @Override
    public void persist() {
        wrappersHandler.persist();
    }

    @Override
    public Collection<Map.Entry<String, V>> all() {
        Collection<Map.Entry<String, CachedFileWrapper<V>>> all = wrappersHandler.all();
        // A null from the inner handler is passed through unchanged rather than turned into an
        // empty list, so callers must check for it.
        if (all == null) {
            return null;
        }
        // Builds a new list of SimpleEntry pairs, so editing the result never changes the cache.
        return all.stream().map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().getContent())).collect(Collectors.toList());
    }

    @Override
    public Collection<String> keys() {
        return wrappersHandler.keys();
    }

    @Override
    public Collection<V> values() {
        // Unwraps into a fresh list, so the result is a snapshot of the values at call time.
        return wrappersHandler.values().stream().map(CachedFileWrapper::getContent).collect(Collectors.toList());
    }

    @Override
    public Map<String, V> asMap() {
        // A new HashMap is filled on each call; writes to it do not reach the cache.
        Map<String, V> asMap = new HashMap<>();
        wrappersHandler.asMap().forEach((k, w) -> asMap.put(k, w.getContent()));
        return asMap;
    }

    @Override
    public void checkForChanged() {
        wrappersHandler.checkForChanged();
    }

    /**
     * Name, last-modified time and the enabled and init flags are all kept by the inner handler,
     * and the accessors below only forward to it.
     */
    @Override
    public String getCacheName() {
        return wrappersHandler.getCacheName();
    }

    @Override
    public void updateLastModified() {
        wrappersHandler.updateLastModified();
    }

    @Override
    public void setCacheName(String cacheName) {
        wrappersHandler.setCacheName(cacheName);
    }

    @Override
    public long getLastModified() {
        return wrappersHandler.getLastModified();
    }

    @Override
    public boolean isEnabled() {
        return wrappersHandler.isEnabled();
    }

    @Override
    public boolean isInit() {
        return wrappersHandler.isInit();
    }

    @Override
    public void setInit(boolean init) {
        wrappersHandler.setInit(init);
    }

    @Override
    public void setEnabled(boolean enabled) {
        wrappersHandler.setEnabled(enabled);
    }

    @Override
    public PersistenceHandler<String, V> getPersistenceHandler() {
        // Each call makes a new adapter around the inner persistence handler, so keeping one
        // adapter does not pin a later replacement.
        return new UnWrappedPersistenceHandler<>(wrappersHandler.getPersistenceHandler());
    }


    /**
     * Exposes only the timing settings of the wrapper-level handler. Persisting an item or cache
     * and setting callbacks throw RuntimeException, so writes must go through the outer persist(),
     * which reaches the inner handler.
     */
    protected static class UnWrappedPersistenceHandler<U> implements PersistenceHandler<String, U> {

        protected PersistenceHandler<String, CachedFileWrapper<U>> orig;

        public UnWrappedPersistenceHandler(PersistenceHandler<String, CachedFileWrapper<U>> orig) {
            this.orig = orig;
        }

        @Override
        public void persist(ZalmeRioMemoryCache<String, U> cache) {
            throw new RuntimeException("Should not be used - persist");
        }

        @Override
        public void persist(String key, U value) {
            throw new RuntimeException("Should not be used - persist item");
        }

        @Override
        public long getLastPersistTime() {
            // Returns -1 when there is no inner persistence handler, and does the same for the
            // interval below.
            return orig == null ? -1 : orig.getLastPersistTime();
        }

        @Override
        public void updateLastPersistTime() {
            // With no inner handler the update is silently skipped.
            if (orig != null) {
                orig.updateLastPersistTime();
            }
        }

        @Override
        public long getAutoPersistIntervalInSeconds() {
            return orig == null ? -1 : orig.getAutoPersistIntervalInSeconds();
        }

        @Override
        public void setAutoPersistIntervalInSeconds(long autoPersistIntervalInSeconds) {
            if (orig != null) {
                orig.setAutoPersistIntervalInSeconds(autoPersistIntervalInSeconds);
            }
        }

        @Override
        public void setPersistenceCallbacks(PersistenceCallbacks<String, U> persistenceCallbacks) {
            throw new RuntimeException("Should not be used - setPersistenceCallbacks");
        }
    }

    /**
     * Lets builder users supply callbacks that take plain content. Each one is wrapped so it
     * receives the path and fileWrapper.getContent() instead of the wrapper itself.
     */
    private static class PersistenceCallbacksDelegate<B> extends PersistenceCallbacks<String, CachedFileWrapper<B>> {

        private void setPreItemPersist0(BiFunction<String, B, Void> preItemPersist) {
            // A null argument leaves any callback already set untouched instead of clearing it.
            if (preItemPersist == null) {
                return;
            }
            setPreItemPersist((path, fileWrapper) -> preItemPersist.apply(path, fileWrapper.getContent()));
        }

        private void setPostItemPersist0(BiFunction<String, B, Void> postItemPersist) {
            if (postItemPersist == null) {
                return;
            }
            setPostItemPersist((path, fileWrapper) -> postItemPersist.apply(path, fileWrapper.getContent()));
        }
    }


    public static class Builder<C> {

        /**
         * The property is read when the Builder is created, so a later change to the property does
         * not affect a builder that already exists.
         */
        private int expirationInSeconds = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("memory.cache.handler.files.expiration.in.seconds", 600);
        private boolean checkLastModified = true;
        private boolean isSync = true;
        private String cacheName;
        private Function<String, C> contentLoaderFunction;
        /**
         * NONE is the default, so nothing is persisted unless a type or a content persistence
         * function is set.
         */
        private PersistenceType persistenceType = PersistenceType.NONE;
        private Function<CachedFileWrapper<C>, String> contentPersistenceFunc;

        protected PersistenceCallbacksDelegate<C> persistenceCallbacks = null;
        private boolean shouldRegister = true;
        /**
         * -1 is passed to the inner builder as is when no interval is set.
         */
        private long autoPersistIntervalInSeconds = -1;

        public Builder<C> setCacheName(String cacheName) {
            this.cacheName = cacheName;
            return this;
        }

        public Builder<C> setExpirationInSeconds(int expirationInSeconds) {
            this.expirationInSeconds = expirationInSeconds;
            return this;
        }

        /**
         * Any negative value makes build choose the non-expiring cache.
         */
        public Builder<C> noExpiration() {
            this.expirationInSeconds = -1;
            return this;
        }

        public Builder<C> setCheckLastModified(boolean checkLastModified) {
            this.checkLastModified = checkLastModified;
            return this;
        }

        public Builder<C> setSync(boolean sync) {
            isSync = sync;
            return this;
        }

        public Builder<C> setContentLoaderFunction(Function<String, C> contentLoaderFunction) {
            this.contentLoaderFunction = contentLoaderFunction;
            return this;
        }

        public Builder<C> setPersistenceType(PersistenceType persistenceType) {
            this.persistenceType = persistenceType;
            return this;
        }

        /**
         * A non-null function forces RAW, and null is ignored. Calling setPersistenceType after
         * this call overrides the RAW choice.
         */
        public Builder<C> setContentPersistenceFunc(Function<CachedFileWrapper<C>, String> contentPersistenceFunc) {
            if (contentPersistenceFunc != null) {
                this.persistenceType = PersistenceType.RAW;
                this.contentPersistenceFunc = contentPersistenceFunc;
            }
            return this;
        }

        /**
         * Replaces the delegate outright, discarding pre and post callbacks added earlier through
         * setPreItemPersist or setPostItemPersist.
         */
        public Builder<C> setContentPersistenceCallbacks(PersistenceCallbacksDelegate<C> persistenceCallbacks) {
            this.persistenceCallbacks = persistenceCallbacks;
            return this;
        }

        public Builder<C> setPreItemPersist(BiFunction<String, C, Void> preItemPersist) {
            // The delegate is created lazily and shared, so the pre and post callbacks end up on
            // one object whatever order they are set in.
            if (persistenceCallbacks == null) {
                persistenceCallbacks = new PersistenceCallbacksDelegate<>();
            }
            persistenceCallbacks.setPreItemPersist0(preItemPersist);
            return this;
        }

        public Builder<C> setPostItemPersist(BiFunction<String, C, Void> postItemPersist) {
            if (persistenceCallbacks == null) {
                persistenceCallbacks = new PersistenceCallbacksDelegate<>();
            }
            persistenceCallbacks.setPostItemPersist0(postItemPersist);
            return this;
        }

        public Builder<C> setShouldRegister(boolean shouldRegister) {
            this.shouldRegister = shouldRegister;
            return this;
        }

        public Builder<C> setAutoPersistIntervalInSeconds(long autoPersistIntervalInSeconds) {
            this.autoPersistIntervalInSeconds = autoPersistIntervalInSeconds;
            return this;
        }

        public FilesZalmeRioMemoryCacheHandler<C> build() {

            FilesZalmeRioMemoryCacheHandler<C> handler = new FilesZalmeRioMemoryCacheHandler<>();

            // The inner handler gets setShouldRegister(false), so only the outer handler can be
            // registered, and only when shouldRegister is true.
            handler.wrappersHandler = new FileWrappersZalmeRioMemoryCacheHandler
                    .Builder<C>()
                    .setCacheName(cacheName)
                    .setCheckLastModified(checkLastModified)
                    .setContentLoaderFunction(contentLoaderFunction)
                    .setCacheCreatorFunction(c -> {
                        // The lambda reads the builder's fields when it runs, not when build() is
                        // called. At 600 seconds it makes an expiring cache; 0 also takes this
                        // branch. At -1 it makes a plain local cache, and only that branch uses
                        // isSync.
                        return expirationInSeconds >= 0 ? new ZalmeRioLocalMemoryExpireCache<>(expirationInSeconds) : new ZalmeRioLocalMemoryCache<>(isSync);
                    })
                    .setPersistenceType(persistenceType)
                    .setContentPersistenceFunc(contentPersistenceFunc)
                    .setContentPersistenceCallbacks(persistenceCallbacks)
                    .setExpirationInSeconds(expirationInSeconds)
                    .setShouldRegister(false)
                    .setAutoPersistIntervalInSeconds(autoPersistIntervalInSeconds)
                    .build();

            // The handler is fully built before registration, so the manager never sees one with a
            // null wrappersHandler.
            if (shouldRegister) {
                ZalmeRioMemoryCacheHandlerManager.getInstance().registerHandler(handler);
            }

            return handler;
        }
    }

    /**
     * Builds a non-expiring cache with SERIALIZED persistence and a five-second auto-persist
     * interval. It then reads a file, keeps a serialized copy beside it, and looks that copy up
     * through the handler.
     */
    public static void main(String[] args) throws Exception {
        FilesZalmeRioMemoryCacheHandler<String> handler = new FilesZalmeRioMemoryCacheHandler.Builder<String>()
                .setCacheName("test")
                .noExpiration()
                .setPersistenceType(PersistenceType.SERIALIZED)
                .setAutoPersistIntervalInSeconds(5)
                .build();


        String path = "C:\\Users\\SampleUser\\Desktop\\junk\\2333.txt";
        String fileContent = FileUtil.getFileContent(path);
        String serPath = path + ".ser";
        // The serialized copy is written only when it is missing, so later runs leave the existing
        // file as it is.
        if (!Files.exists(Path.of(serPath))) {
            FileUtil.writeToSerializedFile(serPath, fileContent, true, true);
        }
        String s = handler.get(serPath);
        // When the handler yields null, a built-in text sample is used instead, so the steps that
        // follow always have a value.
        if (s == null) {
            s = "{\n" +
                    "  id: \"22\",\n" +
                    "  name: \"2333\",\n" +
                    "  states: [\n" +
                    "    {\n" +
                    "      routes: [\n" +
                    "        \"/dashboard\"\n" +
                    "      ]\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  steps: [\n" +
                    "    {\n" +
                    "      id: \"21\",\n" +
                    "      elem: \"[xKey=\\\"1\\\"]\",\n" +
                    "      popup: {\n" +
                    "        header: \"Config 21. Step 21\",\n" +
                    "        description: \"<i>Here</i> is the code example showing animated tour. Let's walk you through it.\",\n" +
                    "        position: {\n" +
                    "          side: \"left\",\n" +
                    "          align: \"start\",\n" +
                    "          hideArrow: true\n" +
                    "        },\n" +
                    "        progress: {\n" +
                    "          enabled: true\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      id: \"22\",\n" +
                    "      elem: \"[xKey=\\\"2\\\"]\",\n" +
                    "      popup: {\n" +
                    "        header: \"Config 2. Step 22\",\n" +
                    "        description: \"It <strong>works</strong> the same in vanilla JavaScript as well as frameworks.\",\n" +
                    "        position: {\n" +
                    "          side: \"bottom\",\n" +
                    "          align: \"start\"\n" +
                    "        }\n" +
                    "      }\n" +
                    "    },\n" +
                    "    {\n" +
                    "      id: \"13\",\n" +
                    "      popup: {\n" +
                    "        header: \"Happy Coding\",\n" +
                    "        description: \"And that is all, go ahead and start adding tours to your applications.\"\n" +
                    "      }\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  stepsOrder: [\n" +
                    "    \"21\",\n" +
                    "    \"22\"\n" +
                    "  ],\n" +
                    "  popupConf: {\n" +
                    "    style: \"xplg-popup\"\n" +
                    "  },\n" +
                    "  priority: 2,\n" +
                    "  animate: true,\n" +
                    "  close: {\n" +
                    "    allowByClickOutside: true,\n" +
                    "    allow: true,\n" +
                    "    confirm: {\n" +
                    "      enabled: true\n" +
                    "    }\n" +
                    "  },\n" +
                    "  doNotShowAgainSupported: true\n" +
                    "}";
        }

        System.out.println(s);
        // Appending changes the value, so the put stores different content with a new timestamp.
        s += "test";
        handler.put(serPath, s);

        // Persists at once instead of waiting for the five-second interval.
        handler.persist();

        System.out.println();
    }
}
