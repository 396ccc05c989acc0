/*
 * Shows a preview of one polygon overlay on an osmdroid map and lets the user request that area's
 * tile download. setOverlay must be called before the view is created, because onViewCreated reads
 * the overlay to add it, fit the map to its bounds and parse its title into name, file size and
 * zoom range. onActivityCreated then casts the host context to DownloadListener and wires the
 * download button, which sends those parsed values back to the host.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Polygon;

public class NoaaFragment extends Fragment {

    /**
     * Set by setOverlay before the view exists; when null the map shows no polygon and the parsed
     * fields stay unset.
     */
    private Polygon overlay;

    public interface DownloadListener {
        void onDownloadRequested(String tileDbName, String polygonName, int maxZoom, GeoPoint center, double fileSize);
    }


    private DownloadListener listener;
    private ViewGroup rootView;
    private String tileDbName;
    private String maxZoom;
    private double fileSizeMb;
    private String polygonName;
    private GeoPoint center;
    private MapView mapView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host context must implement DownloadListener, otherwise this cast throws
        // ClassCastException.
        listener = (DownloadListener) getContext();

        Button button = (Button) rootView.findViewById(R.id.download_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // maxZoom is kept as the title's text and is converted to an int only here, on
                // click.
                listener.onDownloadRequested(tileDbName, polygonName, Integer.valueOf(maxZoom), center, fileSizeMb);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener is set in onActivityCreated().
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.noaa_page_fragment_layout, container, false);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host after it leaves.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.mapView);
        app.maps.tiles.WikimediaOsmProvider tileSourceFactory = new app.maps.tiles.WikimediaOsmProvider(getContext());

        mapView.setTileSource(tileSourceFactory.createSource());
        // The built-in zoom buttons are hidden and pinch zoom is off; the layout's zoomIn and
        // zoomOut views change the zoom instead.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(false);

        if (overlay != null) {
            mapView.getOverlays().add(overlay);
            MapController viewController = (MapController) mapView.getController();
            BoundingBox boundingBox = overlay.getBounds();
            viewController.zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
            // The box centre is kept in a field because it is also sent with the download request.
            center = boundingBox.getCenterWithDateLine();
            viewController.setCenter(center);
            String polyId = overlay.getTitle();
            // The title holds fields separated by '*', escaped because split takes a regex. For
            // example "Bay*12.5*8*14" gives name Bay, 12.5 MB, zoom 8 to 14. At least four fields
            // are needed.
            String[] params = polyId.split("\\*");
            polygonName = params[0];
            String fileSize = params[1];
            try {
                fileSizeMb = Double.valueOf(fileSize);
            } catch (NumberFormatException ex) {
                Log.i("NOAA_EX", ex.getMessage());
            }
            String minZoom = params[2];
            maxZoom = params[3];

            String labelFileSize = getString(R.string.file_size);
            String labelMinZoom = getString(R.string.min_zoom);
            String labelMaxZoom = getString(R.string.max_zoom);

            String line = polygonName + "\n" +
                    labelFileSize + ": " + fileSize + " MB" + "\n" +
                    labelMinZoom + ": " + minZoom + "  --->  " +
                    labelMaxZoom + ": " + maxZoom;

            TextView description = (TextView) view.findViewById(R.id.polygon_description);
            description.setText(line);

            // The tile database name is the overlay id with an .mbtiles suffix.
            tileDbName = overlay.getId() + ".mbtiles";

        }

        view.findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double zoomLevel = mapView.getZoomLevelDouble();
                // Steps one level from the current fractional zoom, e.g. 7.4 becomes 8.4.
                mapView.getController().setZoom(zoomLevel + 1);
            }
        });

        view.findViewById(R.id.zoomOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double zoomLevel = mapView.getZoomLevelDouble();
                mapView.getController().setZoom(zoomLevel - 1);
            }
        });

    }

    public static NoaaFragment newInstance() {

        return new NoaaFragment();
    }

    public void setOverlay(Polygon overlay) {
        this.overlay = overlay;
    }


}
