/*
 * Renders log records as SQL INSERT statements, optionally preceded by a CREATE TABLE statement as
 * the file header. Column types come from the log manager's record mask, and a converter factory
 * maps each type to a SQL create type and to formatted values. Each record's converted values fill
 * the {n} slots of insertStmtPattern through MessageFormat, and string values can be cut to the
 * column sizes in the meta table. Setup order matters: the factory, the insert pattern and
 * createTypesArray must come before transformation, and setMeta must follow setInsertStmtPattern.
 * Grid models and search events yield empty lists.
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
import zalmerio.eye.data.Record;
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

public class SQLTransformer extends TextTransformer
{
    /**
     * Used by replaceStrings: each key found in a value is replaced by its mapped string.
     */
    protected HashMap strReplacments = new HashMap();

    private String valuesPattern = "";
    private String createTableStmt =""; 
    private String insertStmtPattern ="";
    private String insertStmtHeader ="";
    /**
     * Mask column types in column order. createTypesArray fills the array, and getSqlTypes,
     * createDbSpecificInsertStmt and transformRecToInsertStatement read it.
     */
    private String[] zalmerioTypes = null;

    private RecordMask masker = null;
    private ZalmerioSqlConverterFactory sqlConvFactory;
    /**
     * Read as meta[1][p] for the type and meta[2][p] for the size, as numeric text, of position p;
     * it is used only when it has exactly three rows.
     */
    private String[][] meta = null;
    /**
     * For each record field index, gives its position in meta, as derived from insertStmtPattern
     * in setMeta.
     */
    private int[] colPositions = null;
    
    private static  Logger log = Logger.getLogger(SQLTransformer.class);

    public SQLTransformer()
    {
        super();
        setFilePostFix(".sql");
    }


    
    
    //=============================
    // impl of TextTransformer
    //=============================

    public void setConfiguration(Element elem)
    {
    }
    
    public Element getConfiguration(Document doc)
    {
        return(null);
    }

    /**
     * Must run before getSqlTypes or transformRecToInsertStatement, since both read zalmerioTypes.
     * Without a manager or a mask the array is left unchanged.
     */
    public void createTypesArray()
    {
        if (lbm != null)
        {
            this.masker = this.lbm.getRecordMask();
            if (this.masker != null)
            {
                String type = "";
                // One type is stored per mask column, in column order, so index i matches field i
                // of a record.
                int number = masker.getCulomnsNumber();
                zalmerioTypes = new String[number]; 
                for (int i= 0; i<number; i++)
                {
                    type = masker.getMaskColumn(i).getType();
                    zalmerioTypes[i] =type;
                }
            }
        }
    }
    
    public String[] getSqlTypes()
    {
        // Each mask type is mapped to its converter's create type, as used for a CREATE TABLE.
        // This needs createTypesArray and setSqlConvFactory to have run first.
        String[] result = new String[zalmerioTypes.length];
        for (int i= 0;i<zalmerioTypes.length; i++)
        {
        	 String mask = zalmerioTypes[i];
             MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(mask);
             String sqlType = conv.getCreateType();//gives the real type per db ex. used for create table
             result[i] = sqlType;
        }
        return result;
    }
    
    // return column name and type 
    public String[][] getColumnTypes()
    {
        // Holds the last suffix used for each database column name.
        HashMap colIndex = new HashMap();
        RecordMask masker = this.lbm.getRecordMask();
        int number = masker.getCulomnsNumber();
        // Row 0 holds database column names and row 1 holds mask types, both indexed by mask
        // column.
        String[][] zalmerioTypes = new String[2][number]; 
        String type ="";
        String name ="";
        SqlColumnNameConverter nameConv = this.sqlConvFactory.getColNameConv();
        for (int i= 0; i<number; i++)
        {
            type = masker.getMaskColumn(i).getType();
            name = nameConv.getDBColName(masker.getMaskColumn(i).getName());  
            // in order to avoid columns with the same name
            Integer ind = new Integer(0);
            // Duplicate names get a numeric suffix, so three columns named "a" come out as "a",
            // "a_1" and "a_2".
            if (colIndex.containsKey(name))
            {
                ind =  new Integer(((Integer)colIndex.get(name)).intValue() + 1);
            }
            colIndex.put(name, ind);
            if (ind.intValue() >0)
            {
                name = name + "_" + ind.toString(); 
            }
            zalmerioTypes[0][i] = name;
            zalmerioTypes[1][i] = type;
        }
        return zalmerioTypes;
    }

    public List transformModel(RecordsMaskTableModel model)
    {
        //------------------
        //init
        //------------------

        LinkedList list = new LinkedList();
        if(model == null)
            return(list);

        if(model.getRowCount() == 0)
            return(list);

        //------------------
        //Add all events
        //------------------

        Record rec = null;
        String stmt = null;

        int rowCount = model.getRowCount();
        for(int ir = 0; ir < rowCount; ir++)
        {
            rec = model.getRecordAt(ir);

            if(isRecordBiggerThanRef(rec))
                continue;

            // Records flagged with a special type mask yield no statement.
            if (rec.getSpecialTypeMask() != 0)
                continue; // this is a rec representing red color, dmp or other special

            stmt = transformRecToInsertStatement(rec);
            if(stmt != null)
                list.add(stmt);
        }

        return(list);
    }

    public String transformRecToInsertStatement(Record rec)
    {
        if (rec == null || rec.getAllFields() == null)
            return null;

        SqlColumnNameConverter nameConv = this.sqlConvFactory.getColNameConv();

        // This is 0 when no meta is set, which turns off truncation below.
        int metaLength = (this.meta != null && this.meta[1] != null) ? this.meta[1].length : 0;

        int colCount = rec.getAllFields().length;
        // More fields than known types are cut to the type count, so the zalmerioTypes[ic] lookup
        // stays in range.
        if (colCount > this.zalmerioTypes.length)
        {
            log.error("An invalid configuration was detected, colCount="+colCount
                      + ", zalmerioTypes.length="+this.zalmerioTypes.length);
            colCount = this.zalmerioTypes.length;
        }
        
        Object[] vals = new Object[colCount];
        
        for(int ic = 0; ic < colCount; ic++)
        {
            MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(zalmerioTypes[ic]);
            Object sqlValue = rec.getFieldAt(ic);
            if (sqlValue instanceof String)
            {
                String sqlStringValue =  (String) sqlValue;
                
                sqlStringValue = nameConv.replaceSpecialChars(sqlStringValue);
                
                sqlValue = sqlStringValue;
                
                // Truncation applies only when meta has three rows and this field has a position
                // inside it.
                if (this.meta != null && this.meta.length == 3 && this.colPositions != null &&
                        colPositions.length > ic && metaLength > 0)
                {
                    int position = this.colPositions[ic];
                    if (position >= 0 && position < metaLength)
                    {
                        String type = this.meta[1][position];
                        // Clob and blob columns are never truncated.
                        if (type != null && !type.equalsIgnoreCase("clob") && !type.equalsIgnoreCase("blob"))
                        {
                            // truncate to the column size, dropping trailing backslashes
                            int pos = Integer.parseInt(this.meta[2][position]);
                            // For example, size "4" and value "abc\de" give "abc\", and dropping
                            // the trailing backslash leaves "abc". A non-numeric size throws
                            // NumberFormatException.
                            if (pos < sqlStringValue.length())
                            {
                                sqlStringValue = sqlStringValue.substring(0, pos);
                                while (sqlStringValue.endsWith("\\"))
                                    sqlStringValue = sqlStringValue.substring(0, sqlStringValue.length() - 1);
                                sqlValue = sqlStringValue;
                            }
                        }
                    }
                }
            }
            
            // Every value, whether truncated or not, goes through its column type's converter to
            // its insert form.
            vals[ic] = conv.formatInsertValue(sqlValue);
        }

                                 
        StringBuffer sb = new StringBuffer();
        // vals[i] fills placeholder {i} of the pattern. Standard MessageFormat rules apply, so
        // single quotes in the pattern act as quoting.
        sb.append(MessageFormat.format(getInsertStmtPattern(),vals));

        return(sb.toString());
    } 

    public List transformModel(GridTableModel m)
    {return new LinkedList();}

    public List transformModel(SearchDataModelEvent[] dataEvents, SearchDataModelMeta m)
    {return new LinkedList();}
    

    // gets the type of the mask, creates the sql replacement for one col
    // and substitutes in the insert statement
    public String createDbSpecificInsertStmt(String stmt)
    {
    	int n =zalmerioTypes.length;
    	String[] insExp = new String[n];
    	String exp ="";
    	for (int i=0; i<n; i++)
    	{
    		MaskSqlTypeConverter conv = sqlConvFactory.getConverterByType(zalmerioTypes[i]);
        	exp = conv.getInsertExpression();
        	// Each converter's expression is written for slot {0}, and the shift moves it to slot
        	// {i}: "F({0})" at index 2 becomes "F({2})". The returned statement therefore still
        	// holds one placeholder per column for values formatted later.
        	insExp[i] = exp.replaceAll("\\{0", "\\{"+i);
    	}
    
    	
    	return MessageFormat.format(stmt, insExp);
    }
    
    public List transformCurrentData(int leap)
    {
        // leap is passed on to getCurrentEntries; no manager or no model gives an empty list.
        LogBrowsingManager lb = this.getLogBrowsingManager();
        if (lb == null)
            return new ArrayList();

        RecordsMaskTableModel model = lb.getCurrentEntries(leap);
        
        if (model != null)
            return transformModel(model);
        
        return new ArrayList();
    }
    
    protected String replaceStrings(String value)
    {
        // Replacements run in HashMap order, which is not defined, so the result can depend on
        // that order when keys overlap. Any exception stops the loop, and the value as replaced so
        // far is returned.
        if(value == null || strReplacments.size() == 0)
            return(value);
        
        Set set = strReplacments.keySet();
        
        String key = null;
        String val = null;
        
        Iterator iter = set.iterator();
        try
        {
	        while(iter.hasNext())
	        {
	            key = (String)iter.next();
	            val = (String)strReplacments.get(key);
	            
	            value = ZalmerioUtil.replaceAll(value, key , val);
	        }
        }
        catch(Exception e)
        {
            // ignore
        }
        catch(Throwable e)
        {
            // ignore
        }
        
        return(value);
    }

    public void writeHeaderToFile(PrintWriter out, RecordsMaskTableModel model)
    {
        // A null model writes nothing. Otherwise the CREATE TABLE statement is printed with a ";"
        // only when one was set, and any exception is swallowed.
        if(model == null)
            return;

        try 
        {
            if (!createTableStmt.equals(""))
                out.println(createTableStmt + ";");
            out.flush();
        }
        catch (Exception e)
        {}
    }
    
    public void writeHeaderToFile(PrintWriter out, GridTableModel model)
    {
        if(model == null)
            return;

        try 
        {
            if (!createTableStmt.equals(""))
                out.println(createTableStmt + ";");
            out.flush();
        }
        catch (Exception e)
        {
        }
    }
    
    public void writeHeaderToFile(PrintWriter out, SearchResultDataModel model)
    {
        if(model == null)
            return;

        try 
        {
            if (!createTableStmt.equals(""))
                out.println(createTableStmt + ";");
            out.flush();
        }
        catch (Exception e)
        {
        }
    }
    

    /**
     * SQL output needs no closing text.
     */
    public void writeFooterToFile(PrintWriter out)
    {
    } 

    
    public String getValuesPattern()
    {
        return valuesPattern;
    }

    public String getCreateTableStmt()
    {
        return createTableStmt;
    }

    public String getInsertStmtHeader()
    {
        return insertStmtHeader;
    }


    public void setValuesPattern(String string)
    {
        valuesPattern = string;
    }

    public void setCreateTableStmt(String string)
    {
        createTableStmt = string;
    }

    public void setInsertStmtHeader(String string)
    {
        insertStmtHeader = string;
    }    
    
    public ZalmerioSqlConverterFactory getSqlConvFactory()
    {
        return sqlConvFactory;
    }

    public void setSqlConvFactory(ZalmerioSqlConverterFactory sqlConvFactory)
    {
        this.sqlConvFactory = sqlConvFactory;    }
    
    public String getInsertStmtPattern()
    {
        return insertStmtPattern;
    }

    public void setInsertStmtPattern(String insertStmtPattern)
    {
        this.insertStmtPattern = insertStmtPattern;
    }


    public void setMeta(String[][] meta)
    {
        this.meta = meta;
        
        try
        {
            // Positions come from the current insert pattern, so setInsertStmtPattern must run
            // first. On failure, colPositions keeps its previous value.
            this.colPositions = StringUtil.getCellPositions(this.insertStmtPattern);
        }
        catch (Exception e)
        {
            log.error("Could not determine columns position", e);
        }
    }

}
