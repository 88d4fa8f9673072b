/*
 * Abstract base for routine repositories that keeps in-memory indexes and leaves persistence to
 * subclasses through the abstract methods. routinesMap indexes routines by id.
 * tranParadigmToRoutinesMap holds one inner map per transaction paradigm id, and each key in it
 * points to a single routine or to a list of routines. Deletion and marking unused first call the
 * abstract updateRoutineState with a state code, then adjust these indexes. Only some methods are
 * synchronized, so callers of the others must coordinate access themselves.
 */
package zalmerio.logic.brain.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class Routinehandler extends RepositoryHandler {

    protected static Object routineLock = new Object();

    /**
     * Paradigm id to an inner HashMap (initial capacity 111). Each inner value is the routine
     * itself while one routine holds the key, and becomes an ArrayList once a second distinct
     * routine is added.
     */
    protected HashMap tranParadigmToRoutinesMap = new HashMap();

    protected HashMap routinesMap = new HashMap();

    /**
     * Drained by getUnInitRoutinesList.
     */
    protected ArrayList unInitRoutinesList = new ArrayList();

    /**
     * When true, each key registration is printed to standard output.
     */
    protected boolean writeToConsole = false;

    public Routinehandler(DataSessionRuntime _dataSessionRuntime) {
        super(_dataSessionRuntime);
    }

    public Routinehandler(DataSessionRuntime dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
        super(dataSessionRuntime, sessionConfigRep);
    }

    public synchronized void clear() {
        tranParadigmToRoutinesMap.clear();
        routinesMap.clear();
        unInitRoutinesList.clear();
    }

    public abstract int deleteUnusedRoutines();

    public abstract void createNewRoutine(Routine routine);

    public abstract void updateRoutine(Routine routine, String transactionId);

    public abstract String getTransactionIdByRoutineKey(String routineKey);

    public abstract void updateRoutineStatus(Routine routine, String routineAsiignedTo, RoutineStatus routineStatus, boolean clearAssign);

    public abstract void updateRoutineState(Routine routine, int stateId);

    public abstract void loadRepository();

    public abstract Routine getRoutineFromRepositoryById(Transaction tran, String routineId);

    public abstract Routine getRoutineFromRepositoryByParadigmId(Transaction tran, String routineParadImId);

    public abstract DummyRoutine getDummyRoutineFromRepositoryById(Transaction tran, String routineParadinId, String key);

    /**
     * Copies the list into an array before the optional clear, so the returned array survives the
     * clear; clearing hands each routine out only once.
     */
    public synchronized Routine[] getUnInitRoutinesList(boolean clearList) {
        Routine[] result = (Routine[]) unInitRoutinesList.toArray(new Routine[unInitRoutinesList.size()]);
        if (clearList) unInitRoutinesList.clear();
        return result;
    }

    /**
     * Keyed by getId, so a routine with an id already present replaces the earlier one.
     */
    protected void addRoutine(Routine routine) {
        routinesMap.put(routine.getId(), routine);
    }

    protected void removeRoutine(String id) {
        routinesMap.remove(id);
    }

    public Routine getRoutine(String id) {
        return (Routine) routinesMap.get(id);
    }

    public Routine[] getAllRoutines() {
        Collection col = routinesMap.values();
        return (Routine[]) col.toArray(new Routine[col.size()]);
    }

    /**
     * Returns the stored routine or, for a shared key, the first one added. The result is null
     * when the paradigm or key is unknown or when the list is empty.
     */
    public Routine getRoutineByKey(String key, String transactionParadigmId) {
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(transactionParadigmId);
        if (map == null) return null;

        Object obj = map.get(key);
        if (obj != null) {
            if (obj instanceof Routine) return (Routine) obj;
            List list = (List) obj;
            if (list.size() > 0) return (Routine) list.get(0);
        }
        return null;
    }

    /**
     * A null key is ignored, and the inner map is created on first use. Unlike the overload below,
     * this method is not synchronized.
     */
    public void addRoutineKey(String transactionParadigmId, String key, Routine routine) {
        if (key == null) return;
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(transactionParadigmId);
        if (map == null) {
            map = new HashMap(111);
            tranParadigmToRoutinesMap.put(transactionParadigmId, map);
        }

        addRoutineKey(key, routine, map);
    }

    /**
     * Trace for key "k": the first routine A is stored as A. Adding B makes the value [A, B], and
     * adding C makes it [A, B, C]. Adding A again changes nothing, whether the value is still the
     * single A or a list that already holds A.
     */
    protected void addRoutineKey(String key, NodeRuntimeInstance routine, HashMap map) {
        if (writeToConsole) System.out.println("adding key " + key + " for routine " + routine);
        Object obj = map.get(key);
        if (obj == null) map.put(key, routine);
        else if (obj instanceof Routine) {
            if (obj == routine) return;
            ArrayList list = new ArrayList();
            list.add(obj);
            list.add(routine);
            map.put(key, list);
        } else {
            List list = (List) obj;
            if (!list.contains(routine)) list.add(routine);
        }
    }

    /**
     * Registers the routine under every entry of getKeys. The whole call is skipped when the
     * primary getKey is null, even if getKeys has entries.
     */
    public synchronized void addRoutineKey(String transactionParadigmId, NodeRuntimeInstance routine) {
        if (routine.getKey() == null) return;
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(transactionParadigmId);
        if (map == null) {
            map = new HashMap(111);
            tranParadigmToRoutinesMap.put(transactionParadigmId, map);
        }
        String[] keys = routine.getKeys();
        if (keys != null) for (int i = 0; i < keys.length; i++) {
            addRoutineKey(keys[i], routine, map);
        }
    }

    /**
     * True whenever the key has any entry in that paradigm's map, whether a single routine or a
     * list.
     */
    public boolean isDummyRoutineExists(String key, String transactionParadigmId) {
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(transactionParadigmId);
        if (map == null) return false;
        return map.containsKey(key);
    }

    /**
     * A single stored routine is removed whatever origRoutine is. For a list only origRoutine is
     * removed, and the key is dropped once the list is empty; a list reduced to one routine stays
     * a list.
     */
    public void removeDummyRoutine(String key, String transactionParadigmId, NodeRuntimeInstance origRoutine) {
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(transactionParadigmId);
        if (map != null) {
            Object obj = map.get(key);
            if (obj != null) {
                if (obj instanceof Routine) {
                    map.remove(key);
                } else {
                    List list = (List) obj;
                    list.remove(origRoutine);
                    if (list.size() == 0) map.remove(key);
                }
            }
        }
    }

    /**
     * With a null id it returns every paradigm as "id:count" joined by ";", for example
     * "p1:3;p2:5". Counts are distinct keys, not routines, and an unknown id gives an empty
     * string.
     */
    public String getRoutinesCount(String tranParadigmId) {
        if (tranParadigmId == null) {
            StringBuffer buffer = new StringBuffer();
            boolean first = true;
            for (Iterator iter = tranParadigmToRoutinesMap.keySet().iterator(); iter.hasNext();) {
                if (!first) buffer.append(";");
                String key = (String) iter.next();
                buffer.append(key).append(":").append(getRoutinesCount0(key));
                first = false;
            }
            return buffer.toString();
        } else return getRoutinesCount0(tranParadigmId);
    }

    protected String getRoutinesCount0(String tranParadigmId) {
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(tranParadigmId);
        if (map != null) return String.valueOf(map.size());
        return "";
    }

    /**
     * Flattens single and list values, so a routine registered under several keys appears once per
     * key. An unknown paradigm gives an empty array.
     */
    public Routine[] getAllRoutinesForTran(String tranParadigmId) {
        HashMap map = (HashMap) tranParadigmToRoutinesMap.get(tranParadigmId);
        if (map != null) {
            Collection col = map.values();
            ArrayList list = new ArrayList();
            for (Iterator iter = col.iterator(); iter.hasNext();) {
                Object obj = iter.next();

                if (obj instanceof Routine) list.add(obj);
                else {
                    List rList = (List) obj;
                    list.addAll(rList);
                }
            }
            return (Routine[]) list.toArray(new Routine[list.size()]);
        }
        return new Routine[0];
    }

    public void printInfo() {
        for (Iterator iter = tranParadigmToRoutinesMap.values().iterator(); iter.hasNext();) {
            HashMap element = (HashMap) iter.next();
            System.out.println("tranParadigmToRoutinesMap keys size = " + element.size());
        }
    }

    /**
     * Routines without a parent transaction are skipped; otherwise the abstract update receives
     * the parent transaction's id.
     */
    public synchronized void updateRoutine(Routine routine) {
        if (routine.getParentTransaction() == null) return;
        updateRoutine(routine, routine.getParentTransaction().getId());
    }

    /**
     * Stores state code 1, then removes the routine from every key of its transaction paradigm.
     */
    public synchronized void deleteRoutine(Routine routine) {
        updateRoutineState(routine, 1);
        String[] keys = routine.getKeys();
        if (keys != null) for (int i = 0; i < keys.length; i++) {
            removeDummyRoutine(keys[i], routine.getRoutineParadigm().getTransactionParadigmId(), routine);
        }
    }

    /**
     * Stores state code 4 and, when there is a parent transaction, registers the routine with it
     * as unused.
     */
    public synchronized void setUnusedRoutine(Routine routine) {
        updateRoutineState(routine, 4);
        if (routine.getParentTransaction() != null) routine.getParentTransaction().addUnusedRoutine(routine);
    }

    /**
     * Registers keys only when the routine has a primary key, under the transaction paradigm of
     * its paradigm.
     */
    public void createNewDummyRoutine(NodeRuntimeInstance routine) {
        triggerTimeStamp("createNewDummyRoutine", true);
        String key = routine.getKey();

        if (key != null) {
            addRoutineKey(routine.getParadigm().getTransactionParadigmId(), routine);
        }
        triggerTimeStamp("createNewDummyRoutine", false);
    }

    public void setDummyRoutineKey(DummyRoutine routine) {
        triggerTimeStamp("setDummyRoutineKey", true);
        String key = routine.getKey();
        // Returning here skips the closing triggerTimeStamp call.
        if (key == null) return;
        addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
        triggerTimeStamp("setDummyRoutineKey", false);
    }

    /**
     * Requires a routine paradigm and a parent transaction, since both are dereferenced. The
     * id-based overload runs first, then every key is removed from the index.
     */
    public synchronized void deleteDummyRoutine(Routine routine) {
        deleteDummyRoutine(routine.getRoutineParadigm().getId(), routine.getParentTransaction().getId(), routine.getKey());

        String[] keys = routine.getKeys();
        if (keys != null) for (int i = 0; i < keys.length; i++) {
            removeDummyRoutine(keys[i], routine.getRoutineParadigm().getTransactionParadigmId(), routine);
        }
    }

    public void deleteDummyRoutine(String routineParadigmId, String transactionId, String key) {
        triggerTimeStamp("deleteDummyRoutine", true);
        triggerTimeStamp("deleteDummyRoutine", false);
    }

    /**
     * Gathers, across all paradigms, the indexed routines whose id is null, keyed
     * "transactionId_routineParadigmId". For example, transaction 7 with routine paradigm 3 gives
     * "7_3".
     */
    public Map getDummisByTranRoutineKeys() {
        HashMap map = new HashMap();
        for (Iterator iter = tranParadigmToRoutinesMap.values().iterator(); iter.hasNext();) {
            Map source = (Map) iter.next();
            addDummiesToTranRoutineKeys(source, map);
        }
        return map;
    }

    /**
     * Handles both single and list values. A later routine with the same combined key overwrites
     * an earlier one, so one routine per pair is kept.
     */
    private void addDummiesToTranRoutineKeys(Map source, Map target) {
        for (Iterator iter = source.values().iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof Routine) {
                Routine routine = (Routine) obj;
                if (routine.getId() == null) target.put(routine.getParentTransaction().getId() + "_" + routine.getRoutineParadigm().getId(), routine);
            } else {
                List list = (List) obj;
                for (int i = 0; i < list.size(); i++) {
                    Routine routine = (Routine) list.get(i);
                    if (routine.getId() == null) target.put(routine.getParentTransaction().getId() + "_" + routine.getRoutineParadigm().getId(), routine);
                }
            }
        }
    }
}
