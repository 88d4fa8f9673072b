/*
 * Supplies the system alert versions of the file store's parts: header, block info, persistable,
 * file handler and a plain DataObjectInformation. Each call returns a new instance.
 */
package zalmerio.eye.system.alerts.data;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.BlockInfo;
import zalmerio.eye.data.store.file.DataObjectInformation;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;

public class SystemAlertFilePersistencyFactory extends FilePersistencyFactory
{

	public SystemAlertFilePersistencyFactory()
	{
		super();
	}
	
	@Override
	public ZalmerioFileWriter getDataWriter() 
	{
		// There is no data writer for system alerts; callers get null here and from
		// getMultiPersistable.
		return null;
	}

	@Override
	public BlockHeader getBlockHeader() 
	{
		return new SystemAlertBlockHeader();
	}

	@Override
	public Persistable getPersistable() 
	{
		return new SystemAlertDataPersistable();
	}

	@Override
	public MultiPersistable getMultiPersistable() 
	{
		return null;
	}

	@Override
	public BlockInfo getBlockInfo()
	{
		return new SystemAlertBlockInfo();
	}

	@Override
	public ZalmerioFileHandler getZalmerioFileHandler() 
	{
		return new ZalmeRioSystemAlertFileHandler();
	}

	@Override
	public DataObjectInformation getDataObjectInformation() 
	{
		return new DataObjectInformation();
	}

	/**
	 * Returns an input stream; GZIP decoding here must match the compression
	 * used by SystemAlertBlockHeader.write.
	 */
	@Override
	public ObjectInputStream createBlockHeaderObjectInputStream(byte[] bytes) throws Exception 
	{
		// Header bytes are unwrapped through GZIP and then object-stream decoding, which is the
		// reverse of the layering in SystemAlertBlockHeader.write; compressed bytes from that
		// method decode here.
		return new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
	}
}
