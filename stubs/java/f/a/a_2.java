/*
 * Stands in for an unidentified library class (obfuscated f.a.a_2, no served artifact matches).
 * Its only use: the app.maps.tiles factories pass it the name of each tile source they have just
 * made and drop the result, so it is taken to be a debug log of that name.
 */
package f.a;

import android.util.Log;

public class a_2 {
    public static void a(String message) {
        Log.d("TileSource", message);
    }
}
