/*
 * Stores the app language in the EssentialLocale preferences and builds a context configured for
 * it. setLocale applies the saved value, and setNewLocale saves a new value and applies it; both
 * go through updateResources.
 */
package com.brivodor.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the chosen app language ("bn" by default, or "en") and applies it to a context.
 */
public class LocaleManager {
    private static final String PREFS_NAME = "EssentialLocale";
    private static final String KEY_LANGUAGE = "app_language";

    /**
     * The returned context carries the language, not the one passed in, which is why callers hand
     * the result to super.attachBaseContext.
     */
    public static Context setLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return updateResources(context, prefs.getString(KEY_LANGUAGE, "bn"));
    }

    public static Context setNewLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM-wide default, so Locale.getDefault() elsewhere, for example in
        // CategoryAdapter, follows the app language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Pushes the configuration into the application context's resources as well, so strings
        // read through that context follow the choice.
        context.getApplicationContext().getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
