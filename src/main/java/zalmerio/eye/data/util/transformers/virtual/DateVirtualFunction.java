package zalmerio.eye.data.util.transformers.virtual;

import java.util.Date;

/**
 * Sums the epoch milliseconds of every Date argument and returns the total as one Date, so two
 * Dates add their offsets rather than pick one.
 */
public class DateVirtualFunction extends VirtualFunction
{
	public static final String DATE_NAME = "Date";
	
    public Object doOperation(Object[] objects) 
    {
    	if (objects == null)
    	{
    		return "";
    	}    	
        long time = 0;
        Date d = null;
        for (int i=0; i<objects.length; i++) {
            if (objects[i] != null && (objects[i] instanceof Date)) {
                time += ((Date)objects[i]).getTime();
            }
        }
        // A zero sum means no Date argument was present (or the values cancelled out), so the
        // result is null; a null array gives "" instead.
        if (time == 0)
        {
        	return null;
        }
        return new Date(time);
    }

	/***
	 * Get the name of the function.
	 * 
	 * @return the name that should be displayed by the interface of this function. 
	 */
    public String getName()
    {
    	return DATE_NAME;
    }
}
