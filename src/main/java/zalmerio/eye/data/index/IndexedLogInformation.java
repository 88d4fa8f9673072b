/*
 * Plain holder for a data source size, an index data size and a map of daily index sizes.
 */
package zalmerio.eye.data.index;

import java.util.HashMap;

public class IndexedLogInformation {

    protected long dataSourceSize;
    protected long indexDataSize;
    HashMap dailyIndexSizes;
    
	public IndexedLogInformation() {
	}
}
