/*
 * Transaction meta that stores its node metas twice, by name for lookup and in a list in insertion
 * order, and forwards its duration and event-count accessors to a statistics object. getStatistics
 * creates that object through createStatistics if it is null, so the forwarding accessors still
 * work after setStatistics(null). A second statistics slot, parentStatistics, is only stored,
 * returned and cloned here. clone copies the containers and the statistics so that a copy can gain
 * nodes and counts on its own.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchDataModelTransactionsMeta extends SearchDataModelNodeMeta
{
	private static final long serialVersionUID = 4430816319220314561L;

	protected HashMap<String,SearchDataModelNodeMeta> nodesToMeta = new HashMap<String,SearchDataModelNodeMeta>();
	protected ArrayList<SearchDataModelNodeMeta> nodesMetaList = new ArrayList<SearchDataModelNodeMeta>();
	
	protected SearchDataModelTransactionsMetaStatistics statistics = null;
	protected SearchDataModelTransactionsMetaStatistics parentStatistics = null;
	
	public SearchDataModelTransactionsMeta()
	{
		statistics = createStatistics();
	}
	
	/**
	 * Used by the constructor and by the lazy path in getStatistics, so a subclass can supply its
	 * own statistics type.
	 */
	protected SearchDataModelTransactionsMetaStatistics createStatistics()
	{
		return new SearchDataModelTransactionsMetaStatistics();
	}
	
	/**
	 * A null meta is ignored, and an unnamed meta is named "Node N", where N is the current map
	 * size: with two nodes already added the name is "Node 2". The name is written back into the
	 * meta. For a duplicate name the map keeps the latest meta, while the list keeps both.
	 */
	public void addNodeMeta( SearchDataModelNodeMeta meta )
	{
		if( meta == null )
		{
			return;
		}
		
		String name = meta.getNodeName();
		
		if( name == null || name.length() == 0 )
		{
			name = "Node " +nodesToMeta.size();
			meta.setNodeName( name );
		}

		nodesToMeta.put( name, meta );
		nodesMetaList.add( meta );
	}
	
	/**
	 * Exact, case-sensitive lookup that returns null for an unknown name.
	 */
	public SearchDataModelNodeMeta getMetaForNode( String name )
	{
		return nodesToMeta.get( name );
	}

	/**
	 * Returns the internal list itself, so changes made through it change this meta.
	 */
	public List getNodesMetaList()
	{
		return nodesMetaList;
	}
	
	public double getAverageTime()
	{
		return getStatistics().getAverageTime();
	}

	public void setAverageTime( double averageTime )
	{
		getStatistics().setAverageTime( averageTime );
	}

	public float getMaxDuration()
	{
		return getStatistics().getMaxDuration();
	}

	public void setMaxDuration( float maxDuration )
	{
		getStatistics().setMaxDuration( maxDuration );
	}

	public float getMinDuration()
	{
		return getStatistics().getMinDuration();
	}
	
	public void setMinDuration( float minDuration )
	{
		getStatistics().setMinDuration( minDuration );
	}
	
	public long getEventsMax()
	{
		return getStatistics().getEventsMax();
	}
	
	public void setEventsMax( long eventsMax )
	{
		getStatistics().setEventsMax( eventsMax );
	}
	
	public long getEventsMin()
	{
		return getStatistics().getEventsMin();
	}
	
	public void setEventsMin( long eventsMin )
	{
		getStatistics().setEventsMin( eventsMin );
	}

	public SearchDataModelTransactionsMetaStatistics getStatistics()
	{
		if( statistics == null )
		{
			statistics = createStatistics();
		}
		return statistics;
	}

	public void setStatistics( SearchDataModelTransactionsMetaStatistics statistics )
	{
		this.statistics = statistics;
	}
	
	/**
	 * Replaces the statistics with a new object, dropping everything accumulated so far.
	 */
	public void resetStatistics()
	{
		statistics = new SearchDataModelTransactionsMetaStatistics();
	}

	public SearchDataModelTransactionsMetaStatistics getParentStatistics()
	{
		return parentStatistics;
	}

	public void setParentStatistics( SearchDataModelTransactionsMetaStatistics parentStatistics )
	{
		this.parentStatistics = parentStatistics;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Statistics objects are cloned so the copy never shares mutable counters; the node map
		// and list are copied so the copy can gain nodes independently.
		SearchDataModelTransactionsMeta result = (SearchDataModelTransactionsMeta)super.clone();
		
		if( nodesToMeta != null )
		{
			// The copied containers still refer to the same node meta objects, so a node meta
			// changed in either copy changes in both.
			result.nodesToMeta = new HashMap<String,SearchDataModelNodeMeta>( nodesToMeta );
		}
		
		if( nodesMetaList != null )
		{
			result.nodesMetaList = new ArrayList<SearchDataModelNodeMeta>( nodesMetaList );
		}
		
		if( statistics != null )
		{
			result.statistics = (SearchDataModelTransactionsMetaStatistics)statistics.clone();
		}
		
		if( parentStatistics != null )
		{
			result.parentStatistics = (SearchDataModelTransactionsMetaStatistics)parentStatistics.clone();
		}
		
		return result;
	}
};
