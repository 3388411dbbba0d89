/*
 * Feeds a search box's autocomplete list with suggestions fetched over HTTP. When the user types,
 * the framework calls runQueryOnBackgroundThread off the main thread. That call downloads
 * suggestions for the text and returns them as a two-column MatrixCursor. The framework swaps that
 * cursor into the adapter, and newView and bindView then turn each row into one text item. The
 * adapter starts with no cursor, so nothing shows until a query has returned.
 */
package com.raldeza.music.cloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeza.music.cloud.R;
import com.raldeza.music.cloud.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * 自动提示，通过cursor方式
 *
 */
public class SuggestionCursorAdapter extends CursorAdapter {
    /**
     * Kept so the background query, which receives no context, can pass one on; newView and
     * bindView use the context the framework hands them.
     */
    private Context context;

    public SuggestionCursorAdapter(Context context) {
        // Starts without a cursor, so the list stays empty until the first filter result arrives.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            // "name" is the text column built in searchSuggestions; the _ID column exists there
            // because CursorAdapter requires an _id column.
            int keywordIndex = cursor.getColumnIndex("name");
            String keyword = cursor.getString(keywordIndex);
            TextView textView = (TextView) view.findViewById(R.id.tvSuggestion);
            textView.setText(keyword);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each row uses the layout that holds tvSuggestion, which bindView fills in.
        return LayoutInflater.from(context).inflate(R.layout.layout_item_menu_windows, null);
    }


    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Null or empty text skips the network call; returning null leaves the suggestion list
        // empty.
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }

        return searchSuggestions(context, constraint.toString());
    }

    private Cursor searchSuggestions(Context context, String query) {
        // create matrix cursor with columns
        MatrixCursor cursor = new MatrixCursor(
                new String[]{
                        BaseColumns._ID,
                        "name"
                }
        );

        HttpClient client = new HttpClient();
        try {
            String strUrl = "http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&format=5&alt=json";
            // Encoding keeps spaces and symbols from breaking the URL; for example "lo fi" becomes
            // "lo+fi" before it replaces %s.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String requestUrl = String.format(strUrl, encodedQuery);
            String result = client.get(requestUrl);
            // The reply is a JSON array whose second element is the list of suggestions; each
            // suggestion is itself an array with the text at index 0.
            JSONArray suggestions = new JSONArray(result).getJSONArray(1);
            // add every suggestion to the cursor
            for (int i = 0; i < suggestions.length(); ++i) {
                JSONArray item = suggestions.getJSONArray(i);
                // The loop index serves as the row id, and Html.fromHtml turns HTML entities in
                // the suggestion into plain characters.
                cursor.addRow(new String[]{
                        i + "",
                        Html.fromHtml(item.getString(0)).toString()
                });
            }
        } catch (Exception e) {
            // Errors are only logged; rows added before the failure stay, so the caller gets a
            // partial or empty cursor, never null.
            e.printStackTrace();
        }
        return cursor;
    }
}
