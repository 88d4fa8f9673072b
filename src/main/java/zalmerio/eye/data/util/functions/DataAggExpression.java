package zalmerio.eye.data.util.functions;

import com.japisoft.formula.Formula;

import java.util.HashMap;

/*
 * <code>DataExpression</code> wrapper with an aggregation expression.
 * <p/>
 * The first evaluation uses the regular expression; once the expression
 * has been evaluated and an aggregation formula exists, later evaluations
 * use the aggregation formula, which shares its context with the regular one.
 */
public class DataAggExpression extends DataExpression {
    /**
     * The key that split init phase of expression from rest.
     */
    public static final String INIT_EXPR_END = "--END INIT--";


    /**
     * The expression to be eveluate in aggregation.
     */
    protected String aggExpression = null;
    /**
     * The formula to be used in aggregation.
     */
    protected Formula aggExpr = null;

    /**
     * Set by the first eveluate call, so only the first evaluation uses the regular formula; later
     * calls use the aggregation formula if one exists.
     */
    protected boolean isEveluated = false;

    public DataAggExpression() {
    }

    /**
     * Create new <code>DataAggExpression</code> with the given group of expressions.
     *
     * @param expression    regular expression.
     * @param aggExpression aggregation expression.
     */
    public DataAggExpression(String expression, String aggExpression) {
        this(expression, aggExpression, new HashMap());
    }

    public DataAggExpression(String expression, String aggExpression, HashMap defaultVariables) {
        setExpression(expression, aggExpression, defaultVariables);
    }

    /**
     * Sets the expression.
     *
     * @param expression    regular expression.
     * @param aggExpression aggregation expression.
     * @param defaultVariables
     * @see DataExpression#setExpression(String, HashMap).
     */
    public void setExpression(String expression, String aggExpression, HashMap defaultVariables) {
        int index = -1;
        // Only an expression with a non-empty init part before the marker is split; a marker at
        // position zero is left alone, since index must be above zero.
        if (aggExpression == null && expression != null &&
                (index = expression.indexOf(INIT_EXPR_END)) > 0) {

            // Everything after the marker, trimmed, becomes the aggregation expression.
            aggExpression = expression.substring(index + INIT_EXPR_END.length()).trim();
            expression = expression.replaceAll(INIT_EXPR_END, "");
        }
        // The regular formula is built first, so initAggExpression can share its context.
        super.setExpression(expression, defaultVariables);

        this.aggExpression = aggExpression;
        // An empty or null aggregation expression leaves aggExpr null, and eveluate keeps using
        // the regular formula.
        if (aggExpression != null && aggExpression.length() > 0) {
            initAggExpression();
        }
    }

    /**
     * Creates the aggregation formula, binds the functions to it and
     * shares the context of the regular formula with it.
     */
    public void initAggExpression() {
        try {
            aggExpr = new Formula(aggExpression, true);
            updateFunctions(aggExpr);

            // Sharing the context lets symbols set by the regular formula be seen by the
            // aggregation formula.
            if (expr != null) {
                aggExpr.setShareFormulaContext(expr);
            }
        } catch (Exception e) {
            System.out.println("expression = " + expression + " , " + defaultVariables);
            e.printStackTrace();
        }
    }

    public String getAggExpression() {
        return aggExpression;
    }

    public void setAggExpression(String aggExpression) {
        this.aggExpression = aggExpression;
    }

    /*
     * @see DataExpression#eveluate(HashMap).
     */
    public Object eveluate(HashMap variables) {
        // The first call on a new or cloned instance always runs the regular formula, whatever
        // aggExpr holds.
        if (isEveluated && aggExpr != null) {
            return eveluate(aggExpr, variables);
        }
        isEveluated = true;
        return eveluate(expr, variables);
    }

    public Object clone() {
        DataAggExpression exp = null;
        try {
            exp = (DataAggExpression) super.clone();

            // The clone gets its own copy of the defaults map, so defaults added while re-parsing
            // do not leak into this instance.
            HashMap defVariables = defaultVariables == null ? null : (HashMap) defaultVariables.clone();
            // Re-parsing rebuilds both formulas for the clone instead of sharing this instance's
            // Formula objects.
            exp.setExpression(getExpression(), getAggExpression(), defVariables);
            exp.isEveluated = false;
            return exp;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void appendDataExpression(DataExpression de) {
        super.appendDataExpression(de);
        if (de instanceof DataAggExpression) {
            DataAggExpression dae = (DataAggExpression) de;
            // Context sharing is linked only when both aggregation formulas exist; the regular
            // formulas are linked by the superclass.
            if (aggExpr != null && dae.aggExpr != null) {
                aggExpr.setShareFormulaContext(dae.aggExpr);
            }
        }
    }

}
