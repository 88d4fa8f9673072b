/*
 * Result holder for the collection data produced by the generator; the data is null until set.
 */
package zalmerio.eye.system.monitor.collection;

import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;

public class ZalmeRioSystemHealthDataGeneratorResponse {
	protected SystemHealthRepositoryCollectionData data = null;

	public SystemHealthRepositoryCollectionData getData() {
		return data;
	}

	public void setData(SystemHealthRepositoryCollectionData data) {
		this.data = data;
	}
}
