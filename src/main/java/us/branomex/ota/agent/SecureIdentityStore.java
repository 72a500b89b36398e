/*
 * Stores the agent's enrollment id, secret and product model in encrypted shared preferences. Keys
 * are encrypted with AES-256-SIV and values with AES-256-GCM under a master key. Enrollment counts
 * as complete only when both id and secret are non-empty.
 */
package us.branomex.ota.agent;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

final class SecureIdentityStore {
    private final SharedPreferences preferences;

    SecureIdentityStore(Context context) throws Exception {
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        preferences = EncryptedSharedPreferences.create(context, "infi_agent_identity", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
    String agentId() { return preferences.getString("agent_id", ""); }
    String agentSecret() { return preferences.getString("agent_secret", ""); }
    String productModel() { return preferences.getString("product_model", ""); }
    boolean enrolled() { return !agentId().isEmpty() && !agentSecret().isEmpty(); }
    /**
     * Writes all three values in one asynchronous apply. Saving an empty id or secret leaves
     * enrolled() false.
     */
    void save(String id, String secret, String productModel) {
        preferences.edit().putString("agent_id", id).putString("agent_secret", secret)
                .putString("product_model", productModel).apply();
    }
}
