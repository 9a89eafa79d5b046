/*
 * Shows a point on a MapView through a MyMapMarker overlay and, for a sender, returns the chosen
 * point as "lat,lon" text. A sender sees the point from the "location" extra, or else the device's
 * last known location, or else a fixed point while waiting for a first LocationManager update. A
 * viewer sees a friend's location. _requestUpdates links setMyLocation, onResume, onPause and
 * onLocationChanged, and is true only while a first fix is awaited. Both result buttons read the
 * overlay's item 0.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseMapActivity;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public class MapViewActivity extends BaseMapActivity  implements LocationListener{

	private MapView mapView;
	private Button btnSend;
	private LocationManager locationManager;
	private String provider;
	private MyMapMarker itemizedoverlay;
	private boolean _isMyLocation;
	private boolean _onlyShow;
	private boolean m_privacy_use;
	/**
	 * Decides whether onResume registers the listener and onPause removes it.
	 */
	private boolean _requestUpdates;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_components_map_activity);
        mapView = (MapView) findViewById(R.id.mapview);	   
        // Cast to AnimatedButton, so the layout must declare that view type.
        btnSend=(AnimatedButton) findViewById(R.id.btn_send);
        String location=getIntent().getExtras().getString("location");
        _isMyLocation=getIntent().getExtras().getBoolean("sender");
        _onlyShow=getIntent().getExtras().getBoolean("only_show");
        m_privacy_use=getIntent().getExtras().getBoolean("privacy_mode", false);
        mapView.setBuiltInZoomControls(true);

        Drawable drawable=this.getResources().getDrawable(R.drawable.ico_location_on_map);
        drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); 
        if(_isMyLocation){        	
        	    if(_onlyShow){
        		    btnSend.setVisibility(View.GONE);
        		    itemizedoverlay = new MyMapMarker(drawable, this, false);                    
                } else {
            	    itemizedoverlay = new MyMapMarker(drawable, this, true);
                    btnSend.setOnClickListener(new View.OnClickListener() {
				
					@Override
    				public void onClick(View v) {
					    // E6 values are integer millionths of a degree, so dividing by 1E6f gives
					    // degrees: 51500000 becomes 51.5.
					    GeoPoint p=itemizedoverlay.getItem(0).getPoint();
					    float _latit=p.getLatitudeE6();
					    float _longit=p.getLongitudeE6();
					    String location=Float.toString(_latit/1E6f)+","+Float.toString(_longit/1E6f);
				 	    Intent i=new Intent();	
				 	    i.putExtra("location", location);			            
					    setResult(RESULT_OK,i);
				 	    finish();
    			    }
		        });
            }      		
        	// A given point is shown without updates; a missing or empty one falls back to the
        	// device's location.
        	if(location!=null && !location.equals(""))  {
        	  // Cleared before setMyPoint, so onResume registers no listener for a given point.
        	  _requestUpdates =false;
              setMyPoint(location);
        	  
        	} else   setMyLocation(); 
        	// Only the sender branch looks up this button; the viewer branch never touches it.
        	AnimatedButton btnUseLocation=(AnimatedButton) findViewById(R.id.btn_use_location);
            if(m_privacy_use) {
        		 btnSend.setVisibility(View.GONE);
        		 btnUseLocation.setOnClickListener(new View.OnClickListener() {
     				
     				@Override
     				public void onClick(View v) {
     					GeoPoint p=itemizedoverlay.getItem(0).getPoint();
     					float _latit=p.getLatitudeE6();
					    float _longit=p.getLongitudeE6();
					    String location=Float.toString(_latit/1E6f)+","+Float.toString(_longit/1E6f);
    					Settings.getAppPrefs().setLastKnownLocation(location);
    				 	Intent i=new Intent();	
    				 	i.putExtra("location", location);			            
    					setResult(RESULT_OK,i);
    				 	finish();
     				}
     			});
        	 } else btnUseLocation.setVisibility(View.GONE);
        	
        	
        } else {
        	itemizedoverlay = new MyMapMarker(drawable, this, false);
        	btnSend.setVisibility(View.GONE);
        	// A viewer needs a "lat,lon" location extra; there is no fallback in this branch.
        	String[] to=location.split(",");
            double toLat=Double.parseDouble(to[0]);
            double toLon=Double.parseDouble(to[1]);
    	    // Degrees become integer millionths, truncated toward zero: 51.5 becomes 51500000.
    	    GeoPoint geoPoint=new GeoPoint((int) (toLat*1E6),(int) (toLon*1E6));
    	    OverlayItem itemTo=new OverlayItem(geoPoint, getString(R.string.your_friend_location), getString(R.string.your_friend_location));
        	itemizedoverlay.addOverlay(itemTo);
        	// The overlay holds the one friend item at this point, so its centre is that item's
        	// point.
        	GeoPoint pointTo= itemizedoverlay.getCenter();
        	mapView.getOverlays().clear();
	    	mapView.getOverlays().add(itemizedoverlay);
	    	mapView.getController().animateTo(pointTo);
	        mapView.getController().setZoom(14); 
	        mapView.invalidate();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Updates at least 400 ms and 1 m apart, registered only while a first fix is awaited.
        if(_requestUpdates) locationManager.requestLocationUpdates(provider, 400, 1, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(_requestUpdates) locationManager.removeUpdates(this);
    }
	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}
	@Override
	public void onBackPressed() {
		// Only a sender sets RESULT_CANCELED on back; a viewer leaves the result untouched.
		if(_isMyLocation){
		 	Intent i=new Intent();
		 	setResult(RESULT_CANCELED,i);
		}
		super.onBackPressed();
	}
	
	private void setMyLocation()
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
	    // Empty criteria with enabledOnly false, so the chosen provider may be turned off and its
	    // last fix may be null.
	    provider = locationManager.getBestProvider(criteria, false);
	    Location location = locationManager.getLastKnownLocation(provider);
	    if (location != null) {
	    	 _requestUpdates=false;
	         // Reuses the update handler to draw and save the point. _requestUpdates is cleared
	         // first, so no listener is removed there.
	         onLocationChanged(location);
	     } else {
	    	 // No last known location: show a default point and wait for updates
	    	 _requestUpdates=true;
	    	 setMyPoint("39.774769,-101.704103");
	     }
	}
	
	private void setMyPoint(String s){
	  String[] to=s.split(",");
	  double toLat=Double.parseDouble(to[0]);
      double toLon=Double.parseDouble(to[1]);
	  GeoPoint geoPoint=new GeoPoint((int) (toLat*1E6),(int) (toLon*1E6));
	  OverlayItem itemTo = new OverlayItem(geoPoint, getString(R.string.your_location), getString(R.string.your_location));
	  // Earlier items stay in the overlay; only the map's overlay list is cleared and then
	  // refilled with this overlay.
	  itemizedoverlay.addOverlay(itemTo);
	    mapView.getOverlays().clear();
	  	mapView.getOverlays().add(itemizedoverlay);
	  	mapView.getController().animateTo(geoPoint);
	  	mapView.getController().setZoom(14);
	  
	}
	

	@Override
	public void onLocationChanged(Location location) {
		if(location!=null) {
		// Draws the fix and saves it as text, then stops updates after the first fix if they were
		// requested.
		setMyPoint(location.getLatitude()+","+location.getLongitude());		
		String slocation="";
		slocation+=Double.toString(location.getLatitude())+","+ Double.toString(location.getLongitude());
		Settings.getAppPrefs().setLastKnownLocation(slocation);
		if(_requestUpdates){
			_requestUpdates =false;
			locationManager.removeUpdates(this);
		}
		}
		
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
}
