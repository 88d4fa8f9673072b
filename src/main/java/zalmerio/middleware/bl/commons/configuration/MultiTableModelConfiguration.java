/*
 * Model configuration carrying two extra header arrays, left and right, alongside the headers that
 * ModelConfiguration itself returns, exposed through plain accessors.
 */
package zalmerio.middleware.bl.commons.configuration;

public class MultiTableModelConfiguration extends ModelConfiguration
{
	Header[] leftHeaders;
	Header[] rightHeaders;

	public Header[] getLeftHeaders()
	{
		return leftHeaders;
	}

	public void setLeftHeaders(Header[] leftHeaders)
	{
		this.leftHeaders = leftHeaders;
	}

	public Header[] getRightHeaders()
	{
		return rightHeaders;
	}

	public void setRightHeaders(Header[] rightHeaders)
	{
		this.rightHeaders = rightHeaders;
	}

}
