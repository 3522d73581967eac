/*
 * Shows pharmacy addresses from the screen data as map markers and offers directions in Google
 * Maps. bindScreen stores the address strings and forwards lifecycle calls to the map view. When
 * the map is ready, it configures the map and geocodes the addresses into markers, framing them
 * with the camera. A marker tap opens a confirmation alert whose Okay button launches Google Maps.
 * The other lifecycle overrides pass pause, resume, stop and low-memory events to the map view and
 * toggle the my-location layer.
 */
package app.screens;

import app.base.BaseScreen;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.LocationHelper;
import com.gardafen.members.sdk.views.MapFieldView;
import com.gardafen.members.sdk.views.OnActionListener;

import app.events.AppEvent;
import app.events.EventSource;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyMapScreen extends BaseScreen
{
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Camera target shown before any marker is placed.
	 */
	private LatLng defaultLocation = new LatLng(40.748368, -73.985809);
	/**
	 * Zoom used for the default view and for a single marker.
	 */
	private int defaultZoom = 15;
	private Field2 pharmacyField;
	private ArrayList<String> addressList;
	/**
	 * Rebuilt on every geocodeAddresses call.
	 */
	private ArrayList<Marker> markers; //add addresses as markers

	/**
	 * The geo: URI uses the marker's coordinates as both centre and query, with its title in
	 * parentheses as the label. For example, 1.5,2.5 titled X gives geo:1.5,2.5?q=1.5,2.5(X).
	 */
	private void openDirectionsFor(Marker info)
	{
		//create Google Map intent
		Uri gmmIntentUri = Uri.parse("geo:" + info.getPosition().latitude + "," + info.getPosition().longitude + "?q=" + info.getPosition().latitude + "," + info.getPosition().longitude + "(" + info.getTitle() + ")");
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");

		ArrayList<Field2> buttons = new ArrayList<>();

		String textColor = screen.barColor;
		Field2 button = new Field2();
		button.title = SdkCore.sessionListener.getLocalizedString("Okay");
		button.color = textColor;

		// Uses the bar colour unless it is empty or white. In that case it uses light blue on a
		// white or clear background, or otherwise the background colour: bar "white" with
		// background "navy" gives "navy".
		if (textColor.isEmpty() || textColor.equalsIgnoreCase("white"))
		{
			if (screen.backgroundColor.equalsIgnoreCase("white") || screen.backgroundColor.equalsIgnoreCase("clear"))
			{
				button.color = "lightBlue";
			} else
			{
				button.color = screen.backgroundColor;
			}
		}

		button.image = "icn-ok";

		button.clickActionListener = new OnActionListener()
		{
			@Override
			public void onAction(Field2 clickField)
			{
				// The activity is told it is leaving the app before Maps is started.
				activity.setLeavingApp(true);
				activity.startActivity(mapIntent);
			}
		};

		buttons.add(button);

		activity.showAlert(SdkCore.sessionListener.getLocalizedString("Go to Maps"),
					null,
					SdkCore.sessionListener.getLocalizedString("You will be redirected to Google Maps"),
					hostActivity.getString(android.R.string.cancel), buttons, false, null);
	}

	private void geocodeAddresses()
	{
		// A null or empty list does nothing and leaves existing markers in place.
		if (addressList != null && addressList.size() > 0)
		{
			// Needs the map to be ready, which is why onMapReady makes the call; addresses set
			// afterwards are not placed by themselves.
			if (Geocoder.isPresent() && googleMap != null)
			{
				Geocoder geocoder = new Geocoder(hostActivity, Locale.ENGLISH);
				List<Address> addresses = new ArrayList<>();

				for (String item : addressList)
				{
					try
					{
						if (item.length() > 0)
						{
							// Only the text before a "(" is geocoded; an address without one is
							// geocoded whole.
							item = item.indexOf("(") < 0 ? item : item.substring(0, item.indexOf("("));
							// Synchronous lookup asking for at most one match, run on whatever
							// thread calls geocodeAddresses.
							List<Address> rawAddress = geocoder.getFromLocationName(item, 1);
							if (rawAddress.size() > 0)
							{
								Address address = rawAddress.get(0);
								Bundle rawData = new Bundle();
								// The trimmed query text is kept in the extras so it can become
								// the marker snippet.
								rawData.putString("rawAddress", item);
								address.setExtras(rawData);
								addresses.add(address);
							}
						}
					} catch (IOException e)
					{
						// A lookup failure skips that address; the rest are still tried.
						e.printStackTrace();
					}
				}

				// Previous markers are removed before the new set is added.
				googleMap.clear();
				markers = new ArrayList<>();
				for (Address address : addresses)
				{
					MarkerOptions options = new MarkerOptions();
					options.position(new LatLng(address.getLatitude(), address.getLongitude()));
					options.title(address.getFeatureName());
					options.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));
					Marker marker = googleMap.addMarker(options);
					markers.add(marker);
				}

				// One marker is centred at defaultZoom; several are fitted in bounds with 10
				// pixels of padding; with none, the camera stays on the default location.
				if (markers.size() == 1)
				{
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), defaultZoom));
				} else if (markers.size() > 1)
				{
					LatLngBounds.Builder bounds = LatLngBounds.builder();
					for (int x = 0; x < markers.size(); x++)
					{
						bounds.include(markers.get(x).getPosition());
					}
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 10));
				}
			}
		}
	}

	@Override
	public void bindScreen(Screen screen)
	{
		super.bindScreen(screen);
		// The addresses to place come with the screen's data.
		Object data = screen.data.get(Screen.SCREEN_DATA_KEY);
		// Non-object screen data or a missing addresses array leaves the address list unchanged.
		JSONArray addresses = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("addresses") : null;
		if (addresses != null)
		{
			ArrayList<String> list = new ArrayList<>();
			for (int i = 0; i < addresses.length(); i++)
				list.add(addresses.optString(i));
			setAddresses(list);
		}
		pharmacyField = Field2.getFieldByName(screen.fields, "pharmacyMap");

		if (pharmacyField != null && pharmacyField.view != null)
		{
			MapView mapView = (MapFieldView) pharmacyField.view;
			this.mapView = mapView;
			// MapView needs its lifecycle forwarded, so it is created and resumed before the async
			// map request.
			mapView.onCreate(null);
			this.mapView.onResume();
			mapView.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap map)
				{
					googleMap = map;
					googleMap.setMapType(1);
					// The my-location layer and button are enabled only when fine location is
					// already granted.
					if (LocationHelper.hasFineLocationPermission(activity))
					{
						googleMap.setMyLocationEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					}
					googleMap.setBuildingsEnabled(true);
					googleMap.getUiSettings().setZoomControlsEnabled(true); //add zoom buttons

					// The default view is set first; geocodeAddresses then moves the camera if
					// markers result.
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, defaultZoom));

					geocodeAddresses();
					googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
					{
						@Override
						public boolean onMarkerClick(Marker marker)
						{
							if (marker.getTitle() != null && marker.getSnippet() != null)
							{
								// Returning true consumes the tap; markers without a title or
								// snippet return false and get the map's default tap handling.
								openDirectionsFor(marker);
								return true;
							}
							return false;
						}
					});
				}
			});
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mapView.onDestroy();
	}

	public void onLowMemory()
	{
		mapView.onLowMemory();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	public void setAddresses(ArrayList<String> addresses)
	{
		this.addressList = addresses;
	}

	@Override
	public void onAppEvent(AppEvent evt, HashMap<EventSource, Object> eventParams)
	{
		super.onAppEvent(evt, eventParams);
		// Any app event re-enables the my-location layer once permission is held and the map is
		// ready.
		if (LocationHelper.hasFineLocationPermission(activity))
		{
			if (googleMap != null)
			{
				googleMap.setMyLocationEnabled(true);
			}
		}
	}

	@Override
	public void onHide()
	{
		super.onHide();
		// Hiding the screen turns the my-location layer off while permission is held.
		if (LocationHelper.hasFineLocationPermission(activity))
		{
			if (googleMap != null)
			{
				googleMap.setMyLocationEnabled(false);
			}
		}
	}
}
