/*
 * Keeps an ordered list of paradigm change listeners and sends each event to them in the order
 * they were added. A listener equal to one already registered is not added again, and the
 * three-argument fire builds the event before dispatch.
 */
package zalmerio.logic.common;

import java.util.ArrayList;

public class ParadigmLisenersHandler
{
	protected ArrayList listenerList = new ArrayList();

    public void addParadigmChangedListener( LogicParadigmChangedListener l )
	{
		if ( !( listenerList.contains( l ) ) )
		{
			listenerList.add( l );
		}
	}

    public void removeParadigmChangedListener( LogicParadigmChangedListener l )
	{
		listenerList.remove( l );
	}

    public void fireParadigmChanged( ModelParadigm paradigm, int state, ModelParadigm oldParadigm )
    {
    	fireParadigmChanged( new LogicParadigmChangedEvent( paradigm, state, oldParadigm ) );
    }

    public void fireParadigmChanged( LogicParadigmChangedEvent event )
	{
		// Each listener runs on the caller's thread, so an exception from one ends the loop and
		// the listeners after it are not called.
		for ( int i = 0; i < listenerList.size() ; i++ )
		{
			LogicParadigmChangedListener l = ( LogicParadigmChangedListener ) listenerList.get( i );
			l.paradigmChanged( event );
		}
	}
}
