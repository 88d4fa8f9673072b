/*
 * Runtime node that carries a primary key and extra keys, status and status-info maps, a system
 * state, a creation time and lists of logic edges, along with its paradigm and parent transaction.
 * Edge lists take no two equal edges. Getters hand out array copies, clone gives each copy its own
 * lists, and dispose disposes each edge before clearing both lists. getKeys expands the primary
 * key through the key handler when one is set and appends the extra keys.
 */
package zalmerio.logic.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.routine.data.NodeKeyHandler;
import zalmerio.logic.transaction.data.Transaction;

public abstract class NodeRuntimeInstance extends RuntimeInstance
{
    static final long serialVersionUID = 5343270677257507940L;

	/**
	 * The transient fields are skipped by Java serialization, so after deserialization paradigm,
	 * parentTransaction and keyHandler are null until set again.
	 */
	protected transient NodeModelParadigm paradigm;
    protected transient Transaction parentTransaction;
    protected long createdTimeStamp = -1;
    protected HashMap statusMap = new HashMap();
    protected HashMap statusInfoMap = new HashMap();
    protected int systemState = 0;
    
    protected ArrayList incomingFunctionEdges = new ArrayList();
    protected ArrayList outgoingFunctionEdges = new ArrayList();

    protected String key;
    /**
     * Stays null until addExtraKey first runs; the readers below treat null as no extra keys.
     */
    protected Set extraKeys;
    
    protected transient NodeKeyHandler keyHandler;

    // marks that this node has been moved to another routine
    protected boolean movedRoutine = false;

    public abstract String getNodeType();
    
    public abstract DataModel getDataModel();
    
    public abstract boolean isDummy();
    
    public NodeModelParadigm getParadigm()
	{
        return paradigm;
    }

    public void setParadigm( NodeModelParadigm paradigm )
	{
        this.paradigm = paradigm;
    }
    
    public Transaction getParentTransaction()
	{
        return parentTransaction;
    }

    public void setParentTransaction( Transaction transaction )
	{
        this.parentTransaction = transaction;
    }

    public long getCreatedTimeStamp()
	{
    	return( this.createdTimeStamp );
    }

    public void setCreatedTimeStamp( long createdTimeStamp )
	{
    	this.createdTimeStamp = createdTimeStamp;
    }
    
    public int getSystemState()
	{
        return systemState;
    }
    
    public void setSystemState( int systemState )
	{
        this.systemState = systemState;
    }
    
    public void addIncomingFunctionEdge( NodeFunctionLogicEdge edge )
	{
    	// indexOf matches by equals, so an edge equal to one already present takes over that slot
    	// and keeps its position instead of being added twice.
    	int index = incomingFunctionEdges.indexOf( edge );
    	if ( index >= 0 )
    	{
    		incomingFunctionEdges.set( index , edge );
    	}
    	else
    	{
    		incomingFunctionEdges.add( edge );
    	}
    }
    
    public void addOutgoingFunctionEdge( NodeFunctionLogicEdge edge )
	{
    	int index = outgoingFunctionEdges.indexOf( edge );
    	if ( index >= 0 )
    	{
    		outgoingFunctionEdges.set( index , edge );
    	}
    	else
    	{
    		outgoingFunctionEdges.add( edge );
    	}
    }
    
	public NodeFunctionLogicEdge[] getIncomingRoutineFunctionEdge()
	{
	    // toArray fills the new exact-size array, so callers get a copy and changing it does not
	    // change the list.
	    return ( NodeFunctionLogicEdge[] ) incomingFunctionEdges.toArray( new NodeFunctionLogicEdge[ incomingFunctionEdges.size() ] );
	}

	public NodeFunctionLogicEdge[] getOutgoingRoutineFunctionEdge()
	{
	    return ( NodeFunctionLogicEdge[] ) outgoingFunctionEdges.toArray( new NodeFunctionLogicEdge[ outgoingFunctionEdges.size() ] );
	}
	
	public boolean isContainIncomingFunctionEdge( NodeFunctionEdge paradigmEdge )
	{
	    if ( paradigmEdge == null )
	    {
	    	return( false );
	    }
	    
	    return isContainNodeFunctionLogicEdge( paradigmEdge, getIncomingRoutineFunctionEdge() );
	}
	
	public boolean isContainOutgoingFunctionEdge( NodeFunctionEdge paradigmEdge )
	{
	    if ( paradigmEdge == null )
	    {
	    	return( false );
	    }
	    
	    return isContainNodeFunctionLogicEdge( paradigmEdge, getOutgoingRoutineFunctionEdge() );
	}
	
	protected boolean isContainNodeFunctionLogicEdge( NodeFunctionEdge paradigmEdge, NodeFunctionLogicEdge[] edges )
	{
	    for ( int i = 0 ; i < edges.length ; i++ )
	    {
	        // A runtime edge matches when its paradigm id equals the paradigm edge id and its
	        // source and target node ids equal the ids of the paradigm edge's source and target
	        // paradigms.
	        if ( edges[ i ].getParadigmId().equals( paradigmEdge.getId() ) &&
	        	 edges[ i ].getSourceNode().getId().equals( paradigmEdge.getSourceParadigm().getId() ) &&
	        	 edges[ i ].getTargetNode().getId().equals( paradigmEdge.getTargetParadigm().getId() ) )
	        {
	            return( true );
	        }
	    }
	    
	    return( false );
	}
	
	public void clearFunctions()
	{
		incomingFunctionEdges.clear();
		outgoingFunctionEdges.clear();
	}
	
	public void dispose()
	{
	    parentTransaction = null;

	    // The loops run over array copies, so changes made to the lists while an edge is disposed
	    // do not disturb the iteration.
	    NodeFunctionLogicEdge[] edges = getIncomingRoutineFunctionEdge();
	    for ( int i = 0 ; i < edges.length ; i++ )
        {
            edges[ i ].dispose();
        }
	    
	    edges = getOutgoingRoutineFunctionEdge();
        for ( int i = 0 ; i < edges.length ; i++ )
        {
            edges[ i ].dispose();
        }
        
        incomingFunctionEdges.clear();
        outgoingFunctionEdges.clear();
	}
	
	public String getKey() 
	{
		return key;
	}

	public void setKey(String key) 
	{
		this.key = key;
	}
	
	public String[] getKeys()
	{
	    // With no primary key the result is empty even when extra keys exist.
	    if ( key == null )
	    {
	        return new String[0];
	    }
	    
	    // Without a key handler the primary key stands alone; for example, key "k" with extra keys
	    // {"a"} gives ["k", "a"]. Extra keys come from a HashSet, so their order is not fixed.
	    String[] keys = keyHandler == null ? new String[] { key } : keyHandler.createKeysFromKey( key );
	    if ( extraKeys != null && extraKeys.size() > 0 )
	    {
	        String[] extra = getExtraKeys();
	        
	        String[] result = new String[ keys.length + extra.length ];
	        
	        System.arraycopy( keys, 0, result, 0, keys.length );
	        System.arraycopy( extra, 0, result, keys.length, extra.length );
	        
	        keys = result;
	    }
	    
		return keys;
	}

    public String[] getExtraKeys()
    {
        if ( extraKeys == null )
        {
            return new String[0];
        }
        
        return ( String[] ) extraKeys.toArray( new String[ extraKeys.size() ] );
    }
    
    public void addExtraKey( String key )
    {
        if ( extraKeys == null )
        {
            extraKeys = new HashSet();
        }
        
        extraKeys.add( key );
    }
	
	public HashMap getStatusMap()
	{
		return statusMap;
	}

	public NodeKeyHandler getKeyHandler()
	{
		return keyHandler;
	}

	public void setKeyHandler( NodeKeyHandler keyHandler )
	{
		this.keyHandler = keyHandler;
	}

	protected NodeFunctionLogicEdge[] createFunctionLogicEdgeArray( int size )
	{
	    return new NodeFunctionLogicEdge[ size ];
	}

    
	public Object clone() throws CloneNotSupportedException
	{
		NodeRuntimeInstance node = ( NodeRuntimeInstance ) super.clone();
		
		if ( node == null )
		{
			return( null );
		}

		// The edge lists are replaced by their own copies, holding the same edge objects, so
		// adding or removing edges on the clone leaves the original's lists alone.
		node.outgoingFunctionEdges = ( ArrayList ) this.outgoingFunctionEdges.clone();
		node.incomingFunctionEdges = ( ArrayList ) this.incomingFunctionEdges.clone();
		
		return( node );
	}

	public boolean isMovedRoutine()
	{
		return movedRoutine;
	}

	public void setMovedRoutine( boolean movedRoutine )
	{
		this.movedRoutine = movedRoutine;
	}

	public HashMap getStatusInfoMap()
	{
		return statusInfoMap;
	}
}
