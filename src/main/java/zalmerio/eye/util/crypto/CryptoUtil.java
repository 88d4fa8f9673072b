/*
 * Turns strings into hex-encoded ciphertext and back with the DataEncryption that
 * DataEncryptionFactory supplies, and returns the input unchanged when the factory has none. It
 * also decrypts hex-encoded RSA ciphertext with a hex-encoded X.509 public key, feeding the bytes
 * through crypt in 128-byte blocks and trimming the decoded text.
 */
package zalmerio.eye.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import zalmerio.eye.util.ZalmerioUtil;

public class CryptoUtil {
	
	/**
	 * The text is turned into bytes with the platform default charset, and decryptFromHex rebuilds
	 * the string with that same charset.
	 */
	public static String encryptToHex(String msg) throws Exception{		
		DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
		if(dc != null){			
			byte[] result = dc.encrypt(msg.getBytes());
			return ZalmerioUtil.bytesToHex(result);
		}else{
			return msg;
		}		
	}
	
	public static String decryptFromHex(String hexMsg) throws Exception{		
		DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
		if(dc != null){
			byte[] result = dc.decrypt(ZalmerioUtil.hexToByteArray(hexMsg));			
			return new String(result);
		}else{
			return hexMsg;
		}		
		
	}
	
	/**
	 * Both the key and the message arrive as hex; the key bytes must be an X.509 encoded RSA
	 * public key, or generatePublic throws.
	 */
	public static String decryptRSAMessage(String hexMsg,String publicKey) throws GeneralSecurityException, IOException{		
		byte[] encodedKey = ZalmerioUtil.hexToByteArray(publicKey);
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey pk = kf.generatePublic(publicKeySpec);
		
		byte[] msgBytes = ZalmerioUtil.hexToByteArray(hexMsg);
		ByteArrayInputStream in = new ByteArrayInputStream(msgBytes);		
		// write the output
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		crypt(in, out, Cipher.DECRYPT_MODE, pk);
		in.close();
		out.close();		
		// trim strips the space padding that crypt adds to a short final block.
		return new String(out.toByteArray()).trim();		
	}	
	
	private static void crypt(InputStream in, OutputStream out, int opmode, Key key) 
	 										throws IOException, GeneralSecurityException { 
		// Each block is 128 bytes, the size of a 1024-bit RSA modulus; with NoPadding, doFinal
		// takes input no longer than the modulus.
		int blockSize = 128;
		byte[] inBytes = new byte[blockSize]; 
		int inLength = 0; 
		boolean more = true; 
		while (more) { 
			inLength = in.read(inBytes); 
			if(inLength <= 0){
				break;
			}
			
			// A short final block keeps bytes from the previous read beyond inLength, so they are
			// overwritten with spaces; for example, 200 input bytes give one full block and a
			// 72-byte block padded with 56 spaces.
			if(inLength < blockSize){				
				// pad the last block with spaces
				for(int i=inLength; i < inBytes.length;i++){
					inBytes[i] = ' ';
				}
			}
			// A new cipher is created and initialised for each block.
			Cipher pkCipher = Cipher.getInstance("RSA/ECB/NoPadding"); 
			pkCipher.init(opmode, key); 
			byte[] outBytes = pkCipher.doFinal(inBytes); 
			out.write(outBytes);  
		} 	
	} 	
}
