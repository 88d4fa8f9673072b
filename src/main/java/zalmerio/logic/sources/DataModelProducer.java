package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.List;

/**
 * The push side of a {@link DataSource}: where a {@link ModelSampler} is asked for the next
 * DataObj, a producer hands each DataObj it gets from its source to the registered
 * {@link ModelListener}s as it arrives. A data source keeps its producers by id.
 */
public class DataModelProducer {

	protected String id;

	/**
	 * The id of the data source that the produced objects come from, passed to the listeners.
	 */
	protected String dataSourceId;

	protected List listeners = new ArrayList();

	public DataModelProducer() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * A listener added twice is called twice; null is ignored.
	 */
	public synchronized void addModelListener(ModelListener l) {
		if (l != null)
			listeners.add(l);
	}

	public synchronized void removeModelListener(ModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Hands obj to every listener, in the order they were added; a null obj is dropped.
	 */
	public void produce(DataObj obj) {
		if (obj == null)
			return;
		ModelListener[] arr;
		synchronized (this) {
			arr = (ModelListener[]) listeners.toArray(new ModelListener[listeners.size()]);
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i].dataObjArrived(obj, dataSourceId);
		}
	}
}
