/*
 * Gives the inherited multiple-id input an account-specific type without adding members.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import zalmerio.middleware.bl.commons.MultipleIdsInput;

public class MultipleAccountIdsDetails extends MultipleIdsInput {
  
}
