/*
 * A status subtype for routines that compares by status code.
 */
package zalmerio.logic.routine.data;

import zalmerio.logic.status.Status;

public class RoutineStatus extends Status
{
	static final long serialVersionUID = 8805216132000373233L;

	public RoutineStatus(){
        
    }
    
    public RoutineStatus(int status){
        super(status);
    }
    
    /**
     * This overloads rather than overrides equals(Object), so it is used only when the argument's
     * static type is RoutineStatus. Equal codes give true, and null gives false.
     */
    public boolean equals(RoutineStatus _status){
        if (_status == null)
            return false;
        return status == _status.getStatus();
    }

}
