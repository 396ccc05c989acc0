package com.torlenex.android.polarisnavigation;

import android.content.Context;

/** The name some screens use for LanguageConfigurator. */
public class LocaleApplier extends LanguageConfigurator {

	public LocaleApplier(Context context) {
		super(context);
	}
}
