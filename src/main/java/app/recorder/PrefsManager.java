/*
 * Wraps the app's default SharedPreferences in one lazily created instance. getInstance builds it
 * on first use from the application context, so the caller's activity is not retained; later calls
 * ignore their context and return the same object. Writes use apply, which updates memory at once
 * and saves to disk in the background. Listeners can be registered to hear about changes.
 */
package app.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PrefsManager {

    public static PrefsManager mInstance;
    public final SharedPreferences mSharedPrefs;

    public PrefsManager(Context context) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
    }

    public static PrefsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PrefsManager(context);
        }
        return mInstance;
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPrefs.getBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return mSharedPrefs.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mSharedPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mSharedPrefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        mSharedPrefs.edit().putInt(key, value).apply();
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
