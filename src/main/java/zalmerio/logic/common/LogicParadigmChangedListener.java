/*
 * Callback that ParadigmLisenersHandler invokes for each paradigm change event.
 */
package zalmerio.logic.common;

public interface LogicParadigmChangedListener
{
	public void paradigmChanged( LogicParadigmChangedEvent event );
}
