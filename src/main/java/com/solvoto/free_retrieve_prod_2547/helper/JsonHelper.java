/*
 * Turns a guide JSON object into a Video. Title and html description are always read, defaulting
 * to "". Only when the "media" array is non-empty does it add bookmarks, SD and HD mp4 URLs and
 * three caption URLs. All URLs are built from the first media entry's downloadDomain and
 * objectKeyWithoutExtension plus suffix strings from the activity's resources, which is why the
 * activity is held.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import com.solvoto.free_retrieve_prod_2547.MainGuideActivity;
import com.solvoto.free_retrieve_prod_2547.R;
import com.solvoto.free_retrieve_prod_2547.model.Bookmark;
import com.solvoto.free_retrieve_prod_2547.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private final MainGuideActivity mainGuideActivity;
    
    public JsonHelper(MainGuideActivity mainGuideActivity) {
        this.mainGuideActivity = mainGuideActivity;
    }

    /**
     * "media" is required: a missing array throws JSONException, while an empty one leaves the
     * URLs and bookmarks unset.
     */
    public Video getVideo(JSONObject json) throws JSONException {
        Video v = new Video();

        //video info
        v.withAuthor("")
                .withTitle(json.has("title"   ) ? json.getString("title") : "")
                .withDescription(json.has("html")    ? json.getString("html")    : "")
        ;

        //media / video urls / captions
        if (json.getJSONArray("media").length() != 0) {
            v.withBookmarks(getBookmarks(json))
                    .withSDUrl(getMediaUrl(json, mainGuideActivity.getString(R.string.video_sd)))
                    .withHDUrl(getMediaUrl(json, mainGuideActivity.getString(R.string.video_hd)))
                    .withEnglishCaptionsUrl(getCaptionFileUrl(json, mainGuideActivity.getString(R.string.english_caption_suffix)))
                    .withSpanishCaptionsUrl(getCaptionFileUrl(json, mainGuideActivity.getString(R.string.spanish_caption_suffix)))
                    .withFrenchCaptionsUrl(getCaptionFileUrl(json, mainGuideActivity.getString(R.string.french_caption_suffix)));
        }
        return v;
    }

    public String getMediaUrl(JSONObject video, String suffix) throws JSONException {
        JSONObject media = video.getJSONArray("media").getJSONObject(0);
        return String.format("http://%s/%s-%s.mp4",
                media.getString("downloadDomain"),
                media.getString("objectKeyWithoutExtension"),
                suffix
        );

    }

    /**
     * Unlike getMediaUrl, the suffix is appended with no dash, so it must carry its own separator
     * and extension.
     */
    public String getCaptionFileUrl(JSONObject video, String suffix) throws JSONException {
        JSONObject media = video.getJSONArray("media").getJSONObject(0);
        return String.format("http://%s/%s%s",
                media.getString("downloadDomain"),
                media.getString("objectKeyWithoutExtension"),
                suffix
        );
    }

    /**
     * A missing "bookmarks" key gives an empty list. A malformed entry ends the loop, keeping only
     * the bookmarks parsed before it.
     */
    public List<Bookmark> getBookmarks(JSONObject video) {
        final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

        try {
            if (video.has("bookmarks")) {
                JSONArray arr = video.getJSONArray("bookmarks");
                for ( int i = 0; i < arr.length() ; i++) {
                    JSONObject bookmark = arr.getJSONObject(i);
                    bookmarks.add(new Bookmark().withLabel(bookmark.getString("label"))
                            .withSeconds(bookmark.getDouble("seconds"))
                            .withTime(bookmark.getString("time")));
                }
            }
        } catch (JSONException jse) { }
        return bookmarks;
    }
}
