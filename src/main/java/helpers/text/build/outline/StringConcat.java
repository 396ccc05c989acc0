package helpers.text.build.outline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import java.text.NumberFormat;

/**
 * String building shared by the lines of a map screen that make paths, coordinate labels and
 * distance reports.
 */
public class StringConcat {

	/** The external storage path followed by the given sub-path. */
	public static String concat(StringBuilder builder, String path) {
		return builder.append(Environment.getExternalStorageDirectory()).append(path).toString();
	}

	public static String concat(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static StringBuilder newBuilder(String first, String second) {
		return new StringBuilder().append(first).append(second);
	}

	/**
	 * Appends the scaled value and three texts, and returns the next value rounded to the
	 * next scale.
	 */
	public static double appendScaled(double value, double unused, double scale, StringBuilder builder,
			String text1, String text2, String text3, double next, double nextScale) {
		builder.append(value / scale).append(text1).append(text2).append(text3);
		return Math.round(next * nextScale);
	}

	public static String appendScaledAndBuild(double value, double unused, double scale, StringBuilder builder,
			String text) {
		return builder.append(value / scale).append(text).toString();
	}

	public static String formatScaled(double value, double unused, double scale, NumberFormat format,
			StringBuilder builder, String unit) {
		return builder.append(format.format(value / scale)).append(unit).toString();
	}

	public static double roundScaled(double value, double factor, double scale) {
		return Math.round(value * factor * scale);
	}

	/** Saves the preference and returns a new Bundle for the next screen's extras. */
	public static Bundle savePrefAndCreateBundle(SharedPreferences prefs, String key, String value) {
		prefs.edit().putString(key, value).commit();
		return new Bundle();
	}
}
