package zalmerio.middleware.bl.commons.forms.pojo;

import java.io.Serializable;

/**
 * Has no state read by the server yet; it only holds the formConfig slot of Form, and unknown
 * JSON properties of a form file are ignored by the loaders.
 */
public class FormConfiguration implements Serializable
{
    private static final long serialVersionUID = 4486137215870981253L;
}
