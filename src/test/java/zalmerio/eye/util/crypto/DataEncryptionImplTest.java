package zalmerio.eye.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

import zalmerio.config.Configuration;

/** Data encryption keeps its key in a file under the settings root; data written with it needs that very key. */
public class DataEncryptionImplTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void aKeyFileThatCannotBeReadIsKeptAndNothingIsEncryptedWithoutIt() throws Exception {
		File key = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/repository/unreadableKey");
		key.getParentFile().mkdirs();
		byte[] stored = "not a serialized key".getBytes("UTF-8");
		Files.write(key.toPath(), stored);
		try {
			DataEncryptionImpl encryption = new DataEncryptionImpl();
			encryption.setKeyPath("conf/repository/unreadableKey");
			assertFalse(encryption.init());
			assertArrayEquals(stored, Files.readAllBytes(key.toPath()));

			try {
				encryption.encrypt("account password".getBytes("UTF-8"));
				fail("data was passed on without a key");
			} catch (Exception e) {
				assertEquals("Encryption key is not available", e.getMessage());
			}
		} finally {
			key.delete();
		}
	}

	@Test
	public void aBlockCipherWithIvReadsBackWhatItWrites() throws Exception {
		byte[] text = "account password".getBytes("UTF-8");
		for (String alg : new String[] { "DES", "AES" }) {
			DataEncryptionImpl encryption = new DataEncryptionImpl();
			SecretKey key = KeyGenerator.getInstance(alg).generateKey();
			encryption.setSecKey(key);
			encryption.setKeyAlg(alg);
			encryption.setCipherAlg(alg + "/CBC/PKCS5Padding");
			encryption.setUseIvsSpec(true);
			assertArrayEquals(text, encryption.decrypt(encryption.encrypt(text)));
		}

		SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
		DataEncryptionImpl encryption = new DataEncryptionImpl();
		encryption.setSecKey(aesKey);
		encryption.setCipherAlg("AES/CBC/PKCS5Padding");
		encryption.setUseIvsSpec(true);
		assertArrayEquals(text, encryption.decrypt(aes.doFinal(text)));
	}
}
