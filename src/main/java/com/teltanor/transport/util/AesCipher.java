/*
 * Encrypts or decrypts a whole byte array in one call with AES in CBC mode and PKCS5 padding,
 * using the key and IV held in a KeyMaterial. Both directions go through run and differ only in
 * the cipher mode.
 */
package com.teltanor.transport.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with the session key and IV derived in the handshake.
 */
public final class AesCipher {

    /**
     * A 32-byte key selects AES-256, and the IV has the length of one 16-byte AES block.
     */
    public static final class KeyMaterial {
        public byte[] key = new byte[32];
        public byte[] iv = new byte[16];
    }

    public static byte[] encrypt(KeyMaterial keys, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return run(Cipher.ENCRYPT_MODE, keys, data);
    }

    public static byte[] decrypt(KeyMaterial keys, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return run(Cipher.DECRYPT_MODE, keys, data);
    }

    private static byte[] run(int mode, KeyMaterial keys, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // A new Cipher is made on every call, so no cipher state is shared between calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keys.key, "AES"), new IvParameterSpec(keys.iv));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CipherOutputStream os = new CipherOutputStream(bos, cipher);
        os.write(data);
        // Closing the stream runs the cipher's final step, which writes the padded last block; the
        // output is complete only after close.
        os.close();
        return bos.toByteArray();
    }
}
