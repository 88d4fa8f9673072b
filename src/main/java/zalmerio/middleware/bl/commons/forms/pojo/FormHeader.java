package zalmerio.middleware.bl.commons.forms.pojo;

import java.io.Serializable;

/**
 * Header of a form: the label shown above it (also the form's name when it has no display name)
 * and the actions offered in the header.
 */
public class FormHeader implements Serializable
{
	private static final long serialVersionUID = -7013864485227531904L;

	private String label;
	private FormHeaderAction[] actions;

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public FormHeaderAction[] getActions()
	{
		return actions;
	}

	public void setActions(FormHeaderAction[] actions)
	{
		this.actions = actions;
	}
}
