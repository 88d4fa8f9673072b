/*
 * Ticket check called with the request parameters; this implementation accepts every ticket.
 */
package zalmerio.ext.citigroup.security.thirdparty;

import java.util.HashMap;

public class CitiGroupTicketValidation {

	public boolean validateTicket(HashMap params) {
		return true;
	}

}
