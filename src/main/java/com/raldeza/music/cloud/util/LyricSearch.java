/*
 * Builds Lyric objects from the lyric service: encode the query, GET it through HttpClient and map
 * each element of "results" onto a Lyric.
 */
package com.raldeza.music.cloud.util;

import android.content.Context;

import com.raldeza.music.cloud.object.Lyric;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the lyric service for a text. The list is empty when the request or the parse fails.
 */
public class LyricSearch {
	/**
	 * Blocks for the request; on Android's main thread the network call is refused, HttpClient
	 * returns an empty string and the list comes back empty.
	 */
	public static List<Lyric> searchLyrics(Context context, String query) {
		List<Lyric> lyrics = new ArrayList<Lyric>();
		try {
			// An empty body from a failed request makes the JSONObject constructor throw, which
			// ends in the empty list.
			String result = new HttpClient().get(LyricConstants.searchUrl
					+ URLEncoder.encode(query, "UTF-8"));
			JSONArray results = new JSONObject(result).getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject item = results.getJSONObject(i);
				Lyric lyric = new Lyric();
				// getString makes "id" required: one result without it throws and discards the
				// whole list, while the other four fields default to empty strings.
				lyric.setTrackId(item.getString("id"));
				lyric.setSongName(item.optString("song"));
				lyric.setSinger(item.optString("singer"));
				lyric.setAlbumName(item.optString("album"));
				lyric.setLyricText(item.optString("snippet"));
				lyrics.add(lyric);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Results parsed before the failure are dropped too.
			return new ArrayList<Lyric>();
		}
		return lyrics;
	}
}
