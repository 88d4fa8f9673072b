/*
 * Holds one selected query term: a type, a key, a name, a separately editable display name, a
 * query function and a quoting flag. getDisplayName puts an operator word, chosen by the
 * function's integer type, in front of the display name. equals and hashCode both rest on type,
 * key and function type, so the name, display name and quoting flag play no part in identity.
 * clone swaps the copied function reference for the function's own clone, so the copy does not
 * share its function with the original.
 */
package zalmerio.eye.search.ui.model.plus;

public class SearchPlusSelectedQueryModel extends SearchPlusSelectedModel  implements Cloneable
{	
	protected String type;
	protected String key;
	protected String name;
	protected String nameToDisplay;
	
	protected SearchPlusQueryFunction function;
	
	/**
	 * Defaults to true; equals, hashCode and getDisplayName ignore it.
	 */
	protected boolean wrapWithQuotes = true;
	
	public SearchPlusSelectedQueryModel( String type, String key, SearchPlusQueryFunction function)
	{
		// With no separate name, the key is used as the name and so also as the initial display
		// name.
		this( type, key, key,  function);
	}
	
	public SearchPlusSelectedQueryModel( String type, String key, String name, SearchPlusQueryFunction function)
	{
		this.type = type;	
		this.key = key;
		this.name = name;
		// The display name starts equal to the name and can later differ through setNameToDisplay
		// without changing equality.
		this.nameToDisplay = name;
		this.function = function;
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getNameToDisplay()
	{
		return nameToDisplay;
	}

	public void setNameToDisplay( String nameToDisplay )
	{
		this.nameToDisplay = nameToDisplay;
	}

	public SearchPlusQueryFunction getFunction()
	{
		return function;
	}

	public void setFunction( SearchPlusQueryFunction function )
	{
		this.function = function;
	}	
	
	public boolean isWrapWithQuotes()
	{
		return wrapWithQuotes;
	}

	public void setWrapWithQuotes( boolean wrapWithQuotes )
	{
		this.wrapWithQuotes = wrapWithQuotes;
	}

	public String getDisplayName()
	{
		StringBuffer buffer = new StringBuffer();
		// The function must be non-null here. Types 1, 2, 3, 5 and 6 add a prefix, 4 adds none,
		// and any other type leaves the buffer empty, so the result is "". For example, type 3
		// with display name "Paris" gives "AND NOT Paris".
		int type = function.getType();
		if( type == 2 ){
			buffer.append("OR ");
			buffer.append( nameToDisplay );
		}else if( type == 1 ){
			buffer.append("AND ");
			buffer.append( nameToDisplay );
		}else if( type == 3 ){
			buffer.append("AND NOT ");
			buffer.append( nameToDisplay );
		}else if( type == 5 ){
			buffer.append("DRILL DOWN ");
			buffer.append( nameToDisplay );
		}else if( type == 6 ){
			buffer.append("ZOOM IN ");
			buffer.append( nameToDisplay );
		}else if( type == 4 ){
			// no operator prefix
			buffer.append( nameToDisplay );
		}
		
		return buffer.toString();
	}
	
	public boolean equals(Object o){
		if( this == o ){return true;}
		
		if( !( o instanceof SearchPlusSelectedQueryModel) ){return false;}
		
		SearchPlusSelectedQueryModel so = (SearchPlusSelectedQueryModel)o;
		
		String ot = so.getType();
		String ok = so.getKey();
		SearchPlusQueryFunction of = so.getFunction();
		
		// Name and display name are ignored, so two terms that differ only in label are equal.
		// This object's type, key and function, and the other object's function, must be non-null.
		return this.getType().equals( ot ) && this.getKey().equals( ok ) && this.getFunction().getType() == of.getType();
	}
	
	@Override
	public int hashCode(){
		String t = this.getType();
		String k = this.getKey();
		SearchPlusQueryFunction f = this.getFunction();
		// Uses the same three values as equals with the usual 31 multiplier and treats null as 0,
		// so equal objects get equal hashes.
		int h = ( t == null ) ? 0 : t.hashCode();
		h = 31 * h + ( ( k == null ) ? 0 : k.hashCode() );
		h = 31 * h + ( ( f == null ) ? 0 : f.getType() );
		return h;
	}
	
	@Override
	public Object clone() {		
		SearchPlusSelectedQueryModel result = null;
		try{
			result = (SearchPlusSelectedQueryModel)super.clone();
			
			// super.clone copies only the reference, so the function is cloned separately; a null
			// function stays null in the copy.
			if( this.function != null ){
		        result.function = (SearchPlusQueryFunction)this.function.clone();
			}
	        
		}catch(CloneNotSupportedException e) {
	       
		}
		
		return result;
	}
}
