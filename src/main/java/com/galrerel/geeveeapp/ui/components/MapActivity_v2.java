/*
 * Lets the user view or pick a point on a Google map and returns it to the caller as "lat,lon"
 * text. onCreate takes the start point from the "location" extra, or else from the stored
 * account's geo location. It also sets up the send and use-location buttons from the "only_show"
 * and "privacy_mode" flags. For a sender who may edit, onStart connects a location client whose
 * first fix recentres the marker and then stops updates, and map taps also move the marker and
 * stop updates. mLat, mLon and mMarker are shared by all these paths and feed the final result,
 * which can carry a cropped map snapshot.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity_v2  extends BaseFragmentActivity
	implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMapClickListener {
	
	/**
	 * Built in setUpLocationClientIfNeeded only for a sender who may edit; otherwise it stays
	 * null, so later uses check it first.
	 */
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap mMap;
	/**
	 * The single marker. addMarker creates it once and later code only moves it, so null means
	 * nothing is drawn yet.
	 */
	Marker mMarker;
    /**
     * The current point in degrees. It stays 0,0 when neither the intent nor the account gives a
     * value that parses.
     */
    double mLat = 0;
    double mLon = 0;
    private boolean m_isMyLocation;
    private boolean m_onlyShow;
    private boolean m_privacy_use;
    /**
     * Static, so all instances share it. It asks for high-accuracy fixes, but onLocationChanged
     * removes updates after the first one.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_components_map_activity_v2);
        // getExtras() is used directly, so callers must pass a bundle. A non-empty location must
        // be "lat,lon": "51.5,-0.12" gives mLat 51.5 and mLon -0.12, with no trimming or error
        // handling.
        String location=getIntent().getExtras().getString("location");
        m_isMyLocation=getIntent().getExtras().getBoolean("sender");
        m_onlyShow=getIntent().getExtras().getBoolean("only_show");
        m_privacy_use=getIntent().getExtras().getBoolean("privacy_mode", false);
        if(location!=null && !location.equals("")) {
        	String[] to=location.split(",");
            mLat=Double.parseDouble(to[0]);
            mLon=Double.parseDouble(to[1]);
        } else {
        	Account m_account=AccountHelper.getHelper(this).getAccount();
        	// The account value is skipped when it is null, empty or the text "null". A value with
        	// no comma, or with numbers that fail to parse, leaves 0,0 because the exception is
        	// swallowed.
        	if(m_account.getGeo_location()!=null && m_account.getGeo_location().length()>0 && !m_account.getGeo_location().equalsIgnoreCase("null")){
        		try{
        			String[] sep=m_account.getGeo_location().split(",");
        			if(sep.length>1){
        				mLat= Double.parseDouble(sep[0].trim());
        				mLon= Double.parseDouble(sep[1].trim());
        			}
        		}catch(Exception ex){}
        	}
        }
        Button btnSend=(Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takeSnapshotAndFinish();
			}
		});
        if(m_onlyShow)
        	btnSend.setVisibility(View.GONE);
        Button btnUseLocation=(Button) findViewById(R.id.btn_use_location);
        if(m_privacy_use) {
        	btnSend.setVisibility(View.GONE);
        	btnUseLocation.setOnClickListener(new View.OnClickListener() {
     			
     			@Override
     			public void onClick(View v) {
     				// Takes the marker position when a marker exists, since taps and fixes move
     				// it, and the stored coordinates otherwise.
     				LatLng markerLoc = mMarker!=null ? mMarker.getPosition() : new LatLng(mLat, mLon);
     				// The cast to float makes the returned text float precision, unlike the double
     				// text that onLocationChanged saves.
     				float _latit=(float) markerLoc.latitude;
    				float _longit=(float)markerLoc.longitude;
    				String location=Float.toString(_latit)+","+Float.toString(_longit);
    				Settings.getAppPrefs().setLastKnownLocation(location);
    			 	Intent i=new Intent();	
    			 	i.putExtra("location", location);			            
    				setResult(RESULT_OK,i);
    			 	finish();
     			}
     		});
        } else btnUseLocation.setVisibility(View.GONE);
      }

	@Override
	protected void onStart() {
		super.onStart();
		// Only a sender who may edit tracks location; a viewer keeps the point from onCreate.
		if(m_isMyLocation && !m_onlyShow) {
			setUpLocationClientIfNeeded();
    		mGoogleApiClient.connect();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so map setup repeats; the mMarker check stops a second marker
        // being added.
        createMapIfReady();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
    
    private void createMapIfReady() {
    	if(mMap==null){
	        SupportMapFragment mapFragment =
	                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	            mMap = mapFragment.getMap();
    	}
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // In show-only mode the marker is placed at once. Otherwise the first tap or the first fix
        // creates it.
        if(m_onlyShow) {
        	if(mMarker==null)
        		addMarker();
        } else mMap.setOnMapClickListener(this);

    }

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	private void setUpLocationClientIfNeeded() {
	    if (mGoogleApiClient == null) {
	    // Built with the application context; its callbacks still go to this activity.
	    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
	    .addConnectionCallbacks(this)
	    .addOnConnectionFailedListener(this)
	    .addApi(LocationServices.API)
	    .build();
	    }
	   }
	@Override
    public void onLocationChanged(Location location) {
    	// Saves the fix as the last known location, then removes updates so only the first fix
    	// moves the map.
    	if(location!=null){
    		mLat=location.getLatitude();
    		mLon=location.getLongitude();
    		String slocation="";
    		slocation+=Double.toString(mLat)+","+ Double.toString(mLon);
    		Settings.getAppPrefs().setLastKnownLocation(slocation);
	    	if(mGoogleApiClient!=null){
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
	    	}
	    	// moveMarker needs mMarker; onConnected creates it before requesting the updates that
	    	// lead here.
	    	moveMarker();
    	}
    }

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// Reads the last location only if the client reports that it is connected; otherwise
		// nothing changes.
		Location mCurrentLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
			if(mCurrentLocation!=null){
			mLat=mCurrentLocation.getLatitude();
			mLon=mCurrentLocation.getLongitude();
			 addMarker();
			}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// The last location can be null just after connecting, and then the current mLat and mLon
		// are kept.
		Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if(mCurrentLocation!=null){
			mLat=mCurrentLocation.getLatitude();
			mLon=mCurrentLocation.getLongitude();
		}
		if(mMarker==null)
			addMarker();
		else moveMarker();
		// Requested only after the marker exists, so onLocationChanged can move it.
		LocationServices.FusedLocationApi.requestLocationUpdates(
		        mGoogleApiClient, REQUEST, this);
	}
	
	private void addMarker() {
		// Also centres the camera: it jumps to the point, then animates the centre and zoom level
		// 14 over 2000 ms each.
		mMarker=mMap.addMarker(new MarkerOptions()
							        .position(new LatLng(mLat, mLon))
							        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_location_on_map)));
		  CameraUpdate center=CameraUpdateFactory.newLatLng(new LatLng(mLat ,mLon));
		  CameraUpdate zoom=CameraUpdateFactory.zoomTo(14);
		  mMap.moveCamera(center);
		  mMap.animateCamera(center,2000,null);
		  mMap.animateCamera(zoom,2000,null);
	}
	
	private void moveMarker() {
		// Centre and zoom 14 animate together in one update, while the marker jumps to the point
		// at once.
		CameraPosition camPosition=new CameraPosition.Builder().target(new LatLng(mLat ,mLon)).zoom(14).build();
		  mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition),2000,null);
		  mMarker.setPosition(new LatLng(mLat ,mLon));
	}

	@Override
	public void onMapClick(LatLng location) {
		mLat=location.latitude;
		mLon=location.longitude;
		if(mMarker==null)
			addMarker();
		else mMarker.setPosition(new LatLng(mLat, mLon));
		// A tap counts as the user's choice, so later fixes are stopped and cannot replace it.
		if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
    	}
	}
	
	private void takeSnapshotAndFinish()
	{
		// The camera is recentred first so the marker is on screen when the crop is taken.
		CameraUpdate center=CameraUpdateFactory.newLatLng(new LatLng(mLat ,mLon));
		mMap.moveCamera(center);
	
	    final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
	        @Override
	        public void onSnapshotReady(Bitmap bitmap) {
	        	String info="";
	        		Projection projection =mMap.getProjection();
	        		LatLng markerLoc = mMarker!=null ? mMarker.getPosition() : new LatLng(mLat, mLon);
	        		// The marker's screen pixel becomes the centre of the cropped square.
	        		Point pt = projection.toScreenLocation(markerLoc);
		            int cptRad = 150; //side of the captured square, in dp
		            // Converts 150 dp to pixels for this display. At density 2.0 that is 300 px,
		            // so the crop runs from pt.x-150 to pt.x+150.
		            int radPx=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            		cptRad, MapActivity_v2.this.getResources().getDisplayMetrics());
		            // Crop a square around the marker
		            bitmap = Bitmap.createBitmap(bitmap, pt.x-radPx/2, pt.y-radPx/2, radPx, radPx);
		            
		            // ImageHelper turns the crop into a string (argument 3). The bitmap is then
		            // recycled, since only the string goes into the result.
		            info=ImageHelper.getRoundedMapStringOrNull(bitmap, 3);
		            bitmap.recycle();
	        	float _latit=(float) markerLoc.latitude;
				float _longit=(float)markerLoc.longitude;
				String location=Float.toString(_latit)+","+Float.toString(_longit);
	        	
	            Intent result = new Intent();
	            
	            result.putExtra("location", location);
	            result.putExtra("map", info);
	            setResult(RESULT_OK, result);
	            finish();
	        }
	    };
	
	    // The snapshot is taken only after the map reports it has loaded, so the recentred view is
	    // drawn first.
	    GoogleMap.OnMapLoadedCallback loadedCallback = new GoogleMap.OnMapLoadedCallback() {
	        @Override
	        public void onMapLoaded() {
	            mMap.snapshot(callback);
	        }
	    };
	
	    // Nothing more happens until the map calls back; the snapshot callback finishes the
	    // activity.
	    mMap.setOnMapLoadedCallback(loadedCallback);   
	}
}
