package com.torlenex.android.polarisnavigation;

import android.content.Context;

/** The name some screens use for LanguageConfigurator. */
public class LanguageSetter extends LanguageConfigurator {

	public LanguageSetter(Context context) {
		super(context);
	}
}
