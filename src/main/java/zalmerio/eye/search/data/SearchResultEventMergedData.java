/*
 * Serializable holder whose data events return for mergeData or extraData.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public interface SearchResultEventMergedData extends Serializable
{
    Object getData();
}
