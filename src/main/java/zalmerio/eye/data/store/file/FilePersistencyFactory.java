/*
 * Maps three fixed type keys to factory class names and builds the matching concrete factory by
 * reflection through Configurator.createInstance. A subclass supplies the writer, block header,
 * persistables, block info and data object information. The base class hands out fresh file
 * handlers, files info, read and write requests, file handler requests and an object stream over
 * block header bytes. Callers start from getFilePersistencyFactory with one of the type constants,
 * and an unknown key yields null rather than an exception.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.util.Configurator;

public abstract class FilePersistencyFactory
{
	/**
	 * Read once when the class loads, from the data.store.maxBlockSize property with -1L passed as
	 * the default; the field is public and not final, so later assignments change it for every
	 * user.
	 */
	public static long MAX_BLOCK_SIZE = Configuration.getInstance()
            											   .getPropertiesManager()
										                   .getPropertyAsLong("data.store.maxBlockSize", -1L);
	
	public static final String LOG_RECORDS_FILE_PERSISTENCY_FACTORY_TYPE                = "LOG_RECORDS_FILE_PERSISTENCY_FACTORY_TYPE"  ;
	public static final String COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE        = "COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE";
	public static final String SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE               = "SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE";
	
	/**
	 * Raw map from type key to fully qualified factory class name, filled by the static block
	 * below and read by getFilePersistencyFactory; being static and protected, it is shared by
	 * every subclass.
	 */
	protected static HashMap  factories                                                 = new HashMap();
	
	/**
	 * Registers the three built-in factory class names when the class is first loaded, so they are
	 * present before any lookup can run.
	 */
	static
	{
		factories.put(LOG_RECORDS_FILE_PERSISTENCY_FACTORY_TYPE , 
				      "zalmerio.eye.data.store.log.LogRecordsFilePersistencyFactory" );
		
		factories.put(COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE , 
			          "zalmerio.eye.data.store.analytics.ComputationResultsPersistencyFactory" );
		
		factories.put(SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE , 
				      "zalmerio.eye.system.alerts.data.SystemAlertFilePersistencyFactory" );
	}
	
	/**
	 * returns the data output, this function MUST be overriden.
	 * @return the data output of FilePersistable writes
	 */
	public abstract ZalmerioFileWriter         getDataWriter                          ();
	public abstract BlockHeader              getBlockHeader                         ();
	public abstract Persistable              getPersistable                         (); 
	public abstract MultiPersistable         getMultiPersistable                    (); 
	public abstract BlockInfo                getBlockInfo                           ();
	public abstract DataObjectInformation    getDataObjectInformation               ();
	
	public static FilePersistencyFactory getFilePersistencyFactory(String type)
	{
		FilePersistencyFactory result = null;
		
		// A null or unregistered type leaves clsName null, so nothing is instantiated and the
		// method returns null.
		String clsName = (String)factories.get(type);
		if (clsName != null)
		{
			// A new factory instance is built on every call; the cast requires the configured
			// class to extend FilePersistencyFactory.
			result = (FilePersistencyFactory)Configurator.createInstance(clsName);
		}
		
		return result;
	}
	
	/**
	 * @return a new instance of an ZalmerioFileHandler file handler.
	 */
	public ZalmerioFileHandler getZalmerioFileHandler()
	{
		// A fresh handler per call; nothing is cached here.
		return new ZalmerioFileHandler();
	}
	
	public ZalmerioFilesInfo getFilesInfo()
	{
		return new ZalmerioFilesInfo();
	}

	/**
	 * @return the new instance of Persistable read request.
	 */
	public PersistableReadRequest getPersistableReadRequest(byte fileVersion)
	{
		return new PersistableReadRequest(fileVersion);
	}

	
	/**
	 * @return return an instance of a PersistableWriteRequest.
	 */
	public PersistableWriteRequest getPersistableWriteRequest()
	{
		return new PersistableWriteRequest();
	}
	
	public FileHandlerRequest getFileHandlerRequest()
	{
		return new FileHandlerRequest();
	}

	/**
	 * Used to construct the object input stream over the block header bytes
	 */
	public ObjectInputStream createBlockHeaderObjectInputStream(byte[] bytes) throws Exception
	{
		// The bytes are wrapped in memory, and the ObjectInputStream constructor reads the stream
		// header at once, so bytes without a valid serialization header throw here rather than on
		// the first read.
		return new ObjectInputStream (new ByteArrayInputStream(bytes)); 
	}
}
