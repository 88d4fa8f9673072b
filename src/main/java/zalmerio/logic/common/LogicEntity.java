package zalmerio.logic.common;

import java.io.Serializable;

/**
 * Base of the logic objects (paradigms, rules, actions): an id, a name and a description. All
 * stay null until set. Paradigms are cloned (shallow) before they are edited.
 */
public abstract class LogicEntity implements Serializable, Cloneable
{
    static final long serialVersionUID = -3378920441650926518L;

    protected String id;

    protected String name;

    protected String description;

    public LogicEntity()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
