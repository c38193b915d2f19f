/*
 * Shows pharmacy addresses as markers on a Google map and offers to open a tapped marker in Google
 * Maps. bindFields finds the pharmacyMap field, reads an addresses array from the screen data,
 * then creates and starts the MapView and waits for the map. Once the map is ready it sets map
 * options, centers on a default position and starts a background thread. That thread geocodes the
 * addresses and posts marker placement back to the UI thread. Lifecycle callbacks forward start,
 * stop, resume and pause to the MapView and toggle the my-location layer according to the fine
 * location permission.
 */
package app.screens;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapFieldView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.chat.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.ui.AppUtils;
import app.ui.JsonConverter;
import app.ui.LocationPermissionFlow;

import org.json.JSONArray;
import org.json.JSONException;

public final class PharmacyMapScreen2 extends BaseScreen {
    /**
     * Set only in bindFields and null when the screen has no pharmacyMap view, which is why each
     * lifecycle forward checks it.
     */
    private MapView mapView;
    private Field2 pharmacyField;
    /**
     * Set by setAddresses, either from the screen data in bindFields or by a caller, and read on
     * the geocoding thread.
     */
    private ArrayList<String> addresses;
    /**
     * Replaced as a whole on the UI thread each time geocoding finishes.
     */
    private ArrayList<Marker> markers;

    /**
     * Null until onMapReady; geocodeAddresses and the permission handlers do nothing with the map
     * before then.
     */
    private GoogleMap googleMap;
    private LatLng defaultLocation = new LatLng(40.748368, -73.985809);
    /**
     * Zoom level used for the default position and for a single marker.
     */
    private int defaultZoom = 15;


    // MARK: Map

    private void openInMaps(final Marker marker) {
        // Builds a geo URI that uses the marker's coordinates as both center and query, with the
        // URL-encoded title in parentheses as the label. For example, a title "Main St" at 1.5,2.5
        // gives geo:1.5,2.5?q=1.5,2.5(Main%20St).
        Uri uri = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude
                + "?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "("
                + Uri.encode(marker.getTitle()) + ")");
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Limits the intent to the Google Maps app package; startActivity is only called later,
        // from the alert button.
        intent.setPackage("com.google.android.apps.maps");

        String color = screen.barColor;
        Field2 okayButton = new Field2();
        okayButton.title = SdkCore.listener.getLocalizedString("Okay");
        // The button color falls back when the bar color is empty or white: to lightBlue if the
        // background is white or clear, otherwise to the background color. So a white bar on a
        // gray background gives a gray button.
        if (color.isEmpty() || color.equalsIgnoreCase("white")) {
            if (screen.backgroundColor.equalsIgnoreCase("white") || screen.backgroundColor.equalsIgnoreCase("clear")) {
                color = "lightBlue";
            } else {
                color = screen.backgroundColor;
            }
        }
        okayButton.color = color;
        okayButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(Field2 field) {
                // Turns on the loading state before leaving for the maps app.
                activity.setLoading(true);
                activity.startActivity(intent);
            }
        };

        ArrayList<Field2> buttons = new ArrayList<Field2>();
        buttons.add(okayButton);
        // The cancel text comes from the platform's android.R.string.cancel, while the other texts
        // go through the SDK's localization.
        activity.showAlert(SdkCore.listener.getLocalizedString("Go to Maps"), null, SdkCore.listener.getLocalizedString("You will be redirected to Google Maps"),
                context.getString(android.R.string.cancel), buttons, false, null);
    }

    /**
     * Geocodes every address on the calling (background) thread, then replaces all markers and
     * moves the camera to fit them on the UI thread. Does nothing without addresses, without a
     * Geocoder backend or before the map is ready.
     */
    private void geocodeAddresses() {
        if (addresses == null || addresses.size() <= 0 || !Geocoder.isPresent() || googleMap == null) {
            return;
        }

        // Uses an English locale for all lookups, whatever the device language.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        List<Address> locations = new ArrayList<Address>();
        for (String address : addresses) {
            try {
                if (address.length() > 0) {
                    // Keeps only the text before the first "("; an address with no "(" is used
                    // whole.
                    int parenIndex = address.indexOf("(");
                    if (parenIndex >= 0) {
                        address = address.substring(0, parenIndex);
                    }
                    // Asks for at most one result per address, so each address adds at most one
                    // marker; addresses with no match are skipped.
                    List<Address> newLocations = geocoder.getFromLocationName(address, 1);
                    if (newLocations != null && newLocations.size() > 0) {
                        Address firstAddress = newLocations.get(0);
                        // The trimmed address travels with the result in its extras and later
                        // becomes the marker's snippet.
                        Bundle bundle = new Bundle();
                        bundle.putString("rawAddress", address);
                        firstAddress.setExtras(bundle);
                        locations.add(firstAddress);
                    }
                }
            } catch (IOException e) {
                // A failed lookup for one address is logged, and the loop continues with the next
                // address.
                e.printStackTrace();
            }
        }

        // GoogleMap may only be used on the UI thread, so the marker work is posted there together
        // with the collected list.
        activity.getUiHandler().post(() -> {
            // Clearing first removes markers from an earlier run, so repeated calls don't stack
            // markers.
            googleMap.clear();

            markers = new ArrayList<Marker>();
            for (Address location : locations) {
                MarkerOptions o = new MarkerOptions();
                o.position(new LatLng(location.getLatitude(), location.getLongitude()));
                o.title(location.getFeatureName());
                // The snippet falls back to the feature name if the extras lack rawAddress.
                o.snippet(location.getExtras().getString("rawAddress", location.getFeatureName()));

                Marker marker = googleMap.addMarker(o);
                markers.add(marker);
            }

            // One marker centers the camera at the default zoom, and several are fitted into one
            // bounds with 10 px padding. No markers leaves the camera at the default position.
            if (markers.size() == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), defaultZoom));
            } else if (markers.size() > 1) {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (int i=0; i<markers.size(); i++) {
                    builder.include(markers.get(i).getPosition());
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
            }
        });
    }

    // MARK: Lifecycle

    @Override
    public void onEvent(AppEvent lastEvent, final HashMap<EventSource, Object> context) {
        super.onEvent(lastEvent, context);

        // Turns on the my-location layer once fine location permission is held, which onMapReady
        // alone doesn't do if permission arrives after the map is ready.
        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();

        // Turns the layer off while the screen is hidden, using the same permission check as
        // onEvent.
        if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // These calls pass the screen's lifecycle on to the map view, which bindFields sets when
        // the screen has one.
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) mapView.onStop();
    }


    // MARK: UI

    @Override
    public void bindFields(final Screen screen) {
        super.bindFields(screen);

        // get field and view
        pharmacyField = Field2.getFieldByName(screen.fields, "pharmacyMap");
        // Everything below depends on the pharmacyMap field having a view, which is cast to
        // MapFieldView (the map view).
        if (pharmacyField != null && pharmacyField.view != null) {
            // The cast expects the pharmacyMap view to be a MapFieldView.
            mapView = (MapFieldView)pharmacyField.view;
            // The pharmacies' addresses come with the screen's data.
            try {
                // Any value other than a JSONArray under addresses leaves the address list
                // unchanged.
                Object served = AppUtils.getScreenValue(screen, "addresses");
                if (served instanceof JSONArray)
                    setAddresses(JsonConverter.toList((JSONArray) served));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Start up the MapView...


            mapView.onCreate(null);           // Initialise the MapView
            // onCreate gets no saved state, so the map starts fresh each time the fields are
            // bound; onStart follows directly.
            mapView.onStart();

            // Set up the map asynchronously
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gmap) {
                    // Runs once the map is ready; from here on geocodeAddresses can place markers.
                    googleMap = gmap;
                    googleMap.setMapType(1); // normal map type

                    // The my-location layer and its button are enabled only with fine location
                    // permission.
                    if (LocationPermissionFlow.hasFineLocationPermissionsAccess(activity)) {
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                    googleMap.setBuildingsEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(true);

                    // Set default location
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, defaultZoom));
                    // Geocode provided pharmacy addresses, off the UI thread: each lookup may
                    // wait on the network.
                    new Thread(() -> geocodeAddresses(), "PharmacyMapScreen2_geocodeAddresses").start();

                    // A marker with both a title and a snippet opens the maps prompt and
                    // suppresses the default behaviour. Returning false keeps the default
                    // behaviour for other markers.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            if (marker.getTitle() != null && marker.getSnippet() != null) {
                                openInMaps(marker);
                                return true; // disable default behavior for the map marker
                            } else {
                                return false;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    /**
     * Addresses are geocoded only from onMapReady, so this must be called before the map is ready
     * to take effect.
     */
    public void setAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }
}
