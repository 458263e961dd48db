/*
 * Runs Android runtime permission requests and holds their results until the host is resumed.
 * requestPermission skips permissions that are already granted and stops at the first one that
 * needs a rationale. Otherwise it stores the builder under its request code and asks the system.
 * The host must forward onRequestPermissionsResult, onResume and onPause. Results move from
 * mCallbacks to mGranted, and afterPermission reports them only while isResumed, so a result that
 * arrives while paused is delivered on the next onResume.
 */
package com.altadex.bantz.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;

public class PermissionController {
	public interface PermissionControllerInterface {
		PermissionController getPermissionController();
	}
	
	//Permission codes used by app
	public static class PermissionCodes {
		public static final int REQUEST_CHAT = 1002;
		public static final int REQUEST_IMAGE_CAPTURE = 1001;
		
		public static final int CAMERA_REQUEST_CODE = 1;
		public static final int GALLERY_REQUEST_CODE = 2;
		
		public static final int DCB_REQUEST = 100; 
	}
	
	public interface PermissionCallback {
		void onPermissionsGranted();
		void onPermissionDenied(String permission);
		void onPermissionRationale(String permission);
	}
	
	public static class PermissionBuilder {
		ArrayList<String> requiredPermission = new ArrayList<>();
		ArrayList<String> permissionRationale = new ArrayList<>();
		ArrayList<String> permissionDenied = new ArrayList<>();
		
		String permissions[];
		int grantResults[];
		
		PermissionCallback callback;
		
		public PermissionBuilder addPermission(String permission) {
			requiredPermission.add(permission);
			return this;
		}
		
		public void setCallback(PermissionCallback callback) {
			this.callback = callback;
		}
	}
	
	/**
	 * Builders awaiting a system result, keyed by request code; one pending request per code.
	 */
	SparseArray<PermissionBuilder> mCallbacks = new SparseArray<>();
	/**
	 * Builders whose results arrived but are not yet delivered, whether granted or denied.
	 */
	ArrayList<PermissionBuilder> mGranted = new ArrayList<>();
	ArrayList<PermissionBuilder> mDenied = new ArrayList<>();
	
	public void requestPermission(Activity activity, int code, PermissionBuilder builder) {
		if (mCallbacks.get(code) != null) {
			throw new IllegalStateException("operation is already in progress");
		}
		
		ArrayList<String> permissions = new ArrayList<>();
		for (int i = 0; i < builder.requiredPermission.size(); i++) {
			String p = builder.requiredPermission.get(i);
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				// A rationale case returns at once: nothing is requested, not even the other
				// permissions, and no entry is stored.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {//Provide explanation 
					builder.callback.onPermissionRationale(p);
					return;
				} else {
					permissions.add(p);
				}
			}
		}
		
		// When everything is already granted, the callback fires synchronously and no request code
		// is held.
		if (permissions.size() == 0)  {
			builder.callback.onPermissionsGranted();
		} else {
			mCallbacks.put(code, builder);
			String[] p = new String[permissions.size()];
			permissions.toArray(p);
			ActivityCompat.requestPermissions(activity, p, code);
		}
	}
	
	/**
	 * Dropping the entry makes the later system result be ignored.
	 */
	public void removeCallback(int code) {
		mCallbacks.remove(code);
	}
	
	public static boolean checkPermission(Activity activity, String permission) {
		int result = ContextCompat.checkSelfPermission(activity, permission);
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		PermissionBuilder builder = mCallbacks.get(requestCode);
		// Removed before delivery so the same code can be requested again.
		mCallbacks.remove(requestCode);
		if (builder != null) {
			builder.permissions = permissions;
			builder.grantResults = grantResults;
			mGranted.add(builder);
			
			// Callbacks are delivered only while resumed
			afterPermission();
		}
	}
	
	private void afterPermission() {
		if (isResumed) {
			for (int i = 0; i < mGranted.size(); i++) {
				PermissionBuilder builder = mGranted.get(i);
				// Only the first denied permission is reported, and onPermissionsGranted then does
				// not fire for that request. Empty results come from an interrupted dialog: a
				// cancellation, so neither callback fires.
				boolean allPermissionGranted = builder.grantResults.length > 0;
				for (int g = 0; g < builder.grantResults.length; g++) {
					if (builder.grantResults[g] != PackageManager.PERMISSION_GRANTED) {
						builder.callback.onPermissionDenied(builder.permissions[g]);
						allPermissionGranted = false;
						break;
					}
				}
				
				if (allPermissionGranted) {
					builder.callback.onPermissionsGranted();
				}
			}
			// Cleared only after all queued builders are reported, so nothing is delivered twice.
			mGranted.clear();
		}
	}
	
	/**
	 * Starts false, so results arriving before the first onResume wait in mGranted.
	 */
	boolean isResumed = false;
	public void onResume() {
		isResumed = true;
		afterPermission();
	}
	
	public void onPause() {
		isResumed = false;
	}
}
