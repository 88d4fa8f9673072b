/*
 * Holds the operation a cell computation applies, exposed through a plain getter and setter.
 */
package zalmerio.logic.functions.transform;

import zalmerio.logic.functions.op.OP;

public abstract class CellComputation {

    protected OP operation;

    public OP getOperation ()
    {
        return operation;
    }

    public void setOperation (OP op)
    {
        this.operation = op;
    }

}
