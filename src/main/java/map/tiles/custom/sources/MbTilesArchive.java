package map.tiles.custom.sources;

import android.content.Context;

import java.io.File;

import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.MbTilesProvider;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * The tiles of one MBTiles file for the older osmdroid screens: a LayeredTileProvider whose tile
 * source is the file's MbTilesProvider (zoom range and bounds) and whose one module reads the file.
 */
public class MbTilesArchive extends LayeredTileProvider {

    public MbTilesArchive(Context context, File file, int tileSize) {
        this(context, file, MbTilesProvider.open(file, tileSize));
    }

    private MbTilesArchive(Context context, File file, MbTilesProvider source) {
        super(source, context, new MapTileModuleProviderBase[] {new MapTileFileArchiveProvider(
                new SimpleRegisterReceiver(context), source, new IArchiveFile[] {MBTilesFileArchive.getDatabaseFileArchive(file)})});
    }
}
