package zalmerio.middleware.bl.commons.forms.pojo;

import java.io.Serializable;

/**
 * Has no state read by the server yet; it only holds the entries of FormHeaderAction's content,
 * and unknown JSON properties of a form file are ignored by the loaders.
 */
public class FormHeaderActionItem implements Serializable
{
	private static final long serialVersionUID = -1603775425106937014L;
}
