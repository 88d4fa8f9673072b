package com.zalmerio.logcollection.data.writers;

import java.util.HashMap;

/**
 * Holds the PacketWriters metadatas, optionally together
 * with a checksum for each writer.
 */
public class PacketWriterMetaDatasWrapper {

	/**
	 * Raw map of writer metadata; null until set.
	 */
	protected HashMap packetWritersMetaData;
	
	/**
	 * False by default, so checksums are only kept when this is switched on.
	 */
	protected boolean saveChecksum = false;

}
