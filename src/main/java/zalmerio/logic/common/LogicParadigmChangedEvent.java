/*
 * Event sent to paradigm listeners when a paradigm is created, modified or deleted, with state
 * holding NEW, MODIFIED or DELETE. In the calls from NodeModelParadigm, lastParadigm is set to the
 * previous paradigm for MODIFIED and is null for NEW and DELETE.
 */
package zalmerio.logic.common;

import java.util.EventObject;

public class LogicParadigmChangedEvent extends EventObject
{
	private static final long serialVersionUID = -8359987625783720372L;
	
	public static final int NEW = 1;
	public static final int MODIFIED = 2;
	public static final int DELETE = 3;
	
	protected int state;
	
	protected ModelParadigm lastParadigm;
	
	public LogicParadigmChangedEvent(ModelParadigm source, int state ) 
	{
		super(source);
		this.state = state;
	}
	
	/**
	 * The source is typed as Object here, but getModelParadigm casts it, so it must be a
	 * ModelParadigm for that getter to work.
	 */
	public LogicParadigmChangedEvent(Object source, int state, ModelParadigm lastParadigm )
	{
	    super(source);
	    this.state = state;
	    this.lastParadigm = lastParadigm;
	}
	
	public ModelParadigm getModelParadigm()
	{
	    return (ModelParadigm)getSource();
	}

    public int getState()
    {
        return state;
    }

    public void setState( int state )
    {
        this.state = state;
    }
	
    /**
     * @return Returns the lastParadigm.
     */
    public ModelParadigm getLastParadigm() {
        return lastParadigm;
    }
    /**
     * @param lastParadigm The lastParadigm to set.
     */
    public void setLastParadigm(ModelParadigm lastParadigm) {
        this.lastParadigm = lastParadigm;
    }
    
    /**
     * Tests the event state only; this is separate from ModelParadigm.isDeleted, which checks the
     * archived system state.
     */
    public boolean isDeleted()
    {
        return state == DELETE;
    }
    
    public boolean isNew()
    {
        return state == NEW;
    }
    
    public boolean isModified()
    {
        return state == MODIFIED;
    }
}
