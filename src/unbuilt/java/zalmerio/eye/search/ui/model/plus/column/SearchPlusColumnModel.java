/*
 * Describes one column: its type, name, original position, priority (default 50), visibility
 * (default true) and a list of source models. getSources returns the list itself and setSources
 * replaces it, while addSource and addSources append to it. toString shows every field except
 * visibility. clone gives the copy its own list holding clones of each source.
 */
package zalmerio.eye.search.ui.model.plus.column;

import java.util.ArrayList;
import java.util.List;

public class SearchPlusColumnModel implements Cloneable
{
	public static final int DEFAULT_PRIORITY = 50;
	
	protected String type;
	protected String name;
	/**
	 * Has no explicit default, so it is 0 until set.
	 */
	protected int originalPosition;
	protected int priority = DEFAULT_PRIORITY;
	
	/**
	 * Starts as an empty ArrayList. addSource, addSources and getNumberOfSources need it non-null.
	 */
	protected List<SearchPlusColumnSourceModel> sources = new ArrayList<SearchPlusColumnSourceModel>();
	
	protected boolean visible = true;
	
	public String getType()
	{
		return type;
	}
	
	public void setType( String type )
	{
		this.type = type;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public int getOriginalPosition()
	{
		return originalPosition;
	}

	public void setOriginalPosition( int originalPosition )
	{
		this.originalPosition = originalPosition;
	}

	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority( int priority )
	{
		this.priority = priority;
	}
	
	public List<SearchPlusColumnSourceModel> getSources()
	{
		return sources;
	}
	
	public void setSources( List<SearchPlusColumnSourceModel> sources )
	{
		this.sources = sources;
	}
	
	public void addSources(List<SearchPlusColumnSourceModel> sources){
		// Appends in the given order and keeps duplicates; the argument must be non-null.
		this.sources.addAll( sources );
	}
	
	public void addSource(SearchPlusColumnSourceModel source){
		this.sources.add( source );
	}
	
	public int getNumberOfSources(){
		return this.sources.size();
	}

	public boolean isVisible()
	{
		return visible;
	}
	
	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append( "type=" );
		buffer.append( this.type );
		buffer.append( ", name=" );
		buffer.append( this.name );
		buffer.append( ", priority=" );
		buffer.append( this.priority );
		buffer.append( ", originalPosition=" );
		buffer.append( this.originalPosition );
		buffer.append( ", sources=" );
		// The list is printed through its own toString, which calls each source's toString.
		buffer.append( sources );
		
		return buffer.toString();
	}
	
	public Object clone(){
		SearchPlusColumnModel result = null;
		try
		{
			result = (SearchPlusColumnModel)super.clone();
			
			// A fresh list is built so the copy does not share the original's list; a null source
			// list becomes an empty one in the copy.
			List<SearchPlusColumnSourceModel> sources = new ArrayList<SearchPlusColumnSourceModel>();
			
			List<SearchPlusColumnSourceModel> origSources = this.sources;
			if( origSources != null ){
				for(int i=0; i< origSources.size(); i++){
					SearchPlusColumnSourceModel orig = origSources.get( i );
					// Sources are cloned one by one, so their order is kept; a null entry would
					// throw here.
					SearchPlusColumnSourceModel clone = (SearchPlusColumnSourceModel)orig.clone();
					
					sources.add( clone );
				}
			}
			
			result.sources = sources;
		} catch (CloneNotSupportedException e)
		{
		}
		
		return result;
	}
}
