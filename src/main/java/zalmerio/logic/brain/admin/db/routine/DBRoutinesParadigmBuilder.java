/*
 * Loads routine paradigms from the database incrementally and merges them into the shared
 * BrainConfigurationRepository, and writes new, changed and deleted paradigms back along with
 * their info properties. createRoutinesParadigm reads rows using the inherited counter, raises
 * that counter to the highest row counter seen, and attaches the "DATA" status adapter and the
 * stored info properties to each paradigm. loadConfiguration then adds each paradigm, updates it,
 * or marks it deleted. The public write methods get a media from getMedia, stamp each written row
 * with a freshly incremented counter and the current time, and close the media afterwards; the
 * protected helpers take an open media and leave closing to the caller.
 */
package zalmerio.logic.brain.admin.db.routine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigmInfo;
import zalmerio.logic.util.LogicDBUtil;

public class DBRoutinesParadigmBuilder extends DBConfigurationBuilder implements BrainRoutineConfigBuilder
{
  protected static final String ROUTINE_PARADIGM_SQL_MODULE = "routineParadigm";

  public void loadConfiguration(DBMedia db) 
  {
    RoutineParadigm[] routines = createRoutinesParadigm(db);
    if (routines == null) {
      return;
    }
    BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
    for (int i = 0; i < routines.length; i++) {
      // The id decides the case: an unknown id is a new paradigm, and a known id is either an
      // update or a deletion.
      RoutineParadigm oldParadigm = repository.getRoutineParadigmById(routines[i].getId());
      if (oldParadigm == null) {
        repository.addRoutineParadigm(routines[i]);
        // A new paradigm is registered both as a paradigm and as a graph vertex before its created
        // event fires.
        repository.addVertex(routines[i]);
        routines[i].fireParadigmCreated();
      }
      // system state 1 marks a deleted paradigm
      else if (routines[i].getSystemState() != 1) {
        // Copies the loaded data into the instance already held by the repository instead of
        // replacing it.
        oldParadigm.set(routines[i]);
      }
      else {
        // A deleted paradigm stays in the repository; only its system state changes before the
        // deleted event fires.
        oldParadigm.setSystemState(routines[i].getSystemState());
        oldParadigm.fireParadigmDeleted();
      }
    }
  }

  public void saveConfiguration(DBMedia db)
  {
    
  }

  public RoutineParadigm[] createRoutinesParadigm(DBMedia db)
  {
    BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
    ArrayList list = new ArrayList();
    AtomicRoutineParadigm paradigm = null;
    // Kept only so the error message reports the counter the load started from.
    int oldCounter = counter;
    try {
      PreparedStatement ps = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "createRoutinesParadigm"));

      // The inherited counter is the query's only parameter; what it filters is up to the SQL
      // named createRoutinesParadigm.
      ps.setLong(1, counter);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        int id = rs.getInt(1);

        String tranId = String.valueOf(rs.getInt(5));
        // Rows whose transaction paradigm (column 5) is not yet in the repository are skipped
        // before the counter check, so they never advance the counter.
        if (rep.getTransactionParadigmById(tranId) == null)
          continue;
        // Counter becomes the highest column 7 value seen, e.g. counter 10 with rows at 12 and 15
        // ends at 15.
        int newCounter = rs.getInt(7);
        if (newCounter > counter)
        {
          counter = newCounter;
        }
        paradigm = new AtomicRoutineParadigm();
        paradigm.setId(String.valueOf(id));
        paradigm.setName(rs.getString(2));
        String desc = rs.getString(3);
        if (desc == null)
          desc = "";
        paradigm.setDescription(desc);
        paradigm.setAtomicParadigmID(String.valueOf(rs.getInt(4)));
        paradigm.setTransactionParadigmId(tranId);
        paradigm.setSystemState(rs.getInt(6));
        paradigm.setLogicType(rs.getLong(9));
        list.add(paradigm);
      }
      rs.close();
    }
    catch (Exception e) {
      log.error("Failed to create routine paradigm with counter " + oldCounter, e);
    }

    RoutineParadigm[] routines = (RoutineParadigm[]) list.toArray(new RoutineParadigm[list.size()]);

    // Each paradigm triggers its own info query through addRoutineInfo.
    for (int i = 0; i < routines.length; i++) {
      addStatusAdapters(routines[i]);
      addRoutineInfo(db, routines[i]);
    }
    return routines;
  }

  public void saveRoutine(AtomicRoutineParadigm routine)
  {
    DBMedia db  = getMedia();
    if (db == null) {
      return;
    }
    String id = routine.getId();
    // A null or blank id means the routine has never been stored, so it is inserted; otherwise the
    // existing row is updated by id.
    if ((id != null) && (id.trim().length() > 0)) {
      updateRoutine(db, routine);
    }
    else {
      createNewRoutine(db, routine);
      addStatusAdapters(routine);
    }
    // For a new routine this relies on the id set by createNewRoutine, which is only set when the
    // insert succeeded.
    updateRoutineInfo(db, routine);
    db.close();
  }

  /**
   * Numeric fields are parsed with Integer.parseInt, so a non-numeric id throws, and the exception
   * is caught and logged.
   */
  protected void createNewRoutine(DBMedia db, AtomicRoutineParadigm routine) {
    try {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "createNewRoutineParadigm"));

      stat.setString(1, routine.getName());
      stat.setString(2, routine.getDescription());
      stat.setInt(3, Integer.parseInt(routine.getAtomicParadigmID()));
      stat.setInt(4, Integer.parseInt(routine.getTransactionParadigmId()));
      // Pre-increment, so with counter 15 the row is stored with 16 and the counter stays at 16.
      stat.setInt(5, ++counter);
      stat.setLong(6, System.currentTimeMillis());
      stat.setLong(7, routine.getLogicType());

      int result = stat.executeUpdate();
      stat.close();
      // The generated id is fetched by a separate last-id query, and only when a row was inserted.
      if (result > 0)
        routine.setId(LogicDBUtil.getLastId(db, ROUTINE_PARADIGM_SQL_MODULE, "getLastRoutineParadigmId"));
    }
    catch (Exception e)
    {
      log.error("Failed to create new routine " + routine);
    }
  }

  /**
   * Binds the same seven values as an insert, plus the numeric id as the eighth parameter to
   * select the row.
   */
  protected void updateRoutine(DBMedia db, AtomicRoutineParadigm routine) {
    try {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "updateRoutineParadigm"));

      stat.setString(1, routine.getName());
      stat.setString(2, routine.getDescription());
      stat.setInt(3, Integer.parseInt(routine.getAtomicParadigmID()));
      stat.setInt(4, Integer.parseInt(routine.getTransactionParadigmId()));
      stat.setInt(5, ++counter);
      stat.setLong(6, System.currentTimeMillis());
      stat.setLong(7, routine.getLogicType());
      stat.setInt(8, Integer.parseInt(routine.getId()));

      stat.executeUpdate();
      stat.close();
    }
    catch (Exception e)
    {
      log.error("Failed to update routine " + routine, e);
    }
  }

  /**
   * A soft delete: the row is kept, and its system state is set to 1 with a new counter and
   * timestamp; loadConfiguration treats state 1 as a deletion.
   */
  public void deleteRoutineParadigm(AtomicRoutineParadigm routine)
  {
    DBMedia db = getMedia();
    if (db == null) {
      return;
    }
    try {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "deleteRoutineParadigm"));

      // system state 1 marks the paradigm as deleted
      stat.setInt(1, 1);
      stat.setInt(2, ++counter);
      stat.setLong(3, System.currentTimeMillis());
      stat.setInt(4, Integer.parseInt(routine.getId()));
      stat.executeUpdate();
      stat.close();
    }
    catch (Exception e)
    {
      log.error("Failed to delete routine " + routine, e);
    }
    db.close();
  }

  /**
   * Every paradigm gets exactly one status adapter type, "DATA".
   */
  protected void addStatusAdapters(RoutineParadigm paradigm) {
    String[] adapters = { "DATA" };
    paradigm.setStatusAdaptersTypes(adapters);
  }

  public boolean isConfigurationChanged(DBMedia db)
  {
    return isConfigurationChanged(db, ROUTINE_PARADIGM_SQL_MODULE, "isRoutineParadigmConfigurationChanged");
  }

  /**
   * Stores each incoming routine function edge as a new function; an exception stops the remaining
   * edges and is logged.
   */
  public void saveFunctionEdges(NodeModelParadigm node)
  {
    DBMedia db = getMedia();
    if (db == null)
    {
      return;
    }
    try {
      NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();
      for (int i = 0; i < funcEdges.length; i++) {
        createNewFunction(db, funcEdges[i]);
      }
    } catch (Exception e) {
      log.error("Failed to saveFunctionEdges for " + node, e);
    }
    db.close();
  }

  public void updateRoutineInfo(RoutineParadigm routine)
  {
    DBMedia db = getMedia();
    if (db == null) {
      return;
    }
    updateRoutineInfo(db, routine);
    db.close();
  }

  /**
   * Replaces rather than merges: all stored info rows for the routine are deleted, then one row is
   * inserted per current property.
   */
  public void updateRoutineInfo(DBMedia db, RoutineParadigm routine) {
    deleteRoutineInfo(db, routine);

    Properties prop = routine.getRoutineInfo().getInfoProperties();
    Iterator iter = prop.keySet().iterator();
    while (iter.hasNext())
    {
      String key = (String)iter.next();
      String value = prop.getProperty(key);

      // Properties.getProperty returns null for entries whose value is not a String, so such
      // entries are not written.
      if (value == null) {
        continue;
      }
      updateRoutineInfo(db, routine.getId(), key, value);
    }
  }

  protected void updateRoutineInfo(DBMedia db, String routineId, String key, String value)
  {
    // Failures are logged per key, so one bad entry does not stop the others.
    try {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "createNewRoutineParadigmInfo"));

      stat.setInt(1, Integer.parseInt(routineId));
      stat.setString(2, key);
      stat.setString(3, value);

      stat.executeUpdate();
      stat.close();
    }
    catch (Exception e)
    {
      log.error("Failed to add info parameter for routine " + routineId + 
        " with key " + key + " and value " + value, e);
    }
  }

  protected void deleteRoutineInfo(DBMedia db, RoutineParadigm routine) {
    if (routine == null)
    {
      return;
    }
    try {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "deleteRoutineParadigmInfo"));

      stat.setInt(1, Integer.parseInt(routine.getId()));
      stat.executeUpdate();
      stat.close();
    }
    catch (Exception e)
    {
      log.error("Failed to delete routine info parameters for transaction " + routine, e);
    }
  }

  /**
   * The routine always receives a fresh info object, which is empty or partial if the query fails.
   */
  protected void addRoutineInfo(DBMedia db, RoutineParadigm routine) {
    RoutineParadigmInfo info = new RoutineParadigmInfo();
    try
    {
      PreparedStatement stat = db.getConnection().prepareStatement(
          SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE,
          "addRoutineParadigmInfo"));

      stat.setInt(1, Integer.parseInt(routine.getId()));
      ResultSet rs = stat.executeQuery();
      while (rs.next()) {
        // Both key and value are read as strings, matching how they are saved.
        String key = rs.getString(1);
        String value = rs.getString(2);
        info.addProperty(key, value);
      }
      rs.close();
      stat.close();
    }
    catch (Exception e)
    {
      log.error("Failed to add routine info parameters for routine " + routine, e);
    }

    routine.setRoutineInfo(info);
  }

  protected void createNewFunction(DBMedia db, NodeFunctionEdge funcEdge) {
    DBFunctionsBuilder.saveNewFunctionEdge(db, funcEdge);
  }

  public Object getRoutineParadigmDescriptor(Document doc, AtomicRoutineParadigm routine) {
    return null;
  }
}
