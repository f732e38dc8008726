// Stand-in for the device's Android Keystore: the KeyStore side, holding entries in memory.
package com.selvero.xyxpos.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Like the device store, {@code load(null)} opens the one store and keys need no password. */
public final class AndroidKeyStoreSpi extends KeyStoreSpi {
    static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /**
     * Entries sit in one static map shared by every instance and vanish with the process, unlike
     * the device store, which keeps them.
     */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry == null ? null : entry.created;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        // The password is ignored and only chain[0] is kept; the Android Keystore rejects a
        // non-empty password and keeps the whole chain.
        ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Encoded key entries are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        ENTRIES.put(alias, new Entry(null, cert));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Entry entry = ENTRIES.get(alias);
        // Only a PrivateKey counts; the Android Keystore also reports secret-key entries as key
        // entries.
        return entry != null && entry.key instanceof PrivateKey;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = ENTRIES.get(alias);
        return entry != null && entry.key == null && entry.certificate != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
            if (cert.equals(entry.getValue().certificate)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The Android Keystore is not written to a stream");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("The Android Keystore is loaded with null");
        }
    }
}
