/*
 * Encrypts and decrypts strings with a passphrase-derived symmetric key. The passphrase is
 * digested, Base64-encoded, and fed with the salt into a password-based key factory; the cipher
 * runs with the IV given at creation, and ciphertext travels as Base64 text. create fills a
 * CipherBuilder with default algorithms, build resolves the SecureRandom and wraps the IV, and
 * that builder then serves as the read-only settings. The key is derived again on every call.
 * Failures are swallowed: decrypt gives null, encrypt gives "".
 */
package com.elvobex.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {
    /**
     * The builder object itself, not a copy. build() sets its random and iv before this
     * constructor runs.
     */
    private final CipherBuilder config;

    /**
     * Reverses encryptString: Base64-decode with the same flags, derive the same key, then decrypt
     * with the same IV. The passphrase, salt and IV must match the ones used to encrypt.
     */
    private String decryptString(String str)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (str == null) {
            return null;
        }
        byte[] enc = Base64.decode(str, config.getBase64Flags());
        SecretKey key = deriveKey(hashPassphrase(config.getPassphrase()));
        Cipher cipher = Cipher.getInstance(config.getTransformation());
        cipher.init(Cipher.DECRYPT_MODE, key, config.getIv(), config.getRandom());
        // A wrong key or IV, or altered ciphertext, usually ends in BadPaddingException here,
        // which decrypt turns into null.
        byte[] result = cipher.doFinal(enc);
        return new String(result);
    }

    /**
     * Encodes the text in the configured charset. PKCS5 pads to 16-byte blocks, so a 5-byte string
     * becomes 16 bytes: 24 Base64 characters plus the trailing newline that DEFAULT flags add.
     */
    private String encryptString(String str)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (str == null) {
            return null;
        }
        SecretKey key = deriveKey(hashPassphrase(config.getPassphrase()));
        byte[] bytes = str.getBytes(config.getCharset());
        Cipher cipher = Cipher.getInstance(config.getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, key, config.getIv(), config.getRandom());
        byte[] enc = cipher.doFinal(bytes);
        return Base64.encodeToString(enc, config.getBase64Flags());
    }

    /**
     * Returns null only when the SecureRandom algorithm is unavailable, so callers must check for
     * null. A null iv throws from IvParameterSpec without being caught here. An iv of the wrong
     * length surfaces later as a failed encrypt or decrypt.
     */
    public static StringCipher create(String passphrase,
                                      String salt,
                                      byte[] iv) {
        try {
            return CipherBuilder.withDefaults(passphrase, salt, iv).build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs PBKDF2 over the salt's bytes with the configured iteration count. A 128-bit key length
     * gives 16 key bytes, which are rewrapped so the key reports the AES algorithm the cipher
     * expects.
     */
    private SecretKey deriveKey(char[] passphrase)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(config.getKeyFactoryAlgorithm());
        KeySpec keySpec = new PBEKeySpec(
                passphrase,
                config.getSalt().getBytes(config.getCharset()),
                config.getIterations(),
                config.getKeyLength()
        );
        SecretKey key = factory.generateSecret(keySpec);
        return new SecretKeySpec(key.getEncoded(), config.getKeyAlgorithm());
    }

    /**
     * A SHA1 digest is 20 bytes, which encode to 27 Base64 characters without padding, followed by
     * the line break the encoder adds when NO_WRAP is not set. These characters, not the raw
     * passphrase, become the PBKDF2 password. A null passphrase throws here.
     */
    private char[] hashPassphrase(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(config.getDigestAlgorithm());
        digest.update(str.getBytes(config.getCharset()));
        byte[] bytes = digest.digest();
        String unpaddedResult = Base64.encodeToString(bytes, Base64.NO_PADDING);
        return unpaddedResult.toCharArray();
    }

    /**
     * Both a null input and any failure give null, so callers cannot tell them apart.
     */
    public String decrypt(String str) {
        if (str == null) {
            return null;
        }
        try {
            return decryptString(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * On failure this returns "" rather than null, unlike decrypt.
     */
    public String encrypt(String str) {
        if (str == null) {
            return null;
        }
        try {
            return encryptString(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    private StringCipher(CipherBuilder builder) {
        this.config = builder;
    }

    /**
     * Holds every cipher setting. After build() the same instance is the cipher's config, so
     * calling a setter later would change how that cipher works.
     */
    private static class CipherBuilder {
        private String digestAlgorithm;
        private String salt;
        private byte[] ivBytes;
        private int keyLength;
        private SecureRandom random;
        private String randomAlgorithm;
        private String charset;
        private int iterations;
        private String passphrase;
        private String keyAlgorithm;
        /**
         * Built from ivBytes in build(); the cipher reads only this wrapped form.
         */
        private IvParameterSpec iv;
        private int base64Flags;
        private String transformation;
        private String keyFactoryAlgorithm;

        public CipherBuilder setDigestAlgorithm(String digestAlgo) {
            this.digestAlgorithm = digestAlgo;
            return this;
        }

        public CipherBuilder setIterations(int iterations) {
            this.iterations = iterations;
            return this;
        }

        public CipherBuilder setIvBytes(byte[] ivBytes) {
            this.ivBytes = ivBytes;
            return this;
        }

        public CipherBuilder setIv(IvParameterSpec initV) {
            this.iv = initV;
            return this;
        }

        public CipherBuilder setKeyLength(int keyLength) {
            this.keyLength = keyLength;
            return this;
        }

        public CipherBuilder setRandom(SecureRandom random) {
            this.random = random;
            return this;
        }

        public CipherBuilder setRandomAlgorithm(String randomAlgorithm) {
            this.randomAlgorithm = randomAlgorithm;
            return this;
        }

        private String getKeyFactoryAlgorithm() {
            return keyFactoryAlgorithm;
        }

        private SecureRandom getRandom() {
            return random;
        }

        private String getRandomAlgorithm() {
            return randomAlgorithm;
        }

        private CipherBuilder setTransformation(String transformation) {
            this.transformation = transformation;
            return this;
        }

        private CipherBuilder setBase64Flags(int base64Flags) {
            this.base64Flags = base64Flags;
            return this;
        }

        private CipherBuilder setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        private CipherBuilder setPassphrase(String passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        private CipherBuilder setKeyAlgorithm(String keyAlgorithm) {
            this.keyAlgorithm = keyAlgorithm;
            return this;
        }

        private CipherBuilder setSalt(String salt) {
            this.salt = salt;
            return this;
        }

        private CipherBuilder setKeyFactoryAlgorithm(String keyFactoryAlgorithm) {
            this.keyFactoryAlgorithm = keyFactoryAlgorithm;
            return this;
        }

        /**
         * The random must be created from randomAlgorithm and the iv wrapped from ivBytes here,
         * because the cipher reads only those resolved values. An unknown random algorithm throws
         * NoSuchAlgorithmException, which create turns into null.
         */
        private StringCipher build() throws NoSuchAlgorithmException {
            setRandom(SecureRandom.getInstance(getRandomAlgorithm()));
            setIv(new IvParameterSpec(getIvBytes()));
            return new StringCipher(this);
        }

        private String getTransformation() {
            return transformation;
        }

        private int getBase64Flags() {
            return base64Flags;
        }

        private String getCharset() {
            return charset;
        }

        /**
         * Defaults: a 128-bit AES key in CBC mode with PKCS5 padding, one PBKDF2-HMAC-SHA1
         * iteration, a SHA1 passphrase digest, UTF8 text and Base64 DEFAULT output. Changing any
         * of these makes strings encrypted earlier impossible to decrypt.
         */
        public static CipherBuilder withDefaults(String passphrase, String salt, byte[] iv) {
            CipherBuilder builder = new CipherBuilder();
            builder.setIvBytes(iv);
            builder.setPassphrase(passphrase);
            builder.setSalt(salt);
            builder.setKeyLength(128);
            builder.setKeyAlgorithm("AES");
            builder.setCharset("UTF8");
            builder.setIterations(1);
            builder.setDigestAlgorithm("SHA1");
            builder.setBase64Flags(Base64.DEFAULT);
            builder.setTransformation("AES/CBC/PKCS5Padding");
            builder.setRandomAlgorithm("SHA1PRNG");
            builder.setKeyFactoryAlgorithm("PBKDF2WithHmacSHA1");

            return builder;
        }

        private String getDigestAlgorithm() {
            return digestAlgorithm;
        }

        private int getIterations() {
            return iterations;
        }

        private byte[] getIvBytes() {
            return ivBytes;
        }

        private IvParameterSpec getIv() {
            return iv;
        }

        private String getPassphrase() {
            return passphrase;
        }

        private String getKeyAlgorithm() {
            return keyAlgorithm;
        }

        private int getKeyLength() {
            return keyLength;
        }

        private String getSalt() {
            return salt;
        }
    }
}
