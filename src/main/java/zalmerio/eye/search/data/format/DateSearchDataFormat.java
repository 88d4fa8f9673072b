/*
 * Turns event values into display date strings and parses display strings back into dates. init
 * reads up to three arguments: the output pattern, an input pattern for string values, and whether
 * the formatted date should also set the event time.
 */
package zalmerio.eye.search.data.format;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.DateUtil;

public class DateSearchDataFormat extends SearchDataFormat 
{		
	private static final long serialVersionUID = 3841432822619195607L;

	/**
	 * Holds the pattern from DateUtil.dateFormat until init sees a first argument; parse reads
	 * text in this same pattern.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.dateFormat);
	protected SimpleDateFormat inputDateFormat = null;
	
	protected boolean updateEventTime = false;
	
	public DateSearchDataFormat()
	{
		super();
	}
	
	public DateSearchDataFormat(String format)
	{
		super(format);
	}
	
	@Override
	public void init() throws Exception 
	{		
		parseArgs();
		if ( getArgsCount() > 0 ) 
		{
			dateFormat = new SimpleDateFormat( getArgAt(0) );
		}
		if ( getArgsCount() > 1 ) 
		{
			inputDateFormat = new SimpleDateFormat( getArgAt(1) );
		}
		if ( getArgsCount() > 2 )
		{
			updateEventTime = Boolean.parseBoolean(getArgAt(2));
		}
	}
	
	@Override
	public Object format(Object data, SearchDataModelEvent event) 
	{
		Date d = null;
		Object result = data;
		if ( data instanceof Number )
		{
			// Numbers are read as epoch milliseconds.
			d = new Date ( ((Number)data).longValue() );
			result = dateFormat.format(d);
	    }
	    else if ( data instanceof Date )
	    {
	    	d = (Date) data;
	    	result = dateFormat.format ( d );						    	
	    }
		else if ( data instanceof String )
		{
			try 
			{
				// Any parse failure, including when no input pattern was given, leaves the
				// original string as the result and d null.
				d = inputDateFormat.parse ( data.toString().trim() );
				if ( d != null )
				{
					result = dateFormat.format ( d );
				}
			} 
			catch (Exception e) 
			{					
			}
		}
		// The event time moves only when the value became a Date and the third argument parsed as
		// true.
		if ( d != null && updateEventTime )
		{
			event.setTime ( d.getTime() );
		}
		return result;
	}

	@Override
	public Object parse(Object data) 
	{
		if ( data instanceof String )
		{
			try 
			{
				// Text that fails the output pattern, and any non-String, is returned as given.
				Date d = dateFormat.parse( data.toString().trim() );
				return d;
			} 
			catch (Exception e) 
			{
				return data;
			}
		}
		else
		{
			return data;
		}
	}

}
