/*
 * Talks to the SoundCloud web API and turns its JSON into app objects. The fetch and search
 * methods build a request URL, download one page and parse each array entry with parseTrack,
 * parsePlaylistTrack or parsePlaylist. They keep only entries flagged streamable. Paging state
 * lives in the caller's ToggleItem: each list method stores the reply's next_href in its label and
 * enables it only when that link points at the API. The FromNext methods then request exactly that
 * stored URL, so a first-page method must run before its FromNext partner. Errors during the
 * request and parsing are logged, not thrown, and callers get a possibly short or empty list.
 */
package com.raldeza.music.cloud.api;

import android.content.Context;

import com.raldeza.music.cloud.object.MobaseTrackObject;
import com.raldeza.music.cloud.object.ToggleItem;
import com.raldeza.music.cloud.object.UserInfo;
import com.raldeza.music.cloud.util.AppSettings;
import com.raldeza.music.cloud.util.HttpClient;
import com.raldeza.music.cloud.util.MediaUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudApi {
	/**
	 * Each field is read in its own try block, so a missing or wrongly typed field leaves only
	 * that field unset while the rest still load.
	 */
	public static MobaseTrackObject parseTrack(Context context, JSONObject json) {
		MobaseTrackObject data = new MobaseTrackObject();
		if (json != null){
			try {
				data.setId(json.getLong("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setTitle(json.getString("title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setUserId(json.getLong("user_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setArtistName(json.getJSONObject("user").getString("username"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setAvatarUrl(json.getJSONObject("user").getString("avatar_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				//null处理
				String artwork_url = json.getString("artwork_url");
				// Android's org.json returns a JSON null from getString as the text "null", so
				// that text marks missing artwork; the uploader's avatar then serves as the cover.
				if (!artwork_url.equals("null")){
					data.setCoverUrl(artwork_url);
				} else {
					data.setCoverUrl(json.getJSONObject("user").getString("avatar_url"));
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				data.setCreatedAt(json.getString("created_at"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setDuration(json.getLong("duration"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setLikesCount(json.getLong("likes_count"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setStreamLink(json.getString("stream_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setPermalinkUrl(json.getString("permalink_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setPlaybackCount(json.getLong("playback_count"));
			} catch (Exception e) {
				e.printStackTrace();
			}
	  
			try {
				// Callers keep only streamable tracks, so a missing flag counts as false and
				// drops the track.
				data.setStreamable(json.getBoolean("streamable"));
			} catch (Exception e) {
        		data.setStreamable(false);
				e.printStackTrace();
			}
        
        try {
			// Called last, after every field has been parsed; a failure here is logged and the
			// track is still returned.
			MediaUtils.updateTrackInfo(context, data);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    
		}
		else{
            // A null input gives null rather than an empty track object.
            data = null;
		}
		
		return data;
	}
    
    //根据类型分类
	public static ArrayList<MobaseTrackObject> fetchTracksByGenre(Context context, String genre, ToggleItem mToggleItem) {
		 // Builds the first page for one genre: at most 20 tracks starting at offset 0.
		 ArrayList<MobaseTrackObject> trackList = new ArrayList<MobaseTrackObject>();
		AppSettings mSettings = new AppSettings(context);
		
		StringBuilder sb = new StringBuilder(500);

        sb.append("https://api.soundcloud.com/");

        sb.append("tracks").append(".json");
        
        // linked_partitioning asks for the paged reply shape, an object with a collection array
        // and a next_href link, which the parsing below expects.
        sb.append("?linked_partitioning=1");
        
        // The client id comes from AppSettings on each call, so a changed setting takes effect on
        // the next request.
        sb.append(String.format("&client_id=%1$s",mSettings.getClientId()));
        
        // The genre is URL-encoded, so "hip hop" is sent as "hip+hop".
        sb.append(String.format("&genres=%1$s",URLEncoder.encode(genre)));

        final String limit = String.valueOf(20);
        sb.append(String.format("&limit=%1$s", limit));

        final String offset = String.valueOf(0);
        sb.append(String.format("&offset=%1$s", offset));

		
        String url = sb.toString();
		HttpClient client = new HttpClient();
		try {
	
		    String result = client.get(url);  
		    JSONObject obj = new JSONObject(result);
		    
		    JSONArray tracks = obj.getJSONArray("collection");
		    
		    for (int i = 0; i < tracks.length(); i++) {
		    	MobaseTrackObject data = parseTrack(context, tracks.getJSONObject(i));
				// Tracks whose streamable flag is false or missing are dropped, so a page can hold
				// fewer than 20 entries even when more pages follow.
				if (data.isStreamable()) {
					trackList.add(data);
				}
			}
		    
		   
		    // keep the next page link; more pages exist only while it points at the API
		    try{
				String next = obj.getString("next_href");
				mToggleItem.setLabel(next);
				if (next.contains("api.soundcloud.com")) {
					mToggleItem.setEnabled(true);
				}
				else{
					mToggleItem.setEnabled(false);
				}
			}
			catch (Exception e) {
				// A reply without next_href is treated as the last page: paging is switched off,
				// and the label keeps the value from the previous call.
				mToggleItem.setEnabled(false);
				e.printStackTrace();
			}
		    
		} catch (Exception e) {
			// If the download or parse fails, the toggle is left unchanged and the tracks gathered
			// before the failure are returned.
			e.printStackTrace();
		}
		
       
        return trackList;
    }
	
	/**
	 * Requests the URL the previous call stored in the toggle's label, with nothing appended, and
	 * then moves the label on to the following page. Repeated calls therefore walk the pages in
	 * order.
	 */
	public static ArrayList<MobaseTrackObject> fetchTracksFromNext(Context context,ToggleItem mToggleItem) {
		 ArrayList<MobaseTrackObject> trackList = new ArrayList<MobaseTrackObject>();
        
        String url = mToggleItem.getLabel();
		HttpClient client = new HttpClient();
		
		try {
		    String result = client.get(url);  
		    JSONObject obj = new JSONObject(result);
		    
		    JSONArray tracks = obj.getJSONArray("collection");
		    
		    for (int i = 0; i < tracks.length(); i++) {
		    	MobaseTrackObject data = parseTrack(context, tracks.getJSONObject(i));
				if (data.isStreamable()) {
					trackList.add(data);
				}
			}
		    
			try{
				String next = obj.getString("next_href");
				mToggleItem.setLabel(next);
				if (next.contains("api.soundcloud.com")) {
					mToggleItem.setEnabled(true);
				}
				else{
					mToggleItem.setEnabled(false);
				}
			}
			catch (Exception e) {
				mToggleItem.setEnabled(false);
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
       
        return trackList;
    }
	
	
	/**
	 * Reads a playlist into UserInfo.
	 */
	public static UserInfo parsePlaylist(JSONObject json) {
		// Uses the same field-by-field pattern as parseTrack, but with no artwork fallback and no
		// MediaUtils step.
		UserInfo data = new UserInfo();
		if (json != null) {
			try {  
				data.setId(json.getLong("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setTitle(json.getString("title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setUserId(json.getLong("user_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setUserName(json.getJSONObject("user").getString("username"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setAvatarUrl(json.getJSONObject("user").getString("avatar_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setCreatedAt(json.getString("created_at"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setTrackCount(json.getInt("track_count"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The uri is kept as given; fetchTracksFromUrl appends a query string to a URL of
				// this kind.
				data.setUri(json.getString("uri"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Callers keep only streamable playlists, and a missing flag counts as false.
				data.setStreamable(json.getBoolean("streamable"));
			} catch (Exception e) {
        		data.setStreamable(false);
				e.printStackTrace();
			}
        
		}
		else{
            // A null input gives null rather than an empty object.
            data = null;
		}
		
		return data;
	}
	
	/**
	 * Playlist search: sends free text as q and asks for the first 20 results at offset 0, in the
	 * same paged reply shape as the track calls.
	 */
	public static ArrayList<UserInfo> searchPlaylists(Context context, String query, ToggleItem mToggleItem) {
		ArrayList<UserInfo> playlists = new ArrayList<UserInfo>();
		AppSettings mSettings = new AppSettings(context);
		final String limit = String.valueOf(20);
		final String offset = String.valueOf(0);
			
		StringBuilder sb = new StringBuilder(500);
		
		sb.append("https://api.soundcloud.com/");
		
		sb.append("playlists").append(".json");
		
		sb.append("?linked_partitioning=1");
		
		sb.append(String.format("&client_id=%1$s",mSettings.getClientId()));
		
		// The query is URL-encoded, so "chill mix" is sent as "chill+mix".
		sb.append(String.format("&q=%1$s",URLEncoder.encode(query)));
		
		sb.append(String.format("&limit=%1$s", limit));
		
		sb.append(String.format("&offset=%1$s", offset));
		
		String url = sb.toString();
		HttpClient client = new HttpClient();
		try {
			
			String result = client.get(url);  
			JSONObject obj = new JSONObject(result);
			
			JSONArray collection = obj.getJSONArray("collection");
			for (int i = 0; i < collection.length(); i++) {
				UserInfo data = parsePlaylist(collection.getJSONObject(i));
				// Playlists with a false or missing streamable flag are dropped.
				if (data.isStreamable()) {
					playlists.add(data);
				}
			}
			
			try{
				String next = obj.getString("next_href");
				mToggleItem.setLabel(next);
				if (next.contains("api.soundcloud.com")) {
					mToggleItem.setEnabled(true);
				}
				else{
					mToggleItem.setEnabled(false);
				}
			}
			catch (Exception e) {
				mToggleItem.setEnabled(false);
				e.printStackTrace();
			}
	       
	    
		 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		  return playlists;
	}
	
	/**
	 * Playlist counterpart of fetchTracksFromNext. It takes no context because parsePlaylist does
	 * not use one.
	 */
	public static ArrayList<UserInfo> fetchPlaylistsFromNext(ToggleItem mToggleItem) {
		 ArrayList<UserInfo> playlists = new ArrayList<UserInfo>();
		 
		 String url = mToggleItem.getLabel();
		 HttpClient client = new HttpClient();
		 
		 try {
			 String result = client.get(url);  
			 JSONObject obj = new JSONObject(result);
			 
			 JSONArray collection = obj.getJSONArray("collection");
			 
			 for (int i = 0; i < collection.length(); i++) {
				 // Each stored playlist keeps its uri, which can later be loaded with
				 // fetchTracksFromUrl.
				 UserInfo data = parsePlaylist(collection.getJSONObject(i));
				 if (data.isStreamable()) {
					 playlists.add(data);
				 }
			 }
			 
			 
				try{
					String next = obj.getString("next_href");
					mToggleItem.setLabel(next);
					if (next.contains("api.soundcloud.com")) {
						mToggleItem.setEnabled(true);
					}
					else{
						mToggleItem.setEnabled(false);
					}
				}
				catch (Exception e) {
					mToggleItem.setEnabled(false);
					e.printStackTrace();
				}
				 
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 
		 
		 return playlists;
	 }
	
	/**
	 * Free-text track search; its URL matches fetchTracksByGenre's except that q replaces genres.
	 */
	public static ArrayList<MobaseTrackObject> searchTracks(Context context, String query, ToggleItem mToggleItem) {
		ArrayList<MobaseTrackObject> trackList = new ArrayList<MobaseTrackObject>();
		AppSettings mSettings = new AppSettings(context);
		final String limit = String.valueOf(20);
		final String offset = String.valueOf(0);
			
		StringBuilder sb = new StringBuilder(500);
		
		sb.append("https://api.soundcloud.com/");
		
		sb.append("tracks").append(".json");
		
		sb.append("?linked_partitioning=1");
		
		sb.append(String.format("&client_id=%1$s",mSettings.getClientId()));
		
		// The query is URL-encoded before it is added as q.
		sb.append(String.format("&q=%1$s",URLEncoder.encode(query)));
		
		sb.append(String.format("&limit=%1$s", limit));
		
		sb.append(String.format("&offset=%1$s", offset));
		
		String url = sb.toString();
		HttpClient client = new HttpClient();
		try {
			
			String result = client.get(url);  
			JSONObject obj = new JSONObject(result);
			
			JSONArray tracks = obj.getJSONArray("collection");
			for (int i = 0; i < tracks.length(); i++) {
				MobaseTrackObject data = parseTrack(context, tracks.getJSONObject(i));
				// Only streamable tracks are kept, so the result can be shorter than the limit of
				// 20.
				if (data.isStreamable()) {
					trackList.add(data);
				}
			}
			
			try{
				String next = obj.getString("next_href");
				mToggleItem.setLabel(next);
				if (next.contains("api.soundcloud.com")) {
					mToggleItem.setEnabled(true);
				}
				else{
					mToggleItem.setEnabled(false);
				}
			}
			catch (Exception e) {
				mToggleItem.setEnabled(false);
				e.printStackTrace();
			}
	       
	    
		 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		  return trackList;
	}
	
	
	/**
	 * Loads the tracks of a single resource from its URL. The reply is read as an object with a
	 * tracks array rather than a paged collection, and each entry goes through parsePlaylistTrack.
	 */
	public static ArrayList<MobaseTrackObject> fetchTracksFromUrl(Context context, String url, ToggleItem mToggleItem) {
		ArrayList<MobaseTrackObject> trackList = new ArrayList<MobaseTrackObject>();
		AppSettings mSettings = new AppSettings(context);
		// The client id is appended with "?", so the given URL must carry no query string yet; for
		// example ".../playlists/7" becomes ".../playlists/7?client_id=" followed by the id.
		url += String.format("?client_id=%1$s",mSettings.getClientId());
		
		HttpClient client = new HttpClient();
		try {
			
			String result = client.get(url);  
			JSONObject obj = new JSONObject(result);
			
			JSONArray  tracks = obj.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				MobaseTrackObject data = parsePlaylistTrack(context, tracks.getJSONObject(i));
				if (data.isStreamable()) {
					trackList.add(data);
				}
			}
			
	       
			// Without next_href in the reply, the toggle is disabled and keeps its old label.
			try{
				String next = obj.getString("next_href");
				mToggleItem.setLabel(next);
				if (next.contains("api.soundcloud.com")) {
					mToggleItem.setEnabled(true);
				}
				else{
					mToggleItem.setEnabled(false);
				}
			}
			catch (Exception e) {
				mToggleItem.setEnabled(false);
				e.printStackTrace();
			}
		} catch (Exception e) {
			// A failed request or parse returns whatever tracks were parsed before the error.
			e.printStackTrace();
		}
		 
		
		return trackList;
	}
	
	/**
	 * Same as parseTrack except the likes count takes favoritings_count instead of likes_count.
	 */
	public static MobaseTrackObject parsePlaylistTrack(Context context, JSONObject json) {
		// Its steps match parseTrack in the same order, so a change to one parser usually needs
		// the same change in the other.
		MobaseTrackObject data = new MobaseTrackObject();
		if (json != null){
			try {
				data.setId(json.getLong("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setTitle(json.getString("title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setUserId(json.getLong("user_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setArtistName(json.getJSONObject("user").getString("username"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setAvatarUrl(json.getJSONObject("user").getString("avatar_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				//null处理
				String artwork_url = json.getString("artwork_url");
				// As in parseTrack, the text "null" from a JSON null falls back to the uploader's
				// avatar.
				if (!artwork_url.equals("null")){
					data.setCoverUrl(artwork_url);
				} else {
					data.setCoverUrl(json.getJSONObject("user").getString("avatar_url"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				data.setCreatedAt(json.getString("created_at"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setDuration(json.getLong("duration"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setLikesCount(json.getLong("favoritings_count"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setStreamLink(json.getString("stream_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setPermalinkUrl(json.getString("permalink_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				data.setPlaybackCount(json.getLong("playback_count"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// A missing flag counts as false, so fetchTracksFromUrl drops the track.
				data.setStreamable(json.getBoolean("streamable"));
			} catch (Exception e) {
        		data.setStreamable(false);
				e.printStackTrace();
			}
			
			try {
				// Called after all fields are set; a failure is logged and the track is still
				// returned.
				MediaUtils.updateTrackInfo(context, data);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    
		}
		else{
            // A null input gives null instead of an empty track.
            data = null;
		}
		
		return data;
	}
}
