/*
 * Encrypts and decrypts strings with one AES key held by a process-wide singleton. Both cipher
 * methods get the key from getKey, which loads or creates it on first use and caches it after
 * that. SimpleSalonApplication.context must be set before the first call. decryptBase64 only
 * accepts the layout that encryptTextToBase64 writes.
 */
package com.dradavex.simplesalon.keystore;

import android.content.Context;
import android.util.Base64;

import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the session values that are stored encrypted. One AES key is generated once and kept in
 * the app's private storage; each value is AES/GCM with its own IV, and the Base64 text holds the
 * IV followed by the cipher text.
 */
public class CryptoManager {
    private static final String kTypeIndicator = "aesgcm";
    private static final String kKeyFileName = "simple_salon_key";
    private static final String kTransformation = "AES/GCM/NoPadding";
    /**
     * Also the offset where the cipher text starts in the decoded blob.
     */
    private static final int kIVLength = 12;
    /**
     * doFinal appends a 16-byte tag, so "abc" becomes 12+3+16 = 31 bytes, or 44 Base64 characters.
     */
    private static final int kTagBits = 128;
    private static final Charset kUTF8 = Charset.forName("UTF-8");

    private static CryptoManager sharedInstance;

    private SecretKey key;

    /**
     * Synchronized so that two threads making the first call still share one instance.
     */
    public static synchronized CryptoManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CryptoManager();
        }
        return sharedInstance;
    }

    public String getTypeIndicator() {
        return kTypeIndicator;
    }

    public String encryptTextToBase64(String plain) throws Exception {
        byte[] iv = new byte[kIVLength];
        // A fresh random IV per call, because GCM must never reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(kTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(kTagBits, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(kUTF8));

        byte[] blob = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
        // decryptBase64 decodes with the same NO_WRAP flag.
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }

    public String decryptBase64(String b64) throws Exception {
        byte[] blob = Base64.decode(b64, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(kTransformation);
        // A blob shorter than 12 bytes makes GCMParameterSpec throw. A failed tag check, from a
        // wrong key or altered text, makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(kTagBits, blob, 0, kIVLength));
        return new String(cipher.doFinal(blob, kIVLength, blob.length - kIVLength), kUTF8);
    }

    /**
     * Reads the key from the private key file, generating and saving it the first time.
     */
    private synchronized SecretKey getKey() throws Exception {
        // Synchronized, so concurrent first calls don't both generate and write a key.
        if (key != null) {
            return key;
        }
        Context context = SimpleSalonApplication.context;
        File keyFile = new File(context.getFilesDir(), kKeyFileName);
        if (keyFile.exists()) {
            // The file length sets the key length, which is 32 bytes for the generated 256-bit
            // key.
            byte[] encoded = new byte[(int) keyFile.length()];
            FileInputStream in = new FileInputStream(keyFile);
            try {
                int read = 0;
                while (read < encoded.length) {
                    // read may return fewer bytes than asked for, so it loops until the buffer is
                    // full.
                    read += in.read(encoded, read, encoded.length - read);
                }
            } finally {
                in.close();
            }
            key = new SecretKeySpec(encoded, "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey newKey = generator.generateKey();
            // Writes to the getFilesDir directory that the load branch reads from.
            FileOutputStream out = context.openFileOutput(kKeyFileName, Context.MODE_PRIVATE);
            try {
                out.write(newKey.getEncoded());
            } finally {
                out.close();
            }
            key = newKey;
        }
        return key;
    }
}
