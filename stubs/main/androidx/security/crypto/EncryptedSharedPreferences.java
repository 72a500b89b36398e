/*
 * Stand-in for androidx.security.crypto.EncryptedSharedPreferences, which the registries reached
 * here do not serve. Key names are encrypted with AES256-SIV and values with AES256-GCM through
 * Tink; both keysets are kept in the same file, encrypted with the MasterKey. Only getString,
 * edit, putString, apply and commit work; the other members are not called by the agent.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.TinkJsonProtoKeysetFormat;
import com.google.crypto.tink.aead.PredefinedAeadParameters;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.daead.PredefinedDeterministicAeadParameters;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences {
    public enum PrefKeyEncryptionScheme { AES256_SIV }
    public enum PrefValueEncryptionScheme { AES256_GCM }

    private final byte[] fileName;
    private final SharedPreferences store;
    private final DeterministicAead keys;
    private final Aead values;

    private EncryptedSharedPreferences(String fileName, SharedPreferences store,
            DeterministicAead keys, Aead values) {
        this.fileName = fileName.getBytes(StandardCharsets.UTF_8);
        this.store = store;
        this.keys = keys;
        this.values = values;
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException {
        DeterministicAeadConfig.register();
        SharedPreferences store = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        synchronized (MasterKey.class) {
            return new EncryptedSharedPreferences(fileName, store,
                    keyset(store, "__key_keyset__", PredefinedDeterministicAeadParameters.AES256_SIV,
                            masterKey).getPrimitive(RegistryConfiguration.get(), DeterministicAead.class),
                    keyset(store, "__value_keyset__", PredefinedAeadParameters.AES256_GCM,
                            masterKey).getPrimitive(RegistryConfiguration.get(), Aead.class));
        }
    }

    private static KeysetHandle keyset(SharedPreferences store, String name, Parameters parameters,
            MasterKey masterKey) throws GeneralSecurityException {
        byte[] associated = name.getBytes(StandardCharsets.UTF_8);
        String saved = store.getString(name, null);
        if (saved != null) {
            return TinkJsonProtoKeysetFormat.parseEncryptedKeyset(saved, masterKey.aead, associated);
        }
        KeysetHandle handle = KeysetHandle.generateNew(parameters);
        store.edit().putString(name, TinkJsonProtoKeysetFormat.serializeEncryptedKeyset(
                handle, masterKey.aead, associated)).commit();
        return handle;
    }

    private String encryptedName(String key) {
        try {
            return Base64.getEncoder().encodeToString(keys.encryptDeterministically(
                    key.getBytes(StandardCharsets.UTF_8), fileName));
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override public String getString(String key, String defValue) {
        String saved = store.getString(encryptedName(key), null);
        if (saved == null) return defValue;
        try {
            return new String(values.decrypt(Base64.getDecoder().decode(saved),
                    key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override public Editor edit() {
        Editor inner = store.edit();
        return new Editor() {
            @Override public Editor putString(String key, String value) {
                try {
                    inner.putString(encryptedName(key), Base64.getEncoder().encodeToString(
                            values.encrypt(value.getBytes(StandardCharsets.UTF_8),
                                    key.getBytes(StandardCharsets.UTF_8))));
                } catch (GeneralSecurityException e) {
                    throw new SecurityException(e);
                }
                return this;
            }
            @Override public boolean commit() { return inner.commit(); }
            @Override public void apply() { inner.apply(); }
            @Override public Editor putStringSet(String key, Set<String> values) { throw unsupported(); }
            @Override public Editor putInt(String key, int value) { throw unsupported(); }
            @Override public Editor putLong(String key, long value) { throw unsupported(); }
            @Override public Editor putFloat(String key, float value) { throw unsupported(); }
            @Override public Editor putBoolean(String key, boolean value) { throw unsupported(); }
            @Override public Editor remove(String key) { throw unsupported(); }
            @Override public Editor clear() { throw unsupported(); }
        };
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not used by the agent");
    }

    @Override public Map<String, ?> getAll() { throw unsupported(); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { throw unsupported(); }
    @Override public int getInt(String key, int defValue) { throw unsupported(); }
    @Override public long getLong(String key, long defValue) { throw unsupported(); }
    @Override public float getFloat(String key, float defValue) { throw unsupported(); }
    @Override public boolean getBoolean(String key, boolean defValue) { throw unsupported(); }
    @Override public boolean contains(String key) { throw unsupported(); }
    @Override public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) { throw unsupported(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) { throw unsupported(); }
}
