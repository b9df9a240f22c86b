/*
 * Declares a string encryption contract; DESCryptor implements it and falls back to
 * DEFAULT_PASSWORD for a null or empty password.
 */
package com.sap.rnz.crypt;

import java.security.GeneralSecurityException;

public interface ICrypt {
    /**
     * Default password for the DES key
     */
    public static final String DEFAULT_PASSWORD = "CHANGEME";

    /**
     * Call first: DESCryptor builds its ciphers here, so encrypt or decrypt before this throws a
     * NullPointerException.
     */
    public boolean initialize() throws GeneralSecurityException;
    /**
     * In DESCryptor the result is Base64 text, which decrypt takes back.
     */
    public String encrypt(String input) throws GeneralSecurityException;
    public String decrypt(String input) throws GeneralSecurityException;
}
