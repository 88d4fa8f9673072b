/*
 * Base type for saved-search result writers created by SavedSearchWriterFactory, with separate
 * entry points for first-time actions and for each write.
 */
package zalmerio.eye.search.savedsearch.core.write;

import zalmerio.eye.system.ZalmeRioSystemProcess;

public abstract class SavedSearchWriter implements ZalmeRioSystemProcess {

    public abstract SavedSearchWriteResponse performFirstTimeActions(SavedSearchWriteRequest savedSearchWriteRequest);

    public abstract SavedSearchWriteResponse write(SavedSearchWriteRequest savedSearchWriteRequest) throws Exception;

}
