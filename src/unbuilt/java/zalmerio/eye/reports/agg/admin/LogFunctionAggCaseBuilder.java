/*
 * Builds function aggregation cases. initFromConf splits the aggregation's expression configs into
 * template ids and inline expressions. It also collects the sorted, distinct column indexes that
 * the inline expressions use. createAggCaseTask then passes the conf and the function-info map on
 * to the task. initFromConf needs the task to be set already, because it casts the task to
 * LogFunctionAggCaseTask and takes its function info.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;

public class LogFunctionAggCaseBuilder extends DefaultLogAggCaseBuilder {

    /**
     * Maps a function key to its LogFunctionExpressionInfo; initFromConf replaces the whole map
     * with the task's map instead of merging into it.
     */
    protected HashMap functionsInfo = new HashMap();
    protected ArrayList expressions = new ArrayList();
    protected ArrayList templates = new ArrayList();
    /**
     * Stays empty until initFromConf runs; afterwards it holds ascending, duplicate-free indexes.
     */
    protected int[] colIndexes = new int[0];
    
    @Override
    public void initFromConf() {
        super.initFromConf();
        
        // Clearing first stops repeated calls from piling up duplicate expressions and templates.
        expressions.clear();
        templates.clear();
    
        LogFunctionAggCaseTask funcTask = (LogFunctionAggCaseTask) task;
        setFunctionsInfo(funcTask.getFunctionsInfo());
        // The set removes duplicates across expressions, so expressions that use indexes {3,1} and
        // {1} give [1,3].
        HashSet indexesSet = new HashSet();
        ExpressionAggConf expConf = aggConf.getExpressionConf();
        if (expConf != null) {
            DataExpressionAggConf confs[] = expConf.getExpressionsConf();
            if (confs != null) {
                for (int i = 0; i < confs.length; i++) {
                    String templateId = confs[i].getTemplateId();
                    // A config with a template id is stored only as that id; its expression is not
                    // parsed, so its variables add nothing to colIndexes.
                    if (templateId != null && templateId.length() > 0) {
                        addTemplate(templateId);
                    } else {
                        addExpression(confs[i]);
                        VariableInfo variables[] = DataExpressionHelper.getVariableInfoFromExp(confs[i].getExpression());
                        for (int j = 0; j < variables.length; j++) {
                            indexesSet.add(variables[j].getIndex());
                        }
                    }
                }
            }
        }
        Integer indexes[] = (Integer []) indexesSet.toArray(new Integer[indexesSet.size()]);
        colIndexes = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            colIndexes[i] = indexes[i].intValue();
        }
        // The HashSet gives no order, so the array is sorted; arrays of zero or one entry are
        // already in order.
        if (colIndexes.length > 1) {
        Arrays.sort(colIndexes);
        }
    }
    
    @Override
    public AggCaseTask createAggCaseTask() {
        // The cast fails unless the superclass returns the task made by createTask.
        LogFunctionAggCaseTask logTask = (LogFunctionAggCaseTask) super.createAggCaseTask();
        logTask.setConf(getAggConf());
        logTask.setFunctionsInfo(getFunctionsInfo());
        return logTask;
    }

    @Override
    protected AggCaseTask createTask() {
        return new LogFunctionAggCaseTask();
    }

    @Override
    protected String createId() {
        // Builds the id from the inherited index, so index 2 gives "Function_2".
        return "Function_" + String.valueOf(index); //$NON-NLS-1$
    }
    
    public DataExpressionAggConf[] getExpressionsAggConf() {
        // Returns a new array, so expressions added later do not appear in it.
        return (DataExpressionAggConf[]) expressions.toArray(new DataExpressionAggConf[expressions.size()]);
    }
    
    /**
     * Unlike setExpression, an out-of-range index throws IndexOutOfBoundsException here.
     */
    public DataExpressionAggConf getExpressionAggConf(int index) {
        return (DataExpressionAggConf) expressions.get(index);
    }

    public String[] getTemplatesIds() {
        return (String [])templates.toArray(new String[templates.size()]);
    }

    public void setExpressions(ArrayList list) {
        this.expressions = list;
    }

    public ArrayList getExpressions() {
        return expressions;
    }

    public void addExpression(DataExpressionAggConf conf) {
        this.expressions.add(conf);
    }
    
    public void setExpression(int index, DataExpressionAggConf conf) {
        // An out-of-range index is ignored without an error; removeExpression works the same way.
        if (index >=0 && index < expressions.size()) {
            this.expressions.set(index, conf);
        }
    }

    public void removeExpression(int index) {
        if (index >=0 && index < expressions.size()) {
            this.expressions.remove(index);
        }
    }
    
    public void addTemplate(String id) {
        this.templates.add(id);
    }
    
    public int[] getColIndexes() {
        return colIndexes;
    }

    public void setColIndexes(int[] colIndexes) {
        this.colIndexes = colIndexes;
    }

    public HashMap getFunctionsInfo() {
        return functionsInfo;
    }

    public void setFunctionsInfo(HashMap functionsInfo) {
        this.functionsInfo = functionsInfo;
    }

    public void addFunctionInfo(LogFunctionExpressionInfo info) {
        // Null info, or a null or empty key, is skipped; a repeated key replaces the earlier
        // entry.
        if (info != null && info.getFunctionKey() != null && info.getFunctionKey().length() > 0) {
            functionsInfo.put(info.getFunctionKey(), info);
        }
        
    }

    public void removeFunctionInfo(String key) {
        functionsInfo.remove(key);
    }
    
    public LogFunctionExpressionInfo getFunctionInfo(String key) {
        return (LogFunctionExpressionInfo) functionsInfo.get(key);
    }

    public ArrayList getTemplates() {
        return templates;
    }

    public void setTemplates(ArrayList templates) {
        this.templates = templates;
    }
    
}
