/*
 * Keeps the shared BrainConfigurationRepository in step with the function and function-edge
 * tables, and writes new or removed functions and edges back to the database. A load runs in a
 * fixed order: functions, then edges, then the edge-name column size. Each edge is joined to its
 * function by looking the function up in the repository, so functions must already be loaded. Two
 * counters, the inherited counter for functions and funtionEdgeCounter for edges, hold the highest
 * row counter seen so far and are passed to the next query. The static save and remove methods
 * work on the database only and leave the repository unchanged.
 */
package zalmerio.logic.brain.admin.db.functions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTransactionTableModelTransformFunctionBuilder;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.util.LogicDBUtil;

public class DBFunctionsBuilder extends DBConfigurationBuilder {


    /**
     * SQL module name passed to SQLManager for every statement here.
     */
    protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
    private static Logger staticLog = Logger.getLogger(DBFunctionsBuilder.class);

    /**
     * Highest edge counter read so far; it starts at 0, so the first load passes 0 to the edge
     * query.
     */
    protected int funtionEdgeCounter = 0;
    /**
     * Fallback edge-name length, read from the property logic.functionEdgeNameColumnSize with a
     * default of 50, used when table metadata gives no size.
     */
    protected static final int DEFAULT_FUNCTION_EDGE_NAME_COLUMN_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logic.functionEdgeNameColumnSize", 50);

    /**
     * Cached metadata of the functionedge table, shared by all instances; null means it has not
     * been read yet, so a failed or null lookup is tried again on the next load.
     */
    protected static String[][] tableDescription = (String[][]) null;
    protected static final int FUNCTION_EDGE_NAME_COLUMN_INDEX = 1;
    /**
     * Holds -1 until updateFunctionEdgeNameSize resolves it; getValidFunctionEdgeName relies on
     * that method having run first.
     */
    protected static int FUNCTION_EDGE_NAME_COLUMN_SIZE = -1;

    public DBFunctionsBuilder() {
    }


    @Override
    public void loadConfiguration(DBMedia db) {
        // Functions are loaded before edges because createRoutineFunctionsEdge attaches each
        // edge's function by looking it up in the repository.
        loadFunctionConfiguration(db);
        loadFunctionEdgeConfiguration(db);
        updateFunctionEdgeNameSize(db);
    }

    public void loadFunctionConfiguration(DBMedia db) {

        Function[] functions = createFunctions(db);

        if (functions != null) {

            BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();

            for (int i = 0; i < functions.length; i++) {
                // A system state of 1 marks a function as removed, so it is dropped from the
                // repository by id; any other state adds it.
                if (functions[i].getSystemState() != 1) {
                    repository.addFunction(functions[i]);
                } else {
                    repository.removeFunction(functions[i].getId());
                }
            }
        }
    }

    public void loadFunctionEdgeConfiguration(DBMedia db) {

        NodeFunctionEdge[] functionsEdge = createRoutineFunctionsEdge(db);

        if (functionsEdge != null) {

            BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();

            for (int i = 0; i < functionsEdge.length; i++) {
                // Same rule as for functions: state 1 removes the edge, and any other state
                // registers it and links it to its paradigms.
                if (functionsEdge[i].getSystemState() != 1) {
                    repository.addRoutineFunctionEdge(functionsEdge[i]);

                    // An edge with no resolved source or target paradigm is still added to the
                    // repository, just not linked on that side.
                    if (functionsEdge[i].getSourceParadigm() != null)
                        functionsEdge[i].getSourceParadigm().addOutgoingRoutineFunctionEdge(functionsEdge[i]);

                    if (functionsEdge[i].getTargetParadigm() != null)
                        functionsEdge[i].getTargetParadigm().addIncomingRoutineFunctionEdge(functionsEdge[i]);

                } else {
                    repository.removeFunctionEdge(functionsEdge[i].getId());
                }
            }
        }
    }

    /**
     * Writes nothing; new and removed functions and edges are persisted through the static methods
     * instead.
     */
    @Override
    public void saveConfiguration(DBMedia db) {

    }

    public Function[] createFunctions(DBMedia db) {
        ArrayList functionsList = new ArrayList();

        XMLFunctionBuilder builder = null;
        // Kept only so the error log can show which counter the failed load started from.
        int oldCounter = counter;

        PreparedStatement ps = null;
        try {
        	ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFunctions"));
            // Column 7 of each row is its counter, column 5 its XML, column 6 its system state,
            // column 1 its id.
            ps.setLong(1, counter);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);

                int newCounter = rs.getInt(7);

                // The counter moves forward before the XML is checked, so rows later skipped still
                // advance it; for example, rows with counters 11 and 14 read after 10 leave it at
                // 14.
                if (newCounter > counter)
                    counter = newCounter;

                String xmlStr = rs.getString(5);

                Element dataElem = XMLUtil.parseString(xmlStr);

                if (dataElem == null) {
                    continue;
                }

                // The XML names the class used to build the function; the class is created through
                // ClassResourceManager.
                String className = dataElem.getAttribute("functionBuilderKey");

                if (className != null) {
                    Object created = ClassResourceManager.createObject(className);
                    // An object that is not an XMLFunctionBuilder yields no builder, and the row
                    // is skipped.
                    builder = created instanceof XMLFunctionBuilder ? (XMLFunctionBuilder) created : null;

                    Function func = builder == null ? null : builder.createFunction(dataElem);

                    if (func != null) {
                        func.setId(String.valueOf(id));
                        func.setSystemState(rs.getInt(6));

                        functionsList.add(func);
                    }
                }
            }

            rs.close();
        } catch (Exception e) {
            // On failure the functions built so far are still returned, and the counter keeps any
            // advance already made.
            log.error("Failed to create functions with counter " + oldCounter, e);
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (Exception ignore) {
            }
        }


        return (Function[]) functionsList.toArray(new Function[functionsList.size()]);
    }

    /**
     * Picks a builder by function type to turn the function into XML, stores it with the next
     * counter value and, when a row is inserted, gives the function the new database id. Errors
     * are logged and the id is left as it was.
     */
    public static void saveNewFunction(DBMedia db, Function func) {
        try {

            // Stays empty when no XML element is produced.
            String data = "";
            Element elem = null;

            if (func.getType().equals("tableTransform")) {
                elem = new XMLTableModelTransformFunctionBuilder().getElementForFunction(null, func);
            } else if (func.getType().equals("transactionTableTransform")) {
                elem = new XMLTransactionTableModelTransformFunctionBuilder().getElementForFunction(null, func);
            } else {
                elem = new XMLFunctionBuilder().getElementForFunction(null, func);
            }
            if (elem != null) {
                data = XMLUtil.getXml(elem, true);
            }

            // New counter is the current maximum plus one; with a maximum of 7 the row is stored
            // with 8.
            int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFunctionCounter");

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFunction"));
            // Name and description columns are stored as empty strings.
            stat.setString(1, "");
            stat.setString(2, "");
            stat.setString(3, func.getType());
            stat.setString(4, data);
            stat.setInt(5, ++counter);
            stat.setLong(6, System.currentTimeMillis());

            int result = stat.executeUpdate();
            stat.close();

            if (result > 0)
                func.setId(LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFunctionId"));

        } catch (Exception e) {
            staticLog.error("Failed to save new function - " + func, e);
        }
    }

    /**
     * Deletes the function row by its id; errors are only logged.
     */
    public static void removeFunction(DBMedia db, Function func) {
        try {

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunction"));
            stat.setString(1, func.getId());

            stat.executeUpdate();
            stat.close();

        } catch (Exception e) {
            staticLog.error("Failed to remove function - " + func, e);
        }
    }

    /**
     * Deletes the row that links a function to the given edge, keyed by the edge id.
     */
    public static void removeFunctionToEdge(DBMedia db, FunctionEdge funcEdge) {
        try {

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunctionToEdge"));
            stat.setString(1, funcEdge.getId());

            stat.executeUpdate();
            stat.close();

        } catch (Exception e) {
            staticLog.error("Failed to remove function to edge - " + funcEdge, e);
        }
    }

    /**
     * Reads edges past funtionEdgeCounter, resolving their transaction, source and target
     * paradigms from the repository, then attaches each edge's function. Columns: 1 id, 2 name, 3
     * description, 4 transaction paradigm id, 5 source id, 6 target id, 7 edge type, 8 system
     * state, 9 counter.
     */
    public NodeFunctionEdge[] createRoutineFunctionsEdge(DBMedia db) {
        BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
        ArrayList functionsList = new ArrayList();
        NodeFunctionEdge functionEdge = null;

        int oldCounter = funtionEdgeCounter;

        PreparedStatement ps = null;
        try {
        	ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFunctionsEdge"));
            ps.setLong(1, funtionEdgeCounter);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);

                int newCounter = rs.getInt(9);

                // Advanced before the transaction check, so skipped rows still move the counter.
                if (newCounter > funtionEdgeCounter)
                    funtionEdgeCounter = newCounter;

                String tranId = String.valueOf(rs.getInt(4));

                // Edges whose transaction paradigm is not in the repository are skipped.
                if (rep.getTransactionParadigmById(tranId) == null)
                    continue;

                String edgeType = rs.getString(7);

                // The edge type selects which NodeFunctionEdge is created and also how source and
                // target paradigms are resolved below.
                functionEdge = NodeFunctionEdge.getFunctionEdgeByType(edgeType);
                functionEdge.setId(String.valueOf(id));
                functionEdge.setName(rs.getString(2));

                String desc = rs.getString(3);

                if (desc == null)
                    desc = "";

                functionEdge.setDescription(desc);
                functionEdge.setTransactionParadigmId(tranId);
                // String.valueOf turns a null column into the text "null" before the lookup.
                functionEdge.setSourceParadigm(rep.getSourceParadigmByTypeAndId(edgeType, String.valueOf(rs.getString(5))));
                functionEdge.setTargetParadigm(rep.getTargetParadigmByTypeAndId(edgeType, String.valueOf(rs.getString(6))));
                functionEdge.setSystemState(rs.getInt(8));

                functionsList.add(functionEdge);
            }

            rs.close();
        } catch (Exception e) {
            log.error("Failed to create functions with counter " + oldCounter, e);
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (Exception ignore) {
            }
        }

        NodeFunctionEdge[] result = (NodeFunctionEdge[]) functionsList.toArray(new NodeFunctionEdge[functionsList.size()]);

        // Functions are attached only after the query's statement is closed, since addFunction
        // runs its own query per edge.
        for (int i = 0; i < result.length; i++)
            addFunction(db, result[i]);


        return result;
    }

    /**
     * Saves the edge's function first so it has an id, then inserts the edge row, then links the
     * two with updateEdgeFunction. A failure at any step is logged, and the steps already done
     * stay in place.
     */
    public static void saveNewFunctionEdge(DBMedia db, NodeFunctionEdge funcEdge) {
        try {

            saveNewFunction(db, funcEdge.getFunction());

            int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFunctionEdgeCounter");

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFunctionEdge"));
            // Also writes the truncated name back onto the edge object.
            String functionEdgeName = getValidFunctionEdgeName(funcEdge);
            stat.setString(1, functionEdgeName);
            stat.setString(2, funcEdge.getDescription());
            // The transaction paradigm id is taken from the target paradigm.
            stat.setInt(3, Integer.parseInt(funcEdge.getTargetParadigm().getTransactionParadigmId()));
            stat.setInt(4, Integer.parseInt(funcEdge.getSourceParadigm().getId()));
            stat.setInt(5, Integer.parseInt(funcEdge.getTargetParadigm().getId()));
            // A missing type is stored as routineToRoutine.
            stat.setString(6, funcEdge.getType() != null ? funcEdge.getType() : "routineToRoutine");
            stat.setInt(7, ++counter);
            stat.setLong(8, System.currentTimeMillis());

            int result = stat.executeUpdate();
            stat.close();

            if (result > 0)
                funcEdge.setId(LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFunctionEdgeId"));

            updateEdgeFunction(db, funcEdge.getId(), funcEdge.getFunction().getId());

        } catch (Exception e) {
            staticLog.error("Failed to save new function edge - " + funcEdge, e);
        }
    }

    /**
     * Cuts the name to FUNCTION_EDGE_NAME_COLUMN_SIZE characters and stores it on the edge; with
     * size 50, a 60-character name keeps its first 50. A null edge gives "N/A".
     */
    protected static String getValidFunctionEdgeName(FunctionEdge functionEdge) {
        if (functionEdge == null)
            return "N/A";

        String functionEdgeName = functionEdge.getName();
        if (FUNCTION_EDGE_NAME_COLUMN_SIZE < functionEdgeName.length()) {
            functionEdgeName = functionEdgeName.substring(0, FUNCTION_EDGE_NAME_COLUMN_SIZE);
        }

        functionEdge.setName(functionEdgeName);

        return functionEdgeName;
    }

    /**
     * Synchronized because it sets static fields shared by all instances.
     */
    protected synchronized void updateFunctionEdgeNameSize(DBMedia db) {
        if (tableDescription == null && db != null) {
            try {
                tableDescription = db.getTableDescription("functionedge", null, false, true, false);
                // The size is read from row FUNCTION_EDGE_NAME_COLUMN_INDEX + 1, column 1; for
                // example a value of "80" there sets the size to 80.
                if ((tableDescription != null) && (tableDescription.length > (FUNCTION_EDGE_NAME_COLUMN_INDEX + 1)) &&
                        (tableDescription[(FUNCTION_EDGE_NAME_COLUMN_INDEX + 1)].length > 1)) {
                    FUNCTION_EDGE_NAME_COLUMN_SIZE = Integer.parseInt(tableDescription[(FUNCTION_EDGE_NAME_COLUMN_INDEX + 1)][1]);
                }
            } catch (Exception e) {
                log.error("Failed to get metadata of functionedge table", e);
            }
        }
        // If the metadata gave no size, the configured default is used, so the field is never left
        // at -1 after this call.
        if (FUNCTION_EDGE_NAME_COLUMN_SIZE == -1) {
            FUNCTION_EDGE_NAME_COLUMN_SIZE = DEFAULT_FUNCTION_EDGE_NAME_COLUMN_SIZE;
        }
    }

    /**
     * Removes the function row, then the function-to-edge link, then the edge row itself. Each
     * helper logs its own errors, so a failure in one does not stop the next.
     */
    public static void removeFunctionEdge(DBMedia db, NodeFunctionEdge functionEdge) {
        try {
            removeFunction(db, functionEdge.getFunction());
            removeFunctionToEdge(db, functionEdge);

            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunctionEdge"));
            stat.setString(1, functionEdge.getId());

            stat.executeUpdate();
            stat.close();

        } catch (Exception e) {
            staticLog.error("Failed to remove function edge - " + functionEdge, e);
        }
    }

    /**
     * Queries the edge's function link by edge id; column 2 is the function id, and a value of 0
     * or less means no function. The function is attached only if the repository already holds it.
     */
    protected void addFunction(DBMedia db, NodeFunctionEdge paradigm) {
        PreparedStatement stat = null;
        try {

            stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "addEdgeFunction"));
            stat.setInt(1, Integer.parseInt(paradigm.getId()));

            ResultSet rs = stat.executeQuery();

            if (rs.next()) {
                int funcId = rs.getInt(2);

                if (funcId > 0) {
                    Function func = BrainConfigurationRepository.getRepository().getFunction(String.valueOf(funcId));

                    if (func != null)
                        paradigm.setFunction(func);
                }
            }

            rs.close();
        } catch (Exception e) {
            log.error("Failed to add function for function edge " + paradigm, e);
        } finally {
            try {
                if (stat != null)
                    stat.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The statement takes the function id first and the edge id second; both must parse as
     * integers.
     */
    protected static void updateEdgeFunction(DBMedia db, String paradigmId, String functionId) {
        try {


            PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "updateEdgeParadigmFunction"));
            stat.setInt(1, Integer.parseInt(functionId));
            stat.setInt(2, Integer.parseInt(paradigmId));

            stat.executeUpdate();
            stat.close();

        } catch (Exception e) {
            staticLog.error("Failed to update function to function edge " + paradigmId + " and function " + functionId, e);
        }
    }

    @Override
    public boolean isConfigurationChanged(DBMedia db) {
        boolean result = isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFunctionConfigurationChanged");
        // Short-circuits, so the edge query runs only when the function query reports no change.
        result = result || isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFunctionEdgeConfigurationChanged");
        return result;
    }
}
