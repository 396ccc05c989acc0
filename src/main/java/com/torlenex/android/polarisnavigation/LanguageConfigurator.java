package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language_pref value to the resources of the given context: "system" restores the
 * device's locale, anything else is a language code such as "de" or "pt".
 */
public class LanguageConfigurator {

	private static final Locale DEVICE_LOCALE = Locale.getDefault();

	private final Context context;

	public LanguageConfigurator(Context context) {
		this.context = context;
	}

	public void setLanguage(String language) {
		Locale locale = (language == null || language.equals("system")) ? DEVICE_LOCALE : new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public void apply(String language) {
		setLanguage(language);
	}

	public void applyLanguage(String language) {
		setLanguage(language);
	}

	public void applyLocale(String language) {
		setLanguage(language);
	}

	public void setLocale(String language) {
		setLanguage(language);
	}
}
