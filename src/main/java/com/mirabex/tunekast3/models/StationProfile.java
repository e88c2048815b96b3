package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's profile: its logo and web site, and the audio settings the audio engine plays
 * from (the stream, the breaking news and pre-roll ad of the radio's start sequence, and the
 * weather service). Shipped with the app as assets/StationProfile.json; a missing optional value
 * reads as empty.
 */
public class StationProfile {

	private final String logoUrl;
	private final String logoMd5;
	private final String webSiteUrl;
	private final String streamUrl;
	private final List<String> breakingNewsUrls = new ArrayList<String>();
	private final String preRollAudioUrl;
	private final String weatherServiceUrl;

	public StationProfile(JSONObject json) {
		logoUrl = json.optString("logoUrl");
		logoMd5 = json.optString("logoMd5");
		webSiteUrl = json.optString("webSiteUrl");
		streamUrl = json.optString("streamUrl");
		JSONArray news = json.optJSONArray("breakingNewsUrls");
		for (int i = 0; news != null && i < news.length(); i++) {
			breakingNewsUrls.add(news.optString(i));
		}
		preRollAudioUrl = json.optString("preRollAudioUrl");
		weatherServiceUrl = json.optString("weatherServiceUrl");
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

	public String getStreamUrl() {
		return streamUrl;
	}

	public List<String> getBreakingNewsUrls() {
		return breakingNewsUrls;
	}

	public String getPreRollAudioUrl() {
		return preRollAudioUrl;
	}

	public String getWeatherServiceUrl() {
		return weatherServiceUrl;
	}
}
