/*
 * Shows the app's help page in a WebView. It picks one bundled HTML asset by the default locale's
 * language and falls back to English for any language not matched. It also sets result code 3 for
 * the caller.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class Instructions extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Result code 3 is set before anything else, so the caller receives it however the
		// activity is closed.
		setResult(3, new Intent());
		setContentView(R.layout.instructions);
		WebView view = (WebView) findViewById(R.id.web_view);
		// The language part of the default locale is compared; the region is only used to pick Traditional Chinese.
		String language = Locale.getDefault().getLanguage();
		
		// Each branch compares against new Locale(code).getLanguage() rather than the raw code, so
		// both sides of the comparison go through Locale's own handling of the language code.
		if (language.equals(new Locale("pt").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_pt.html");
		}
		else if (language.equals(new Locale("es").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_es.html");
		}
		else if (language.equals(new Locale("fr").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_fr.html");
		}
		else if (language.equals(new Locale("it").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_it.html");
		}
		else if (language.equals(new Locale("de").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_de.html");
		}
		else if (language.equals(new Locale("ru").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_ru.html");
		}
		else if (language.equals(new Locale("ja").getLanguage())) {
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_ja.html");
		}
		else if (language.equals(new Locale("zh").getLanguage())
				&& !Locale.getDefault().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
			// Reached only for Chinese outside Taiwan: zh_CN or zh_HK load this page, while zh_TW
			// fails the country test and falls through to the next branch.
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_zh.html");
		}
		else if (language.equals(new Locale("zh", 
				Locale.TRADITIONAL_CHINESE.getCountry()).getLanguage())) {
			// The language of new Locale("zh", "TW") is plain "zh", so this branch takes whatever
			// Chinese locale is left, which after the branch above means country TW.
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_zh_tw.html");
		}
		else {
			// English is used for every other language.
			view.loadUrl("file:///android_asset/help/polaris_gps_navigation_help_en.html");
		}
	}
	
}
