/*
 * Holds the lyric service's two request prefixes and the list-type enum; callers append a value
 * directly to a prefix.
 */
package com.raldeza.music.cloud.util;

/**
 * The lyric service. Both addresses sit on one plain-http host; searchUrl takes the URL-encoded
 * query and answers {"results":[{"id","song","singer","album","snippet"}]}, detailUrl takes a
 * result's id and answers {"lyric": "..."}.
 */
public class LyricConstants {
	/** What the search screen lists: tracks or playlists. */
	public enum ListType {
		Song, Playlists
	}

	/**
	 * The query goes straight after q=, so it must be URL-encoded first, as LyricSearch does.
	 */
	public static final String searchUrl = "http://lyrics.api.local/lyrics/search?q=";

	/**
	 * The id is appended as it is.
	 */
	public static final String detailUrl = "http://lyrics.api.local/lyrics/detail?id=";
}
