/*
 * Adapter metadata that holds one data source metadata object, set at construction and replaceable
 * through its setter. The class is serializable, so a non-null held object must be serializable
 * too.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.collection.meta.AdapterMetaData;

import java.io.Serializable;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmeRioCollectionMetaData extends AdapterMetaData implements Serializable{

	private static final long serialVersionUID = 17407990043862666L;
	protected DataSourceMetaData meta;

	public ZalmeRioCollectionMetaData(DataSourceMetaData meta) {
		this.meta = meta;
	}

	public DataSourceMetaData getMeta() {
		return meta;
	}

	public void setMeta(DataSourceMetaData meta) {
		this.meta = meta;
	}
}
