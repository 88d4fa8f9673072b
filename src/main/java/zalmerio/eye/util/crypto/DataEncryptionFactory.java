/*
 * Keeps a process-wide registry of encryption algorithm types, read from the comma-separated
 * property zalmerio.eye.security.encryptionAlgorithms, builds DataEncryptionImpl objects for them
 * and supplies the active DataEncryption. Secret keys are cached per type key and stored as
 * serialized files under ALGORITHM_KEYS_PATH, so once its file exists a type reuses the same key
 * across restarts. The private constructor runs init, so the registry is filled on the first
 * getInstance call. getDataEncription falls back to a NoEncryptionImpl when no encryption has been
 * set.
 */
package zalmerio.eye.util.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class DataEncryptionFactory {
	
	static Logger log = Logger.getLogger(DataEncryptionFactory.class);
	
	private static DataEncryptionFactory current = null;
	
	protected DataEncryption dataEncryption;
	/**
	 * Types are keyed by the exact entry string from the property list.
	 */
	protected HashMap<String,DataEncryptionImplType> dataEncryptionTypes = new HashMap<String,DataEncryptionImplType>();
	/**
	 * Keys are keyed by DataEncryptionImplType.getKey() and filled lazily by getSecretKey.
	 */
	protected HashMap<String,SecretKey> dataEncryptionKeys = new HashMap<String,SecretKey>();	
	
	public static final String ALGORITHM_KEYS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/repository/";
	public static final String ALGORITHM_KEY_FILE_SUFFIX = "zalmerioKey";
	public static final int DEFAULT_ALG_KEY_LENGTH = 128;
	
	DataEncryptionImplTypeComparator DATA_ENCRYPTION_IMPL_TYPE_COMP = new DataEncryptionImplTypeComparator();
	
	/**
	 * Orders types by cipher algorithm name and then by key length, shortest first; for example,
	 * cipher "A" with length 128 comes before "A" with 256, which comes before "B". A null cipher
	 * algorithm on the first argument sorts first.
	 */
	public class DataEncryptionImplTypeComparator implements Comparator<DataEncryptionImplType>{

		public int compare(DataEncryptionImplType o1, DataEncryptionImplType o2) {
			String alg1 = o1.getCipherAlg();
			String alg2 = o2.getCipherAlg();
			
			if(alg1 ==  null){
				return -1;
			}
			
			if(alg2 == null){
				return 1;
			}
			
			int result = alg1.compareTo(alg2);
			if(result == 0){
				int length1 = o1.getAlgLength();
				int length2 = o2.getAlgLength();
				
				if(length1 > length2){
					return 1;
				}else if(length1 < length2){
					return -1;
				}else{
					return 0;
				}
			}
			return result;
		}
		
	}
	

	private DataEncryptionFactory(){
		init();
	}	
	
	/**
	 * The second null check under the class lock keeps two threads that both saw null from
	 * building two instances.
	 */
	public static DataEncryptionFactory getInstance(){
		if(current == null){
			synchronized(DataEncryptionFactory.class){
				if(current == null){
					current = new DataEncryptionFactory();
				}
			}
		}
		
		return current;
	}
	
	/**
	 * Each comma-separated entry becomes a type through initFromKey and is registered under the
	 * entry string, so a repeated entry replaces the earlier one; when the property is absent the
	 * registry stays empty.
	 */
	protected void init(){
		//loading impl cipher algorithms
		String algorithmsList = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.encryptionAlgorithms",null);
		if(algorithmsList != null){
			String[] algorithms = algorithmsList.split(",");
			for(int i=0;i < algorithms.length; i++){
				String algorithKey = algorithms[i];
				DataEncryptionImplType dataEncryptionImplType = new DataEncryptionImplType();
				dataEncryptionImplType.initFromKey(algorithKey);
				
				//key lengths above the default are kept only if they work on this JVM
				if(dataEncryptionImplType.getAlgLength() > DEFAULT_ALG_KEY_LENGTH){
					// Lengths above 128 are registered only if DataEncryptionImpl.verify accepts
					// the algorithms and the length; other entries are dropped without a log
					// message.
					if(DataEncryptionImpl.verify(dataEncryptionImplType.getCipherAlg(), dataEncryptionImplType.getKeyAlg(), dataEncryptionImplType.getAlgLength())){
						addDataEncryptionImplType(algorithKey,dataEncryptionImplType);
					}					
				}else{
					addDataEncryptionImplType(algorithKey,dataEncryptionImplType);
				}				
			}			
		}
	}
	
	protected void addDataEncryptionImplType(String key,DataEncryptionImplType dataEncryptionImplType){
		if(dataEncryptionTypes == null){
			synchronized(this){
				if(dataEncryptionTypes == null){
					dataEncryptionTypes = new HashMap<String,DataEncryptionImplType>();
				}
			}
		}
		dataEncryptionTypes.put(key, dataEncryptionImplType);
	}
	
	public DataEncryptionImplType getDataEncryptionImplType(String key){
		if(dataEncryptionTypes != null){
			return dataEncryptionTypes.get(key);
		}else{
			return null;
		}		
	}
	
	/**
	 * Returns a new sorted array on each call, so changing it does not touch the registry.
	 */
	public DataEncryptionImplType[] getDataEncryptionTypes(){
		if(dataEncryptionTypes == null){
			return null;
		}else{
			List<DataEncryptionImplType> list = new ArrayList<DataEncryptionImplType>(dataEncryptionTypes.values());
			Collections.sort(list,DATA_ENCRYPTION_IMPL_TYPE_COMP);
			return list.toArray(new DataEncryptionImplType[list.size()]);
		}				
	} 
	
	/**
	 * An unknown key gives null; otherwise each call builds a new DataEncryptionImpl that shares
	 * its type's cached secret key.
	 */
	public DataEncryptionImpl getDataEncryptionImpl(String key){
		DataEncryptionImplType dataEncryptionImplType = dataEncryptionTypes.get(key);
		if(dataEncryptionImplType != null){
			return getDataEncryptionImplFromType(dataEncryptionImplType);
		}else{
			return null;
		}		
	}
	
	public DataEncryptionImpl getDataEncryptionImplFromType(DataEncryptionImplType dataEncryptionImplType){
		if(dataEncryptionImplType != null){
			DataEncryptionImpl dataEncryption = new DataEncryptionImpl();
			// Both the key and the cipher algorithm are required; getSecretKey hands every impl of
			// one type the same key, taken from the cache, the key file or fresh generation.
			if(dataEncryptionImplType.getKeyAlg() != null && dataEncryptionImplType.getCipherAlg() != null){
				SecretKey secretKey = getSecretKey(dataEncryptionImplType);
				dataEncryption.setSecKey(secretKey);		
				dataEncryption.setKeyAlg(dataEncryptionImplType.getKeyAlg());
				dataEncryption.setCipherAlg(dataEncryptionImplType.getCipherAlg());
				dataEncryption.setAlgLength(dataEncryptionImplType.getAlgLength());
				dataEncryption.setUseIvsSpec(dataEncryptionImplType.isUseIvSpec());
				return dataEncryption;
			}else{
				return null;
			}					
		}
		
		return null;
	}
	
	/**
	 * Get a secret key, unique for each encryption type
	 */
	protected SecretKey getSecretKey(DataEncryptionImplType dataEncryptionImplType){
		String dataEncryptionImplTypeKey = dataEncryptionImplType.getKey();
		SecretKey secretKey = dataEncryptionKeys.get(dataEncryptionImplTypeKey);
		if(secretKey == null){
			synchronized(this){
				// The lookup is repeated under the lock, so only one thread loads or creates the
				// key for a type that other threads are waiting on.
				secretKey = dataEncryptionKeys.get(dataEncryptionImplTypeKey);
				// With a null or empty key algorithm no key is produced and the method returns
				// null.
				if(secretKey == null && dataEncryptionImplType.getKeyAlg() != null && dataEncryptionImplType.getKeyAlg().length() > 0){		        
					String keyAlg = dataEncryptionImplType.getKeyAlg();
					int algLength = dataEncryptionImplType.getAlgLength();		        
					// A zero or negative length means the default of 128 bits.
					if(algLength <= 0){
						algLength = DEFAULT_ALG_KEY_LENGTH;
					}
					
					// For example, key algorithm AES with length 256 gives AES256zalmerioKey;
					// types with the same key algorithm and length share this file, although the
					// memory cache is keyed per type.
					String keyFileName = dataEncryptionImplType.getKeyAlg() + algLength + ALGORITHM_KEY_FILE_SUFFIX;
					File keyFile = new File(ALGORITHM_KEYS_PATH,keyFileName);			
					if(keyFile.exists()){
						secretKey = DataEncryptionImpl.loadKey(keyFile);
					}
					// A new key is only made if no file existed or loadKey returned null.
					if (secretKey == null) {
						try {
							secretKey = createKey(keyAlg,algLength);
							if (secretKey != null) {
								// The key is cached before it is written, so if saveKey throws it
								// is still used in this process but is missing from disk; the
								// failure is only logged.
								dataEncryptionKeys.put(dataEncryptionImplTypeKey, secretKey);
								saveKey(secretKey, keyFile);
	
							}
						} catch (Throwable e) {
							log.error("Failed to save key", e);
						}
	        
					}else{
						dataEncryptionKeys.put(dataEncryptionImplTypeKey, secretKey);
					}		        
				}	
			}	        
		}	    
		return secretKey;	
	}
	
	private SecretKey createKey(String keyAlg, int algLength) throws Exception {
	    KeyGenerator keygen = KeyGenerator.getInstance(keyAlg);
	    // getSecretKey always passes a positive length, so init always runs from there; -1 leaves
	    // the provider's default size.
	    if(algLength != -1){
	    	keygen.init(algLength);
	    }
	    
	    return keygen.generateKey();
	}
	
	/**
	 * Writes the key as a serialized Java object and replaces any existing file.
	 */
	private void saveKey(SecretKey key, File f) throws Exception {
	    FileOutputStream fos = new FileOutputStream(f);
	    ObjectOutputStream oos = new ObjectOutputStream(fos);
	    oos.writeObject(key);
	    oos.close();	  
	}	
	
	/**
	 * Logs the failure and returns null if NoEncryptionImpl.init throws.
	 */
	public DataEncryption createDefaultDataEncription(){		
		NoEncryptionImpl result =  new NoEncryptionImpl();
		
		try {
			result.init();
			return result;
		} catch (Exception e) {
			log.error("Failed to init default data encryption",e);
			return null;
		}
	}
	
	/**
	 * If creating the default failed, the field stays null and the next call tries again, while
	 * CryptoUtil passes data through unchanged in the meantime.
	 */
	public DataEncryption getDataEncription(){
		if(dataEncryption == null){
			setDataEncryption(createDefaultDataEncription());
		}		
		return dataEncryption;
	}

	/**
	 * Replaces the active encryption for all later callers; null makes the next getDataEncription
	 * create the default again.
	 */
	public void setDataEncryption(DataEncryption _dataEncryption){
		this.dataEncryption = _dataEncryption;
	}	

}
