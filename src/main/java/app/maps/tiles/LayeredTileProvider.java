package app.maps.tiles;

import android.content.Context;

public class LayeredTileProvider extends org.osmdroid.tileprovider.MapTileProviderArray {

    public LayeredTileProvider(org.osmdroid.tileprovider.tilesource.ITileSource aTileSource, Context aContext, org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] aTileProviderArray) {
        super(aTileSource, new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(aContext), aTileProviderArray);
    }

}
