package zalmerio.eye.persistancy.map;

import org.mapdb.Serializer;

import zalmerio.eye.persistancy.LargeScaleMapInitRequest;

/**
 * Init request for a large scale map persisted with MapDB: the base map settings plus the map name,
 * where its file goes and the serializers of its keys and values. Unset paths, serializers and
 * flags stay null, so the MapDB defaults apply.
 * @param <K> The key type
 * @param <V> The value type
 */
public class LargeScaleMapDBMapInitRequest<K, V> extends LargeScaleMapInitRequest<K, V> {

	protected String name = null;
	protected String dirPath = null;
	protected String fileName = null;
	protected String fullFilePath = null;
	protected Serializer<K> keySerializer = null;
	protected Serializer<V> valueSerializer = null;
	protected Boolean useTempFile = null;
	protected Boolean readOnly = null;

	public LargeScaleMapDBMapInitRequest() {
		super();
	}

	/**
	 * Copy constructor; a plain base request only contributes the base fields.
	 */
	public LargeScaleMapDBMapInitRequest(LargeScaleMapInitRequest<K, V> other) {
		super(other);
		if (other instanceof LargeScaleMapDBMapInitRequest) {
			LargeScaleMapDBMapInitRequest<K, V> mapDBOther = (LargeScaleMapDBMapInitRequest<K, V>) other;
			setName(mapDBOther.getName());
			setDirPath(mapDBOther.getDirPath());
			setFileName(mapDBOther.getFileName());
			setFullFilePath(mapDBOther.getFullFilePath());
			setKeySerializer(mapDBOther.getKeySerializer());
			setValueSerializer(mapDBOther.getValueSerializer());
			setUseTempFile(mapDBOther.getUseTempFile());
			setReadOnly(mapDBOther.getReadOnly());
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFullFilePath() {
		return fullFilePath;
	}

	public void setFullFilePath(String fullFilePath) {
		this.fullFilePath = fullFilePath;
	}

	public Serializer<K> getKeySerializer() {
		return keySerializer;
	}

	public void setKeySerializer(Serializer<K> keySerializer) {
		this.keySerializer = keySerializer;
	}

	public Serializer<V> getValueSerializer() {
		return valueSerializer;
	}

	public void setValueSerializer(Serializer<V> valueSerializer) {
		this.valueSerializer = valueSerializer;
	}

	public Boolean getUseTempFile() {
		return useTempFile;
	}

	public void setUseTempFile(Boolean useTempFile) {
		this.useTempFile = useTempFile;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
}
