/*
 * Fills one output column of a row with the value of an expression, evaluated by a
 * DataExpressionEveluator over the whole row. Settings are read from and written to XML
 * attributes. setExpression rebuilds the evaluator, so the expression must be set before rows are
 * transformed. During transformation, a value the query has already stored for the column takes
 * precedence over a fresh evaluation, and getStoreColumnsIndexes tells callers which column may be
 * stored. reset restarts the evaluator only when forwardOnly is on.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.util.XMLUtil;

public class ExpressionDataTransformer extends DataPatternTransformer implements StoreDataTransformer {
    public static final String COL_INDEX_ATT = "colIndex";
    public static final String EXPRESSION_ATT = "expression";
    public static final String FORWARD_ONLY_ATT = "forwardOnly";
    public static final String STORE_DATA_ATT = "storeData";

    protected String expression = "";
    protected int colIndex = -1;
    protected DataExpressionEveluator eveluator = null;
    /**
     * The default comes from the "log.expression.defaultForwardOnly" property, falling back to
     * true; an XML attribute can override it.
     */
    protected boolean forwardOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("log.expression.defaultForwardOnly", true);
    protected boolean storeData = true;
    /**
     * Raw attribute texts are kept so that getConfiguration writes back only what was set; null
     * means the attribute was absent, and it is then not written.
     */
    protected String forwardOnlyStr = "";
    protected String storeDataStr = ""; 

    public ExpressionDataTransformer(){
        
    }
    
    public ExpressionDataTransformer(String expression, int colIndex){
        this.colIndex = colIndex;
        // A null expression becomes "", so the evaluator is always built from a string.
        setExpression(expression == null ? "" : expression);
    }    
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        // Goes through setExpression so that the evaluator is rebuilt for the new text.
        this.setExpression(XMLUtil.getAttribute(elem, EXPRESSION_ATT, ""));
        this.forwardOnlyStr = XMLUtil.getAttribute(elem, FORWARD_ONLY_ATT, (String)null);
        // An absent or empty attribute keeps the current default. Only the exact text "true" gives
        // true, so "TRUE" or "yes" give false.
        if(this.forwardOnlyStr != null && this.forwardOnlyStr.length() > 0){
            this.forwardOnly = forwardOnlyStr.equals("true") ? true : false;
        }
        this.storeDataStr = XMLUtil.getAttribute(elem, STORE_DATA_ATT, (String)null);
        if(this.storeDataStr != null && this.storeDataStr.length() > 0){
            this.storeData = storeDataStr.equals("true") ? true : false;
        }        
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(EXPRESSION_ATT, getExpression());
        if(this.forwardOnlyStr != null){
            e.setAttribute(FORWARD_ONLY_ATT,forwardOnlyStr);
        }
        if(this.storeDataStr != null){
            e.setAttribute(STORE_DATA_ATT,storeDataStr);
        }        
        return e;
    }
    
    public Object[] transformDataPattern(Object[] data) {
        return this.transformDataPattern(data, (LogDataSourceHeader)null,(DataPatternTransformerQuery)null);
    }    

    public Object[] transformDataPattern(Object[] data,LogDataSourceHeader header,DataPatternTransformerQuery query) {
        if(eveluator != null && data != null && colIndex >= 0){
            Object result = null;
            // A stored value for the column lets a replay reuse the earlier result instead of
            // evaluating again. When storeData is off or there is no query, evaluation always
            // runs.
            if(storeData && query != null){
                result = query.getDataTransformerValue(colIndex);
            }
            if(result == null){
                result = eveluator.eveluate(data);
            }
            // A null result, whether stored or evaluated, is written as an empty string, so the
            // column is never left null here.
            if(result == null){
                data[colIndex] = "";
            }else{
                data[colIndex] = result.toString();
            }
        }else if(data != null && colIndex >= 0){
            data[colIndex] = "";
        }
        return data;
    }

    public int getExtraColumns() {
        // Adds exactly one column, the one at colIndex.
        return 1;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
        initExp();
    }
    
    protected void initExp(){
        eveluator = new DataExpressionEveluator(expression);
    }
    
    /**
     * When forwardOnly is off, reset does nothing and the evaluator keeps its state.
     */
    public void reset(){
        if(this.forwardOnly){
            if(eveluator == null){
                this.initExp();
            }else{
                eveluator.reset();
            }
        }
    }

    public boolean isForwardOnly() {
        return forwardOnly;
    }

    public void setForwardOnly(boolean forwardOnly) {
        this.forwardOnly = forwardOnly;
        // Also records the string form, so getConfiguration writes the value out.
        this.forwardOnlyStr = String.valueOf(this.forwardOnly);
    }
    
    public void setStoreData(boolean storeData){
        this.storeData = storeData;
        this.storeDataStr = String.valueOf(this.storeData);
    }

    public DataExpressionEveluator getEveluator() {
        return eveluator;
    }

    public void setEveluator(DataExpressionEveluator eveluator) {
        this.eveluator = eveluator;
    }

    public int[] getStoreColumnsIndexes() {
        // colIndex is reported only when storeData is on; for example, colIndex 5 gives {5}.
        // Otherwise an empty array is returned.
        return storeData ? new int[]{this.getColIndex()} : new int[0];
    }

}
