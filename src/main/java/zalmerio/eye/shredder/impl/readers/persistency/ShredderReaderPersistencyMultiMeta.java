/*
 * Groups several metas into one; its inherited path, pos and len stay at their defaults, and only
 * savedTime is kept, as the newest time among its children.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi meta see {@link ShredderReaderPersistencyMeta}
 */
public class ShredderReaderPersistencyMultiMeta extends ShredderReaderPersistencyMeta {

	private static final long serialVersionUID = 3929843060873440376L;
	
	/**
	 * Holds the metas in the order they were added, duplicates included.
	 */
	protected List<ShredderReaderPersistencyMeta> metasList = new ArrayList<ShredderReaderPersistencyMeta>();
	
	public ShredderReaderPersistencyMultiMeta() {
		
	}

	public List<ShredderReaderPersistencyMeta> getMetasList() {
		return metasList;
	}

	public void setMetasList(List<ShredderReaderPersistencyMeta> metasList) {
		this.metasList = metasList;
	}
	
	/**
	 * Ignores null. Because the inherited savedTime starts at -1, the first child with a positive
	 * time sets it, and later children raise it only if newer: times 100, 50, 300 give 100, 100,
	 * 300.
	 */
	public void addMeta(ShredderReaderPersistencyMeta meta) {
		if (meta == null) return;
		metasList.add(meta);
		if (meta.getSavedTime() > 0 && (getSavedTime() == 0 || meta.getSavedTime() > getSavedTime())) {
			setSavedTime(meta.getSavedTime());
		}
	}

	@Override
	public String toString() {
		return "ShredderReaderPersistencyMultiMeta{" +
				"metasList=" + metasList +
				'}';
	}
}
