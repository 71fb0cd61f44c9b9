// Stands in for the DPreference library (me.dozen.dpreference): the same get/setPref* calls, kept
// in the Context's SharedPreferences of the given name. The file is looked up again on every call
// with MODE_MULTI_PROCESS and written with commit(), so the app's UI and service processes see each
// other's writes.
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class DPreference {
    private final Context context;
    private final String name;

    public DPreference(Context context, String name) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public String getPrefString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void setPrefString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public long getPrefLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public void setPrefLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    /** Returns a copy: the set SharedPreferences hands out must not be modified. */
    public Set<String> getPrefStringSet(String key, Set<String> defaultValue) {
        Set<String> value = prefs().getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public void setPrefStringSet(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).commit();
    }
}
