package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.commons.forms.pojo.Form;

/**
 * The form of one pattern (field) type of the add-data pattern wizard, loaded from the pattern
 * field form files; a Form with all of its sections and fields.
 */
public class PatternForm extends Form {

  private static final long serialVersionUID = 1L;

}
