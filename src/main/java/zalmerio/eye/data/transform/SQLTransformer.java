/*
 * Turns log records into SQL text, one INSERT string per record, by filling insertStmtPattern with
 * MessageFormat. Each value is formatted by a MaskSqlTypeConverter that sqlConvFactory picks from
 * the column's mask type. createTypesArray gathers those mask types from the browsing manager's
 * RecordMask into zalmerioTypes, and sqlConvFactory must be set before any conversion runs.
 * setMeta stores per-column database types and lengths together with placeholder positions read
 * from the insert pattern, and transformRecToInsertStatement uses them to cut string values to
 * column width. The header writers print the configured CREATE TABLE statement followed by a
 * semicolon, and the grid and search transforms produce no statements.
 */
package zalmerio.eye.data.transform;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.util.converters.MaskSqlTypeConverter;
import zalmerio.eye.data.util.converters.SqlColumnNameConverter;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SQLTransformer extends TextTransformer {

    /**
     * Key-to-replacement pairs applied by replaceStrings; while the map is empty, values pass
     * through unchanged.
     */
    protected HashMap strReplacments = new HashMap();
    private String valuesPattern = "";
    private String createTableStmt = "";
    private String insertStmtPattern = "";
    private String insertStmtHeader = "";
    /**
     * Mask type per record field, in the same index order as the {0}, {1}, ... placeholders of the
     * insert pattern; it stays null until createTypesArray finds a record mask.
     */
    private String[] zalmerioTypes = null;
    private RecordMask masker = null;
    private ZalmerioSqlConverterFactory sqlConvFactory;
    /**
     * Read by transformRecToInsertStatement only when it has exactly three rows: row 1 holds
     * database column types and row 2 holds maximum lengths as decimal strings.
     */
    private String[][] meta = null;
    /**
     * Filled from insertStmtPattern in setMeta; entry ic is the meta column index for record field
     * ic, and a negative or out-of-range entry means that field is never cut.
     */
    private int[] colPositions = null;
    
    private static Logger log = Logger.getLogger(SQLTransformer.class);

    public SQLTransformer(){
        super();
        setFilePostFix(".sql");
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#setConfiguration(org.w3c.dom.Element)
     */
    @Override
    public void setConfiguration(Element elem) {
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.PersistentStorable#getConfiguration(org.w3c.dom.Document)
     */
    @Override
    public Element getConfiguration(Document doc) {
        return null;
    }

    /**
     * This must run before transformRecToInsertStatement, getSqlTypes or
     * createDbSpecificInsertStmt, which all read zalmerioTypes without a null check.
     */
    public void createTypesArray(){
        // With no browsing manager or no record mask, zalmerioTypes keeps whatever it held before,
        // which may be null or the types of an earlier mask.
        if (lbm!=null){
            this.masker = lbm.getRecordMask();
            if (this.masker!=null){
                String type = "";
                int number = this.masker.getCulomnsNumber();
                zalmerioTypes = new String[number];
                for (int i=0;i<number;i++){
                    type = this.masker.getMaskColumn(i).getType();
                    zalmerioTypes[i]=type;
                }
            }
        }
    }
    /**
     * Maps each mask type to its converter's CREATE-statement type, keeping the index order of
     * zalmerioTypes.
     */
    public String[] getSqlTypes(){
        String mask;
        String sqlType;
        String[] result = new String[zalmerioTypes.length];
        for (int i=0;i<zalmerioTypes.length;i++){
            mask = zalmerioTypes[i];
            MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(mask);
            sqlType = conv.getCreateType();
            result[i] = sqlType;
        }
        return result;
    }

    /**
     * Reads the record mask afresh instead of using zalmerioTypes, and returns row 0 with database
     * column names from the name converter and row 1 with mask types.
     */
    public String[][] getColumnTypes() {
        HashMap colIndex = new HashMap();
        RecordMask masker = this.lbm.getRecordMask();
        int number = masker.getCulomnsNumber();
        String[][] zalmerioTypes = new String[2][number];
        String type = "";
        String name = "";
        SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();
        for (int i=0;i<number;i++){
            type = masker.getMaskColumn(i).getType();
            name = nameConv.getDBColName(masker.getMaskColumn(i).getName());
            Integer ind = Integer.valueOf(0);
            // Repeated names get a counter suffix: the names time, msg, time, time come out as
            // time, msg, time_1, time_2, because colIndex holds 0, then 1, then 2 for time.
            if (colIndex.containsKey(name)){
                ind = Integer.valueOf(((Integer)colIndex.get(name)).intValue()+1);
            }
            colIndex.put(name,ind);
            if (ind.intValue()>0){
                name = name +"_"+ind.toString();
            }
            zalmerioTypes[0][i]=name;
            zalmerioTypes[1][i]=type;
        }
        return zalmerioTypes;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.data.RecordsMaskTableModel)
     */
    @Override
    public List transformModel(RecordsMaskTableModel model)
    {
        // A null or empty model gives an empty list, and records whose conversion returns null are
        // left out.
        LinkedList list = new LinkedList();
        if (model==null)
            return list;
        if (model.getRowCount()==0)
            return list;
        //transform data
        int rowCount = model.getRowCount();
        for (int ir=0;ir<rowCount;ir++) {
            zalmerio.eye.data.Record rec = model.getRecordAt(ir);
            if (isRecordBiggerThanRef(rec)) {
                continue;
            }
            // A record with any special-type bit set produces no INSERT.
            if (rec.getSpecialTypeMask() != 0) {
                continue;
            }

            String stmt = this.transformRecToInsertStatement(rec);
            if (stmt!=null){
                list.add(stmt);
            }
        }
        return list;
    }

    /**
     * Returns null for a null record or one without a field array.
     */
    public String transformRecToInsertStatement(zalmerio.eye.data.Record rec){
        if (rec==null || rec.getAllFields()==null)
            return null;
        // SQL escaping
        SqlColumnNameConverter nameConv = sqlConvFactory.getColNameConv();
        // Zero when meta or its type row is missing, which turns off the truncation below.
        final int metaLength = (meta != null && meta[1] != null) ? meta[1].length : 0;

        //transform data
        int colCount = rec.getAllFields().length;
        // Extra fields beyond the known types are logged and dropped, so the pattern never gets
        // more values than zalmerioTypes has entries.
        if (colCount>zalmerioTypes.length){
            log.error("An invalid configuration was detected, colCount="+colCount+", zalmerioTypes.length="+ zalmerioTypes.length);
            colCount = zalmerioTypes.length;
        }
        Object[] vals = new Object[colCount];
        MaskSqlTypeConverter conv;
        for (int ic=0;ic<colCount;ic++){
            
            conv = sqlConvFactory.getConverterByType(zalmerioTypes[ic]);
            
            Object sqlValue = rec.getFieldAt(ic);
            
            // Only String values get the converter's special-character replacement and the length
            // cut; other values reach formatInsertValue unchanged.
            if(sqlValue instanceof String) {
                String sqlStringValue = (String) sqlValue;
                sqlStringValue = nameConv.replaceSpecialChars(sqlStringValue);
                sqlValue = sqlStringValue;
                if (meta != null) {
                    if( meta.length == 3 && colPositions != null && colPositions.length > ic 
                            && metaLength > 0) {//if position of current column is valid
                        int position = colPositions[ic];
                        if(position >= 0 && position < metaLength){//if position exists
                            String type = meta[1][position];
                            if (type != null && !type.equalsIgnoreCase("clob") && !type.equalsIgnoreCase("blob")) {//if column is not clob or blob
                                // A length that is not a decimal number makes Integer.parseInt
                                // throw NumberFormatException out of this method. Values no longer
                                // than the limit are kept, and clob or blob columns are never cut.
                                int pos = Integer.parseInt(meta[2][position]);
                                if (pos < sqlStringValue.length()) {
                                    sqlStringValue = sqlStringValue.substring(0, pos);
                                    // A cut can end on a backslash, which would then sit right
                                    // before whatever the converter appends. With limit 3, the
                                    // value ab\'cd becomes ab\ and then ab.
                                    while (sqlStringValue.endsWith("\\")) {
                                        sqlStringValue = sqlStringValue.substring(0, sqlStringValue.length() - 1);
                                    }
                                    sqlValue = sqlStringValue;
                                }
                            }
                        }
                    }
                }
            }
            vals[ic]= conv.formatInsertValue(sqlValue);
        }
        StringBuffer sb = new StringBuffer();
        // MessageFormat puts vals[i] in place of {i}; in the pattern itself, a single quote starts
        // a quoted section, so a literal quote has to be written as two.
        sb.append(MessageFormat.format(this.getInsertStmtPattern(),vals));
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.site.ui.grid.GridTableModel)
     */
    @Override
    public List transformModel(GridTableModel model) {
        // Grid models produce no INSERT statements.
        return new LinkedList();
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#transformModel(zalmerio.eye.search.data.SearchDataModelEvent[], zalmerio.eye.search.data.SearchDataModelMeta)
     */
    @Override
    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta meta) {
        // Search results produce no INSERT statements.
        return new LinkedList();
    }
    
    /**
     * Builds a new pattern from stmt. Each converter's insert expression is written with {0}, and
     * that {0} is renumbered to the column index. For column 2, F({0}) becomes F({2}) and replaces
     * {2} in stmt, leaving a placeholder that transformRecToInsertStatement can still fill.
     */
    public String createDbSpecificInsertStmt(String stmt){
        int n = this.zalmerioTypes.length;
        String[] insExp = new String[n];
        String exp = "";
        for (int i=0;i<n;i++){
            MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(this.zalmerioTypes[i]);
            exp = conv.getInsertExpression();
            insExp[i] = exp.replaceAll("\\{0","\\{"+i);
        }
        return MessageFormat.format(stmt,insExp);
    }

    /**
     * Returns an empty list when there is no manager or it has no entries for leap.
     */
    public List transformCurrentData(int leap) {
        LogBrowsingManager lb = getLogBrowsingManager();
        if (lb==null)
            return new ArrayList();
        RecordsMaskTableModel model;
        model = lb.getCurrentEntries(leap);
        if (model!=null)
            return this.transformModel(model);
        return new ArrayList();
    }
    /**
     * Pairs are applied in HashMap iteration order, which is unspecified, so a replacement that
     * contains another key can give different results. Any exception ends the loop and returns the
     * value with the replacements made so far.
     */
    protected String replaceStrings(String value) {
        if (value==null || strReplacments.size()==0)
            return value;
        Set set = strReplacments.keySet();
        Iterator iter = set.iterator();
        try {
            while (iter.hasNext()) {
                String key = (String)iter.next();
                String val = (String) strReplacments.get(key);
                value = ZalmerioUtil.replaceAll(value, key, val);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        return value;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.data.RecordsMaskTableModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model) {
        // A null model writes nothing. An empty createTableStmt writes nothing but still flushes,
        // and any exception from the writer is swallowed; the two overloads below behave the same
        // way.
        if (model == null) {
            return;
        }
        try {
            //write create statements
            if (!this.createTableStmt.equals("")) {
                //writing the create statement
                out.println(this.createTableStmt + ";");
            }
            out.flush();
        } catch (Exception e) {
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.site.ui.grid.GridTableModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, GridTableModel model) {
        // Same rule as the RecordsMaskTableModel header: the CREATE statement plus a semicolon,
        // when set.
        if (model == null) {
            return;
        }
        try {
            //write create statements
            if (!this.createTableStmt.equals("")) {
                //writing the create statement
                out.println(this.createTableStmt + ";");
            }
            out.flush();
        } catch (Exception e) {
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.data.transform.TextTransformer#writeHeaderToFile(java.io.PrintWriter, zalmerio.eye.search.data.SearchResultDataModel)
     */
    @Override
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model) {
        // Same rule as the other two headers.
        if (model == null) {
            return;
        }
        try {
            //write create statements
            if (!this.createTableStmt.equals("")) {
                //writing the create statement
                out.println(this.createTableStmt + ";");
            }
            out.flush();
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.transform.TextTransformer#writeFooterToFile(java.io.PrintWriter)
     */
    @Override
    public void writeFooterToFile(PrintWriter out) {
    }

    public String getValuesPattern() {
        return valuesPattern;
    }

    public String getCreateTableStmt() {
        return createTableStmt;
    }
    
    public String getInsertStmtHeader() {
        return insertStmtHeader;
    }
    
    public void setValuesPattern(String string) {
        valuesPattern = string;
    }

    public void setCreateTableStmt(String string) {
        createTableStmt = string;
    }

    public void setInsertStmtHeader(String string) {
        this.insertStmtHeader = string;
    }

    public ZalmerioSqlConverterFactory getSqlConvFactory() {
        return sqlConvFactory;
    }

    /**
     * Must be set before getSqlTypes, getColumnTypes, transformRecToInsertStatement or
     * createDbSpecificInsertStmt, all of which call it without a null check.
     */
    public void setSqlConvFactory(ZalmerioSqlConverterFactory sqlConvFactory) {
        this.sqlConvFactory = sqlConvFactory;
    }

    public String getInsertStmtPattern() {
        return insertStmtPattern;
    }

    public void setInsertStmtPattern(String insertStmtPattern) {
        this.insertStmtPattern = insertStmtPattern;
    }
    
    /**
     * Positions come from the pattern as it stands now, so setInsertStmtPattern has to run first;
     * changing the pattern later leaves colPositions stale. If parsing fails, the error is logged
     * and the earlier positions stay.
     */
    public void setMeta(String[][] meta) {
        this.meta = meta;
        try{
            this.colPositions = StringUtil.getCellPositions(insertStmtPattern);
        }
        catch (Exception e) {
            log.error("Could not determine columns position", e);
        }
    }
}
