/*
 * Outcome kinds that handlers report in their execute, merge and final responses.
 */
package zalmerio.eye.shredder.impl.handler;

public enum ShredderHandlerResponseType {

	SUCCESS,SUCCESS_AND_PROCEED, ERROR, NO_RESULT
}
