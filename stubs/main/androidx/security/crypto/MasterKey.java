/*
 * Stand-in for androidx.security.crypto.MasterKey, which the registries reached here do not serve.
 * It plays the Android Keystore's part: one AES256-GCM Tink key, kept in the app's private
 * preferences. Only the members that the agent calls are here.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.InsecureSecretKeyAccess;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.PredefinedAeadParameters;

import java.security.GeneralSecurityException;

public final class MasterKey {
    public enum KeyScheme { AES256_GCM }

    final Aead aead;

    private MasterKey(Aead aead) { this.aead = aead; }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        /** AES256_GCM is the only scheme. */
        public Builder setKeyScheme(KeyScheme scheme) { return this; }

        public MasterKey build() throws GeneralSecurityException {
            AeadConfig.register();
            SharedPreferences keystore = context.getSharedPreferences(
                    "androidx_security_master_key", Context.MODE_PRIVATE);
            synchronized (MasterKey.class) {
                String saved = keystore.getString("keyset", null);
                KeysetHandle handle;
                if (saved == null) {
                    handle = KeysetHandle.generateNew(PredefinedAeadParameters.AES256_GCM);
                    keystore.edit().putString("keyset", TinkJsonProtoKeysetFormat.serializeKeyset(
                            handle, InsecureSecretKeyAccess.get())).commit();
                } else {
                    handle = TinkJsonProtoKeysetFormat.parseKeyset(saved, InsecureSecretKeyAccess.get());
                }
                return new MasterKey(handle.getPrimitive(RegistryConfiguration.get(), Aead.class));
            }
        }
    }
}
