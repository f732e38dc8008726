// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider), which Robolectric lacks: in-memory keys.
package com.selvero.xyxpos.stubs.keystore;

import java.security.Provider;
import java.security.Security;

/**
 * Registered by a run or test through {@link #install()}. It serves the two services the app calls:
 * {@code KeyStore.getInstance("AndroidKeyStore")} and
 * {@code KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")}. Keys live in memory for the
 * lifetime of the class loader, like keys on a device that outlive one use of the store.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore (in-memory keys)");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyPairGenerator.RSA", AndroidKeyStoreRsaKeyPairGeneratorSpi.class.getName());
    }

    /** Adds the provider once; a copy from another class loader (another sandbox) is replaced. */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
