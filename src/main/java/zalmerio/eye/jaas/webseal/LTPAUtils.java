package zalmerio.eye.jaas.webseal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of LTPA tokens (the single sign-on cookies of WebSphere and WebSEAL) with the shared
 * LTPA key. The exported key ("ltpa3DESKey") is itself encrypted with 3DES under the SHA-1 digest
 * of the key password.
 */
public class LTPAUtils
{
	public static final String DEFAULT_CIPHER = "DESede/ECB/PKCS5Padding";

	/**
	 * The parts of a decrypted token "userInfo%expiration%signature".
	 */
	public static class LtpaTokenResult
	{
		protected String userInfo;
		protected long expiration = -1;
		protected String signature;
		protected String plainToken;

		public LtpaTokenResult(String plainToken)
		{
			this.plainToken = plainToken;
			String[] parts = plainToken.split("%");
			userInfo = parts[0];
			if (parts.length > 1)
			{
				try
				{
					expiration = Long.parseLong(parts[1].trim());
				}
				catch (NumberFormatException e)
				{
					expiration = -1;
				}
			}
			if (parts.length > 2)
			{
				signature = parts[2];
			}
		}

		public String getUserInfo()
		{
			return userInfo;
		}

		/**
		 * Milliseconds since 1970, or -1 when the token has none.
		 */
		public long getExpiration()
		{
			return expiration;
		}

		public boolean isExpired()
		{
			return expiration > 0 && expiration < System.currentTimeMillis();
		}

		public String getSignature()
		{
			return signature;
		}

		public String getPlainToken()
		{
			return plainToken;
		}
	}

	public static class LtpaUtils
	{
		/**
		 * Decrypts the Base64 token with the LTPA key. The cipher is the token cipher
		 * ("DESede/ECB/PKCS5Padding" when empty); an AES cipher uses the first 16 bytes of the key,
		 * which also serve as its IV.
		 */
		public static LtpaTokenResult decryptToken(String token, String ltpa3DESKey, String password, String cipher) throws Exception
		{
			byte[] secretKey = getSecretKey(ltpa3DESKey, password);
			String transformation = (cipher == null || cipher.trim().length() == 0) ? DEFAULT_CIPHER : cipher.trim();
			byte[] tokenBytes = Base64.getDecoder().decode(token.trim());

			Cipher c = Cipher.getInstance(transformation);
			if (transformation.toUpperCase().startsWith("AES"))
			{
				byte[] aesKey = new byte[16];
				System.arraycopy(secretKey, 0, aesKey, 0, 16);
				if (transformation.toUpperCase().contains("/ECB"))
				{
					c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
				}
				else
				{
					c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey));
				}
			}
			else
			{
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "DESede"));
			}
			String plain = new String(c.doFinal(tokenBytes), StandardCharsets.UTF_8);
			return new LtpaTokenResult(plain);
		}

		/**
		 * The LTPA key: the Base64 exported key decrypted with 3DES under the SHA-1 digest of the
		 * password, padded with zeros to 24 bytes.
		 */
		public static byte[] getSecretKey(String ltpa3DESKey, String password) throws Exception
		{
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(password.getBytes(StandardCharsets.UTF_8));
			byte[] hash3DES = new byte[24];
			byte[] digest = md.digest();
			System.arraycopy(digest, 0, hash3DES, 0, digest.length);

			Cipher c = Cipher.getInstance(DEFAULT_CIPHER);
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash3DES, "DESede"));
			return c.doFinal(Base64.getDecoder().decode(ltpa3DESKey.trim()));
		}
	}
}
