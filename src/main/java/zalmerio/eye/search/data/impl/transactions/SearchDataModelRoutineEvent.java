/*
 * A transaction node that wraps one source event and answers column queries from its own data
 * first and from that source second. The source can be any event, and getAndSetRecordSourceEvent
 * swaps it for its record form and keeps that form for later calls. A query whose column name
 * matches the node name, ignoring case, asks for the whole source. For such a query
 * getDataBySimpleMeta joins every non-empty column value with newlines, and
 * isContainsDataBySimpleMeta answers true and marks a transaction query as using the full source.
 * setSourceEvent copies the source time onto the node and fills any start or end time still unset.
 */
package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.computation.function.complexevent.enrichment.ComplexEventEnrichmentsHelper;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;

public class SearchDataModelRoutineEvent extends SearchDataModelNodeEvent
{
	private static final long serialVersionUID = -2832174064448970780L;

	/**
	 * Starts as an empty event rather than null, so the time and data calls work before
	 * setSourceEvent is used.
	 */
	protected SearchDataModelEvent sourceEvent = new SearchDataModelEvent();
	
	public SearchDataModelRoutineEvent( )
	{
		// Each routine node counts as a single event.
		setEventsCount( 1 );
	}
	
	public SearchDataModelRoutineEvent( String nodeId )
	{
		super( nodeId );
		setEventsCount( 1 );
	}

	public SearchDataModelEvent getSourceEvent( )
	{
		return sourceEvent;
	}

	/**
	 * Stores the converted record event in sourceEvent, so every later lookup on this node works
	 * on the record form instead of the original source.
	 */
	public SearchDataModelRecordEvent getAndSetRecordSourceEvent()
	{
		SearchDataModelRecordEvent recordEvent = getRecordSourceEvent();
		sourceEvent = recordEvent;
		return recordEvent;
	}
	
	/**
	 * An event that is already a record event is returned as it is, and any other event is
	 * converted by the helper; sourceEvent itself is left unchanged.
	 */
	public SearchDataModelRecordEvent getRecordSourceEvent()
	{
		if( sourceEvent instanceof SearchDataModelRecordEvent )
		{
			return (SearchDataModelRecordEvent)sourceEvent;
		}
		return SearchDataModelRecordEventHelper.getSearchDataModelRecordEvent( sourceEvent );
	}
	
	/**
	 * A time of -1 means unset: start and end are filled only while they are still -1. For
	 * example, source time 500 with start -1 and end 800 gives time 500, start 500 and end 800.
	 */
	public void setSourceEvent( SearchDataModelEvent sourceEvent )
	{
		this.sourceEvent = sourceEvent;
		
		if( this.sourceEvent != null )
		{
			if( this.sourceEvent.getTime() != -1 )
			{
				this.setTime( this.sourceEvent.getTime() );
			}
			
			if( this.getStartTime() == -1 )
 			{
 				this.setStartTime( this.sourceEvent.getTime() );
 			}
 			if( this.getEndTime() == -1 )
 			{
 				this.setEndTime( this.sourceEvent.getTime() );
 			}
		}
	}
	
	@Override
	public Object getDataBySimpleMeta( SearchDataMetaQuery metaQuery )
	{
		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)getMeta();
		String nodeName = nodeMeta == null ? null : nodeMeta.getNodeName();
		// For example, node name "Login" and column "login" select the whole-source case, and a
		// null or empty node name never does.
		boolean isNodeAll = nodeName != null && nodeName.length() > 0 && 
			metaQuery.getColumnName() != null && metaQuery.getColumnName().equalsIgnoreCase( nodeName );

		Object result = null;
		
		if( isNodeAll )
		{
			StringBuilder sb = null;
			
			// The source is converted before reading its columns, so getAllColumnsData reads the
			// record form.
			this.getAndSetRecordSourceEvent();
			
			if( sourceEvent != null )
			{
				Object[] data = sourceEvent.getAllColumnsData();
				
				if( data != null )
				{
					for( int i = 0; i < data.length; i++ )
					{
						Object sourceResult = data[i];
						
						if( sourceResult != null )
						{
							String str = sourceResult.toString();
							
							if( str.length() != 0 )
							{
								// A newline goes only between non-empty values, so ["a", null, "",
								// "b"] yields "a\nb"; if no value is non-empty, result stays null
								// and the ordinary lookups below run.
								if( sb == null )
								{
									sb = new StringBuilder();
								}
								else
								{
									sb.append( "\n" );
								}
								
								sb.append( str );
							}
						}
					}
				}
				
				if( sb != null )
				{
					result = sb.toString();
				}
			}
		}
		
		// Fallback order: the node's own data, then the source's value, then the source's
		// extension data under the display name resolved from the alias, then this node's
		// extension data, and last the record form of the source.
		if( result == null )
		{
			result = super.getDataBySimpleMeta(metaQuery);
			
			if( result == null )
			{
				if( sourceEvent != null )
				{
					result = sourceEvent.getDataBySimpleMeta(metaQuery);
					
					if( result != null )
					{
						return result;
					}
					
					String columnNameFromAlias = ComplexEventEnrichmentsHelper.getInstance().getDisplayNameFromAlias( metaQuery.getColumnName() );
					
					result = sourceEvent.getExtEventData( columnNameFromAlias );
					if( result != null )
					{
						return result;
					}
					
					result = getExtEventData( columnNameFromAlias );
					if( result != null )
					{
						return result;
					}
				}
				
				// After this conversion, the record's answer is returned even when it is null.
				this.getAndSetRecordSourceEvent();
				
				if( sourceEvent != null )
				{
					return sourceEvent.getDataBySimpleMeta(metaQuery);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isContainsDataBySimpleMeta( SearchDataMetaQuery metaQuery )
	{
		// Only transaction queries receive the usage flags, and other queries get only the
		// boolean.
		SearchDataTransactionMetaQuery tranMetaQuery = null;
		
		if( metaQuery instanceof SearchDataTransactionMetaQuery )
		{
			tranMetaQuery = (SearchDataTransactionMetaQuery)metaQuery;
		}
		
		SearchDataModelNodeMeta nodeMeta = (SearchDataModelNodeMeta)getMeta();
		String nodeName = nodeMeta == null ? null : nodeMeta.getNodeName();
		boolean isNodeAll = nodeName != null && nodeName.length() > 0 && 
			metaQuery.getColumnName() != null && metaQuery.getColumnName().equalsIgnoreCase( nodeName );

		boolean result = false;
		if( isNodeAll )
		{
			// The whole-source case answers true without asking the source, and marks both the
			// full source and the source as used.
			if( tranMetaQuery != null )
			{
				tranMetaQuery.setNodeSourceAll( true );
				tranMetaQuery.setNodeSourceUsed( true );
			}
			
			result = true;
		}
		else
		{
			result = super.isContainsDataBySimpleMeta(metaQuery);
	
			if( ! result )
			{
				// The source is converted before asking it, as on the data path, and a hit there
				// marks the source as used.
				this.getAndSetRecordSourceEvent();
				
				if( sourceEvent != null )
				{
					result = sourceEvent.isContainsDataBySimpleMeta(metaQuery);
					
					if( result )
					{
						if( tranMetaQuery != null )
						{
							tranMetaQuery.setNodeSourceUsed( true );
						}
					}
				}
			}
		}
		
		// The node counts as used on any positive answer, whichever branch found it.
		if( result )
		{
			if( tranMetaQuery != null )
			{
				tranMetaQuery.setNodeUsed( true );
			}
		}
		
		return result;
	}

}
