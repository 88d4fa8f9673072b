/*
 * Holds one DataSourceMetaData reference, reachable by subclasses and same-package code.
 */
package zalmerio.eye.data.store;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class PersistableMeta {
	protected DataSourceMetaData dsMetaData;
}
