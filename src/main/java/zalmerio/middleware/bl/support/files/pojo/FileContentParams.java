package zalmerio.middleware.bl.support.files.pojo;

/**
 * Request body of the file content endpoints: the path of the file and, for a save, its new text.
 */
public class FileContentParams
{
	protected String path;
	protected String text;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
