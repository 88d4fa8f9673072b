/*
 * Holds one block's id, position, start and end times and state byte, and answers whether the
 * block's time span meets a query window. updateFromFileBlockInfo copies all five fields from
 * another instance, and clone gives a shallow copy. toString renders both times as formatted
 * dates.
 */
package zalmerio.eye.data.store.file;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class FileBlockInfo implements Serializable, Cloneable{

  private static final long serialVersionUID = 5658550645672362759L;
  
  private static final Logger log = Logger.getLogger(FileBlockInfo.class);
  
  long blockId;
	
	int position;
	
	long startTime;
	
	long endTime;
	
	byte state;
	
  /**
   * No-argument constructor leaving every field at zero, for subclasses and deserialization.
   */
  protected FileBlockInfo(){

	}
	
	public FileBlockInfo(long blockId, int position, long startTime, long endTime, byte state){
		this.blockId = blockId;
		this.position = position;
		this.startTime = startTime;
		this.endTime = endTime;
		this.state = state;
	}
	
	/**
	 * Overwrites all five fields with those of the given info; a null argument leaves this object
	 * unchanged.
	 */
	protected void updateFromFileBlockInfo(FileBlockInfo fileBlockInfo){

	  if (fileBlockInfo != null) {
	  	this.blockId = fileBlockInfo.blockId;
	  	this.position = fileBlockInfo.position;
	  	this.startTime = fileBlockInfo.startTime;
	  	this.endTime = fileBlockInfo.endTime;
	  	this.state =  fileBlockInfo.state;
	  }
	}
	
	public boolean isInTimeRange(long minTime, long maxTime){

		long startTime = getStartTime();
		long endTime = getEndTime();
		
	  // Overlap test where -1 turns off either bound; a block spanning 100 to 200 with minTime 150
	  // and maxTime -1 gives 200 >= 150, so true, while maxTime 50 fails 100 <= 50, so false.
	  return ((minTime == -1 || endTime >= minTime) && (maxTime == -1 || startTime <= maxTime));

	}

	/**
	 * On CloneNotSupportedException it logs the failure and returns null.
	 */
	public Object clone() {
	  FileBlockInfo result = null;
	  try {
	    result = (FileBlockInfo) super.clone();
	  } catch (CloneNotSupportedException e) {
	    log.error("Failed to clone file block info " + this, e);
	  }
	  return result;
	}
	
	public long getBlockId() {
		return blockId;
	}
	
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public byte getState() {
		return state;
	}
	
	public void setState(byte state) {
		this.state = state;
	}
	
	/**
	 * One formatter shared by every instance, giving month/day/year with 24-hour time.
	 */
	static transient SimpleDateFormat sdf = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss");

	/**
	 * The state byte is left out of the text.
	 */
	public String toString() {  
		return "blockId = " + this.blockId 
		+ ", position = " + this.position 
		+ ", start time = " + sdf.format(new Date(this.startTime))  
		+ ", end time = " + sdf.format(new Date(this.endTime));
	}

}
