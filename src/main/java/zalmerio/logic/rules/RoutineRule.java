package zalmerio.logic.rules;

import zalmerio.logic.routine.data.Routine;

/**
 * <p>
 * Title: RoutineRule
 * </p>
 * 
 * <p>
 * Description: represents a model rule that can be executed on a routine during
 * a transaction session this enables for example complex conditions that involve
 * currently traversed routines
 * </p>
 *  
 */
public interface RoutineRule extends LogicRule {
	/**
	 * Runs this rule against a routine that is currently being traversed.
	 */
	public void execute(Routine routine);
}
