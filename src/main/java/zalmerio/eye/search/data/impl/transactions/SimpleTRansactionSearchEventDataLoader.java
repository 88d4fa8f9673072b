/*
 * Stores transaction events as "simple:" followed by JSON that lists, for each routine node, its
 * id, time, log id and data-reference key. fromPersistency keeps such text, and fillEventData
 * later rebuilds the event's nodes from it. Text without the prefix goes to the superclass. The
 * text must be set through fromPersistency or setPersistency before fillEventData runs, or no
 * nodes are built. Rebuilt nodes carry only a data reference and log id as their source, not the
 * record contents.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AbstractSearchEventDataLoader;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelDataRefEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SimpleTRansactionSearchEventDataLoader extends AbstractSearchEventDataLoader
{
	private static final long serialVersionUID = -5252407904980628229L;

	/**
	 * Holds the raw persisted text, "simple:" prefix included, for fillEventData to read.
	 */
	protected String persistency = null;

	@Override
	public void fillEventData( SearchDataModelEvent event ) throws Exception
	{
		// Events that are not transactions are left as they are.
		if( event instanceof SearchDataModelTransactionEvent )
		{
			fillEventData( (SearchDataModelTransactionEvent)event );
		}
	}
	
	protected void fillEventData( SearchDataModelTransactionEvent event ) throws Exception
	{
		if( persistency != null )
		{
			// Strips the prefix into a local copy, leaving the field as stored for later calls.
			String stripped = persistency.substring( "simple:".length() );
			
			// Only text starting with "{" is parsed, so a bare "simple:", which toPersistency
			// writes when no node has a reference, leaves the event's nodes untouched.
			if( stripped.length() > 0 && stripped.startsWith( "{" ) )
			{
				String json = stripped;
				
				// Turns the &quot;, &gt; and &lt; entities back into the characters they stand for
				// before parsing.
				json = ZalmerioUtil.replaceAll( json, "&quot;", "\"" );
				json = ZalmerioUtil.replaceAll( json, "&gt;", ">" );
				json = ZalmerioUtil.replaceAll( json, "&lt;", "<" );
				
				MultiSimpleRoutineWrapper multi = JSONUtil.parseJSONFromString( MultiSimpleRoutineWrapper.class, json );
				
				if( multi != null )
				{
					ArrayList<SearchDataModelNodeEvent> nodes = new ArrayList<SearchDataModelNodeEvent>();
					
					// Each stored entry becomes one complex routine node whose time, start and end
					// are all the stored time, with paradigm id and meta node name set to
					// "ComplexEvent".
					for( SimpleRoutineWrapper wrapper : multi.events )
					{
						SearchDataModelComplexRoutineEvent routineEvent = new SearchDataModelComplexRoutineEvent();
						
						routineEvent.setNodeId( wrapper.getId() );
						
						routineEvent.setTime( wrapper.getTime() );
						routineEvent.setStartTime( wrapper.getTime() );
						routineEvent.setEndTime( wrapper.getTime() );

						routineEvent.setParadigmId( "ComplexEvent" );
						
						SearchDataModelRoutineMeta routineMeta = new SearchDataModelRoutineMeta();
						routineMeta.setNodeName( "ComplexEvent" );
						
						routineEvent.setMeta( routineMeta );
						
						SearchDataModelDataRefEvent refEvent = new SearchDataModelDataRefEvent();
						refEvent.setDataRef( DataReference.createInstanceFromKey( wrapper.getRef() ) );
						refEvent.setLogId( wrapper.getLogId() );
						
						// setSourceEvent runs after the times are set, so start and end keep the
						// stored time unless it was -1.
						routineEvent.setSourceEvent( refEvent );
						
						nodes.add( routineEvent );
					}
					
					// The rebuilt list replaces any nodes the event already had.
					event.setNodes( nodes );
				}
			}
		}
	}
	
	@Override
	public String toPersistency( SearchDataModelEvent event )
	{
		if( event instanceof SearchDataModelTransactionEvent )
		{
			return toPersistency( (SearchDataModelTransactionEvent)event );
		}
		
		return super.toPersistency( event );
	}
	
	/**
	 * Writes "simple:" followed by JSON. A node that is not a routine event, or whose source
	 * yields no reference key, is skipped: of three nodes where one has a record source without a
	 * data reference, two entries are written. If nothing remains, only the bare prefix is
	 * returned.
	 */
	protected String toPersistency( SearchDataModelTransactionEvent event )
	{
		ArrayList<SearchDataModelNodeEvent> nodes = event.getNodes();
		
		StringBuilder builder = new StringBuilder();
		builder.append( "simple:" );
		
		if( nodes != null && ! nodes.isEmpty() )
		{
			boolean first = true;
			MultiSimpleRoutineWrapper multi = new MultiSimpleRoutineWrapper();
			
			for( SearchDataModelNodeEvent node : nodes )
			{
				if( node instanceof SearchDataModelRoutineEvent )
				{
					SearchDataModelRoutineEvent routineNode = (SearchDataModelRoutineEvent)node;
					SearchDataModelEvent sourceEvent = routineNode.getSourceEvent();
					
					String logId = null;
					String refKey = null;
					
					// A data-reference source gives its key via toString, and a record source
					// gives it via its data reference's getKey. fillEventData reads the key back
					// with DataReference.createInstanceFromKey.
					if( sourceEvent instanceof SearchDataModelDataRefEvent )
					{
						SearchDataModelDataRefEvent refEvent = (SearchDataModelDataRefEvent)sourceEvent;
						
						if( refEvent.getDataRef() != null )
						{
							logId = refEvent.getLogId();
							refKey = refEvent.getDataRef().toString();
						}
					}
					else if( sourceEvent instanceof SearchDataModelRecordEvent )
					{
						SearchDataModelRecordEvent recordRevent = (SearchDataModelRecordEvent)sourceEvent;
						SearchResultRecord recResult = recordRevent.getRecResult();
						
						if( recResult != null && recResult.getDataReference() != null )
						{
							logId = recResult.getLogId();
							refKey = recResult.getDataReference().getKey();
						}
					}
					
					if( refKey != null )
					{
						SimpleRoutineWrapper wrapper = new SimpleRoutineWrapper();
						
						wrapper.setId( routineNode.getNodeId() );
						wrapper.setTime( routineNode.getTime() );
						wrapper.setLogId( logId );
						wrapper.setRef( refKey );
						
						multi.events.add( wrapper );
					}
				}
			}
			
			if( ! multi.events.isEmpty() )
			{
				String str = JSONUtil.stringify( multi, false );
				
				// A null JSON result leaves only the bare prefix.
				if( str != null )
				{
					builder.append( str );
				}
			}
		}
		
		return builder.toString();
	}
	
	@Override
	public void fromPersistency( String persistency )
	{
		// The prefix check is case-sensitive, and null goes to the superclass.
		if( persistency != null && persistency.startsWith( "simple:" ) )
		{
			setPersistency( persistency );
		}
		else
		{
			super.fromPersistency( persistency );
		}
	}

	public String getPersistency()
	{
		return persistency;
	}

	public void setPersistency( String persistency )
	{
		this.persistency = persistency;
	}
	
	/**
	 * One stored node: its id, time, log id and reference key.
	 */
	public static class SimpleRoutineWrapper
	{
		protected String id;
		protected long time;
		protected String logId;
		protected String ref;
		
		public String getId()
		{
			return id;
		}
		public void setId( String id )
		{
			this.id = id;
		}
		public long getTime()
		{
			return time;
		}
		public void setTime( long time )
		{
			this.time = time;
		}
		public String getLogId()
		{
			return logId;
		}
		public void setLogId( String logId )
		{
			this.logId = logId;
		}
		public String getRef()
		{
			return ref;
		}
		public void setRef( String ref )
		{
			this.ref = ref;
		}
	}
	
	public static class MultiSimpleRoutineWrapper
	{
		/**
		 * Package-private so the loader adds entries directly, and it starts empty so
		 * toPersistency can add to it at once.
		 */
		List<SimpleRoutineWrapper> events = new ArrayList<SimpleRoutineWrapper>();

		public List<SimpleRoutineWrapper> getEvents()
		{
			return events;
		}
		public void setEvents( List<SimpleRoutineWrapper> wrappers )
		{
			events = wrappers;
		}
	}
}
