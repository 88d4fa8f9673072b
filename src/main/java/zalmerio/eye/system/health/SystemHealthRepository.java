/*
 * Holds one machine's health entries in a key-to-object hashtable, labelled with a machine
 * identifier. Entries come in through setData, or through getData with a default, which stores
 * that default only if the key is absent. Only SystemHealthRepositoryData values take part in
 * export to a SystemHealthRepositorySer, in reload through loadFromRepository and in
 * clearDataOnInit. Repositories sort by machine identifier, ignoring case.
 */
package zalmerio.eye.system.health;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SystemHealthRepository implements Comparable<SystemHealthRepository> {
    
    protected String machineNameUid = "";
    protected Hashtable<String, Object> healthDataMap = new Hashtable<String, Object>();
    
    public SystemHealthRepository() {
        
    }
    
    public SystemHealthRepository(String machineNameUid) {
        this.machineNameUid = machineNameUid;
    }
    
    public Object getData(String key) {
        return healthDataMap.get(key);
    }
    
    /**
     * Put-if-absent: a cheap unlocked lookup first, then a second lookup under the map's own lock,
     * which is the lock Hashtable's methods use. Two callers racing on the same missing key
     * therefore both get back the one stored object. A null default makes Hashtable.put throw
     * NullPointerException.
     */
    public Object getData(String key, Object data) {
        Object result = healthDataMap.get(key);
        if (result == null) {
            synchronized (healthDataMap) {
                result = healthDataMap.get(key);
                if (result == null) {
                    healthDataMap.put(key, data);
                    result = data;
                }
            }
        }
        return result;
    }
    
    public void setData(String key, Object data) {
        healthDataMap.put(key, data);
    }

    /**
     * An entry is stored under its own key, replacing any value already there. A null or empty key
     * makes the call do nothing, without any error.
     */
    public void setData(SystemHealthRepositoryData data) {
        if (data.getKey() != null && data.getKey().length() > 0) {
            setData(data.getKey(), data);
        }
    }
    
    /**
     * Keys are gathered first and removed only after the loop, because removing through the map
     * during iteration would make the fail-fast iterator throw. Values that are not
     * SystemHealthRepositoryData are kept untouched.
     */
    public void clearDataOnInit() {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<Map.Entry<String, Object>> iterator = healthDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getValue() instanceof SystemHealthRepositoryData) {
                SystemHealthRepositoryData data = (SystemHealthRepositoryData)entry.getValue();
                if (!data.isLoadedOnInit()) {
                    keys.add(entry.getKey());
                } else {
                    data.clearDataOnInit();
                }
            }
        }
        for (int i=0; i<keys.size(); i++) {
            healthDataMap.remove(keys.get(i));
        }
    }
    
    public String getMachineNameUid() {
        return machineNameUid;
    }
    
    public void setMachineNameUid(String machineNameUid) {
        this.machineNameUid = machineNameUid;
    }
    
    /**
     * Only SystemHealthRepositoryData values are copied. Plain objects stored with setData(String,
     * Object) do not appear in the result.
     */
    public SystemHealthRepositorySer getReporitoySerialized() {
        SystemHealthRepositorySer ser = new SystemHealthRepositorySer(getMachineNameUid());
        synchronized (healthDataMap) {
            Iterator iterator = healthDataMap.values().iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof SystemHealthRepositoryData) {
                    ser.addData((SystemHealthRepositoryData)obj);
                }
            }
        }
        return ser;
    }

    /**
     * Existing entries are not cleared first, so entries with the same key are overwritten and any
     * others stay.
     */
    public void loadFromRepository(SystemHealthRepositorySer ser) {
        setMachineNameUid(ser.getMachineNameUid());
        List<SystemHealthRepositoryData> list = ser.getDataList();
        for (int i=0; i<list.size(); i++) {
            SystemHealthRepositoryData systemHealthRepositoryData = list.get(i);
            setData(systemHealthRepositoryData);
        }
    }
    
    /**
     * A null machine identifier on either side throws NullPointerException here.
     */
    @Override
    public int compareTo(SystemHealthRepository o) {
        return getMachineNameUid().toLowerCase().compareTo(o.getMachineNameUid().toLowerCase());
    }
}
