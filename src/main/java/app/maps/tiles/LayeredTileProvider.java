package app.maps.tiles;

import android.content.Context;

public class LayeredTileProvider extends org.osmdroid.tileprovider.MapTileProviderArray {

    public LayeredTileProvider(org.osmdroid.tileprovider.tilesource.ITileSource aTileSource, Context aContext, org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] aTileProviderArray) {
        super(aTileSource, new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(aContext), aTileProviderArray);
    }

    /** The tile modules asked in turn for each tile (mTileProviderList); the older screens add to it. */
    public java.util.List<org.osmdroid.tileprovider.modules.MapTileModuleProviderBase> getTileProviderList() {
        return mTileProviderList;
    }

}
