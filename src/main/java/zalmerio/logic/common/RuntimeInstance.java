package zalmerio.logic.common;

/**
 * Base of the objects the logic engine creates at run time (transactions, routines, edges,
 * atomic models), as opposed to the paradigms that describe them. It has the id, name and
 * description of a logic entity, and can be cloned (shallow).
 */
public abstract class RuntimeInstance extends LogicEntity implements Cloneable
{
    static final long serialVersionUID = 5598427003117690312L;

    public RuntimeInstance()
    {
    }
}
