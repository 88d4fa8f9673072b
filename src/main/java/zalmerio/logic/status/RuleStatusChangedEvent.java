/*
 * Status-change event that also carries the rule event that caused the change;
 * StatusLogic.fireRuleStatusChanged builds one with itself as the source.
 */
package zalmerio.logic.status;

import zalmerio.logic.rules.RuleEvent;

public class RuleStatusChangedEvent extends StatusChangedEvent
{
    private static final long serialVersionUID = -6538633334637105561L;
    
    protected RuleEvent ruleEventCause;
    
    /**
     * Leaves the old and new status, the context source and the cause null; only the cause can be
     * set later through its setter.
     */
    public RuleStatusChangedEvent( Object source, String statusType )
    {
        super( source, statusType );
    }
    
    public RuleStatusChangedEvent( Object source, Status oldStatus, Status newStatus,
                                  Object contextSource, String statusType, RuleEvent ruleEventCause )
    {
        super( source, oldStatus, newStatus, contextSource, statusType );
        
        this.setRuleEventCause( ruleEventCause );
    }
    
    public RuleEvent getRuleEventCause()
    {
        return ruleEventCause;
    }
    
    public void setRuleEventCause( RuleEvent ruleEventCause )
    {
        this.ruleEventCause = ruleEventCause;
    }
}
