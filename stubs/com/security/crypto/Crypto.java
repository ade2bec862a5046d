/*
 * Stand-in for the device's security library (com.security.crypto), which is not published. It
 * does the same work with javax.crypto: AES/CBC with PKCS#5 padding, the key being the SHA-256 of
 * the given password and a random IV written before the cipher text.
 */
package com.security.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private static Cipher cipher(int mode, String key, byte[] iv) throws IOException {
        try {
            byte[] secret = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Writes the encrypted bytes of in to out; neither stream is closed. */
    public void encrypt(InputStream in, OutputStream out, String key) throws IOException {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        CipherOutputStream cos = new CipherOutputStream(new NonClosing(out),
                cipher(Cipher.ENCRYPT_MODE, key, iv));
        copy(in, cos);
        cos.close();
        out.flush();
    }

    /** Writes the plain bytes of what encrypt wrote to out; neither stream is closed. */
    public void decrypt(InputStream in, OutputStream out, String key) throws IOException {
        copy(decryptAndView(in, key), out);
        out.flush();
    }

    /** The plain bytes of what encrypt wrote, read whole and checked. */
    public InputStream decryptAndView(InputStream in, String key) throws IOException {
        byte[] iv = new byte[IV_SIZE];
        int n = 0;
        while (n < IV_SIZE) {
            int r = in.read(iv, n, IV_SIZE - n);
            if (r < 0) throw new IOException("not an encrypted stream");
            n += r;
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv)), plain);
        return new ByteArrayInputStream(plain.toByteArray());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    private static class NonClosing extends java.io.FilterOutputStream {
        NonClosing(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
