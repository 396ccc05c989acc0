package com.torlenex.android.polarisnavigation;

import android.content.Context;

/** The name some screens use for LanguageConfigurator. */
public class LanguageHelper extends LanguageConfigurator {

	public LanguageHelper(Context context) {
		super(context);
	}
}
