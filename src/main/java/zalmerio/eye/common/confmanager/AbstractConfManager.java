/*
 * Keeps configuration objects in in-memory cache handlers, one per handler conf, and maps each
 * object id to the unique key under which the handlers store it. On the first public read or write
 * while enabled, init stores the init request and builds the handlers in the order of
 * getHandlerConfs, so handler i pairs with conf i. It then loads every object listed by
 * getAllLoadRequests and passes each one through setObject, which fills idToKey and the handlers
 * together. Reads search the handlers from last to first. Writes and removals choose a handler by
 * the conf flags and fall back to the last handler.
 */
package zalmerio.eye.common.confmanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;

import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;

/**
 * General purpose configuration manager, used to read and persist configuration
 */
public abstract class AbstractConfManager<ObjectId, V, UniqueKey> implements ConfManager<ObjectId, V> {

  protected final Logger log = Logger.getLogger(getClass());

  protected boolean isInitialized = false;
  /**
   * Filled by loadFromLoadRequests and by setObject for new ids; an id with no entry here counts
   * as unknown to every public method.
   */
  protected Map<ObjectId, UniqueKey> idToKey = new HashMap<>();

  /**
   * Stored by setInitRequest before init runs; init hands it to initFromRequest so subclasses can
   * read their settings.
   */
  protected InitConfManagerRequest initRequest = null;

  /**
   * Built in init in the order of handlerConfs; getCacheHandlerForKey reads conf i for handler i,
   * so the two lists must stay aligned.
   */
  protected List<ZalmeRioMemoryCacheHandler<UniqueKey, V>> handlers = new ArrayList<>();
  /**
   * Read by init right after initFromRequest, so a subclass must set it there or earlier.
   */
  protected List<? extends HandlerConf> handlerConfs = null;

  protected abstract V loadObj(LoadObjectRequest<UniqueKey> loadRequest);

  /**
   * A null result makes loadFromLoadRequests skip the request entirely.
   */
  protected abstract ObjectId getIdFromKeyAndObject(UniqueKey key, V obj);

  /**
   * Called by setObject only for ids that have no key yet.
   */
  protected abstract UniqueKey createKeyFromIdAndObject(ObjectId objectId, V obj);

  protected abstract ZalmeRioMemoryCacheHandler<UniqueKey, V> createCacheHandler(HandlerConf handlerConf);

  /**
   * May return null, which loadFromLoadRequests treats as nothing to load.
   */
  protected abstract List<LoadObjectRequest<UniqueKey>> getAllLoadRequests(HandlerConf handlerConf);

  private void initIfNeeded() {
    if (!this.isInitialized && isEnabled()) {
      init();
    }
  }

  /**
   * Sets isInitialized first, so the loads below do not start init again, and a failed init is
   * not retried by initIfNeeded.
   */
  protected void init() {
    isInitialized = true;
    try {
      // Must run before the loop, since subclasses set handlerConfs from the request here.
      initFromRequest(initRequest);
      for (HandlerConf handlerConf : getHandlerConfs()) {
        ZalmeRioMemoryCacheHandler<UniqueKey, V> cacheHandler = createCacheHandler(handlerConf);
        this.handlers.add(cacheHandler);
      }
      // A null map collects nothing; the load only fills idToKey and the handlers.
      forceLoadAll(null);
    } finally {
      isInitialized = true;
    }
  }

  protected void initFromRequest(InitConfManagerRequest initRequest) {
    this.initRequest = initRequest;
  }

  /**
   * When this is false, every public method returns null or does nothing, and init never runs.
   */
  protected boolean isEnabled() {
    return true;
  }

  protected List<ZalmeRioMemoryCacheHandler<UniqueKey, V>> handlers() {
    return this.handlers;
  }

  public List<? extends HandlerConf> getHandlerConfs() {
    return handlerConfs;
  }

  @Override
  public V getObjectById(ObjectId id) {
    if (!isEnabled()) {
      return null;
    }

    initIfNeeded();

    // Ids that were never loaded or set have no key, so no handler is searched.
    UniqueKey key = getKeyForId(id);
    if (key == null) {
      return null;
    }

    // check in cache handlers
    for (int i = handlers().size() - 1; i >= 0; i--) {
      // Scanning from the last handler down means that when several handlers hold the key, the
      // later one answers.
      ZalmeRioMemoryCacheHandler<UniqueKey, V> handler =
          handlers().get(i);
      Collection<UniqueKey> keys = handler.keys();
      if (keys != null && keys.contains(key)) {
        return handler.get(key);
      }
    }

    return null;
  }

  @Override
  public void setObject(ObjectId id, V obj, boolean forcePersist) {
    if (!isEnabled()) {
      return;
    }

    initIfNeeded();

    UniqueKey key = getKeyForId(id);
    if (key == null) {
      key = createKeyFromIdAndObject(id, obj);

      // Recorded before the handler lookup, so a later getObjectById finds the same key.
      addKeyForId(id, key);
    }
    // Any exception from choosing the handler, from put or from persist is logged, and the method
    // returns normally.
    try {
      ZalmeRioMemoryCacheHandler<UniqueKey, V> cacheHandler = getCacheHandlerForKey(key, CacheHandlerActionType.EDIT);
      cacheHandler.put(key, obj);
      // Without forcePersist the change stays in the handler until persist() is called.
      if (forcePersist) {
        cacheHandler.persist();
      }
    } catch (Exception e) {
      log.error("Could not save object, key = " + key, e);
    }
  }

  @Override
  public void removeObject(ObjectId id, boolean forcePersist) {
    if (!isEnabled()) {
      return;
    }

    UniqueKey key = getKeyForId(id);
    if (key == null) {
      return;
    }

    try {
      ZalmeRioMemoryCacheHandler<UniqueKey, V> cacheHandler = getCacheHandlerForKey(key, CacheHandlerActionType.REMOVE);
      cacheHandler.remove(key);
      if (forcePersist) {
        cacheHandler.persist();
      }
    } catch (Exception e) {
      log.error("Could not remove object, key = " + key, e);
    }
  }

  protected static enum CacheHandlerActionType {
    EDIT, REMOVE
  };

  /**
   * Example with two handlers: the key is held by handler 0 and conf 0 has isEditable false. An
   * EDIT request skips handler 0 and gets the last handler, while a REMOVE request gets handler 0
   * if conf 0 is deletable. A key that no handler holds also gets the last handler.
   */
  protected ZalmeRioMemoryCacheHandler<UniqueKey, V> getCacheHandlerForKey(UniqueKey key,
      CacheHandlerActionType handlerActionType)
  {
    // A single handler is returned whatever its conf flags say.
    if (handlers().size() == 1) {
      return handlers().get(0);
    }

    // search for previous key
    for (int i = 0; i < handlers().size(); i++) {
      ZalmeRioMemoryCacheHandler<UniqueKey, V> handler = handlers().get(i);
      if (handler.keys().contains(key)) {
        HandlerConf handlerConf = getHandlerConfs().get(i);
        if (handlerConf.isEditable() && handlerActionType == CacheHandlerActionType.EDIT ||
            handlerConf.isDeletable() && handlerActionType == CacheHandlerActionType.REMOVE)
        {
          return handler;
        }
      }
    }

    // use default handler
    return handlers().get(handlers().size() - 1);
  }

  @Override
  public Map<ObjectId, V> getAll(boolean forceReload) {
    if (!isEnabled()) {
      return null;
    }

    initIfNeeded();

    Map<ObjectId, V> all = new HashMap<>();
    // isUseCache is false by default, so each call reloads everything from the source and
    // refreshes the handlers through setObject.
    if (forceReload || !isUseCache()) {
      forceLoadAll(all);
    } else {
      loadAllFromCache(all);
    }
    return all;
  }

  @Override
  public void persist() {
    if (!isEnabled()) {
      return;
    }

    for (ZalmeRioMemoryCacheHandler<UniqueKey, V> handler : handlers()) {
      handler.persist();
    }
  }

  @Override
  public void checkForChanged() {
    if (!isEnabled()) {
      return;
    }

    for (ZalmeRioMemoryCacheHandler<UniqueKey, V> handler : handlers()) {
      handler.checkForChanged();
    }
  }

  protected boolean isUseCache() {
    return false;
  }

  protected LoadObjectRequest<UniqueKey> createLoadRequest(UniqueKey key) {
    LoadObjectRequest<UniqueKey> loadObjectRequest = new LoadObjectRequest<>();
    loadObjectRequest.setKey(key);
    return loadObjectRequest;
  }

  protected Function<UniqueKey, V> getContentLoaderFunction() {
    // Cache handlers get this function, so reading a key goes through createLoadRequest and then
    // loadObj.
    return (key -> loadObj(createLoadRequest(key)));
  }

  protected Map<ObjectId, UniqueKey> getIdToKey() {
    return idToKey;
  }

  /**
   * Each id is read through getObjectById, so an id whose key no handler holds is left out of the
   * map.
   */
  protected void loadAllFromCache(Map<ObjectId, V> all) {

    for (Map.Entry<ObjectId, UniqueKey> e : getIdToKey().entrySet()) {
      ObjectId id = e.getKey();
      V obj = getObjectById(id);
      if (obj != null) {
        all.put(id, obj);
      }
    }

  }

  /**
   * Confs are processed in list order; if a later conf loads the same id, it overwrites the key in
   * idToKey and the value in the map.
   */
  protected void forceLoadAll(Map<ObjectId, V> all) {
    getHandlerConfs().forEach(handlerConf -> {
      List<LoadObjectRequest<UniqueKey>> allLoadRequests = getAllLoadRequests(handlerConf);
      loadFromLoadRequests(all, allLoadRequests);
    });
  }

  protected void loadFromLoadRequests(Map<ObjectId, V> all, List<LoadObjectRequest<UniqueKey>> allLoadRequests) {
    if (allLoadRequests == null) {
      return;
    }
    for (LoadObjectRequest<UniqueKey> loadRequest : allLoadRequests) {
      UniqueKey key = loadRequest.getKey();
      V obj = loadObj(loadRequest);
      // The id comes from the key and the loaded object, so the subclass decides which id each
      // file belongs to.
      ObjectId id = getIdFromKeyAndObject(key, obj);
      if (id == null) {
        continue;
      }

      addKeyForId(id, key);

      // Uses setObject without forcePersist; a key that no handler holds yet goes to the last
      // handler when there are several.
      setObject(id, obj);

      if (all != null) {
        all.put(id, obj);
      }
    }
  }

  protected void addKeyForId(ObjectId id, UniqueKey key) {
    idToKey.put(id, key);
  }

  protected UniqueKey getKeyForId(ObjectId id) {
    return idToKey.get(id);
  }

  protected void setInitRequest(InitConfManagerRequest initRequest) {
    this.initRequest = initRequest;
  }

}
