/*
 * Formats the query's data through the inherited three-argument format, registered under type
 * default with display name Value.
 */
package zalmerio.eye.data.util.functions.formats;

public class DefaultZalmeRioFunctionFormat extends ZalmeRioFunctionFormat {

	public DefaultZalmeRioFunctionFormat()
	{
		setType("default");
		setName("Value");
	}
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result) {
		
		format(query,result,query.getData());
	}

}
