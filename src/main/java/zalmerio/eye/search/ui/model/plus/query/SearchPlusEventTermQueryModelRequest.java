/*
 * Query request that adds a quoting flag, true by default, to what SearchPlusQueryModelRequest
 * holds.
 */
package zalmerio.eye.search.ui.model.plus.query;

public class SearchPlusEventTermQueryModelRequest extends SearchPlusQueryModelRequest
{
	protected boolean wrapWithQuotes = true;

	public boolean isWrapWithQuotes()
	{
		return wrapWithQuotes;
	}

	public void setWrapWithQuotes( boolean wrapWithQuotes )
	{
		this.wrapWithQuotes = wrapWithQuotes;
	}
}
