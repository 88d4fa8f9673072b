/*
 * Handles logs exactly as the simple search log handler does.
 */
package zalmerio.eye.shredder.impl.handler.simple;

public class ShredderQueryLogsIndexSummaryHandler extends ShredderQueryLogsSimpleSearchHandler {

}
