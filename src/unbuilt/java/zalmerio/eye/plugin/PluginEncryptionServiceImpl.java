/*
 * Encrypts and decrypts plugin strings with the encryption returned by DataEncryptionFactory,
 * carrying ciphertext as hex. When the factory returns no encryption, both methods return their
 * input unchanged.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;

import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.DataEncryption;
import zalmerio.eye.util.crypto.DataEncryptionFactory;

public class PluginEncryptionServiceImpl implements ZalmeRioEncryptionService {

	@Override
	public String encrypt(String plainText) throws Exception {
		DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
		if (dc != null) {
			// getBytes here and new String in decrypt both use the platform default charset, so
			// the two calls must run under the same one.
			byte [] result = dc.encrypt(plainText.getBytes());
			return ZalmerioUtil.bytesToHex(result);
		} else {
			return plainText;
		}
	}

	@Override
	public String decrypt(String cipherText) throws Exception {
		DataEncryption dc = DataEncryptionFactory.getInstance().getDataEncription();
		if (dc != null) {
			byte [] result = dc.decrypt(ZalmerioUtil.hexToByteArray(cipherText));
			return new String(result);
		} else {
			return cipherText;
		}
	}

}
