package zalmerio.eye.persistancy.impls.mapdb;

import java.util.Map;

import org.mapdb.DB;
import org.mapdb.Serializer;

import zalmerio.eye.persistancy.LargeScaleMapInitRequest;
import zalmerio.eye.persistancy.map.LargeScaleMapDBMapInitRequest;
import zalmerio.eye.persistancy.map.XPLGLargeScaleMap;

/**
 * A map kept in memory until it passes the request's size limit, then moved into a MapDB hash map
 * in a file of its own (see MapDBManager). A request that names its file reopens that file at once.
 * The file actually used is written back to the request, so the map can be opened again from it.
 * 
 * @param <K> key part
 * @param <V> value part
 */
public class MapDBMapImpl<K, V> extends XPLGLargeScaleMap<K, V> {

	protected static final String DEFAULT_MAP_NAME = "map";

	/**
	 * Set by createLargeScaleMap, which the super constructor may already call: no initializer
	 * here, it would undo that.
	 */
	protected DB db;

	public MapDBMapImpl(LargeScaleMapInitRequest<K, V> initRequest) {
		super(initRequest instanceof LargeScaleMapDBMapInitRequest ? initRequest
				: new LargeScaleMapDBMapInitRequest<K, V>(initRequest));
		// A known file holds the entries of a map persisted before, so it is opened right away.
		if (!isInLargeScale() && getMapDBInitRequest().getFullFilePath() != null) {
			delegateMap = createLargeScaleMap();
			setInLargeScale(true);
		}
	}

	protected LargeScaleMapDBMapInitRequest<K, V> getMapDBInitRequest() {
		return (LargeScaleMapDBMapInitRequest<K, V>) initRequest;
	}

	@Override
	protected Map<K, V> createLargeScaleMap() {
		LargeScaleMapDBMapInitRequest<K, V> request = getMapDBInitRequest();
		CreateMapDBResponse response = MapDBManager.getInstance()
				.createDB(CreateMapDBRequest.builder().setMapInitRequest(request).build());
		db = response.getDb();
		// An already open file gives no new path; the request keeps the one it has.
		if (response.getActualFullFilePath() != null) {
			request.setFullFilePath(response.getActualFullFilePath());
		}
		String name = request.getName() != null ? request.getName() : DEFAULT_MAP_NAME;
		// The counter keeps size() from walking the whole map.
		return db.hashMap(name, getKeySerializer(), getValueSerializer()).counterEnable().createOrOpen();
	}

	/**
	 * The request's key serializer, else MapDB's general object serializer.
	 */
	public Serializer<K> getKeySerializer() {
		Serializer<K> serializer = getMapDBInitRequest().getKeySerializer();
		return serializer != null ? serializer : (Serializer<K>) Serializer.ELSA;
	}

	/**
	 * The request's value serializer, else MapDB's general object serializer.
	 */
	public Serializer<V> getValueSerializer() {
		Serializer<V> serializer = getMapDBInitRequest().getValueSerializer();
		return serializer != null ? serializer : (Serializer<V>) Serializer.ELSA;
	}

	/**
	 * Closes the MapDB file, if the map was moved to one.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (db != null) {
			MapDBManager.getInstance().dispose(db);
			db = null;
		}
	}
}
