package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station: its stream, logo and website, and the audio ad and breaking news played before the
 * stream, read from its JSON text.
 */
public class StationProfile {
	private final String streamUrl;
	private final String logoUrl;
	private final String logoMd5;
	private final String webSiteUrl;
	private final String adAudioUrl;
	private final List<String> breakingNewsUrls = new ArrayList<String>();

	public StationProfile(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		streamUrl = object.getString("streamUrl");
		logoUrl = object.optString("logoUrl");
		logoMd5 = object.optString("logoMd5");
		webSiteUrl = object.optString("webSiteUrl");
		adAudioUrl = object.optString("adAudioUrl");
		JSONArray news = object.optJSONArray("breakingNewsUrls");
		for (int i = 0; news != null && i < news.length(); i++) {
			breakingNewsUrls.add(news.getString(i));
		}
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	/**
	 * Empty when the station has no ad.
	 */
	public String getAdAudioUrl() {
		return adAudioUrl;
	}

	public List<String> getBreakingNewsUrls() {
		return breakingNewsUrls;
	}
}
