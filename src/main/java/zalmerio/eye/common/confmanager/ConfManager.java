/*
 * Contract for getting, setting, removing and persisting configuration objects by id. The default
 * overloads pass false, so a change is not persisted and getAll does not force a reload.
 */
package zalmerio.eye.common.confmanager;

import java.util.Map;

/**
 * General purpose configuration manager, used to read and persist configuration
 */
public interface ConfManager<ObjectId, V> {

  V getObjectById(ObjectId id);

  void setObject(ObjectId id, V obj, boolean forcePersist);

  default void setObject(ObjectId id, V obj) {
    setObject(id, obj, false);
  };

  void removeObject(ObjectId id, boolean forcePersist);

  default void removeObject(ObjectId id) {
    removeObject(id, false);
  };

  Map<ObjectId, V> getAll(boolean forceReload);

  default Map<ObjectId, V> getAll() {
    return getAll(false);
  }

  void persist();

  void checkForChanged();

}
