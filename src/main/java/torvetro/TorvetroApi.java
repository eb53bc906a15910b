/*
 * Fetches records, plans, comments, genres, POIs and logs from a JSON web API and converts each
 * response into the app's model objects. GET endpoints go through get(), which returns the body
 * text, and then getJSON() parses it. Search endpoints instead post form maps through
 * GeoJsonUtil.postFormWithAuth. Each response handler checks for "err" equal to 1 and raises its
 * "errcode" as an ApiException before reading the payload. The static read methods do the
 * JSON-to-object mapping and are shared: searchPois uses readPoisJson, searchRecs uses
 * readRecords, and loadRec uses readRecord after first trying a cached copy on disk.
 */
package torvetro;

import android.util.Log;

import api.ApiException;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import app.ui.BookmarkStorage;
import app.ui.GeoJsonUtil;
import app.ui.ImageLoader2;
import app.ui.ItemComparator;
import app.parcel2.CompassSensorSource;
import util.Note;
import app.ui.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client for the api.torvetro.com v1 endpoints. get() sends token in the Authorization header, and
 * the POST calls hand it to GeoJsonUtil.postFormWithAuth. Instances built by readRecord or
 * readRecords hold a member's user name in token instead, with kind 0.
 */
public final class TorvetroApi {
    /**
     * Sent as "OAuth <token>" by get and passed to postFormWithAuth. A null token still produces a
     * request, with the header text "OAuth null".
     */
    public String token;
    /**
     * Only the value 1 changes behavior: toString then shows the token in angle brackets.
     */
    public final int kind;

    /**
     * Writes under the tag "**chiz TorvetroApi", and only while either debug flag is on. Callers
     * that build costly strings check the same flags first so the string is never built when
     * logging is off.
     */
    public static void logDebug(String s) {
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            Log.d("**chiz " + "TorvetroApi", s);
        }
    }

    /**
     * Expects the year at characters 0-3, the month at 5-6 and the day at 8-9; the separators
     * between them are skipped without being checked. The month is reduced by 1 because
     * GregorianCalendar months start at 0. A shorter string throws
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static GregorianCalendar parseDate(String s) {
        return new GregorianCalendar(Integer.valueOf(s.substring(0, 4)), Integer.valueOf(s.substring(5, 7)) - 1, Integer.valueOf(s.substring(8, 10)));
    }

    /**
     * Leaves token null; readRecord and readRecords set it to a member name afterwards.
     */
    public TorvetroApi() { this.kind = 0; }

    /**
     * readRecords uses this with kind 0 to carry a user name rather than a credential.
     */
    public TorvetroApi(final String token, final int kind) {
        this.kind = kind;
        this.token = token;
    }

    /**
     * Parses a full getRec response. An "err" of 1 becomes an ApiException carrying "errcode", and
     * any other err value is ignored. Every key read with getInt or getString must be present and
     * convertible, or JSONException is thrown. "members", "notedata", "photodata" and "gpx" are
     * optional; when one is absent, the matching item field is left as TorvetroItem set it.
     */
    public static TorvetroItem readRecord(final JSONObject jSONObject) throws ApiException, JSONException {
        // Checked before "rec" is read, so an error response never reaches the field mapping.
        if (jSONObject.has("err") && jSONObject.getInt("err") == 1) {
            throw new ApiException(jSONObject.getString("errcode"));
        }
        final JSONObject jSONObject2 = jSONObject.getJSONObject("rec");
        final TorvetroItem torvetroItem = new TorvetroItem();
        torvetroItem.id = jSONObject2.getInt("rec_id");
        // Keys read without keeping the value still throw if missing or mistyped, so they act as
        // required-field checks and can fail the whole parse.
        jSONObject2.getInt("group_id");
        torvetroItem.title = jSONObject2.getString("place");
        jSONObject2.getInt("area_id");
        jSONObject2.getString("area");
        torvetroItem.genre.id = jSONObject2.getInt("genre_id");
        torvetroItem.genre.name = jSONObject2.getString("genre");
        torvetroItem.startDate = jSONObject2.getString("start");
        torvetroItem.endDate = jSONObject2.getString("end");
        torvetroItem.otherMemberCount = jSONObject2.getInt("other_members");
        torvetroItem.weather = jSONObject2.getString("weather");
        torvetroItem.accessTrain = jSONObject2.getInt("access_train");
        torvetroItem.accessBus = jSONObject2.getInt("access_bus");
        torvetroItem.accessTaxi = jSONObject2.getInt("access_taxi");
        torvetroItem.accessCar = jSONObject2.getInt("access_car");
        torvetroItem.accessCable = jSONObject2.getInt("access_cable");
        torvetroItem.accessShip = jSONObject2.getInt("access_ship");
        torvetroItem.accessPlane = jSONObject2.getInt("access_air");
        torvetroItem.accessBicycle = jSONObject2.getInt("access_cycle");
        torvetroItem.accessText = jSONObject2.getString("access_detail");
        torvetroItem.timeText = jSONObject2.getString("time");
        torvetroItem.otherInfo = jSONObject2.getString("other_info");
        torvetroItem.otherInfo2 = jSONObject2.getString("other_info2");
        torvetroItem.withChild = jSONObject2.getInt("with_child");
        jSONObject2.getInt("commentopen");
        jSONObject2.getInt("draft");
        torvetroItem.cheerCount = jSONObject2.getInt("cheer");
        torvetroItem.commentCount = jSONObject2.getInt("comment");
        // Each member becomes a kind-0 TorvetroApi that holds only the user name; the role is read
        // but not stored.
        if (jSONObject2.has("members")) {
            final JSONArray jSONArray = jSONObject2.getJSONArray("members");
            final TorvetroApi[] anArray = new TorvetroApi[jSONArray.length()];
            for (int i = 0; i < jSONArray.length(); ++i) {
                final JSONObject jSONObject3 = jSONArray.getJSONObject(i);
                anArray[i] = new TorvetroApi();
                jSONObject3.getInt("uid");
                anArray[i].token = jSONObject3.getString("uname");
                anArray[i].getClass();
                jSONObject3.getString("role");
            }
            torvetroItem.members = anArray;
        }
        // Notes map uname to title, the private flag to kind, and text to body.
        if (jSONObject2.has("notedata")) {
            final JSONArray jSONArray2 = jSONObject2.getJSONArray("notedata");
            final Note[] array = new Note[jSONArray2.length()];
            for (int j = 0; j < jSONArray2.length(); ++j) {
                final JSONObject jSONObject4 = jSONArray2.getJSONObject(j);
                array[j] = new Note();
                jSONObject4.getInt("uid");
                array[j].title = jSONObject4.getString("uname");
                array[j].kind = jSONObject4.getInt("private");
                array[j].body = jSONObject4.getString("text");
            }
            torvetroItem.notes = array;
        }
        // Photo entries reuse SplineBatchMover as a holder: the comment goes in items, the private
        // flag in count, the full image URL in activity, the thumbnail in listener and the 450
        // thumbnail in owner. These are Strings and an int, so interpolate must never be called on
        // them.
        if (jSONObject2.has("photodata")) {
            final JSONArray jSONArray3 = jSONObject2.getJSONArray("photodata");
            final SplineBatchMover[] array2 = new SplineBatchMover[jSONArray3.length()];
            for (int k = 0; k < jSONArray3.length(); ++k) {
                final JSONObject jSONObject5 = jSONArray3.getJSONObject(k);
                array2[k] = new SplineBatchMover();
                jSONObject5.getString("pid");
                String s;
                // isNull is also true when the key is absent, so a missing or null comment becomes
                // an empty string instead of throwing.
                if (jSONObject5.isNull("comment")) {
                    s = "";
                } else {
                    s = jSONObject5.getString("comment");
                }
                array2[k].items = s;
                array2[k].count = jSONObject5.getInt("private");
                jSONObject5.getInt("order");
                array2[k].getClass();
                array2[k].activity = jSONObject5.getString("photo_url");
                array2[k].listener = jSONObject5.getString("thumb_url");
                jSONObject5.getString("thumb80_url");
                array2[k].getClass();
                array2[k].owner = jSONObject5.getString("thumb450_url");
                jSONObject5.getString("thumb800_url");
                array2[k].getClass();
                if (jSONObject5.has("meta")) {
                    // optJSONObject returns null when meta is not an object, and the next check
                    // skips that case.
                    final JSONObject optJSONObject = jSONObject5.optJSONObject("meta");
                    if (optJSONObject != null) {
                        // panorama check; the result is not kept
                        if (!"equirectangular".equals(optJSONObject.optString("ProjectionType"))) {
                            "RICOH THETA".equals(optJSONObject.optString("exif_model"));
                        }
                        array2[k].getClass();
                    }
                }
            }
            torvetroItem.photos = array2;
            // imageCount is set from the photo array only when photodata is present.
            torvetroItem.imageCount = array2.length;
        }
        if (jSONObject2.has("gpx")) {
            jSONObject2.getString("gpx");
        }
        return torvetroItem;
    }

    /**
     * Parses list-style record summaries, which carry fewer fields than readRecord handles. One
     * entry with a missing or mistyped required key throws JSONException, and the whole array is
     * lost. There is no err check here; callers do it before passing the array in.
     */
    public static TorvetroItem[] readRecords(final JSONArray jSONArray) throws JSONException {
        final TorvetroItem[] array = new TorvetroItem[jSONArray.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new TorvetroItem();
            array[i].id = jSONArray.getJSONObject(i).getInt("rec_id");
            jSONArray.getJSONObject(i).getInt("uid");
            // The poster is kept as a kind-0 TorvetroApi whose token is the user name.
            array[i].member = new TorvetroApi(jSONArray.getJSONObject(i).getString("uname"), 0);
            jSONArray.getJSONObject(i).getInt("group_id");
            array[i].getClass();
            array[i].title = jSONArray.getJSONObject(i).getString("place");
            array[i].startDate = jSONArray.getJSONObject(i).getString("start");
            array[i].endDate = jSONArray.getJSONObject(i).getString("end");
            jSONArray.getJSONObject(i).getInt("days");
            array[i].getClass();
            jSONArray.getJSONObject(i).getString("area");
            array[i].getClass();
            jSONArray.getJSONObject(i).getInt("area_id");
            array[i].getClass();
            array[i].genre.name = jSONArray.getJSONObject(i).getString("genre");
            array[i].genre.id = jSONArray.getJSONObject(i).getInt("genre_id");
            array[i].thumbUrl = jSONArray.getJSONObject(i).getString("thumb_url");
            jSONArray.getJSONObject(i).getInt("notes");
            array[i].getClass();
            array[i].imageCount = jSONArray.getJSONObject(i).getInt("photos");
            jSONArray.getJSONObject(i).getInt("is_track");
            array[i].getClass();
            array[i].withChild = jSONArray.getJSONObject(i).getInt("with_child");
            jSONArray.getJSONObject(i).getInt("draft");
            array[i].getClass();
            array[i].otherMemberCount = jSONArray.getJSONObject(i).getInt("other_members");
            array[i].cheerCount = jSONArray.getJSONObject(i).getInt("cheer");
            array[i].commentCount = jSONArray.getJSONObject(i).getInt("comment");
            // Optional member list for each record; every member becomes a TorvetroApi holding the
            // user name.
            if (jSONArray.getJSONObject(i).has("members")) {
                final JSONArray jSONArray2 = jSONArray.getJSONObject(i).getJSONArray("members");
                array[i].members = new TorvetroApi[jSONArray2.length()];
                for (int j = 0; j < array[i].members.length; ++j) {
                    array[i].members[j] = new TorvetroApi();
                    array[i].members[j].token = jSONArray2.getJSONObject(j).getString("uname");
                    jSONArray2.getJSONObject(j).getInt("uid");
                    array[i].members[j].getClass();
                    // role_id and role are read only when role_id is non-null, so members without
                    // a role are accepted.
                    if (!jSONArray2.getJSONObject(j).isNull("role_id")) {
                        jSONArray2.getJSONObject(j).getInt("role_id");
                        array[i].members[j].getClass();
                        jSONArray2.getJSONObject(j).getString("role");
                        array[i].members[j].getClass();
                    }
                }
            }
        }
        return array;
    }

    /**
     * Converts a poilist array into Poi objects. Coordinates and elevation arrive as doubles and
     * are narrowed to float, which keeps about seven significant digits. types, distance and
     * page_url are optional, while every other key is required.
     */
    public static Poi[] readPoisJson(final JSONArray jSONArray) throws JSONException {
        final Poi[] array = new Poi[jSONArray.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new Poi();
            array[i].id = jSONArray.getJSONObject(i).getInt("ptid");
            array[i].name = jSONArray.getJSONObject(i).getString("name");
            array[i].reading = jSONArray.getJSONObject(i).getString("yomi");
            array[i].elevation = (float)jSONArray.getJSONObject(i).getDouble("elevation");
            array[i].lat = (float)jSONArray.getJSONObject(i).getDouble("lat");
            array[i].lon = (float)jSONArray.getJSONObject(i).getDouble("lon");
            array[i].description = jSONArray.getJSONObject(i).getString("detail");
            if (jSONArray.getJSONObject(i).has("types")) {
                final JSONArray jSONArray2 = jSONArray.getJSONObject(i).getJSONArray("types");
                array[i].types = new CompassSensorSource[jSONArray2.length()];
                for (int j = 0; j < jSONArray2.length(); ++j) {
                    // One CompassSensorSource(2) is created per type entry; the entry's id, name
                    // and detail are read but not stored in it.
                    array[i].types[j] = new CompassSensorSource(2);
                    jSONArray2.getJSONObject(j).getInt("type_id");
                    array[i].types[j].getClass();
                    jSONArray2.getJSONObject(j).getString("name");
                    array[i].types[j].getClass();
                    jSONArray2.getJSONObject(j).getString("detail");
                    array[i].types[j].getClass();
                }
            }
            if (jSONArray.getJSONObject(i).has("distance")) {
                jSONArray.getJSONObject(i).getDouble("distance");
            }
            if (jSONArray.getJSONObject(i).has("page_url")) {
                jSONArray.getJSONObject(i).getString("page_url");
            }
        }
        return array;
    }

    /**
     * Loads the comments for record n. Each Comment stores com_id as order, title as header, text
     * as body, created as postedAt and uname as author.
     */
    public CommentList getComments(final int n) throws ApiException, IOException, JSONException {
        final JSONObject jSONObject = getJSON("https://api.torvetro.com/api/v1/getCommentlist/" + n);
        if (jSONObject.has("err") && jSONObject.getInt("err") == 1) {
            throw new ApiException(jSONObject.getString("errcode"));
        }
        jSONObject.getInt("total");
        final JSONArray jSONArray = jSONObject.getJSONArray("comment");
        final Comment[] items2 = new Comment[jSONArray.length()];
        for (int i = 0; i < items2.length; ++i) {
            items2[i] = new Comment();
            items2[i].order = jSONArray.getJSONObject(i).getInt("com_id");
            jSONArray.getJSONObject(i).getInt("uid");
            items2[i].getClass();
            items2[i].header = jSONArray.getJSONObject(i).getString("title");
            items2[i].body = jSONArray.getJSONObject(i).getString("text");
            items2[i].postedAt = jSONArray.getJSONObject(i).getInt("created");
            items2[i].author = jSONArray.getJSONObject(i).getString("uname");
            jSONArray.getJSONObject(i).getString("avatar");
            items2[i].getClass();
        }
        // Sorted in place with ItemComparator(8) before wrapping, so callers receive the comments
        // already ordered.
        Arrays.sort(items2, new ItemComparator(8));
        final CommentList list = new CommentList(0, (byte) 0);
        list.comments = items2;
        return list;
    }

    /**
     * Logs the URL, then parses the body. A body that is not a JSON object throws JSONException,
     * and HTTP failures surface as IOException from get.
     */
    public JSONObject getJSON(final String s) throws IOException, JSONException {
        logDebug(s);
        return new JSONObject(get(s));
    }

    /**
     * Each genre pairs its display name with its numeric id, kept in the order the server sent
     * them.
     */
    public Genre[] getGenres() throws ApiException, IOException, JSONException {
        final JSONObject json = getJSON("https://api.torvetro.com/api/v1/getGenrelist");
        if (json.has("err") && json.getInt("err") == 1) {
            throw new ApiException(json.getString("errcode"));
        }
        final JSONArray jSONArray = json.getJSONArray("genrelist");
        final Genre[] array = new Genre[jSONArray.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new Genre();
            array[i].name = jSONArray.getJSONObject(i).getString("genre");
            array[i].id = jSONArray.getJSONObject(i).getInt("genre_id");
        }
        return array;
    }

    /**
     * Only plan_id, place and the optional gpx text are filled. gpx stays null when absent, and
     * the other Plan fields keep their defaults.
     */
    public Plan getPlan(final int n) throws ApiException, IOException, JSONException {
        final JSONObject json = getJSON("https://api.torvetro.com/api/v1/getPlan/" + n);
        if (json.has("err") && json.getInt("err") == 1) {
            throw new ApiException(json.getString("errcode"));
        }
        final JSONObject jSONObject = json.getJSONObject("plan");
        final Plan plan = new Plan();
        plan.planId = jSONObject.getInt("plan_id");
        plan.place = jSONObject.getString("place");
        if (jSONObject.has("gpx")) {
            plan.gpx = jSONObject.getString("gpx");
        }
        return plan;
    }

    public Plan[] getPlans(final int n) throws ApiException, IOException, JSONException {
        // The user segment is fixed at 0 and n is the last path segment, so n=3 requests
        // .../getPlanlist/user/0/3.
        final JSONObject json = getJSON("https://api.torvetro.com/api/v1/getPlanlist/user/" + 0 + "/" + n);
        if (json.has("err") && json.getInt("err") == 1) {
            throw new ApiException(json.getString("errcode"));
        }
        final JSONArray jSONArray = json.getJSONArray("planlist");
        final Plan[] array = new Plan[jSONArray.length()];
        // List entries fill every Plan field except gpx, which only getPlan sets.
        for (int i = 0; i < array.length; ++i) {
            array[i] = new Plan();
            array[i].planId = jSONArray.getJSONObject(i).getInt("plan_id");
            jSONArray.getJSONObject(i).getInt("uid");
            array[i].getClass();
            array[i].place = jSONArray.getJSONObject(i).getString("place");
            array[i].noDate = jSONArray.getJSONObject(i).getInt("nodate");
            array[i].start = jSONArray.getJSONObject(i).getString("start");
            array[i].isTrack = jSONArray.getJSONObject(i).getInt("is_track");
            array[i].pageUrl = jSONArray.getJSONObject(i).getString("page_url");
        }
        return array;
    }

    /**
     * n is the latitude, n2 the longitude and n3 the range, all sent as decimal strings; page is
     * fixed at 1 and type_id at 0. The raw poilist array is returned unparsed, unlike in
     * searchPois, so the caller chooses what to read from it.
     */
    public JSONArray fetchNearbyJson(final float n, final float n2, final int n3) throws ApiException, IOException, JSONException {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("page", String.valueOf(1));
        hashMap.put("range", String.valueOf(n3));
        hashMap.put("lat", String.valueOf(n));
        hashMap.put("lon", String.valueOf(n2));
        hashMap.put("type_id", String.valueOf(0));
        // The flags are checked here so the joined parameter string is built only when it will
        // actually be logged.
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            logDebug(GeoJsonUtil.joinMapToString(hashMap));
        }
        final JSONObject postParams = GeoJsonUtil.postFormWithAuth("https://api.torvetro.com/api/v1/nearbyPoi", this.token, hashMap);
        if (postParams.has("err") && postParams.getInt("err") == 1) {
            throw new ApiException(postParams.getString("errcode"));
        }
        return postParams.getJSONArray("poilist");
    }

    public Poi[] searchPois(final String s) throws ApiException, IOException, JSONException {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("page", String.valueOf(1));
        // String.valueOf turns a null name into the text "null" rather than failing.
        hashMap.put("name", String.valueOf(s));
        hashMap.put("type_id", String.valueOf(0));
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            logDebug(GeoJsonUtil.joinMapToString(hashMap));
        }
        final JSONObject postParams = GeoJsonUtil.postFormWithAuth("https://api.torvetro.com/api/v1/searchPoi", this.token, hashMap);
        if (postParams.has("err") && postParams.getInt("err") == 1) {
            throw new ApiException(postParams.getString("errcode"));
        }
        return readPoisJson(postParams.getJSONArray("poilist"));
    }

    /**
     * n is the page, n2 the ptid filter, n3 the rec_id filter and s the place text. The area,
     * genre and photo filters are fixed at 0, and is_track at 1.
     */
    public TorvetroItem[] searchRecs(final int n, final int n2, final int n3, final String s) throws ApiException, IOException, JSONException {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("page", String.valueOf(n));
        hashMap.put("place", String.valueOf(s));
        hashMap.put("area_id", String.valueOf(0));
        hashMap.put("genre_id", String.valueOf(0));
        hashMap.put("is_photo", String.valueOf(0));
        hashMap.put("is_track", String.valueOf(1));
        hashMap.put("ptid", String.valueOf(n2));
        hashMap.put("rec_id", String.valueOf(n3));
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            logDebug(GeoJsonUtil.joinMapToString(hashMap));
        }
        final JSONObject postParams = GeoJsonUtil.postFormWithAuth("https://api.torvetro.com/api/v1/searchRec", this.token, hashMap);
        if (postParams.has("err") && postParams.getInt("err") == 1) {
            throw new ApiException(postParams.getString("errcode"));
        }
        final JSONArray jSONArray = postParams.getJSONArray("reclist");
        // On a parse failure the whole response is logged for debugging and the same exception is
        // rethrown, so the caller still sees it.
        try {
            return readRecords(jSONArray);
        } catch (final JSONException e) {
            if (GpxManageAct.debugEnabled || MainAct.debugMode) {
                logDebug(postParams.toString());
            }
            throw e;
        }
    }

    public ExportRecord[] getLogs(final float n, final float n2, final int n3) throws ApiException, IOException, JSONException {
        // The path begins distance/<n>/<n2>/, and n3 and "/1" are passed to StringUtil.concat to
        // finish it.
        final String s = StringUtil.concat(new StringBuilder("distance/").append(n).append(
                "/").append(n2).append("/"), n3, "/1"
        );
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            logDebug(s);
        }
        final JSONObject json = getJSON("https://api.torvetro.com/api/v1/memoLoglist/" + s);
        if (json.has("err") && json.getInt("err") == 1) {
            throw new ApiException(json.getString("errcode"));
        }
        final JSONArray jSONArray = json.getJSONArray("loglist");
        final ExportRecord[] array = new ExportRecord[jSONArray.length()];
        for (int i = 0; i < array.length; ++i) {
            // Each log keeps id, uid, the coordinates as float, notes, type, created, deleted and
            // private. thumb_url and url are set only when present and otherwise keep
            // ExportRecord's defaults.
            array[i] = new ExportRecord();
            jSONArray.getJSONObject(i).getString("device");
            array[i].id = jSONArray.getJSONObject(i).getInt("id");
            array[i].uid = jSONArray.getJSONObject(i).getInt("uid");
            jSONArray.getJSONObject(i).getInt("trip_id");
            array[i].getClass();
            array[i].lat = (float)jSONArray.getJSONObject(i).getDouble("lat");
            array[i].lon = (float)jSONArray.getJSONObject(i).getDouble("lon");
            array[i].notes = jSONArray.getJSONObject(i).getString("notes");
            jSONArray.getJSONObject(i).getString("localuri");
            array[i].getClass();
            array[i].type = jSONArray.getJSONObject(i).getString("type");
            array[i].created = jSONArray.getJSONObject(i).getInt("created");
            jSONArray.getJSONObject(i).getInt("updated");
            array[i].getClass();
            array[i].deleted = jSONArray.getJSONObject(i).getInt("deleted");
            array[i].privateFlag = jSONArray.getJSONObject(i).getInt("private");
            if (jSONArray.getJSONObject(i).has("thumb_url")) {
                array[i].thumbUrl = jSONArray.getJSONObject(i).getString("thumb_url");
            }
            if (jSONArray.getJSONObject(i).has("url")) {
                array[i].url = jSONArray.getJSONObject(i).getString("url");
            }
        }
        return array;
    }

    /**
     * Returns the record from check_file when that file exists and parses. Any failure there,
     * including an ApiException from a cached error response, falls through to a fresh download.
     */
    public TorvetroItem loadRec(final int n, final File check_file) throws ApiException, IOException, JSONException {
        JSONObject json = null;
        final boolean exists = check_file.exists();
        String s;
        if (exists) {
            try {
                s = BookmarkStorage.readFileString(check_file);
                json = new JSONObject(s);
                logDebug("used cache:" + check_file.getAbsolutePath());
                return readRecord(json);
            } catch (final Exception unused) {
                // unusable cache: download again
            }
        }
        // The body is written to check_file before it is parsed, so the file is replaced even when
        // the new response is an error or invalid. The next call then finds the cache unusable and
        // goes back to the network.
        s = get("https://api.torvetro.com/api/v1/getRec/" + n);
        BookmarkStorage.writeStringToFile(check_file, s, false, false);
        json = new JSONObject(s);
        return readRecord(json);
    }

    /**
     * Builds an authorized GET with the app's user agent and runs it synchronously on the caller's
     * thread, so on Android it must not be called from the main thread.
     */
    public String get(final String url) throws IOException {
        final Request.Builder httpRequestBuilder = new Request.Builder();
        httpRequestBuilder.url(url);
        httpRequestBuilder.header("Authorization", "OAuth " + this.token);
        httpRequestBuilder.header("User-Agent", ImageLoader2.userAgent);
        final Request build = httpRequestBuilder.build();
        final OkHttpClient httpClient = GeoJsonUtil.getHttpClient();
        httpClient.getClass();
        final Call call = httpClient.newCall(build);
        final Response response = call.execute();
        // isSuccessful covers codes 200-299. Any other code becomes an IOException carrying it,
        // for example "res code=404".
        if (!response.isSuccessful()) {
            throw new IOException("res code=" + response.code());
        }
        // string() reads the whole body into memory, and the body is logged only in debug mode.
        final String str = response.body().string();
        if (GpxManageAct.debugEnabled || MainAct.debugMode) {
            logDebug(str);
        }
        return str;
    }

    /**
     * Kind 1 renders as "<token>"; every other kind falls back to Object's class-and-hash form.
     */
    public String toString() {
        switch (this.kind) {
            case 1: {
                return "<" + this.token + ">";
            }
            default: {
                return super.toString();
            }
        }
    }
}
