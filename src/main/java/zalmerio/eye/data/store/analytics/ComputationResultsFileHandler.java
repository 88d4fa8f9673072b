/*
 * Reads and indexes computation-results blocks, where each block's data holds the truncated
 * results followed by the full results. When a block is written, createBlockInfo records the
 * length of each part. When one is read, getDataBytesToRead either loads both parts or loads the
 * requested part and moves the read position past the other, so the next block starts in the right
 * place. createGZipBytesArrayPersistency wraps a two-part result for callers that keep the raw
 * bytes.
 */
package zalmerio.eye.data.store.analytics;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.BlockInfo;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.GZipBytesArrayPersistency;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;

public class ComputationResultsFileHandler extends ZalmerioFileHandler {
	public static final int COMPUTATION_VERSION_1 = 1;
	public static final int COMPUTATION_CURRENT_VERSION = COMPUTATION_VERSION_1;

	
	/**
	 * The part lengths are taken only when the data holds exactly two byte arrays; otherwise both
	 * are recorded as 0. The total block length is the header length plus the data length, and
	 * dataSize is cast to int.
	 */
	protected BlockInfo createBlockInfo(long blockId, int headerLength, int dataLength, long dataSize, int dataCount, BlockHeader blockHeader, PersistentDataInfo dataInfo) {
		
		int truncatedCompResultsDataLength = 0;
		int fullCompResultsDataLength = 0; 
		byte[][] multiBytes = dataInfo.getMultiBytes();
		if(multiBytes != null && multiBytes.length == 2){
			truncatedCompResultsDataLength = multiBytes[0].length;
			fullCompResultsDataLength = multiBytes[1].length;
		}
		
		ComputationResultsBlockInfo blockInfo = new ComputationResultsBlockInfo( blockId, 
																				 truncatedCompResultsDataLength, 
																				 fullCompResultsDataLength,
																				 headerLength + dataLength, 
																				 headerLength, 
																				 (int)dataSize, 
																				 dataCount, 
																				blockHeader.getState());
		
		return blockInfo;
	}

	@Override
	public byte getCurrentBlockInfoVersion() {
		return ComputationResultsBlockInfo.COMPUTATION_RESULTS_BLOCK_INFO_CURRENT_VERSION;
	}

	@Override
	public int getCurrentBlockInfoLength() {
		return ComputationResultsBlockInfo.COMPUTATION_RESULTS_BLOCK_INFO_LENGTH_CURRENT_VERSION;
	}

	/**
	 * Returns a byte[][] of both parts when the request keeps bytes persistable; otherwise it
	 * returns a byte[] with just the requested part. In either case the position ends after the
	 * whole block data.
	 */
	@Override
	protected Object getDataBytesToRead(RandomAccessFile in, FileChannel channel, BlockInfo blockInfo, PersistableReadRequest readRequest, FileHandlerRequest fileHandlerRequest) throws Exception {
		boolean keepBytesPersistable = fileHandlerRequest.isKeepBytesPersistable();
		ComputationResultsPersistencyReadRequest compResultsPersistencyRequest = (ComputationResultsPersistencyReadRequest) readRequest;
		ComputationResultsBlockInfo compResultsBlockInfo = (ComputationResultsBlockInfo) blockInfo;
		// block data holds the truncated results followed by the full results
		int truncatedCompResultsDataLength = compResultsBlockInfo.getTruncatedCompResultsDataLength();
		// The full length is derived from the total data length rather than read from the index.
		// For example, data length 1000 with truncated length 300 gives a full length of 700.
		int fullCompResultsDataLength = compResultsBlockInfo.getDataLength() - truncatedCompResultsDataLength;
		
		boolean readTruncated = compResultsPersistencyRequest.isTruncate();
		int dataLength = 0; 
		// Both parts are read back to back, truncated first, in the order they were stored.
		if(keepBytesPersistable){
			ByteBuffer buffer = ByteBuffer.allocate(truncatedCompResultsDataLength);
			if(useBuffer){
				readToBuffer(fileHandlerRequest, in, buffer, truncatedCompResultsDataLength);
			}else{
				channel.read(buffer);
			}
			byte[] bytesTruncated = buffer.array();
			
			buffer = ByteBuffer.allocate(fullCompResultsDataLength);
			if(useBuffer){
				readToBuffer(fileHandlerRequest, in, buffer, fullCompResultsDataLength);
			}else{
				channel.read(buffer);
			}
			
			byte[] bytesFull = buffer.array();
			
			return new byte[][]{bytesTruncated, bytesFull};
		}else{
			// To read the full part, the position first moves past the truncated bytes. With the
			// 300/700 example, it skips 300 and then reads 700.
			if(readTruncated){
				dataLength = truncatedCompResultsDataLength;
			}else{
				dataLength = fullCompResultsDataLength; 
				if(useBuffer){
					pointer += truncatedCompResultsDataLength;
				}else{
					channel.position(channel.position() + truncatedCompResultsDataLength);
				}
			}
		}
		
		if(print){
			System.out.println("read length = "+dataLength);
		}
		
		ByteBuffer buffer = ByteBuffer.allocate(dataLength);
		if(useBuffer){
			readToBuffer(fileHandlerRequest, in, buffer, dataLength);
		}else{
			channel.read(buffer);
		}
		byte[] bytes = buffer.array();
		// After reading the truncated part, the position moves past the full part so it lands at
		// the block end. With the 300/700 example, it reads 300 and then skips 700.
		if(readTruncated){
			if(useBuffer){
				pointer += fullCompResultsDataLength;
			}else{
				channel.position(channel.position() + fullCompResultsDataLength);
			}
		}
		
		
		return bytes;
	}


	@Override
	protected GZipBytesArrayPersistency createGZipBytesArrayPersistency( FileHandlerRequest request, StoreFileInfo storeFileInfo, RandomAccessFile in, FileChannel channel, 
																		 BlockInfo blockInfo, BlockHeader blockHeader, PersistableReadRequest readRequest) 
																		 throws Exception 
	{
		// Returns a wrapper only when both parts were loaded; a single-part read yields null here.
		Object o = getDataBytesToRead(in, channel, blockInfo, readRequest, request);
		if(o instanceof byte[][] ){
			byte[][] bytes = (byte[][]) o;
			if(bytes.length == 2){
				GZipBytesArrayPersistency data = new GZipBytesArrayPersistency(null, blockHeader);
				data.setMultiBytes((byte[][])o);
				
				data.updateFromBlockInfo(blockInfo);
				
				return data;
			}
		}
		
		return null;
	}
}
