/*
 * Adds one string field, headersRight, to AbstractModelConfiguration, with plain getter and
 * setter.
 */
package zalmerio.middleware.bl.commons.configuration;

public class TableModelConfiguration extends AbstractModelConfiguration
{
	String headersRight;

	public String getHeadersRight()
	{
		return headersRight;
	}

	public void setHeadersRight(String headersRight)
	{
		this.headersRight = headersRight;
	}

}
