package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable metadata describing one packet writer's output: its key, source and target
 * locations, time, security status and adapter metadata.
 */
public class PacketWriterMetaData implements Serializable {

		private static final long serialVersionUID = 7654416563589319562L;

		/**
		 * Shared instance with all fields at their defaults; callers that mutate it change it for
		 * every user, since the same object is always returned.
		 */
		public static final transient PacketWriterMetaData EMPTY_PACKET_META =
				new PacketWriterMetaData();
		
		protected String writerKey;
		
		protected LocationInfo source;
		protected LocationInfo target;
		
		protected long time;

		protected int securityStatus = 0;

		protected AdapterMetaData packetSourceMetaData = null;

		/**
		 * The transient fields below are not written when this object is serialized, so after
		 * deserialization checkSum, checksumLocationInfo, status, previousMetaData and
		 * writersMetaData are null.
		 */
		protected  transient String checkSum;
		protected transient FileLocationInfo checksumLocationInfo;

		protected  transient PacketWriterStatus status;
		protected transient PacketWriterMetaData previousMetaData;
		/**
		 * Raw map keyed by file name; created lazily by addWriterMetaData and null until then.
		 */
		protected transient HashMap writersMetaData;

		/**
		 * Stores metadata under the old file name, creating the map on first use; a repeated name
		 * replaces the earlier entry.
		 */
		protected void addWriterMetaData(String oldFileName, 
				PacketWriterMetaData md) {
			if (writersMetaData == null)
				writersMetaData = new HashMap();
			writersMetaData.put(oldFileName, md);
		}
		
		/**
		 * Null-safe: false both when the map was never created and when it is empty.
		 */
		public boolean hasWritersMetaData() {
			return writersMetaData != null && writersMetaData.size() > 0;
		}

		public String getWriterKey() {
			return writerKey;
		}
		public void setWriterKey(String writerKey) {
			this.writerKey = writerKey;
		}
		/**
		 * @return the source
		 */
		public LocationInfo getSource() {
			return source;
		}
		/**
		 * @param source the source to set
		 */
		public void setSource(LocationInfo source) {
			this.source = source;
		}
		/**
		 * @return the target
		 */
		public LocationInfo getTarget() {
			return target;
		}
		/**
		 * @param target the target to set
		 */
		public void setTarget(LocationInfo target) {
			this.target = target;
		}
		/**
		 * @return the time
		 */
		public long getTime() {
			return time;
		}
		/**
		 * @param time the time to set
		 */
		public void setTime(long time) {
			this.time = time;
		}
		/**
		 * @return the checkSum
		 */
		public String getCheckSum() {
			return checkSum;
		}
		/**
		 * @param checkSum the checkSum to set
		 */
		public void setCheckSum(String checkSum) {
			this.checkSum = checkSum;
		}
		/**
		 * @return the status
		 */
		public PacketWriterStatus getStatus() {
			return status;
		}
		/**
		 * @param status the status to set
		 */
		public void setStatus(PacketWriterStatus status) {
			this.status = status;
		}
		/**
		 * @return the checksumLocationInfo
		 */
		public FileLocationInfo getChecksumLocationInfo() {
			return checksumLocationInfo;
		}
		/**
		 * @param checksumLocationInfo the checksumLocationInfo to set
		 */
		public void setChecksumLocationInfo(FileLocationInfo checksumLocationInfo) {
			this.checksumLocationInfo = checksumLocationInfo;
		}
		/**
		 * @return the previousMetaData
		 */
		public PacketWriterMetaData getPreviousMetaData() {
			return previousMetaData;
		}
		/**
		 * @param previousMetaData the previousMetaData to set
		 */
		public void setPreviousMetaData(PacketWriterMetaData previousMetaData) {
			this.previousMetaData = previousMetaData;
		}
		/**
		 * @return the securityStatus
		 */
		public int getSecurityStatus() {
			return securityStatus;
		}
		/**
		 * @param securityStatus the securityStatus to set
		 */
		public void setSecurityStatus(int securityStatus) {
			this.securityStatus = securityStatus;
		}
		/**
		 * @return the packetSourceMetaData
		 */
		public AdapterMetaData getPacketSourceMetaData() {
			return packetSourceMetaData;
		}
		/**
		 * @param packetSourceMetaData the packetSourceMetaData to set
		 */
		public void setPacketSourceMetaData(AdapterMetaData packetSourceMetaData) {
			this.packetSourceMetaData = packetSourceMetaData;
		}
		/**
		 * @return the writersMetaData
		 */
		public HashMap getWritersMetaData() {
			return writersMetaData;
		}
		/**
		 * @param writersMetaData the writersMetaData to set
		 */
		public void setWritersMetaData(HashMap writersMetaData) {
			this.writersMetaData = writersMetaData;
		}
		
		
	}
