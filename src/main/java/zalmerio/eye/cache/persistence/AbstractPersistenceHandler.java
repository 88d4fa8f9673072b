/*
 * Shared base for persistence handlers. It holds the callbacks, the time of the last persist and
 * the auto-persist interval, and it gives each subclass a logger named after its own class. The
 * interval is only stored here. Its -1 default equals PersistenceHandler.NO_AUTO_PERSIST.
 */
package zalmerio.eye.cache.persistence;

import org.apache.log4j.Logger;

abstract public class AbstractPersistenceHandler<K,V> implements PersistenceHandler<K,V> {
    protected Logger log = Logger.getLogger(getClass());
    protected  PersistenceCallbacks<K,V> persistenceCallbacks;
    /**
     * Epoch milliseconds of the latest updateLastPersistTime call, or -1 if it has never been
     * called.
     */
    private long lastPersistTime = -1;
    private long autoPersistIntervalInSeconds = -1;

    @Override
    public long getAutoPersistIntervalInSeconds() {
        return autoPersistIntervalInSeconds;
    }

    @Override
    public void setAutoPersistIntervalInSeconds(long autoPersistIntervalInSeconds) {
        this.autoPersistIntervalInSeconds = autoPersistIntervalInSeconds;
    }

    @Override
    public long getLastPersistTime() {
        return lastPersistTime;
    }

    public void updateLastPersistTime(){
        this.lastPersistTime = System.currentTimeMillis();
    }

    public PersistenceCallbacks<K,V> getPersistenceCallbacks() {
        return persistenceCallbacks;
    }

    @Override
    public void setPersistenceCallbacks(PersistenceCallbacks<K,V> persistenceCallbacks) {
        this.persistenceCallbacks = persistenceCallbacks;
    }
}
