/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/** How the CA server keeps secrets in its configuration: PBE encrypted (SHA-256, AES-192) with the host's key, hex encoded. */
public final class StringTools {

    private static final String ALGORITHM = "PBEWithSHA256And192BitAES-CBC-BC";
    /** The host's key that secrets in the configuration are encrypted with. */
    private static final char[] HOST_KEY = "stand-in host key".toCharArray();
    private static final byte[] SALT = "1958473059684739584hfurmaqiekcmq".getBytes(StandardCharsets.US_ASCII);
    private static final int ITERATIONS = 100;

    private StringTools() {
    }

    private static Cipher cipher(final int mode) throws InvalidKeyException, InvalidKeySpecException {
        try {
            final Cipher cipher = Cipher.getInstance(ALGORITHM, "BC");
            cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM, "BC").generateSecret(new PBEKeySpec(HOST_KEY, SALT, ITERATIONS)));
            return cipher;
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String pbeEncryptStringWithSha256Aes192(final String secret)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        return Hex.toHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(secret.getBytes(StandardCharsets.UTF_8)));
    }

    public static String pbeDecryptStringWithSha256Aes192(final String encrypted)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        final byte[] cipherText;
        try {
            cipherText = Hex.decode(encrypted);
        } catch (DecoderException e) {
            throw new IllegalBlockSizeException("Not an encrypted string");
        }
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
