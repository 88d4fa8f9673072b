/*
 * Test executer that prints the given object as JSON on standard output using Jackson and returns
 * true. A serialization failure is logged instead of thrown, and a null object prints nothing.
 */
package zalmerio.middleware.bl.test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class IncomingRestBEExecuter extends BEExecuter
{
	protected Object object;
	
	public IncomingRestBEExecuter(Object object)
	{
		this.object = object;
	}
	
	
	@Override
	protected Object executeProcess() throws Exception
	{
		if (object != null)
		{
			try
			{
				System.out.println( new ObjectMapper().writeValueAsString(object));
			
			}
			catch (Exception e)
			{
				log.error("Could not write object to console + " + object, e);
			}
		}
		
		return true;
	}

}
