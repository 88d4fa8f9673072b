/*
 * Abstract base for writers that take data packets and write them to a location; subclasses supply
 * writing, init, commit and close. It holds id, name, state, target id and checksum settings, and
 * reads and writes them as a PacketWriter XML element. The checksum settings come from the XML
 * unless a LogCollectionPolicy is set first, in which case the policy's algorithm and default
 * checksum location are used. updateWritersMetaData stores the checksum location in the WriterInfo
 * and, when a MessageDigest exists, puts its hex value into this writer's metadata entry found by
 * getWriterKey.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.common.StatusInfo;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class PacketWriter implements Cloneable{
	
	public static final String PACKET_WRITER_TAG = "PacketWriter";	
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String CHECKSUM_ALGORITHM_ATT = "checkSum";
	public static final String CHECKSUM_FILE_LOCATION_INFO_TAG = "ChecksumFileLocationInfo";
	public static final String STATE_ATT = "state";
	public static final String TARGET_ID_ATT = "targetId";
	
	public static final String MD5_CHECK_SUM = "MD5";
	public static final String SHA1_CHECK_SUM = "SHA1";
	public static final String SHA_256_CHECK_SUM = "SHA-256";
	
	public static final String CHECK_SUM_ERROR_STRING = "CSError";
	
	protected static final Logger log = Logger.getLogger(PacketWriter.class);
	
	protected String id;
	protected String name;
	protected StatusInfo statusInfo;
	protected String checkSumAlgorithm = null;
	protected FileLocationInfo checksumLocationInfo = null;
	protected MessageDigest messageDigest;
	protected boolean writePacketDataToMessageDigest = true;
	/**
	 * isActive checks for 1, which is also the default when the XML has no state attribute.
	 */
	protected int state = 1;
	protected String targetId = null;
	/**
	 * Set by cancel() and never cleared in this class.
	 */
	protected boolean cancel = false;
	protected boolean closed = false;
	/**
	 * Read once for each instance at construction, default false.
	 */
	protected boolean updateChecksumOfOpenFile = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("filePacketWriter.updateChecksumOfOpenFile", false);
	protected boolean writeChecksumUponCompletion = false;
	/**
	 * getConfiguration never writes it; when set, isExternal is true and the policy's checksum
	 * settings replace the XML ones.
	 */
	protected LogCollectionPolicy logCollectionPolicy = null; //non persistent field
	public abstract PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception;		
	public abstract void close();	
	public abstract String getType();	
	public abstract PacketWriterMetaData update(WriterInfo info) throws Exception;	
	public abstract LocationInfoWrapper getLocationInfoWrapper();
	public abstract PacketWriterStatus init(WriterInfo info);
	public abstract String getWriterInfoKey();
	public abstract void initFromInfoKey(String key);
	public abstract String getWriterKey();
	/**
	 * Subclasses should override to return a real location!
	 */
	public abstract LocationInfo getLocationInfo();
	public abstract boolean commit() throws Exception;
	
	public void setConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setState(XMLUtil.getAttribute(elem, STATE_ATT, 1));			
		setTargetId(XMLUtil.getAttribute(elem, TARGET_ID_ATT, null));
		
		// The policy must be set before this call for its checksum settings to win over the XML.
		if(logCollectionPolicy == null){
			setCheckSumAlgorithm(XMLUtil.getAttribute(elem, CHECKSUM_ALGORITHM_ATT, null));
			Element e = XMLUtil.getFirstElementByTagName(elem, CHECKSUM_FILE_LOCATION_INFO_TAG);
			if(e != null){
				Element locationInfoElem = XMLUtil.getFirstElementByTagName(e, "LocationInfo");
				if(locationInfoElem != null){
					// A location info that is not a FileLocationInfo is configured but then not
					// kept.
					LocationInfo info = (LocationInfo)Configurator.createInstance(locationInfoElem);
					if(info != null){					
						info.setConfiguration(locationInfoElem);
					}
					if(info instanceof FileLocationInfo){
						setChecksumLocationInfo((FileLocationInfo)info);
					}
				}
			}
		}else{
			setCheckSumAlgorithm(logCollectionPolicy.getCheckSumAlgorithm());
			setChecksumLocationInfo(logCollectionPolicy.getDefaultChecksumLocationInfo());
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PACKET_WRITER_TAG);
		
		if(id != null){
			elem.setAttribute(ID_ATT, id);
		}
		
		if(name != null){
			elem.setAttribute(NAME_ATT, name);
		}
		
		// Records the runtime subclass name, not PacketWriter.
		elem.setAttribute("classKey", getClass().getName());
		
		// The checksum location is written only when an algorithm is set, and only if it yields an
		// element.
		if(checkSumAlgorithm != null){
			elem.setAttribute(CHECKSUM_ALGORITHM_ATT, checkSumAlgorithm);
			
			LocationInfo info = getChecksumLocationInfo();
			if(info != null){
				Element checksumLocationInfoElem = doc.createElement(CHECKSUM_FILE_LOCATION_INFO_TAG); 
				Element locationInfoElem = info.getConfiguration(doc);
				if(locationInfoElem != null){
					checksumLocationInfoElem.appendChild(locationInfoElem);
					elem.appendChild(checksumLocationInfoElem);
				}
			}
		}

		elem.setAttribute(STATE_ATT, String.valueOf(state));
		
		if(targetId != null){
			elem.setAttribute(TARGET_ID_ATT, targetId);
		}
		
		return elem;
	}
	
	public PacketWriterStatus updateWritersMetaData(WriterInfo info){
		if(info == null){
			// A null info gets a status from the one-argument constructor, unlike the status 1
			// returned below.
			return new PacketWriterStatus(getWriterKey());
		}
		
		HashMap writersMetaData = info.getWritersMetaData();
		if(writersMetaData != null){
			MessageDigest messageDigest = getMessageDigest();
			int infoState = info.getState();
			
			FileLocationInfo csli = getChecksumLocationInfo();
			// Falls back to the policy's default location when the writer has none of its own.
			if(csli == null && logCollectionPolicy != null){
				csli = logCollectionPolicy.getDefaultChecksumLocationInfo();
			}
			
			if(csli != null){
				info.setMetaDataLocationInfo(csli);
			}
			
			// The checksum is written only when the info's state is not 1 and a digest exists.
			if(messageDigest != null && infoState != 1){//should allow update if closed, since the meta data is updated upon
				//completion only
				if(isWriteChecksumUponCompletion()){
					// No-op in this class; subclasses may override it to digest data not hashed as
					// it was written.
					digest();//take whatever has been done
				}
				PacketWriterMetaData md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
				if(md != null){
					// Finishing the digest resets the MessageDigest, so a second call hashes only
					// data added after the first.
					String checkSum = getChecksum();
					md.setCheckSum(checkSum);
				}	
			}
		}
		
		return new PacketWriterStatus(getWriterKey(), 1);
	}
	
	/**
	 * Calculate digest on files that were not checksumed in real time
	 */
	protected void digest(){		
	}
	
	protected String getChecksum(){
		MessageDigest messageDigest = getMessageDigest();
		if(messageDigest != null){
			byte[] checkSumBytes = messageDigest.digest();
			// Signum 1 makes the bytes read as positive; toString(16) drops leading zeros, so
			// bytes 0x00 0x1f give "1f".
			BigInteger bigInt = new BigInteger(1, checkSumBytes);
			return bigInt.toString(16);
		}else{
			return null;
		}
	}
	
	/**
	 * Returns this writer's entry from the info's metadata map, keyed by getWriterKey, or null.
	 */
	protected PacketWriterMetaData getWriterMetaData(WriterInfo info){
		if(info == null){
			return null;
		}
		
		PacketWriterMetaData md = null;
		
		HashMap writersMetaData = info.getWritersMetaData();
		if(writersMetaData != null){
			md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
		}
		
		return md;
	}
	
	public void updateFromMetaData(PacketWriterMetaData metaData){
		//no op as default
	}
	
	@Override
	public Object clone() {
		PacketWriter pw = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares the digest, locations and
			// policy with the original; null is returned only if cloning throws.
			pw = (PacketWriter) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone packet writer " + (id != null ? id : ""), e);
		}
		return pw;
	}
	
	public boolean hasCheckSumAlgorithm(){
		// An empty string counts as no algorithm.
		return checkSumAlgorithm != null && checkSumAlgorithm.length() > 0;
	}
	
	public boolean isActive(){
		return getState()  == 1;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public StatusInfo getStatusInfo() {
		return statusInfo;
	}
	public void setStatusInfo(StatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}
	public String getCheckSumAlgorithm() {
		return checkSumAlgorithm;
	}
	public void setCheckSumAlgorithm(String checkSumAlgorithm) {
		this.checkSumAlgorithm = checkSumAlgorithm;
	}	
	public MessageDigest getMessageDigest() {
		return messageDigest;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}	
	public boolean isCancel() {
		return cancel;
	}
	/**
	 * One-way: nothing in this class resets the flag.
	 */
	public void cancel(){
		cancel = true;
	}
	public FileLocationInfo getChecksumLocationInfo() {
		return checksumLocationInfo;
	}
	public void setChecksumLocationInfo(FileLocationInfo checksumLocationInfo) {
		this.checksumLocationInfo = checksumLocationInfo;
	}
	public boolean isWritePacketDataToMessageDigest() {
		return writePacketDataToMessageDigest;
	}
	public void setWritePacketDataToMessageDigest(boolean writePacketDataToMessageDigest) {
		this.writePacketDataToMessageDigest = writePacketDataToMessageDigest;
	}
	public boolean isUpdateChecksumOfOpenFile() {
		return updateChecksumOfOpenFile;
	}
	public void setUpdateChecksumOfOpenFile(boolean updateChecksumOfOpenFile) {
		this.updateChecksumOfOpenFile = updateChecksumOfOpenFile;
	}
	public boolean isExternal(){
		return logCollectionPolicy != null;
	}
	public boolean isWriteChecksumUponCompletion() {
		return writeChecksumUponCompletion;
	}
	public void setWriteChecksumUponCompletion(boolean writeChecksumUponCompletion) {
		this.writeChecksumUponCompletion = writeChecksumUponCompletion;
	}
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
		// Passes the policy on to the current checksum location; a location set later through
		// setChecksumLocationInfo does not get it here.
		if(checksumLocationInfo != null){
			checksumLocationInfo.setLogCollectionPolicy(logCollectionPolicy);
		}
	}	
}
