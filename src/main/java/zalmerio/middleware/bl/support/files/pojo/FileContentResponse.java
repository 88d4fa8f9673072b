package zalmerio.middleware.bl.support.files.pojo;

/**
 * Answer of the file content endpoints: the text read from the file, or the error that stopped
 * the read or the save.
 */
public class FileContentResponse
{
	protected String text;
	protected String error;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
