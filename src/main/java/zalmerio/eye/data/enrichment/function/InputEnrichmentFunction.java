/*
 * Base type for input filters. init receives options and does nothing here; subclasses decide
 * acceptance in isInputValid.
 */
package zalmerio.eye.data.enrichment.function;

import org.apache.log4j.Logger;

public abstract class InputEnrichmentFunction {
	protected Logger log = Logger.getLogger(this.getClass());

	public void init(String[] options) throws Exception {

	}

	public abstract boolean isInputValid(Object data);

}
