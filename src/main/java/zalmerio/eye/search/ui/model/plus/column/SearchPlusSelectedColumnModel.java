/*
 * Pairs a column model with a column source function to describe one selected result column.
 * getDisplayName builds the label from the function's name and the column's name. equals matches
 * on function id, column type and column name, ignoring case in the name. clone gives the copy its
 * own clones of the model and the function.
 */
package zalmerio.eye.search.ui.model.plus.column;

import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchPlusSelectedColumnModel extends SearchPlusSelectedModel  implements Cloneable
{	
	protected SearchPlusColumnModel model;
	protected SearchPlusColumnSourceFunction function;
	
	public SearchPlusSelectedColumnModel( SearchPlusColumnModel model, SearchPlusColumnSourceFunction function)
	{
		this.model = model;
		this.function = function;
	}

	public SearchPlusColumnModel getModel()
	{
		return model;
	}

	public void setModel( SearchPlusColumnModel model )
	{
		this.model = model;
	}

	public SearchPlusColumnSourceFunction getFunction()
	{
		return function;
	}

	public void setFunction( SearchPlusColumnSourceFunction function )
	{
		this.function = function;
	}	

	public String getDisplayName()
	{
		StringBuffer buffer = new StringBuffer();
		
		// Both the function and the model must be non-null. The function name, the literal
		// "[COLUMN_NAME]" and the column name are passed to ZalmerioUtil.replaceAll, and that
		// call's result becomes the label.
		String functionName = this.function.getName();
		
		String columnName = this.model.getName();
		functionName = ZalmerioUtil.replaceAll( functionName, "[COLUMN_NAME]", columnName );
		
		buffer.append( functionName );
		
		return buffer.toString();
	}
	
	public boolean equals(Object o){
		if( this == o ){return true;}
		
		if( !( o instanceof SearchPlusSelectedColumnModel) ){return false;}
		
		SearchPlusSelectedColumnModel so = (SearchPlusSelectedColumnModel)o;		
		SearchPlusColumnModel om = so.getModel();
		SearchPlusColumnSourceFunction of = so.getFunction();
		
		// Column names are lower-cased before comparing, so "Price" and "price" match, while
		// function ids and column types must match exactly. Both functions, both models and their
		// names must be non-null.
		return this.getFunction().getId().equals( of.getId() ) && this.getModel().getType().equals( om.getType() ) && this.getModel().getName().toLowerCase().equals( om.getName().toLowerCase() );
	}

	@Override
	public Object clone() {		
		SearchPlusSelectedColumnModel result = null;
		try{
			result = (SearchPlusSelectedColumnModel)super.clone();
			
			// Each part is cloned only when present; a null model or function stays null in the
			// copy.
			if( this.model != null ){
		        result.model = (SearchPlusColumnModel)this.model.clone();
			}
			
			if( this.function != null ){
		        result.function = (SearchPlusColumnSourceFunction)this.function.clone();
			}
	        
		}catch(CloneNotSupportedException e) {
	       
		}
		
		return result;
	}
}
