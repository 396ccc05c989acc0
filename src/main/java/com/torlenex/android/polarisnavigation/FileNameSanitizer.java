/*
 * Turns an arbitrary string into a usable file name. makeSafeFileName sanitizes, strips or
 * replaces a few punctuation marks, then sanitizes again. sanitize swaps each character that
 * isValidFileNameChar rejects for an underscore, gives empty, "." or ".." input a local-time
 * stamp, and has truncate cap the result at 255 bytes.
 */
package com.torlenex.android.polarisnavigation;

import android.text.TextUtils;

import java.util.GregorianCalendar;

public class FileNameSanitizer {

    private static String sanitize(String unsanitized) {
        // TextUtils.isEmpty is true for null too, so null input gets the timestamp instead of
        // failing on length().
        if (TextUtils.isEmpty(unsanitized) || ".".equals(unsanitized) || "..".equals(unsanitized)) {

            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            int year = calendar.get(GregorianCalendar.YEAR);
            // MONTH is zero-based, hence the +1; no field is zero-padded, so a minute of 5 stays
            // "5".
            int month = calendar.get(GregorianCalendar.MONTH) + 1;
            int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
            int minute = calendar.get(GregorianCalendar.MINUTE);
            int second = calendar.get(GregorianCalendar.SECOND);

            return year + "_" + month + "_" + day + "_" + hour + "_" + minute + "_" + second;
        }

        StringBuilder sb = new StringBuilder(unsanitized.length());
        for (int i = 0; i < unsanitized.length(); i++) {
            char c = unsanitized.charAt(i);
            if (isValidFileNameChar(c)) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        truncate(sb, 255);
        return sb.toString();
    }


    /**
     * Strips special characters to produce a safe file name.
     *
     * @param candidateFileName your string.
     * @return a sanitized file name.
     */
    public static String makeSafeFileName(String candidateFileName) {
        // The outer pass catches text that the removals emptied: "''" survives the first pass
        // because apostrophes are valid, becomes "" after replace, and then gets a timestamp name.
        return sanitize(sanitize(candidateFileName).replace("'", "")
                .replace("\"", "")
                .replace(",", "")
                .replace('(', '_')
                .replace(')', '_')
                .replace('=', '_')
                .replace('!', '_'));
    }

    private static void truncate(StringBuilder sb, int maxBytes) {
        // getBytes uses the platform default charset, so the limit counts encoded bytes, not
        // chars.
        byte[] bytes = sb.toString().getBytes();
        if (bytes.length > maxBytes) {
            // Cutting to 252 bytes leaves room for the 3-byte "..."; 300 ASCII chars lose 48
            // middle chars and then gain 3, ending at 255.
            int offset = maxBytes - 3;
            // shrink to offset bytes, leaving room for the "..." marker
            while (bytes.length > offset) {
                sb.deleteCharAt(sb.length() / 2); // midpoint truncation
                bytes = sb.toString().getBytes();
            }
            sb.insert(sb.length() / 2, "...");
        }
    }

    /**
     * Space, apostrophe and every non-ASCII character pass this check.
     */
    public static boolean isValidFileNameChar(char c) {
        if (c < 32 /* 0-31 ASCII are Control Characters */) {
            return false;
        }
        switch (c) {
            case '"': // Quotation mark
            case '*': // Asterisk
            case '/': // Forward Slash
            case ':': // Colon
            case '<': // Less than
            case '\\': // Backslash
            case '|': // Vertical bar or pipe
            case 127: // Delete
            case '>': // greater than
            case '?': // question mark
                return false;
            default:
                return true;
        }
    }
}
