/*
 * Log-level data status with no fields or behavior of its own beyond its parent's.
 */
package zalmerio.eye.system.health.repository.collection.status;

public class SystemHealthRepositoryCollectionLogDataStatus extends SystemHealthRepositoryCollectionDataStatus {
	private static final long serialVersionUID = -7450638026141916927L;

}
