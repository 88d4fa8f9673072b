/*
 * Abstract base for selected search items whose clone gives a shallow copy through Object.clone;
 * implementing Cloneable lets that call succeed.
 */
package zalmerio.eye.search.ui.model.plus;

public abstract class SearchPlusSelectedModel implements Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SearchPlusSelectedModel result = null;
		try
		{
			result = (SearchPlusSelectedModel) super.clone();
		} catch (CloneNotSupportedException e)
		{
			
		}
		
		return result;
	}
}
