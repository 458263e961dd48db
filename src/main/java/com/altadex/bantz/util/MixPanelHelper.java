/*
 * Builds analytics events and sends them to Mixpanel. createEvent returns an inner MixpanelEvent
 * that shares the helper's context and MixpanelAPI instance. Chained add calls collect string
 * properties into a JSON object, which track sends under the event name. createPackageEvent
 * presets price, source, sticker count and name, and every event starts with an OS property.
 */
package com.altadex.bantz.util;

import android.content.Context;

import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.EmojiPackage;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelHelper {
	public interface MixPanelInterface {
		MixPanelHelper getMixPanel();
	}
	
	public class MixpanelEvent {
		JSONObject jsonObject = new JSONObject();
		String eventName;
		
		private MixpanelEvent(String eventName) {
			add("OS", "Android");
			this.eventName = eventName;
		}
		
		/**
		 * A JSONException is swallowed and that property is dropped; a repeated key replaces the
		 * earlier value.
		 */
		public MixpanelEvent add(String key, String value) {
			try {
				jsonObject.put(key, value);
			} catch (JSONException e) {
				
			}
			return this;
		}
		
		/**
		 * Integers are stored as strings, e.g. a sticker count of 12 becomes "12".
		 */
		public MixpanelEvent add(String key, int value) {
			add(key, Integer.toString(value));
			return this;
		}
		
		public MixpanelEvent addPrice(DataController.InAppItem item) {
			// A null item gives Free, a negative price the unavailable text, and otherwise the
			// resource pattern filled with price and currency.
			String price = "Free";
			if (item != null) {
				if (item.price < 0) {
					price = context.getString(R.string.package_unavailable);
				} else {
					price = String.format(context.getString(R.string.package_paid), item.price, item.currency);
				}
			}
			
			return add("Price", price);
		}
		
		public MixpanelEvent addSource(boolean isMain) {
			return add("Source", isMain ? "Main screen" : "Photo editor");
		}
		
		public void track() {
			// With no API instance the event is silently dropped.
			if (mixpanelAPI != null) {
				mixpanelAPI.track(eventName, jsonObject);
			}
		}
	}
	
	public MixpanelEvent createEvent(String eventName) {
		return new MixpanelEvent(eventName);
	}
	
	public MixpanelEvent createPackageEvent(String eventName, boolean isMain, EmojiPackage aPackage, DataController.InAppItem item) {
		//name, price, source, number of stickers in the pack
		return createEvent(eventName).addPrice(item).addSource(isMain).add("Sticker count", aPackage.getEmojis().size())
			.add("Name", aPackage.getPackageName());
	}
	
	MixpanelAPI mixpanelAPI;
	Context context;
	public MixPanelHelper(Context context) {
		this.context = context;
		mixpanelAPI = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
	}
}
