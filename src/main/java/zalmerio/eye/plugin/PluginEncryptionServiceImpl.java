/*
 * Gives plugins CryptoUtil's encryption: encrypt returns a hex string, decrypt takes one, and
 * exceptions go straight to the caller.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.services.encryption.ZalmeRioEncryptionService;

import zalmerio.eye.util.crypto.CryptoUtil;

public class PluginEncryptionServiceImpl implements ZalmeRioEncryptionService
{
   @Override
   public String encrypt(String str) throws Exception
   {
      return CryptoUtil.encryptToHex(str);
   }

   @Override
   public String decrypt(String str) throws Exception
   {
      return CryptoUtil.decryptFromHex(str);
   }
}
