/*
 * Holds one header action: a type string, a verify flag and an array of content items.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

public class FormHeaderAction
{
	private String type; 
	/**
	 * Starts true, so it only becomes false through the setter or deserialization.
	 */
	private boolean verify = true;
	private FormHeaderActionItem[] content;
	
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public FormHeaderActionItem[] getContent()
	{
		return content;
	}
	public void setContent(FormHeaderActionItem[] content)
	{
		this.content = content;
	}
	public boolean isVerify()
	{
		return verify;
	}
	public void setVerify(boolean verify)
	{
		this.verify = verify;
	}
	
}
