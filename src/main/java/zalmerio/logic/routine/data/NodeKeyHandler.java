/*
 * A contract for deriving keys from one key and for rewriting an id inside a key.
 */
package zalmerio.logic.routine.data;

public interface NodeKeyHandler
{
    public String[] createKeysFromKey(String key);
    
    public String updateKey(String oldKey, String oldId, String newId);
}
