/*
 * Turns server error bodies into RestError objects and builds a fixed error for lost connectivity,
 * taking user-facing text from the app resources.
 */
package com.galrerel.geeveeapp.utils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestUtils {
	private static final int INTERNET_ERROR = 0;


	/**
	 * Expects a body of the form {"data":{"code","description","details","display_message"}}. Long
	 * codes are cut to three digits by integer division: 123456 becomes 123, and both 40412 and
	 * 4041 become 404. The bounds are strict, so 1000 stays 1000 and 100000 becomes 1000.
	 */
	public static RestError parseError(String error) {
			RestError object = new RestError();
			try {
				JSONObject obj = new JSONObject(error);
				JSONObject data = obj.getJSONObject("data");
				int _errorcode = data.getInt("code");				
				if (_errorcode > 100000) {
					_errorcode = _errorcode/1000;
				} else if (_errorcode > 10000) {
					_errorcode = _errorcode/100;
				} else if (_errorcode > 1000) {
					_errorcode = _errorcode/10;
				}
				object.setErrorCode(_errorcode);
				object.setErrorDescription(data.getString("description"));
				object.setErrorDetails(data.getString("details"));
				object.setDisplayMessage(data.getString("display_message"));
				
			} catch (JSONException e) {
				e.printStackTrace();
				object.setDisplayMessage(GalreRelApplication.appContext.getResources().getString(R.string.general_server_error));
			}
		return object;
	}
	
	public static final class RestError {
		private int errorCode;
		private String errorDescription;
		private String errorDetails;
		private String displayMessage;
		public int getErrorCode() {
			return errorCode;
		}
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
		public String getErrorDescription() {
			return errorDescription;
		}
		public void setErrorDescription(String errorDescription) {
			this.errorDescription = errorDescription;
		}
		public String getErrorDetails() {
			return errorDetails;
		}
		public void setErrorDetails(String errorDetails) {
			this.errorDetails = errorDetails;
		}
		public String getDisplayMessage() {
			return displayMessage;
		}
		public void setDisplayMessage(String displayMessage) {
			this.displayMessage = displayMessage;
		}
	}


	/**
	 * Code 0 with the same internet error text in all three message fields, so callers can show
	 * any of them.
	 */
	public static RestError getInternetError() {
		RestError object = new RestError();
		object.setErrorCode(INTERNET_ERROR);
		object.setDisplayMessage(GalreRelApplication.appContext.getResources().getString(R.string.internet_error_message));
		object.setErrorDetails(GalreRelApplication.appContext.getResources().getString(R.string.internet_error_message));
		object.setErrorDescription(GalreRelApplication.appContext.getResources().getString(R.string.internet_error_message));
		return object;
	}

}
