// Stand-in for the device's Android Keystore: RSA key pairs generated into the in-memory store.
package com.selvero.xyxpos.stubs.keystore;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Takes the alias from the spec's {@code getKeystoreAlias()} (KeyPairGeneratorSpec or
 * KeyGenParameterSpec; read by name so the spec's class loader does not matter) and stores the pair
 * under it, as the device does.
 */
public final class AndroidKeyStoreRsaKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
    /**
     * The spec's key size is never read, so every pair is 2048-bit RSA; the device keystore uses
     * the size a KeyGenParameterSpec sets.
     */
    private static final int KEY_SIZE = 2048;
    private String alias;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException("The Android Keystore needs a spec with an alias");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        try {
            alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidAlgorithmParameterException("Spec without a keystore alias: " + params, e);
        }
        if (alias == null || alias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("Empty keystore alias");
        }
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (alias == null) {
            throw new IllegalStateException("Not initialized");
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            if (random != null) {
                generator.initialize(KEY_SIZE, random);
            } else {
                generator.initialize(KEY_SIZE);
            }
            pair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }
        AndroidKeyStoreSpi.ENTRIES.put(alias,
                new AndroidKeyStoreSpi.Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic())));
        return pair;
    }

    /** Carries only the public key, which is all a caller reads from the device's certificate. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // Gives the public key's encoding rather than a DER-encoded X.509 certificate, so code
            // that parses these bytes as a certificate fails.
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Stand-in certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Stand-in certificate");
        }

        @Override
        public String toString() {
            return "Stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
