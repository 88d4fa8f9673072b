/*
 * Form executer that adds no members to FormBEExecuter.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class SaveSearchFormBEExecuter extends FormBEExecuter {

}
