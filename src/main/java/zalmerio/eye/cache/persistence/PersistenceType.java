/*
 * Enumerates four persistence kinds, one of which, NONE, means no persistence.
 */
package zalmerio.eye.cache.persistence;

public enum PersistenceType {
    NONE, RAW, JSON, SERIALIZED;
}
