/*
 * A parser whose parse method adds no converters, so its head and tail stay null.
 */
package zalmerio.eye.admin.parsers;

public class SimpleZalmerioParser extends ZalmerioParser{

	@Override
	public void parse() throws ZalmerioParserException {
		
	}	
}
