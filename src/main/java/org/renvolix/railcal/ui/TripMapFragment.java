/*
 * Shows the trip on an osmdroid map. onCreateView builds the MapView with zoom limits and an extra
 * tile overlay from a fixed tile server. init draws the route decoded from the cursor's polyline
 * column and fits the view to it. The marker methods place a train or station icon and recentre on
 * it. Every method after onCreateView uses mMapView, so the view must exist first.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

public class TripMapFragment extends Fragment {

    private MapView mMapView;
    /**
     * Points at the instance last created in newInstance or inflated in onCreateView.
     */
    public static TripMapFragment sFragment;
    private View mRootView;
    private String mPolyline;

    public static TripMapFragment newInstance() {
        sFragment = new TripMapFragment();
        return sFragment;
    }

    /**
     * Reads only the first row. PolyUtil.decode expects Google's encoded polyline format. Each
     * decoded point becomes a GeoPoint and widens the n, w, s and e bounds.
     */
    public void init(Cursor c) {
        if (c == null) return;

        c.moveToFirst();
        mPolyline = MyOtherUtils.getVal(c, "polyline");

        if (mPolyline != null) {

            List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
            double n = 0, w = 0, s = 0, e = 0;
            for (LatLng latLng : PolyUtil.decode(mPolyline)) {
                // Track the bounds of the route
                if (s == 0 || s > latLng.latitude) s = latLng.latitude;
                if (w == 0 || w > latLng.longitude) w = latLng.longitude;
                if (n == 0 || n < latLng.latitude) n = latLng.latitude;
                if (e == 0 || e < latLng.longitude) e = latLng.longitude;
                geoPoints.add(GeoPoint.fromDoubleString(latLng.latitude + "," + latLng.longitude, ','));
            }

            Polyline line = new Polyline();
            line.setPoints(geoPoints);
            mMapView.getOverlays().add(line);
            // osmdroid's BoundingBox takes north, east, south and west in that order.
            BoundingBox bb = new BoundingBox(n,e,s,w);
            mMapView.zoomToBoundingBox(bb, false);
            mMapView.zoomToBoundingBox(bb, false);
        }
    }

    /**
     * A delay up to 15 uses ic_railgreen, and anything above uses ic_railred. A delay of 0
     * replaces the "late" title with "on time". Each call adds a new marker, recentres on it and
     * sets zoom 9, and earlier markers stay.
     */
    public void setTrnMarker(int delay, double lat, double lon) {
        Marker startMarker = new Marker(mMapView);
        if (delay <= 15) {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_railgreen));
            startMarker.setTitle(MyOtherUtils.fmtDelay(delay) + " late");
        }
        else {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_railred));
            startMarker.setTitle(MyOtherUtils.fmtDelay(delay) + " late");
        }
        if (delay == 0) {
            startMarker.setTitle("on time");
        }

        // Anchoring at the bottom centre puts the icon's lower edge on the position.
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        GeoPoint startPoint = GeoPoint.fromDoubleString(lat + "," + lon, ',');
        startMarker.setPosition(startPoint);
        mMapView.getOverlays().add(startMarker);
        mMapView.getController().setCenter(startPoint);
        mMapView.getController().setZoom(9);
    }

    /**
     * typeStn 0, 1 and 2 choose their own icons, and any other value falls back to ic_stn0. Like
     * setTrnMarker, this recentres on the marker at zoom 9.
     */
    public void setStnMarker(int typeStn, String stnName, double lat, double lon) {
        Marker startMarker = new Marker(mMapView);
        if (typeStn == 0) {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn0));
        }
        else if (typeStn == 1) {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn1));
        }
        else if (typeStn == 2) {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn2));
        }
        else {
            startMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn0));
        }
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        GeoPoint startPoint = GeoPoint.fromDoubleString(lat + "," + lon, ',');
        startMarker.setPosition(startPoint);
        startMarker.setTitle(stnName);
        mMapView.getOverlays().add(startMarker);
        mMapView.getController().setCenter(startPoint);
        mMapView.getController().setZoom(9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_trip_map, container, false);
        mMapView = (MapView) mRootView.findViewById(R.id.mapview);
        mMapView.setBuiltInZoomControls(false);

        // enable pinch to zoom, etc
        mMapView.setMultiTouchControls(true);

        // User zoom is limited to levels 5 through 14.
        this.mMapView.setMinZoomLevel(5.0);
        this.mMapView.setMaxZoomLevel(14.0);
        this.mMapView.setTilesScaledToDpi(true);

        // Custom tile source overlay
        MapTileProviderBasic bitmapProvider= new MapTileProviderBasic(TripActivity.sTripActivity.getApplicationContext());
        // The tile source serves zoom levels 5 to 13 with 256-pixel PNG tiles.
        ITileSource tileSource = new XYTileSource("MyTiles", 5, 13, 256, ".png",
                new String[]{"http://st.tileserver.example/tiles/1500749505/"});
        bitmapProvider.setTileSource(tileSource);
        // The overlay is added on top of the map's base tiles. Both contexts come from the static
        // TripActivity.sTripActivity, which must be set before this view is inflated.
        final TilesOverlay bitmapTilesOverlay = new TilesOverlay(bitmapProvider, TripActivity.sTripActivity.getBaseContext());
        this.mMapView.getOverlays().add(bitmapTilesOverlay);

        return mRootView;
    }
}
