/*
 * Merges metas into one chain: a null on either side returns the other meta, an existing multi
 * meta gets the new meta appended in place, and two plain metas are wrapped in a new multi meta.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

/**
 * Helper class for {@link ShredderReaderPersistency}
 */
public class ShredderReaderPersistencyHelper {

	public static ShredderReaderPersistencyMeta checkForMultiMeta(ShredderReaderPersistencyMeta prevMeta,
			ShredderReaderPersistencyMeta meta) {
		if (prevMeta == null) {
			return meta;
		}
		else if (meta == null) {
			return prevMeta;
		}
		
		ShredderReaderPersistencyMultiMeta multiMeta = null;
		// Given A then B, this yields Multi[A, B]; adding C then appends to that same object,
		// giving [A, B, C].
		if (prevMeta instanceof ShredderReaderPersistencyMultiMeta) {
			multiMeta = (ShredderReaderPersistencyMultiMeta)prevMeta;
		}
		else {
			multiMeta = new ShredderReaderPersistencyMultiMeta();
			multiMeta.addMeta(prevMeta);
		}
		multiMeta.addMeta(meta);
		
		return multiMeta;
	}
	
}
