package com.zalmerio.plugins.common.interfaces.services.encryption;

/**
 * Encrypts and decrypts texts (such as passwords in a plug-in configuration) with the program's key.
 */
public interface ZalmeRioEncryptionService {

	public String encrypt(String plainText) throws Exception;

	public String decrypt(String cipherText) throws Exception;
}
