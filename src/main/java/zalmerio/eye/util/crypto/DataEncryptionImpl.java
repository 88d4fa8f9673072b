/*
 * Encrypts and decrypts byte arrays with a symmetric key that is kept on disk as a serialized Java
 * object. Settings come from a DOM element through setConfiguration and can be written back with
 * updateConfiguration. init loads the key file, or creates and saves a new key when no file
 * exists. doFinal calls init lazily, so encrypt and decrypt work without an explicit init call.
 * reset replaces the stored key, so anything encrypted earlier can no longer be decrypted with the
 * new key.
 */
package zalmerio.eye.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public class DataEncryptionImpl implements DataEncryption {
	
	static Logger log = Logger.getLogger(DataEncryptionImpl.class);
	
	public static final String KEY_PATH_ATT = "keyPath";
	public static final String KEY_ALGORITHM_ATT = "keyAlgorithm";
	public static final String CIPHER_ALGORITHM_ATT = "cipherAlgorithm";
	public static final String ALGORITHM_LENGTH_ATT = "AlgorithmLength";
	
	public static final String ALGORITHM_DEFUALT_PATH = "conf/repository/zalmerioKey";
	
	protected String keyPath = ALGORITHM_DEFUALT_PATH;
	protected String keyAlg = "DES";		
	protected String cipherAlg = "DES/ECB/PKCS5Padding";
	protected boolean useSalt = false; 
	protected int algLength = -1; 
	protected boolean useIvsSpec = false; 	
	private SecretKey secKey;	
	protected boolean isEncryptionChanged = false;
	
	IvParameterSpec ivspec = null;	

	public DataEncryptionImpl(){
	}
	
	/**
	 * Builds the path by plain concatenation onto the root path, unlike reset. If the file exists
	 * but cannot be read, it returns false instead of overwriting it. isEncryptionChanged is set
	 * only when a fresh key was generated and saved.
	 */
	public boolean init() throws Exception{
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + keyPath);
		this.secKey = loadKey(f);
		if (secKey == null && f.exists()) {
			log.error("Existing key file could not be loaded: " + f);
			return false;
		}
		if (secKey == null) {
			try {
				secKey = createKey();
				if (secKey != null) {
					saveKey(secKey, f);
					isEncryptionChanged = true;
				}
			} catch (Throwable e) {
				log.error("Failed to create key. ",e);
				return false;				
			}
		}		
		return true;
	}
	
	/**
	 * Returns an empty string on success, or the exception's message on failure, which may be
	 * null. An absolute keyPath is used as it is. isEncryptionChanged is not touched here.
	 */
	public String reset() throws Exception{
		String msg = "";
		File keyFile = new File(keyPath);
		String path = null;
		if(keyFile.isAbsolute()){
			path = keyPath;
		}else{
			path = Configuration.ZALMERIO_ROOT_PATH + keyPath;	
		}				
		File f = new File(path);				
		try {
			this.secKey = createKey();
			if (secKey != null) {
				saveKey(secKey, f);
			} 
		} catch (Throwable e) {
			log.error("Failed to reset key. ",e);
			msg = e.getMessage();
		}	
		
		return msg;
	}
	
	private SecretKey createKey() throws Exception {
	    KeyGenerator keygen = KeyGenerator.getInstance(keyAlg);
	    // -1 means "use the provider's default key size".
	    if(algLength != -1){
	    	keygen.init(algLength);
	    }	   
	    return keygen.generateKey();
	}
	
	private void saveKey(SecretKey key, File f) throws Exception {
	    FileOutputStream fos = new FileOutputStream(f);
	    ObjectOutputStream oos = new ObjectOutputStream(fos);
	    oos.writeObject(key);
	    oos.close();	  
	}
	
	/**
	 * Returns null for a null or missing file, and also when reading or casting fails; that
	 * failure is logged rather than thrown.
	 */
	public static SecretKey  loadKey(File f) {
	    SecretKey key = null;
	    FileInputStream fis = null;
	    ObjectInputStream ois = null;
	    if (f == null || !f.exists()) return null;
	    try {
	      fis = new FileInputStream(f);
	      ois = new ObjectInputStream(fis);
	      key = (SecretKey) ois.readObject();
	    } catch (Exception e) {
	      log.error("Failed to load old key from file "+f,e);
	    }finally{	    	
	    	// Closing the object stream also closes the underlying file stream, so the file stream
	    	// is closed directly only when the object stream was never created.
	    	if(ois != null){
	    		try{
	    			ois.close();
	    		}catch(Exception e){}
	    	}else if(fis != null){
	    		try{
	    			fis.close();
	    		}catch(Exception e){}
	    	}	    		    	
	    }
	    return key;
	}	
	
	/**
	 * A new Cipher is built on every call, so changes to cipherAlg or ivspec apply at once, but
	 * the key stays the one already loaded.
	 */
	private byte[] doFinal(int mode, byte[] bytes) throws Exception{
		if(secKey == null && !init()){
			throw new Exception("Encryption key is not available");
		}
		Cipher pbeCipher = Cipher.getInstance(cipherAlg);
		if(ivspec != null){
			// the IV takes the cipher's block size: 16 bytes for AES, 8 for DES and DESede
			pbeCipher.init(mode,secKey,new IvParameterSpec(ivspec.getIV(),0,pbeCipher.getBlockSize()));
		}else{
			pbeCipher.init(mode,secKey);
		}
	    
	    return pbeCipher.doFinal(bytes);
	}
	
	public byte[] encrypt(byte[] bytes) throws Exception{		
		return doFinal(Cipher.ENCRYPT_MODE, bytes);
	}
	
	public byte[] decrypt(byte[] bytes) throws Exception {
		return doFinal(Cipher.DECRYPT_MODE, bytes);
	}
	
	
	/**
	 * Element.getAttribute returns an empty string for a missing attribute, so absent or empty
	 * attributes leave the current values unchanged. A non-numeric length throws
	 * NumberFormatException.
	 */
	public void setConfiguration(Element elem) {
		String value = elem.getAttribute(KEY_PATH_ATT);
		if(value != null && value.length() > 0){
			setKeyPath(value);
		}
		
		value = elem.getAttribute(KEY_ALGORITHM_ATT);		
		if(value != null && value.length() > 0){
			setKeyAlg(value);	
		}
		
		value = elem.getAttribute(CIPHER_ALGORITHM_ATT);
		if(value != null && value.length() > 0){
			setCipherAlg(value);	
		}
		
		value = elem.getAttribute(ALGORITHM_LENGTH_ATT);
		if(value != null && value.length() > 0){
			setAlgLength(Integer.parseInt(value));		
		}
	}
	
	public void updateConfiguration(Document doc, Element elem) {
		elem.setAttribute(KEY_PATH_ATT,getKeyPath());
		elem.setAttribute(KEY_ALGORITHM_ATT,getKeyAlg());
		elem.setAttribute(CIPHER_ALGORITHM_ATT,getCipherAlg());
		
		// The default -1 is written as "-1", and setConfiguration parses it back to -1, meaning
		// the provider's default size.
		elem.setAttribute(ALGORITHM_LENGTH_ATT,String.valueOf(algLength));			
	}	
	
	/**
	 * Returns true only if a throwaway key of that size can be generated and used to encrypt a
	 * test string without an exception. For example, algLegth 0 returns false without trying.
	 */
	public static boolean verify(String cipherAlg,String keyAlg,int algLegth){
		if(cipherAlg != null && keyAlg != null && algLegth > 0){
			try{
				KeyGenerator keygen = KeyGenerator.getInstance(keyAlg);
				if(algLegth != -1){
					keygen.init(algLegth);
				}
				SecretKey secretKey = keygen.generateKey();
				Cipher pbeCipher = Cipher.getInstance(cipherAlg);
				pbeCipher.init(Cipher.ENCRYPT_MODE,secretKey);
				String testText = "encryption test";
				byte[] bytes = testText.getBytes();
				bytes = pbeCipher.doFinal(bytes);
				return true;
			}catch(Exception e){
				return false;
			}					
		}
		
		return false;
	}

	public String getCipherAlg() {
		return cipherAlg;
	}

	public void setCipherAlg(String cipherAlg) {
		this.cipherAlg = cipherAlg;
	}

	public String getKeyAlg() {
		return keyAlg;
	}

	public void setKeyAlg(String keyAlg) {
		this.keyAlg = keyAlg;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public void setKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	public boolean isUseSalt() {
		return useSalt;
	}

	public void setUseSalt(boolean useSalt) {
		this.useSalt = useSalt;
	}

	public int getAlgLength() {
		return algLength;
	}

	public void setAlgLength(int algLength) {
		this.algLength = algLength;
	}

	public boolean isUseIvsSpec() {
		return useIvsSpec;
	}

	/**
	 * Enabling this builds a fixed IV; doFinal uses only the first block-size bytes of it.
	 * Disabling it clears the spec, so doFinal initializes the cipher without an IV.
	 */
	public void setUseIvsSpec(boolean useIvsSpec) {
		this.useIvsSpec = useIvsSpec;
		
		if(isUseIvsSpec()){		
			byte[] iv = new byte[]{ (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
			        				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
			        				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
			        				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
			ivspec = new IvParameterSpec(iv);
		}else{
			ivspec = null;
		}			
	}

	public SecretKey getSecKey() {
		return secKey;
	}

	/**
	 * A key set here is used directly by doFinal, which then skips init and the key file.
	 */
	public void setSecKey(SecretKey secKey) {
		this.secKey = secKey;
	}
	
	public boolean isEncryptionChanged() {
		return isEncryptionChanged;
	}

	public void setEncryptionChanged(boolean isEncryptionChanged) {
		this.isEncryptionChanged = isEncryptionChanged;
	}	
}
