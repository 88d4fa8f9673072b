/*
 * Holds the model of a graph node: its status types, logic-type bit flags, transaction opener and
 * closer flags, and two arrays of function edges, incoming and outgoing. An edge array grows or
 * shrinks by copying into a new array, except that adding an edge whose id is already present
 * replaces it in place. Edges can be looked up by edge id, by source or target paradigm id, or by
 * index. Create, change and delete notices all go through one static ParadigmLisenersHandler.
 * Subclasses supply getNodeType and may override createFunctionEdgeArray, through which every new
 * edge array in this class is made.
 */
package zalmerio.logic.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zalmerio.logic.functions.NodeFunctionEdge;

public abstract class NodeModelParadigm extends ModelParadigm
{
	/**
	 * Static, so every node paradigm of every subclass notifies the same listener list.
	 */
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();
	
	/**
	 * Bit flags that can be combined with |, for example START_LOGIC_TYPE | END_LOGIC_TYPE is 0x6,
	 * and are tested with isLogicFromType.
	 */
	public static final long OPTIONAL_LOGIC_TYPE = 0x00000001; 
	public static final long END_LOGIC_TYPE = 0x00000002;
	public static final long START_LOGIC_TYPE = 0x00000004;
    public static final long SINGLE_LOGIC_TYPE = 0x00000008;
	
	protected String transactionParadigmId;
    protected Set statusTypes;
    protected String[] statusAdaptersTypes;
    protected NodeFunctionEdge[] incomingFunctionEdges;
    protected NodeFunctionEdge[] outgoingFunctionEdges;

	protected long logicType = 0;

	protected boolean isTransactionOpener = false;
	protected boolean isTransactionCloser = false;

    public abstract String getNodeType();
	
	public NodeModelParadigm()
	{
	    super();
	    
	    // Starting with an empty set and zero-length arrays lets the loops and length reads below
	    // run without null checks.
	    statusTypes = new HashSet();
	    statusAdaptersTypes = new String[0];
	    incomingFunctionEdges = createFunctionEdgeArray( 0 );
	    outgoingFunctionEdges = createFunctionEdgeArray( 0 );
	}
	
	/**
	 * @return the transactionParadigmId
	 */
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}
	
	/**
	 * @param transactionParadigmId the transactionParadigmId to set
	 */
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}
	
	public int getStatusCount()
	{
	    // Null-safe, unlike isContainStatusType, which throws NullPointerException if
	    // setStatusTypes was given null.
	    return statusTypes == null ? 0 : statusTypes.size();
	}
	
	public Set getStatusTypes()
	{
		return this.statusTypes;
	}
	
	public void setStatusTypes( Set statusTypes )
	{
		this.statusTypes = statusTypes;
	}
	
	public boolean isContainStatusType( String type )
	{
	    return statusTypes.contains( type );
	}

    /**
     * @return Returns the statusAdaptersTypes.
     */
    public String[] getStatusAdaptersTypes()
    {
    	return statusAdaptersTypes;
    }

    /**
     * @param statusAdaptersTypes The statusAdaptersTypes to set.
     */
    public void setStatusAdaptersTypes( String[] statusAdaptersTypes )
    {
    	this.statusAdaptersTypes = statusAdaptersTypes;
    }

    public void fireParadigmCreated()
    {
    	// Each fire method wraps this paradigm in a LogicParadigmChangedEvent and calls the
    	// listeners at once on the calling thread.
    	listenersHandler.fireParadigmChanged( this, LogicParadigmChangedEvent.NEW, null );
    }
    
    public void fireParadigmDeleted()
    {
    	listenersHandler.fireParadigmChanged( this, LogicParadigmChangedEvent.DELETE, null );
    }

    public void fireParadigmChanged( ModelParadigm oldParadigm )
    {
    	listenersHandler.fireParadigmChanged( this, LogicParadigmChangedEvent.MODIFIED, oldParadigm );
    }
	
	public static ParadigmLisenersHandler getListenersHandler()
	{
		return listenersHandler;
	}
	
	public void addIncomingRoutineFunctionEdge( NodeFunctionEdge functionEdge )
	{
		if ( functionEdge == null )
		{
		    return;
		}

		// An edge id that is already present is replaced at its index rather than added again, so
		// each id appears at most once through this method.
		int index = getIncomingRoutineFunctionEdgeIndex( functionEdge.getId() );
		
		if ( index >= 0 )
		{
		    incomingFunctionEdges[ index ] = functionEdge;
		    return;
		}

		// New id: copy into an array one longer and put the edge last, so a node with 2 incoming
		// edges ends with 3 and the new one at index 2.
		NodeFunctionEdge[] newIncomingFunctionEdges = createFunctionEdgeArray( incomingFunctionEdges.length + 1 );
		
		System.arraycopy( incomingFunctionEdges , 0 , newIncomingFunctionEdges, 0 , incomingFunctionEdges.length );
		newIncomingFunctionEdges[ incomingFunctionEdges.length ] = functionEdge;
		
		incomingFunctionEdges = newIncomingFunctionEdges;
	}
	
	public void addOutgoingRoutineFunctionEdge( NodeFunctionEdge functionEdge )
	{
		if ( functionEdge == null )
		{
		    return;
		}
		
		// Same rule as the incoming case: replace by id, otherwise append to a new array one
		// longer.
		int index = getOutgoingRoutineFunctionEdgeIndex( functionEdge.getId() );
		
		if ( index >= 0 )
		{
		    outgoingFunctionEdges[ index ] = functionEdge;
		    return;
		}

		NodeFunctionEdge[] newOutgoingFunctionEdges = createFunctionEdgeArray( outgoingFunctionEdges.length + 1 );
		
		System.arraycopy( outgoingFunctionEdges , 0 , newOutgoingFunctionEdges, 0 , outgoingFunctionEdges.length );
		newOutgoingFunctionEdges[ outgoingFunctionEdges.length ] = functionEdge;
		
		outgoingFunctionEdges = newOutgoingFunctionEdges;
	}
	
	public void setIncomingRoutineFunctionEdge( NodeFunctionEdge[] _incomingFunctionEdges )
	{
		// Null is ignored and keeps the current array; a non-null array is used as given, not
		// copied, and its ids are not checked for duplicates.
		if ( _incomingFunctionEdges == null )
		{
		    return;
		}
		
		incomingFunctionEdges = _incomingFunctionEdges;
	}
	
	public void setOutgoingRoutineFunctionEdge( NodeFunctionEdge outgoingFunctionEdges[] )
	{
		if ( outgoingFunctionEdges == null )
		{
		    return;
		}
		
		this.outgoingFunctionEdges = outgoingFunctionEdges;
	}
	
	/**
	 * Returns the internal array itself, so writing into its slots changes this paradigm's edges.
	 */
	public NodeFunctionEdge[] getIncomingRoutineFunctionEdge()
	{
	    return incomingFunctionEdges;
	}

	public NodeFunctionEdge[] getOutgoingRoutineFunctionEdge()
	{
	    return outgoingFunctionEdges;
	}
	
	/**
	 * Expects 0 <= index < length. Example with 4 edges and index 1: element 0 is copied, then old
	 * 2..3 go to new 1..2 (count 3 - 1 = 2). On an empty array the size -1 throws
	 * NegativeArraySizeException.
	 */
	public void removeIncomingRoutineFunctionEdge( int index )
	{
		NodeFunctionEdge[] newIncomingFunctionEdges = createFunctionEdgeArray( incomingFunctionEdges.length - 1 );
		
		System.arraycopy( incomingFunctionEdges , 0 , newIncomingFunctionEdges, 0 , index  );
		
		// When index is the last slot, the first copy already filled the new array, so the second
		// copy is skipped.
		if ( index < incomingFunctionEdges.length - 1 )
		{
			System.arraycopy( incomingFunctionEdges , index + 1 , newIncomingFunctionEdges, index , newIncomingFunctionEdges.length - index  );
		}
		
		incomingFunctionEdges = newIncomingFunctionEdges;
	}

	public void removeOutgoingRoutineFunctionEdge( int index )
	{
		NodeFunctionEdge[] newOutgoingFunctionEdges = createFunctionEdgeArray( outgoingFunctionEdges.length - 1 );
		
		System.arraycopy( outgoingFunctionEdges , 0 , newOutgoingFunctionEdges, 0 , index  );
		
		if ( index < outgoingFunctionEdges.length - 1 )
		{
			System.arraycopy( outgoingFunctionEdges , index + 1 , newOutgoingFunctionEdges, index , newOutgoingFunctionEdges.length - index  );
		}
		
		outgoingFunctionEdges = newOutgoingFunctionEdges;
	}
	
    /**
     * Removes only the first edge with this id; a null or unknown id changes nothing.
     */
    public void removeIncomingRoutineFunctionEdge( String id )
    {
        if ( id == null )
        {
            return;
        }
        
        int index = getIncomingRoutineFunctionEdgeIndex( id );
        
        if ( index != -1 )
        {
            removeIncomingRoutineFunctionEdge( index );
        }
    }
    
    public void removeOutgoingRoutineFunctionEdge( String id )
    {
        if ( id == null )
        {
            return;
        }
        
        int index = getOutgoingRoutineFunctionEdgeIndex( id );
        
        if ( index != -1 )
        {
            removeOutgoingRoutineFunctionEdge( index );
        }
    }
	
    /**
     * Only the first edge whose source paradigm has this id is removed; further edges from the
     * same source stay in place.
     */
    public void removeIncomingRoutineFunctionEdgeFromSource( String id )
    {
        if ( id == null )
        {
            return;
        }
        
        int index = getIncomingRoutineFunctionEdgeIndexForSource( id );
        
        if ( index != -1 )
        {
            removeIncomingRoutineFunctionEdge( index );
        }
    }
    
    public void removeOutgoingRoutineFunctionEdgeForTarget( String id )
    {
        if ( id == null )
        {
            return;
        }
        
        int index = getOutgoingRoutineFunctionEdgeIndexForTarget( id );
        
        if ( index != -1 )
        {
            removeOutgoingRoutineFunctionEdge( index );
        }
    }
	
    public int getIncomingRoutineFunctionEdgeIndex( String id )
    {
        if ( id == null )
        {
            return -1;
        }
        
        for ( int i = 0 ; i < incomingFunctionEdges.length ; i++ )
        {
            // Every slot must hold an edge, since getId is called on each element without a null
            // check.
            if ( id.equals( incomingFunctionEdges[ i ].getId() ) )
            {
                return i;
            }
        }
        
        return -1;
    }
    
	public NodeFunctionEdge getIncomingRoutineFunctionByIndex ( int index )
	{
		// An out-of-range index gives null instead of throwing.
		if ( index < 0 || index >= incomingFunctionEdges.length )
		{
		    return null;
		}
		else
		{
			return( incomingFunctionEdges[ index ] );
		}
	}
	
    public int getIncomingRoutineFunctionEdgeIndexForSource( String sourceId )
    {
        if ( sourceId == null )
        {
            return -1;
        }
        
        for ( int i = 0 ; i < incomingFunctionEdges.length ; i++ )
        {
            // Unlike getIncomingRoutineFunctionEdgesForSource, this scan calls
            // getSourceParadigm().getId() directly, so each edge checked before a match must have
            // a source paradigm.
            if ( sourceId.equals( incomingFunctionEdges[ i ].getSourceParadigm().getId() ) )
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public int getOutgoingRoutineFunctionEdgeIndex( String id )
    {
        if ( id == null )
        {
            return -1;
        }
        
        for ( int i = 0 ; i < outgoingFunctionEdges.length ; i++ )
        {
            if ( id.equals( outgoingFunctionEdges[ i ].getId() ) )
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public int getOutgoingRoutineFunctionEdgeIndexForTarget( String targetId )
    {
        if ( targetId == null )
        {
            return -1;
        }
        
        for ( int i = 0 ; i < outgoingFunctionEdges.length ; i++ )
        {
            // Each outgoing edge checked before a match must have a target paradigm, as getId is
            // called on it directly.
            if ( targetId.equals( outgoingFunctionEdges[ i ].getTargetParadigm().getId() ) )
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public NodeFunctionEdge[] getIncomingRoutineFunctionEdgesForSource( String sourceId )
    {
        if ( sourceId == null )
        {
            // A null id gives an empty array, never null.
            return createFunctionEdgeArray( 0 );
        }
        
        ArrayList list = new ArrayList();
        
        NodeModelParadigm routine = null;
        for ( int i = 0 ; i < incomingFunctionEdges.length ; i++ )
        {
            routine = incomingFunctionEdges[ i ].getSourceParadigm();
            
            // Edges without a source paradigm are skipped instead of failing.
            if ( routine != null ) 
            {
                if ( sourceId.equals( routine.getId() ) )
                {
                    list.add( incomingFunctionEdges[ i ] );
                }
            }
        }
        
        // The array passed in is exactly list.size() long, so toArray fills it and returns it as
        // the result.
        return ( NodeFunctionEdge[] ) list.toArray( createFunctionEdgeArray( list.size() ) );
    }
    
    public NodeFunctionEdge[] getOutgoingRoutineFunctionEdgesForTarget( String targetId )
    {
        if ( targetId == null )
        {
            return createFunctionEdgeArray( 0 );
        }
        
        ArrayList list = new ArrayList();
        
        NodeModelParadigm routine = null;
        for ( int i = 0 ; i < outgoingFunctionEdges.length ; i++ )
        {
            routine = outgoingFunctionEdges[ i ].getTargetParadigm();
            
            // Edges without a target paradigm are skipped, and every edge to that target is
            // returned, not only the first.
            if ( routine != null ) 
            {
                if ( targetId.equals( routine.getId() ) )
                {
                    list.add( outgoingFunctionEdges[ i ] );
                }
            }
        }
        
        return ( NodeFunctionEdge[] ) list.toArray( createFunctionEdgeArray( list.size() ) );
    }

	public long getLogicType() {
		return logicType;
	}

	public void setLogicType( long logicType ) {
		this.logicType = logicType;
	}

	public boolean isLogicFromType( long type )
	{
		// True if any bit of type is set in logicType; with logicType 0x6, END_LOGIC_TYPE (0x2)
		// gives true and OPTIONAL_LOGIC_TYPE (0x1) gives false.
		return( ( this.logicType & type ) > 0  );
	}

	/**
	 * @return Returns the isTransactionOpener.
	 */
	public boolean isTransactionOpener() {
		return isTransactionOpener;
	}
	/**
	 * @param isTransactionOpener The isTransactionOpener to set.
	 */
	public void setTransactionOpener(boolean isTransactionOpener) {
		this.isTransactionOpener = isTransactionOpener;
	}
	/**
	 * @return Returns the isTransactionCloser.
	 */
	public boolean isTransactionCloser() {
		return isTransactionCloser;
	}
	/**
	 * @param isTransactionCloser The isTransactionCloser to set.
	 */
	public void setTransactionCloser(boolean isTransactionCloser) {
		this.isTransactionCloser = isTransactionCloser;
	}
	
	public NodeFunctionEdge[] createFunctionEdgeArray( int size )
	{
	    // Edge arrays made in this class come from here, including the empty ones from the
	    // constructor and the results of the lookups by source and target.
	    return new NodeFunctionEdge[ size ];
	}

	public void setInfo( NodeModelParadigm paradigm )
	{
		super.setInfo( paradigm );

		// Both paradigms now share the same arrays. Replacing an edge by an existing id writes
		// into the shared array and both see it, while adding a new id or removing gives only the
		// calling paradigm a new array.
		this.incomingFunctionEdges = paradigm.incomingFunctionEdges;
		this.outgoingFunctionEdges = paradigm.outgoingFunctionEdges;
	}
}
