package zalmerio.eye.data.util.functions;

import com.japisoft.formula.Formula;
import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.FunctionResolverException;
import com.japisoft.formula.Variant;
import com.japisoft.formula.lib.AbstractLib;
import com.japisoft.formula.lib.Lib;
import com.japisoft.formula.lib.LibManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;
import zalmerio.eye.data.util.functions.impl.simple.BlockFunction;

/**
 * Class that take a expression and a map and return the results of the given expression.<br>
 * Binds the {@link ZalmerioFunction} classes to event {@link Formula}.<p/>
 * Example of usage:<p/>
 * <pre>
 * HashMap variables = new HashMap();
 * variables.put("a", new Double(1));
 * variables.put("b", new Double(5));
 * DataExpression expr = new DataExpression("a*b", variables);
 * Object eveluatedResult = expr.eveluate(new HashMap());
 * </pre>
 *
 */
public class DataExpression implements Cloneable {

    /**
     * Logger
     */
    protected static final Logger log = Logger.getLogger(DataExpression.class);

    /**
     * Param key for undefined variable.
     */
    public static final Variant NULL_VAR = ZalmeRioFunctionConstants.NULL_VAR;

    /**
     * The expression to eveluate.
     */
    protected String expression = null;

    /**
     * The defualt symbol values for expression.
     */
    protected HashMap defaultVariables = new HashMap();
    /**
     * Variables that set for each <code>DataExpression<code/> in order to eveluate.
     */
    protected HashMap generalVariables = new HashMap();
    /**
     * The <code>Formula</code> object representing the expression.
     */
    protected Formula expr = null;

    /**
     * Shared formula that represents blocks in simple formula or the current expression.
     */
    protected List blockFormulas = new ArrayList();

    /**
     * The result key.
     */
    protected String resultKey = "result";

    /**
     * Flag to identify that expression succesfully initialized with defaults variables.
     * Used for {@link DataAggExpression}
     */
    protected boolean useDefualtVars = false;
    /**
     * The number of errors occured evluating functions.
     */
    protected int errorsCount = 0;
    /**
     * The max number of errors to print to log file.
     */
    protected int maxLogErrors = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("log.data.expression.maxLogErrors", 3);

    /**
     * Print exception on initExpressionException.
     */
    protected boolean printInitExpressionException = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("log.data.expression.printInitExpressionException", true);
    /**
     * Classes names by key.
     */
    protected static HashMap classKeysMap = new HashMap();


    /*
     * Insialize default funcions for expressions
     */
    static {
        // Installed once per class load into the shared library, so every Formula created later
        // can call the simple functions.
        Lib mLib = LibManager.getLib();
        ZalmerioFunction[] funcs = ZalmeRioFunctionManager.getInstance().getSimpleFunctions();
        AbstractLib aLib = (AbstractLib) mLib;
        for (int i = 0; i < funcs.length; i++) {
            aLib.install(funcs[i]);
        }


        // Short keys accepted by createDataExpression in place of full class names.
        classKeysMap.put("simple", "zalmerio.eye.data.util.functions.DataExpression");
        classKeysMap.put("agg", "zalmerio.eye.data.util.functions.DataAggExpression");
    }

    /**
     * Create new <code>DataExpression</code>.
     */
    public DataExpression() {

    }

    /**
     * Create new <code>DataExpression</code> with the given expression.
     *
     * @param expression the expression to eveluate.
     * @see #setExpression(String, HashMap)
     */
    public DataExpression(String expression) {
        setExpression(expression, new HashMap());
    }

    /**
     * Creste new <code>Data Expression</code> with the given expression and defualt values.
     *
     * @param expression       the expression to eveluate.
     * @param defaultVariables the variables to set on eveluation.
     */
    public DataExpression(String expression, HashMap defaultVariables) {
        setExpression(expression, defaultVariables);
    }

    /**
     * Sets the <code>Formula</code> symbols from the given map.
     * This is done before expression eveluation.
     *
     * @param map the variables to set.
     */
    protected void updateVariables(Map map) {
        // A null map leaves the formula symbols unchanged.
        if (map == null) {
            return;
        }
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            Object val = map.get(key);
            // Values are mapped to Variant kinds: null to EMPTY, Double and Boolean as they are,
            // Map or List wrapped whole, and anything else by its toString text.
            if (val == null) {
                expr.setSymbolValue(key, Variant.EMPTY);
            } else if (val instanceof Double) {
                expr.setSymbolValue(key, ((Double) val).doubleValue());
            } else if (val instanceof Boolean) {
                expr.setSymbolValue(key, ((Boolean) val).booleanValue());
            } else if (val instanceof Map || val instanceof List) {
                expr.setSymbolValue(key, new Variant(val));
            } else {
                expr.setSymbolValue(key, val.toString());
            }
        }
    }


    /**
     * Set the formula into zalmerio fucntion and add it to formula resolver.
     *
     * @param func    the function to contect to.
     * @param formula the current used formula.
     */

    public void updateFunction(ZalmerioAggFunction func, Formula formula) {
        if (formula != null) {
            func.setParentFormula(formula);
            formula.addFunctionResolver(func);
        }
    }

    protected void initDefaultSymbols(Formula formula) {
        if (formula != null) {
            // Lets expressions refer to NULL as a symbol bound to the undefined-variable value.
            formula.setSymbolValue("NULL", NULL_VAR);
        }
    }

    /**
     * Updating a <code>Formula</code> by getting all functions
     * from <code>ZalmerioFunctionManager</code>.
     *
     * @param formula the formula to bind.
     */
    public void updateFunctions(Formula formula) {
        if (formula != null) {
            initDefaultSymbols(formula);
            // Aggregation functions are looked up for this expression, then each gets this formula
            // as its parent.
            ZalmerioAggFunction[] funcs = ZalmeRioFunctionManager.getInstance().getAggFunctions(getExpression());
            for (int i = 0; i < funcs.length; i++) {
                updateFunction(funcs[i], formula);
            }

            FunctionResolver mapper = ZalmeRioFunctionManager.getInstance().getFunctionsResolverMapper();
            if (mapper != null) {
                formula.addFunctionResolver(mapper);
            }


        }
    }

    /**
     * Creating the expression tree, formula that represants the current expression.
     * Blocks in braces become child formulas, each bound as a block function.
     *
     * @throws Exception
     */
    protected void createFormula() throws Exception {
        // Lines starting with # are dropped, and leading whitespace on each following line is
        // removed before parsing.
        String exp = expression;

    /*
		* Remove comments.
		* Remove first lines whitespace
		* */
        exp = exp.replaceAll("\n#.*", "\n");
        exp = exp.replaceAll("\n\\s*", "\n");


        // Without braces the whole expression is a single formula.
        if (exp.indexOf("{") >= 0) {

            BlockFormula block = createBlockFormula(exp, 0, "");
            blockFormulas.clear();
            if (block != null) {
                List list = block.getAllChilds();
                // The top formula holds the text with each block replaced by a call such as
                // xplgfunc_1(true).
                expr = new Formula(block.exp, false);
                int i = 0;
                // Children come before their parents in the list, so nested blocks are registered
                // before the blocks that call them.
                while (i < list.size()) {
                    BlockFormula childBlock = (BlockFormula) list.get(i);
                    Formula formula = new Formula(childBlock.exp, false);
                    try {
                        // Each block becomes a function on the top formula under its generated
                        // key.
                        BlockFunction function = new BlockFunction(childBlock.key, formula, expr);
                        expr.addFunctionResolver(function);
                        blockFormulas.add(formula);
                        updateDefaultsvariables(formula);
                        i++;
                    } catch (Exception e) {

                        // Syntax errors are rethrown with the block's own source text so the
                        // failing block can be reported.
                        if (e.getMessage() != null && e.getMessage().indexOf("syntax error") >= 0) {
                            throw new DataExpressionException("syntax error", childBlock.origExp);
                        }
                        throw e;
                    }
                }

            } else {
                expr = new Formula(exp, false);
            }

        } else {
            expr = new Formula(exp, false);
        }
    }

    /**
     * Split the given expression to childred formulas, by splitting the expression of {}.
     * The lenghtn of the returned array will be accordingly with the problem complexity.
     *
     * @param expression the expression to split.
     * @return <code>BlockFormually[]</code> contain all child formula.
     */
    protected BlockFormula[] createBlockFormula(String expression) {
        String exp = expression;

        Pattern p = Pattern.compile("[{}]");//braces
        Matcher m = p.matcher(exp);

        ArrayList list = new ArrayList();
        int index = -1;
        int lastIndex = 0;
        while (m.find()) {
            String s = m.group();

            index = m.start();
            boolean isStart = s.equals("{");

            if (!isStart && list.size() == 0) {
                throw new FunctionResolverException("syntax error");
            }


            if (isStart) {
                BlockFormula block = new BlockFormula();
                block.start = index;
                if (index > 0) {
                    block.exp = block.exp + expression.substring(lastIndex, index);
                }
                list.add(block);

            } else {
                boolean find = false;
                int i = list.size();

                while (--i >= 0) {
                    int[] pair = (int[]) list.get(i);
                    if (pair[1] == -1) {
                        pair[1] = index + 1;
                        find = true;
                        break;
                    }
                }


                if (!find) {
                    return null;
                }

                lastIndex = index + 1;
            }
        }
        return (BlockFormula[]) list.toArray(new BlockFormula[list.size()]);
    }

    /**
     * Create the childred formula for block formulas.
     *
     * @param expression
     * @param startIndex
     * @param key
     * @return
     */
    protected BlockFormula createBlockFormula(String expression, int startIndex, String key) {
        // The first opening and closing braces at or after startIndex decide whether this level
        // opens a child or ends.
        int startBlock = expression.indexOf("{", startIndex);
        int endBlock = expression.indexOf("}", startIndex);
        BlockFormula result = new BlockFormula();
        result.start = startIndex;
        // Keys grow with nesting: the top is xplgfunc, its second child xplgfunc_2, and that
        // child's first child xplgfunc_2_1.
        result.key = "xplgfunc" + key;
        StringBuffer buffer = new StringBuffer();

        int counter = 0;
        int lastIndex = startIndex;

        while (startBlock >= 0 || endBlock >= 0) {
            // A closing brace before the next opening brace ends the current block.
            if (startBlock == -1 || (endBlock >= 0 && endBlock < startBlock)) {
                buffer.append(expression.substring(lastIndex, endBlock));

                break;
            } else {
                buffer.append(expression.substring(lastIndex, startBlock));
                counter++;
                // The child is parsed from just after its brace and returns where its closing
                // brace is.
                BlockFormula block = createBlockFormula(expression, startBlock + 1, key + "_" + counter);

                // A child without a closing brace stops parsing; the rest of the text is treated
                // as this block's end.
                if (block != null && block.end > 0) {

                    buffer.append(block.key + "(true)");
                    lastIndex = block.end + 1;

                    startBlock = expression.indexOf("{", lastIndex);
                    endBlock = expression.indexOf("}", lastIndex);


                    result.childs.add(block);
                } else {
                    endBlock = expression.length();
                    break; //error
                }

            }
        }

        // A closing brace was found, so the block body is the text up to it.
        if (endBlock >= 0) {
            result.end = endBlock;
            result.origExp = expression.substring(result.start, result.end);
            result.exp = buffer.toString().trim();
        } else {
            result.origExp = expression.substring(result.start);
            // Only the top level may run to the end of the text without a closing brace.
            if (result.start == 0) {
                buffer.append(expression.substring(lastIndex));
                result.exp = buffer.toString().trim();
                result.end = expression.length();

            } else {
                result.exp = result.origExp.trim();
            }
        }
        return result;

    }

    /**
     * Initialize the DataExpression with the given expression.
     */
    public void initExpression() throws Exception {
        // Error logging restarts its count whenever the expression is re-initialised.
        errorsCount = 0;


        // General variables, then the formula, then its functions, then the defaults for its
        // symbols.
        initGeneralVariables();
        createFormula();
        updateFunctions(expr);
        updateDefaultsvariables(expr);

    }

    /**
     * Set top formula symbols.
     *
     * @param formula the formula to bind to.
     * @throws Exception
     */
    protected void updateDefaultsvariables(Formula formula) throws Exception {
        if (formula != null) {

            useDefualtVars = false;
            try {
                Enumeration e = formula.getSymbolsFromExpression();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    // Symbols with no default and no value already set get one: filter# symbols
                    // default to false, the rest to NULL_VAR.
                    if (defaultVariables.containsKey(key) == false) {

                        try {
                            formula.getValueForSymbol(key);
                            continue;
                        } catch (Exception e1) {
                            // symbol has no value yet, a default is set below
                        }

                        if (key.startsWith("filter#")) {
                            defaultVariables.put(key, Boolean.FALSE);
                        } else {
                            defaultVariables.put(key, NULL_VAR);
                        }
                    }
                }
            } catch (Throwable t) {
                throw new DataExpressionException("syntax error", t, formula.getExpression());
            }
        }

    }

    /**
     * Initialize global variables.
     */
    public void initGeneralVariables() {
        setMergeVariable(generalVariables, false);
    }

    /**
     * Get the expression in user view (with function names).
     *
     * @return the expression.
     */
    public String getExpression() {
        // Converts the stored internal form back into the form with function names.
        return DataExpressionHelper.updateFunctionToExpression(expression);
    }

    /**
     * Set expression and default variables, and check syntax.
     *
     * @param expression       the expression.
     * @param defaultVariables the default variables.
     */
    public void setExpression(String expression, HashMap defaultVariables) {
        // Stored in internal form; getExpression converts back.
        this.expression = DataExpressionHelper.updateExpressionToFunction(expression);
        this.defaultVariables = defaultVariables;
        try {
            initExpression();
        } catch (Exception e) {
            if (printInitExpressionException) {
                log.error("expression = " + expression + " , " + defaultVariables, e);
            }
        }
    }

    /**
     * Test expression.
     *
     * @param expression       the expression.
     * @param defaultVariables the default variables.
     */
    public void testExpression(String expression, HashMap defaultVariables) throws Exception {
        this.expression = DataExpressionHelper.updateExpressionToFunction(expression);
        this.defaultVariables = defaultVariables;
        initExpression();
    }

    /**
     * Test the expression under the variables.
     *
     * @param variables the variables to test on.
     * @return <code>Boolean</code> that represent if expression can be eveluated
     * under the given map.
     */
    public boolean test(HashMap variables) throws Exception {
        if (expr == null) {
            return false;
        }

        // Later maps override earlier ones: call variables beat defaults, and defaults beat
        // general variables.
        HashMap map = new HashMap();
        map.putAll(generalVariables);
        map.putAll(defaultVariables);
        map.putAll(variables);
        updateVariables(map);
        expr.evaluate();

        useDefualtVars = true;
        return true;
    }


    /**
     * Eveluate the expression under the given variables.
     *
     * @param variables the variables to perform expression.
     * @return the expression evaluation results.
     */
    public Object eveluate(HashMap variables) {
        return eveluate(expr, variables);
    }

    protected Object eveluate(Formula expr, HashMap variables) {
        if (expr == null) {
            return null;
        }
        HashMap map = new HashMap();
        try {
            // general variables first, then defaults (until first success), then the given variables
            map.putAll(generalVariables);
            // Defaults are merged only until the first successful evaluation; after that, symbols
            // keep the values left by earlier calls.
            if (!useDefualtVars) {
                map.putAll(defaultVariables);
            }

            map.putAll(variables);
            updateVariables(map);
            Variant var = expr.evaluate();
            useDefualtVars = true;
            return var.getObjectResult();
        } catch (Exception e) {
            // A maxLogErrors of -1 logs every failure; otherwise only the first maxLogErrors
            // failures are logged, and the rest return null quietly.
            if (maxLogErrors == -1 || errorsCount++ < maxLogErrors) {
                log.error("Failed to eveluate expression " + expression + " with params " + map, e);
            }
        }

        return null;
    }

    /**
     * Eveluate the expression under the given <code>Map</code>.
     *
     * @param variables  the variables to perform expression.
     * @param defaultObj the default to return if null.
     * @return the expression evaluation results.
     */
    public Object eveluate(HashMap variables, Object defaultObj) {
        Object result = eveluate(variables);
        return result == null ? defaultObj : result;
    }

    /**
     * Get the default variables.
     *
     * @return defaultVariables the default variables.
     */
    public Map getDefaultVariables() {
        return defaultVariables;
    }

    /**
     * Set default variables.
     *
     * @param defaultVariables the default variables.
     */
    public void setDefaultVariables(HashMap defaultVariables) {
        // Given values are merged over the existing defaults in a new map, so a caller's earlier
        // map is not changed.
        HashMap vars = new HashMap(this.defaultVariables);
        vars.putAll(defaultVariables);
        this.defaultVariables = vars;

        if (expr != null) {
            try {
                // Re-running the defaults check also resets useDefualtVars, so the next evaluation
                // merges defaults again.
                updateDefaultsvariables(expr);
            } catch (Exception e) {
                log.error("Failed to updateDefault variables", e);
            }
        }
    }


    /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
    public Object clone() {
        DataExpression exp = null;
        try {
            exp = (DataExpression) super.clone();

            HashMap defVariables = defaultVariables == null ? null : (HashMap) defaultVariables.clone();
            // Re-parsing rebuilds the clone's formula rather than sharing this instance's Formula.
            exp.setExpression(getExpression(), defVariables);
            return exp;
        } catch (Exception e) {
            log.error("Failed to clone data expression", e);
        }

        return null;
    }


    /**
     * @return the result key.
     */
    public String getResultKey() {
        return resultKey;
    }

    /**
     * @param resultKey
     */
    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    public void appendDataExpression(DataExpression de) {
        if (expr != null && de.expr != null) {
            expr.setShareFormulaContext(de.expr);
        }
    }

    public static DataExpression createDataExpression(String classKey) {
        if (classKey == null || classKey.length() == 0) {
            return new DataExpression();
        }

        // An unknown key is taken as a class name; failing creation falls back to a plain
        // DataExpression.
        String key = (String) classKeysMap.get(classKey);
        if (key == null) {
            key = classKey;
        }

        DataExpression result = (DataExpression) ClassResourceManager.createObject(key);
        if (result == null) {
            return new DataExpression();
        }
        return result;
    }

    /**
     * @return the general variables.
     */
    public HashMap getGeneralVariables() {
        return generalVariables;
    }

    /**
     * @param generalVariables
     */
    public void setGeneralVariables(HashMap generalVariables) {
        this.generalVariables = generalVariables;
    }


    public static void setMergeVariable(HashMap map, boolean isMerge) {
        // Every initialised expression starts with xplgMerge set to false in its general
        // variables.
        map.put("xplgMerge", new Boolean(isMerge));
    }

    public String[] getExpressionVariables() throws Exception {
        if (expr != null) {
            HashSet set = new HashSet();
            Enumeration e = expr.getSymbolsFromExpression();
            ArrayList list = new ArrayList();
            while (e.hasMoreElements()) {
                Object obj = e.nextElement();

                list.add(obj);
                set.add(obj);
            }
            return (String[]) list.toArray(new String[list.size()]);
        }

        return new String[0];
    }

    public HashMap getExpressionVariablesMap() {
        if (expr != null) {
            HashMap map = new HashMap();

            try {
                Enumeration sysmbolsEnum = expr.getSymbolNames();
                while (sysmbolsEnum.hasMoreElements()) {
                    Object obj = sysmbolsEnum.nextElement();
                    String symbolName = (String) obj;
                    if (map.containsKey(symbolName) == false) {
                        Variant var = expr.getValueForSymbol(symbolName);
                        Object result = var.getObjectResult();
                        map.put(symbolName, result);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to get expression variables map", e);
            }

            return map;
        }
        return null;
    }

    class BlockFormula {
        int start = -1;
        int end = -1;
        String exp = "";
        String origExp = "";
        String key;
        ArrayList childs = new ArrayList();

        /**
         * Post-order: all descendants first, this block last.
         */
        public List getAllChilds() {
            ArrayList list = new ArrayList();
            for (int i = 0; i < childs.size(); i++) {
                BlockFormula block = (BlockFormula) childs.get(i);
                list.addAll(block.getAllChilds());
            }

            list.add(this);
            return list;
        }
    }
}
