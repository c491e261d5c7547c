/*
 * Turns a request kind, an API key and caller params into one URL string: getUrl joins prefix, key
 * and suffix, then either fills the fileId placeholder or comma-joins the params and may add a
 * limit and a trackTypes separator. Fields are only set in the constructor, so calls need no
 * order.
 */
package com.rentavan.android.connection;

import com.rentavan.android.domain.Address;
import com.rentavan.android.domain.AuthenticatedUser;
import com.rentavan.android.domain.Favorites;
import com.rentavan.android.domain.Recommendations;
import com.rentavan.android.domain.SearchTrackResults;
import com.rentavan.android.domain.Track;

/**
 * Each constant builds one RentaVan JSON API URL: the API key goes between prefix and suffix, and
 * the flags decide how getUrl appends the caller's params. The return type is the class the JSON
 * response is read into.
 */
public enum RentaVanRequest {

    /**
     * Uses the short constructor, so all three flags are false and params are just comma-joined
     * after the suffix.
     */
    VALIDATE_ACCOUNT("https://api.rentavan.com/json.do?key=",
            "&method=authenticateUser&authenticateHash=", AuthenticatedUser.class), 
    
    ADDRESS_SEARCH("https://api.rentavan.com/json.do?key=",
            "&method=findAddress&address=", Address.class), 
    
    RECOMMENDATIONS("https://api.rentavan.com/json.do?key=",
            "&method=recommendationsTracksBbox&BBOX=", Recommendations.class, true, false, false), 
    
    /**
     * The empty fileId= in this suffix is the placeholder that getUrlForTracksWithFileId fills in.
     */
    TRACK_DETAILS("https://api.rentavan.com/json.do?key=",
            "&method=trackDetail&fileId=&expandResult=true", Track.class, false, true, false), 
    
    TRACKS_SEARCH_RESULT("https://api.rentavan.com/json.do?key=",
            "&method=listTracksBbox&BBOX=", SearchTrackResults.class, false, false, false), 
    
    USER_FAVORITES_LIST("https://api.rentavan.com/json.do?key=",
            "&method=listNotepad&expandResult=true&fileId=", Favorites.class, false, false, false), 
    
    USER_FAVORITES_ADD("https://api.rentavan.com/json.do?key=",
            "&method=doNotepad&action=add&fileId=", Favorites.class, false, false, false), 
    
    USER_FAVORITES_REMOVE("https://api.rentavan.com/json.do?key=",
            "&method=doNotepad&action=remove&fileId=", Favorites.class, false, false, false), 
    
    /**
     * No label follows the method name, so the caller's params supply the rest, and one of them
     * must contain trackTypes= for the withTrackType step.
     */
    RECOMMENDATIONS_TRACK_TYPE("https://api.rentavan.com/json.do?key=",
            "&method=recommendationsTracksBbox", Recommendations.class, true, false, true);

    private static final int FILE_IS_LBL_LENGTH = "fileId=".length();
    
    private String urlPrefix;

    private String urlSuffix;

    private boolean withLimit;

    private Class<?> returnType;
    
    private boolean withFileId;
    
    private boolean withTrackType;

    RentaVanRequest(String urlPrefix, String urlSuffix, Class<?> returnType, boolean withLimit, boolean withFileId, boolean withTrackType) {
        this.urlPrefix = urlPrefix;
        this.urlSuffix = urlSuffix;
        this.withLimit = withLimit;
        this.returnType = returnType;
        this.withFileId = withFileId;
        this.withTrackType = withTrackType;
    }

    RentaVanRequest(String urlPrefix, String urlSuffix, Class<?> returnType) {
        this(urlPrefix, urlSuffix, returnType, false, false, false);
    }

    public String getUrl(String apiKey, String... params) {
        StringBuilder buffer = new StringBuilder(urlPrefix).append(apiKey).append(urlSuffix);
        if (withFileId) {
            // Only the first param counts; with none, or an empty one, the placeholder stays
            // empty.
            return getUrlForTracksWithFileId(buffer, params.length > 0 ? params[0] : "");
        }
        else {
            // first turns true after the first param, so commas go only between params: a and b
            // give a,b.
            boolean first = false;
            for (String param : params) {
                if (first) {
                    buffer.append(",");
                }
                else {
                    first = true;
                }
                buffer.append(param);
            }
            if (withLimit) {
                buffer.append('&').append("limit=").append("50");
            }
            if (withTrackType) {
                buffer = getUrlForRecommendationWithTrackType(buffer);
            }
            return buffer.toString();
        }
    }

    private String getUrlForTracksWithFileId(StringBuilder buffer, String fileId) {
        if (fileId != null && fileId.length() > 0) {
            String newFileIdParam = "fileId=" + fileId;
            // The first fileId= found is replaced by itself plus the id, so for id 42 the URL ends
            // fileId=42&expandResult=true.
            int idx = buffer.indexOf("fileId=");            
            buffer.replace(idx, idx + FILE_IS_LBL_LENGTH, newFileIdParam);
        }
        return buffer.toString();
    }

    private StringBuilder getUrlForRecommendationWithTrackType(StringBuilder buffer) {
        int idx = buffer.indexOf("trackTypes=");
        // The comma getUrl put before trackTypes= becomes &: params &BBOX=1,2,3,4 and trackTypes=5
        // give &BBOX=1,2,3,4,trackTypes=5&limit=50, which ends up as
        // &BBOX=1,2,3,4&trackTypes=5&limit=50. With no trackTypes= param, idx is -1 and replace
        // throws StringIndexOutOfBoundsException.
        buffer.replace(idx - 1, idx, "&");
        return buffer;
    }
    
    /**
     * The cast is unchecked: the caller picks R, and a mismatch with the stored class only shows
     * up where the class is used.
     */
    @SuppressWarnings("unchecked")
    public <R> Class<R> getReturnType() {
        return (Class<R>) returnType;
    }
}
