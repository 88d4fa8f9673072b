/*
 * Abstract base for gadget executers that adds no members of its own to BEExecuter.
 */
package zalmerio.middleware.bl.applications.gadgets.common.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class GadgetBEExecuter extends BEExecuter
{

}
