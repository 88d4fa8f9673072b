/*
 * Specializes the block-based store file handler for system alert records, where each block covers
 * a single uid and its block info carries alert type, an email flag, a sent flag, a sent timestamp
 * and an alerts policy id. createBlockInfo copies those fields from the persistent data info into
 * a new block info, and updateBlockHeaderFromBlockInfo copies them back onto the block header. The
 * public updateSystemAlertSent opens the store file read-write, seeks to the request's read
 * position and hands the open file to the protected overload. That overload reads one block info
 * at that spot and, when its block id matches, rewrites the sent flag and timestamp in place.
 */
package zalmerio.eye.system.alerts.data;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.BlockInfo;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;

public class ZalmeRioSystemAlertFileHandler extends ZalmerioFileHandler {

	@Override
	protected long getEndUid(long maxUid, long startUid, int dataCount) {
		// The end uid ignores maxUid and dataCount, so a block always spans one uid: a startUid of
		// 40 gives 41.
		return startUid + 1;
	}
	
	@Override
	protected BlockInfo createBlockInfo(long blockId, int headerLength, int dataLength,
			long startUid, int dataCount, BlockHeader blockHeader, PersistentDataInfo dataInfo) {

		// Block length is header plus data, so a 30-byte header and 120 bytes of data give 150.
		SystemAlertBlockInfo blockInfo = new SystemAlertBlockInfo(blockId,headerLength+dataLength,
				headerLength,1, 1, blockHeader.getState());
		
		// The cast requires dataInfo to be a SystemAlertPersistentDataInfo; any other type throws
		// ClassCastException here.
		SystemAlertPersistentDataInfo systemAlertPersistentDataInfo = (SystemAlertPersistentDataInfo)dataInfo;	
		blockInfo.setType(systemAlertPersistentDataInfo.getType());
		// The boolean email flag is stored as a byte, 1 for true and 0 for false.
		blockInfo.setNeedToSend(systemAlertPersistentDataInfo.isSendEmail() ? (byte)1 : (byte)0);
		blockInfo.setSent(systemAlertPersistentDataInfo.getSent());
		blockInfo.setSentTimestamp(systemAlertPersistentDataInfo.getSentTimestamp());
		blockInfo.setAlertsPolicyIdInt(systemAlertPersistentDataInfo.getAlertsPolicyIdInt());

		return blockInfo;
	}
	
	@Override
	protected FilePersistable getFilePersistable(FileHandlerRequest request){		
		FilePersistencyFactory persistentDataFileFactory = request.getPersistentDataFileFactory();
		// A factory on the request wins; the handler's own factory is used only when the request
		// carries none.
		if (persistentDataFileFactory == null)
			persistentDataFileFactory = factory;
		
		return (FilePersistable)persistentDataFileFactory.getPersistable();
	}
	
	@Override
	protected void updateBlockHeaderFromBlockInfo(BlockHeader blockHeader, BlockInfo blockInfo){
		SystemAlertBlockHeader systemAlertBlockHeader = (SystemAlertBlockHeader)blockHeader;
		SystemAlertBlockInfo systemAlertBlockInfo = (SystemAlertBlockInfo)blockInfo;
		systemAlertBlockHeader.setType(systemAlertBlockInfo.getType());
		// Only a stored value of exactly 1 maps to true; any other byte value reads as not sent.
		systemAlertBlockHeader.setSent(systemAlertBlockInfo.getSent() == 1); 
		systemAlertBlockHeader.setSentTimestamp(systemAlertBlockInfo.getSentTimestamp());
		systemAlertBlockHeader.setAlertsPolicyIdInt(systemAlertBlockInfo.getAlertsPolicyIdInt());
	}	
	
	/**
	 * Returns how many blocks were rewritten, 0 or 1; any failure is logged and yields 0 rather
	 * than being thrown.
	 */
	public int updateSystemAlertSent(SystemAlertFileHandlerRequest fileHandlerRequest){
		int numOfAlertsUpdated = 0;
		RandomAccessFile inFile = null;
		File inputFile = null;
		String directory = fileHandlerRequest.getDirectory();
		if (directory == null)
			directory = this.directory;
		StoreFileInfo storeFileInfo = fileHandlerRequest.getStoreFileInfo();
		byte storeFileInfoVersion = storeFileInfo.getVersion();
		String fileName = storeFileInfo.getFileName();
		long startPosition = fileHandlerRequest.getReadPosition();
		FilePersistencyFactory persistentDataFileFactory = fileHandlerRequest.getPersistentDataFileFactory();
		
		inputFile = new File(directory,fileName);
		try {

			// Mode "rw" creates a missing file empty, and its length of 0 then skips the update
			// for any non-negative start position.
			inFile = new RandomAccessFile(inputFile, "rw");

		    String path = inputFile.getParentFile().getAbsolutePath();
		    int blocksDeleted = 0;
		    
		    // A position at or past the end of the file does nothing, while a position of 0 or
		    // less reads from the start of the file.
		    if (startPosition < inFile.length()){
		    	if ( startPosition > 0){
		    		inFile.seek(startPosition);		    		
		    	}
		    	long blockId = fileHandlerRequest.getBlockId();
		    	long sentTimestamp = fileHandlerRequest.getSentTimestamp();
		    	// A value of -1 in either field means there is no target, so nothing is read or
		    	// written.
		    	if (blockId != -1 && sentTimestamp != -1){
		    		int tmp = updateSystemAlertSent(blockId, sentTimestamp, 
		    				storeFileInfoVersion, path, fileName, inFile, persistentDataFileFactory);
		    		numOfAlertsUpdated += tmp;
	    		}	    			
		    	
		    }
		    if (print)
		    	System.out.println("Total blocks read = " + blocksDeleted);
			
		} catch (Exception e) {
			log.error("Failed to delete block from data store file " + inputFile,e);
			
		} finally{

			if(inFile != null){
				try {
					inFile.close();					
				} catch (IOException e) {
					
					log.error("Failed to close data store input stream " + inputFile,e);
				}
			}
		}
		
		return numOfAlertsUpdated;
	}
	
	/**
	 * Expects the file pointer at the start of a block info; the channel shares that position with
	 * the RandomAccessFile, so the caller's seek decides which block is read.
	 */
	protected int updateSystemAlertSent(long blockId, long sentTimestamp, byte blockInfoVersion, String path, String fileName,
		RandomAccessFile in, FilePersistencyFactory persistentDataFileFactory)throws Exception{
		
		ObjectInputStream inBytes = null;
		FileChannel channel = in.getChannel();
		int numOfAlertsUpdated = 0;
		
		try{
			
			// The block start is saved before the read advances the channel, because the sent
			// offset is relative to it.
			long pos = channel.position();
			ByteBuffer buffer = ByteBuffer.allocate(SystemAlertBlockInfo.getSystemAlertBlockInfoLength(blockInfoVersion));
		    // Near the end of the file fewer bytes may arrive; flip limits the buffer to what was
		    // actually read.
		    channel.read(buffer);
			buffer.flip();
			if (print)
				System.out.println("buffer length = " + buffer.position() + " , " + channel.size() + " , pos " + pos + " , curr position " + channel.position());
			
			SystemAlertBlockInfo blockInfo = new SystemAlertBlockInfo();
			blockInfo.readFromBuffer(buffer);

			if (blockInfo.getBlockId() == blockId){			
				
				// overwrite the sent flag (1 byte) and the sent timestamp (8 bytes) in place
				int offset = blockInfo.getSentOffset();
				// An offset of -1 means this block info gives no place for the sent fields, so
				// nothing is written.
				if (offset != -1){
					channel.position(pos + offset);
					// Nine bytes: one flag byte followed by the 8-byte timestamp, in ByteBuffer's
					// default big-endian order.
					buffer = ByteBuffer.allocate(9);
					buffer.put((byte)1);
					buffer.putLong(sentTimestamp);
					buffer.flip();
					channel.write(buffer);		
					numOfAlertsUpdated++;
				}
			}
			
		} catch (Exception e) {
			// Errors are logged with the current channel position and leave the count at 0.
			log.error("Failed to update system alert sent " + blockId +  " from path " + path  + File.separator + fileName + " at position " + channel.position(),e);
			
		}finally{
			
			if(inBytes != null){
				try {
					inBytes.close();					
				} catch (IOException e) {
				}
			}
		}
		
		return numOfAlertsUpdated;
	}

	@Override
	public byte getCurrentBlockInfoVersion() {
		// Version 1 is the block info version this handler writes.
		return 1;
	}

	@Override
	public int getCurrentBlockInfoLength() {
		return SystemAlertBlockInfo.SYSTEM_ALERT_BLOCK_INFO_LENGTH_CURRENT_VERSION;
	}
	

}
