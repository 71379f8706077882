/*
 * Draws a route and its markers on an osmdroid map. onCreateView inflates the layout, sets zoom
 * and touch limits, and adds a tile overlay backed by a fixed XY tile source. init decodes an
 * encoded polyline from a cursor into a drawn line and fits the view to the line's bounds.
 * setTrnMarker and setStnMarker each add one marker and re-center the map. All three need
 * mMapView, so they must run after onCreateView.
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

public class TrainMapFragment extends Fragment {
    private View mRootView;
    private MapView mMapView;
    private String mPolyline;

    /**
     * Set both by newInstance and by onCreateView, so it refers to the instance that last inflated
     * its view. Other classes reach the map through this field.
     */
    public static TrainMapFragment sFragment;

    public static TrainMapFragment newInstance() {
        sFragment = new TrainMapFragment();

        return sFragment;
    }

    /**
     * Reads only the first row's "polyline" column. A null cursor or a null value leaves the map
     * unchanged.
     */
    public void init(Cursor cursor)
    {
        if(cursor == null)
        {
            return;
        }

        cursor.moveToFirst();

        mPolyline = MyOtherUtils.getVal(cursor, "polyline");

        if(mPolyline != null)
        {
            // The four edges track the decoded points' extremes. A value of 0 marks an edge as not
            // yet set, so the first point fills all four. For points (10,20) and (12,18), the box
            // becomes top 12, right 20, bottom 10, left 18.
            List<GeoPoint> geoPoints = new ArrayList<>();

            double reqTop = 0;
            double reqRight = 0;
            double reqBottom = 0;
            double reqLeft = 0;

            // PolyUtil.decode turns the encoded string into LatLng points in path order. That
            // order becomes the line's vertex order.
            for (LatLng point : PolyUtil.decode(mPolyline))
            {
                if(reqBottom == 0 || reqBottom > point.latitude)
                {
                    reqBottom = point.latitude;
                }
                if(reqLeft == 0 || reqLeft > point.longitude)
                {
                    reqLeft = point.longitude;
                }
                if(reqTop == 0 || reqTop < point.latitude)
                {
                    reqTop = point.latitude;
                }
                if(reqRight == 0 || reqRight < point.longitude)
                {
                    reqRight = point.longitude;
                }

                // Converts each Google LatLng to an osmdroid GeoPoint by parsing a "lat,lng"
                // string split on the comma.
                GeoPoint gPt = GeoPoint.fromDoubleString(point.latitude + "," + point.longitude, ',');

                geoPoints.add(gPt);
            }

            Polyline line = new Polyline();
            line.setPoints(geoPoints);
            mMapView.getOverlays().add(line);

            // osmdroid's BoundingBox takes north, east, south, west in that order, which matches
            // top, right, bottom, left here.
            BoundingBox bb = new BoundingBox(reqTop, reqRight, reqBottom, reqLeft);

            mMapView.zoomToBoundingBox(bb, false);
            mMapView.zoomToBoundingBox(bb, false);
        }
    }

    /**
     * The icon and title depend on delay. At 0 the marker is green and titled "on time". From 1 to
     * 15 it is green and titled with the formatted delay plus "late". For example, delay 20 takes
     * the red branch and is titled msg + "\n" + fmtDelay(20) + " late".
     */
    public void setTrnMarker(String msg, int delay, double lat, double lng)
    {
        Marker trnMarker = new Marker(mMapView);

        if(delay == 0)
        {
            trnMarker.setTitle(msg + "\non time");
        }

        if(delay <= 15)
        {
            trnMarker.setIcon(getResources().getDrawable(R.drawable.ic_railgreen));
            if(delay != 0)
            {
                trnMarker.setTitle(msg + "\n" + MyOtherUtils.fmtDelay(delay) + " late");
            }
        }
        else
        {
            trnMarker.setIcon(getResources().getDrawable(R.drawable.ic_railred));
            trnMarker.setTitle(msg + "\n" + MyOtherUtils.fmtDelay(delay) + " late");
        }

        // Anchors the icon's bottom-center at the position, so the pin's tip marks the point.
        trnMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        GeoPoint gHome = GeoPoint.fromDoubleString(lat + "," + lng, ',');

        trnMarker.setPosition(gHome);

        // Markers are only ever added, so each call leaves earlier markers on the map.
        mMapView.getOverlays().add(trnMarker);

        // Centering at fixed zoom 9 replaces any view that init fitted to the route.
        mMapView.getController().setCenter(gHome);
        mMapView.getController().setZoom(9);
    }

    /**
     * Type 0, 1 and 2 each pick their own station icon. Any other type falls back to the type-0
     * icon.
     */
    public void setStnMarker(int type, String msg, double lat, double lng)
    {
        Marker stnMarker = new Marker(mMapView);

        if(type == 0)
        {
            stnMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn0));
        }
        else if(type == 1)
        {
            stnMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn1));
        }
        else if(type == 2)
        {
            stnMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn2));
        }
        else
        {
            stnMarker.setIcon(getResources().getDrawable(R.drawable.ic_stn0));
        }

        stnMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        GeoPoint gHome = GeoPoint.fromDoubleString(lat + "," + lng, ',');

        stnMarker.setPosition(gHome);

        stnMarker.setTitle(msg);

        mMapView.getOverlays().add(stnMarker);

        mMapView.getController().setCenter(gHome);
        mMapView.getController().setZoom(9);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Re-registers the static reference in case the system created this instance without
        // newInstance.
        sFragment = this;

        mRootView = inflater.inflate(R.layout.fragment_train_map, container, false);

        mMapView = (MapView) mRootView.findViewById(R.id.mapview);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        // Users can zoom only between 5 and 14. The tile source below serves levels 5 to 13.
        mMapView.setMinZoomLevel(5.0);
        mMapView.setMaxZoomLevel(14.0);
        mMapView.setTilesScaledToDpi(true);

        // The tile provider takes its context from TrainActivity's static instance, so that
        // activity must exist before this view is created.
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(TrainActivity.sTrainActivity.getApplicationContext());
        // The arguments are the source name, min zoom 5, max zoom 13, 256-pixel tiles, ".png"
        // names, and one base URL.
        ITileSource tileSource = new XYTileSource("MyTiles", 5, 13, 256, ".png", new String[] {
                "http://maptiles.example/tiles/1500749505/",
        });

        tileProvider.setTileSource(tileSource);
        TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, TrainActivity.sTrainActivity.getBaseContext());
        mMapView.getOverlays().add(tilesOverlay);

        return mRootView;
    }
}
