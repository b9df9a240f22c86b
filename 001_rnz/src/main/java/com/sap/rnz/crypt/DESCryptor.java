package com.sap.rnz.crypt;

import com.sap.rnz.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCryptor implements ICrypt {
    /**
     * Cipher class
     */
    private Cipher encryptCipher;

    /**
     * Cipher class
     */
    private Cipher decryptCipher;

    /**
     * Errormessage
     */
    private String errorMsg;

    /**
     * Password encrypt/decrypt
     */
    private String password;

    /**
     * Algoritm name
     */
    private static final String ALGORITHM = "DES";

    /**
     * Constructor.
     */
    public DESCryptor() {
        password = DEFAULT_PASSWORD;
    }

    /**
     * Constructor.
     * @param pwd the password
     */
    public DESCryptor(String pwd) {
        if (pwd != null && pwd.length() > 0)
            password = pwd;
        else
            password = DEFAULT_PASSWORD;
    }

    /**
     * Get the errormessage
     * @return the errormessage
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Initialize
     * @return true
     */
    public boolean initialize() throws GeneralSecurityException {
        // Registers the SunJCE provider and builds both DES ciphers from the password
        Provider p = Security.getProvider("SunJCE");
        Security.addProvider(p);

        DESKeySpec keySpec = new DESKeySpec(password.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM, p.getName());
        SecretKey key = keyFactory.generateSecret(keySpec);

        encryptCipher = Cipher.getInstance(ALGORITHM, p.getName());
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance(ALGORITHM, p.getName());
        decryptCipher.init(Cipher.DECRYPT_MODE, key);

        return true;
    }

    /**
     * Encrypts the input string with the
     * DES-algorithm.
     * @param input the string to encrypt
     *
     * @return the encrypted string
     */
    public String encrypt(String input) throws GeneralSecurityException {
        byte[] ciphertext = (byte[]) null;
        ciphertext = encryptCipher.doFinal(input.getBytes());
        return Base64.encodeBytes(ciphertext);
    }

    /**
     * Decrypts the input string with the
     * DES-algorithm.
     * @param input the string to decrypt
     *
     * @return the decrypted string
     */
    public String decrypt(String input) throws GeneralSecurityException {
        byte[] ciphertext = (byte[]) null;
        ciphertext = decryptCipher.doFinal(Base64.decode(input));
        return new String(ciphertext);
    }
}
