package com.evveren.util;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.evveren.model.Capsule;
import com.evveren.model.CapsuleResponse;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.Comment;
import com.evveren.model.Notification;
import com.evveren.model.PhotoUpload;
import com.evveren.model.RecentPhotos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/*
 * JSON the backend answers with (what each parser reads):
 * getResponseManul / getResponse (user/login, user/register):
 *   {"token":"..","phoneExist":true,"phoneVerified":false,
 *    "firstName":"..","lastName":"..","email":"..","location":"..","profileUrl":"..","uploadUrl":".."}
 * parseCapsule (GET capsule, GET capsule/top, GET friend/top): {"items":[CAPSULE,...]}
 *   CAPSULE = {"id":"..","capsuleName":"..","description":"..","ownerName":"..","phoneNumber":".." (may be absent),
 *              "isOwner":true,"canDelete":true,"totalNoOfPhotos":3,"noOfShare":2,
 *              "createdDate":"2020-01-05T10:00:00","shareCode":"..","covers":["http://..", ...]}
 *   a friend (friend/top) is {"id":"<friend's id>","ownerName":"<friend's name>","phoneNumber":".."}
 * parseCapsuleInfo (GET capsule/<id>): CAPSULE plus "sharedWith":[{"name":".."},...]
 * parsePhotoUploadUrl (POST photo/upload): {"items":[{"uploadUrl":"http://.."},...]} one per "fileNames" entry, same order
 * parseRecentPhotos (GET photo?..) / parseCapuslePhotos (GET capsule/<id>/photo?..):
 *   {"items":[PHOTO,...],"cursor":"<next page cursor>"} ("cursor" absent or null on the last page)
 *   PHOTO = {"id":"..","capsuleId":".." ("-1" or absent when in no capsule),"imageUrl":"http://..",
 *            "caption":"..","ownerName":"<uploader name>","ownerNumber":"..","numOfLikes":0,
 *            "numOfComments":0,"numOfShares":0,"isLiked":false,"canDelete":true}
 * parseImage (GET photo/<id>): PHOTO (PhotoInformationActivity reads the same answer's
 *   "ownerName","capsules":["name",..],"sharedWith":[{"name"}],"uploadDate":"2020-03-05T10:00:00Z")
 * getPhotoComment (GET photo/<id>/comment[?limit=15&cursor=..]):
 *   {"items":[{"id":"..","photoId":"..","userId":"..","userName":"..","comment":"..",
 *              "date":<millis>,"isEditable":true},...],"cursor":".." (absent or null on the last page)}
 * getNotification (GET notification): {"items":[{"groupId":7,"type":"capsule|photo|comment|like",
 *   "capsuleId":"..","capsuleName":"..","photoId":"..","message":"..","date":<millis>,"read":false},...]}
 * parseErrorMessage (any error answer): {"message":"<text shown to the user>"}
 */

/**
 * Turns the backend's JSON answers into the app's models, reads error messages out of failed
 * requests and blurs the profile background.
 */
public class ParseUtility {

	/**
	 * Returns {CapsuleResponse, CapsuleUserInfo} from a login or registration answer.
	 */
	public static Object[] getResponseManul(JSONObject response) {
		CapsuleUserInfo userInfo = new CapsuleUserInfo();
		userInfo.firstName = text(response, "firstName");
		userInfo.lastName = text(response, "lastName");
		userInfo.primaryEmail = text(response, "email");
		userInfo.location = text(response, "location");
		userInfo.profileUrl = text(response, "profileUrl");
		userInfo.uploadUrl = text(response, "uploadUrl");
		// Element 0 is the CapsuleResponse and 1 the CapsuleUserInfo. Callers cast by position.
		return new Object[] { getResponse(response), userInfo };
	}

	public static CapsuleResponse getResponse(JSONObject response) {
		CapsuleResponse capsuleResponse = new CapsuleResponse();
		capsuleResponse.token = text(response, "token");
		// optBoolean gives false when the key is absent or not a boolean.
		capsuleResponse.phoneExist = response.optBoolean("phoneExist");
		capsuleResponse.phoneVerified = response.optBoolean("phoneVerified");
		return capsuleResponse;
	}

	/**
	 * The "message" of the error answer's JSON body, else a plain description of the failure.
	 */
	public static String parseErrorMessage(VolleyError error) {
		if (error.networkResponse != null && error.networkResponse.data != null) {
			try {
				// The body is read as UTF-8. A body that is not a JSON object falls through to the
				// status code.
				JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
				if (body.has("message")) {
					return body.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached both for a JSON body without "message" and for one that does not parse.
			return "Error " + error.networkResponse.statusCode;
		}
		// With no response at all there is no status code to show.
		return "Network error, try again";
	}

	/**
	 * A blurred copy: the bitmap is scaled down to a quarter and box blurred horizontally then
	 * vertically.
	 */
	public static Bitmap getBlurDrawable(Bitmap bitmap) {
		// Integer division, with max(1) so no side drops to 0 px. For example, 1000x3 gives 250x1.
		int width = Math.max(1, bitmap.getWidth() / 4);
		int height = Math.max(1, bitmap.getHeight() / 4);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] temp = new int[width * height];
		// rows: height lines of width pixels; then columns: width lines of height pixels
		boxBlur(pixels, temp, height, width, 1, width, 4);
		boxBlur(temp, pixels, width, height, width, 1, 4);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages each pixel with its neighbours up to radius away along one direction: "lines"
	 * lines of "length" pixels, lines starting lineStep apart, pixels within a line step apart.
	 */
	private static void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStep, int radius) {
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is clipped at the edges, so edge pixels average fewer values. With
				// radius 4, an inner pixel averages 9 pixels and an end pixel 5.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int c = in[start + k * step];
					// >>> keeps alpha unsigned, so 0xFF000000 gives 255, not -1.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					count++;
				}
				// Each average stays within 0..255, so the shifted channels do not overlap.
				out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
			}
		}
	}

	public static ArrayList<Capsule> parseCapsule(JSONObject response) throws JSONException {
		ArrayList<Capsule> list = new ArrayList<Capsule>();
		// getJSONArray throws when "items" is missing. The page parsers instead return an empty
		// list.
		JSONArray items = response.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			list.add(parseCapsuleItem(items.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Returns {Capsule, comma separated names of the members it is shared with}.
	 */
	public static Object[] parseCapsuleInfo(JSONObject response) throws JSONException {
		Capsule capsule = parseCapsuleItem(response);
		StringBuilder names = new StringBuilder();
		JSONArray sharedWith = response.optJSONArray("sharedWith");
		for (int i = 0; sharedWith != null && i < sharedWith.length(); i++) {
			if (names.length() > 0) {
				names.append(", ");
			}
			// A member without a name joins as empty text.
			names.append(text(sharedWith.getJSONObject(i), "name"));
		}
		return new Object[] { capsule, names.toString() };
	}

	private static Capsule parseCapsuleItem(JSONObject object) throws JSONException {
		Capsule capsule = new Capsule();
		// "id" is required. A missing id throws JSONException.
		capsule.capsuleId = object.getString("id");
		capsule.capsuleName = text(object, "capsuleName");
		capsule.CapsuleDescription = text(object, "description");
		capsule.ownerName = text(object, "ownerName");
		// Kept null when absent or null, unlike the text fields, which become "".
		capsule.phoneNumber = object.isNull("phoneNumber") ? null : object.getString("phoneNumber");
		capsule.isOwner = object.optBoolean("isOwner");
		capsule.canDelete = object.optBoolean("canDelete");
		capsule.totalNoOfPhotos = object.optInt("totalNoOfPhotos");
		// Read as text although the answer carries a number, so 2 becomes "2".
		capsule.noOfShare = text(object, "noOfShare");
		capsule.createdDate = text(object, "createdDate");
		capsule.shareCode = text(object, "shareCode");
		JSONArray covers = object.optJSONArray("covers");
		for (int i = 0; covers != null && i < covers.length(); i++) {
			Capsule.Photos photos = new Capsule.Photos();
			photos.photoUrl = covers.getString(i);
			capsule.coverList.add(photos);
		}
		return capsule;
	}

	public static ArrayList<PhotoUpload> parsePhotoUploadUrl(JSONObject response) throws JSONException {
		ArrayList<PhotoUpload> list = new ArrayList<PhotoUpload>();
		JSONArray items = response.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			PhotoUpload photoUpload = new PhotoUpload();
			// One URL per file name, in request order. Callers pair them by index.
			photoUpload.uploadUrl = items.getJSONObject(i).getString("uploadUrl");
			list.add(photoUpload);
		}
		return list;
	}

	/**
	 * Returns {ArrayList<RecentPhotos>, next page cursor or null} for the feed.
	 */
	public static Object[] parseRecentPhotos(JSONObject response) {
		return parsePhotoPage(response);
	}

	/**
	 * Returns {ArrayList<RecentPhotos>, next page cursor or null} for one capsule's photos.
	 */
	public static Object[] parseCapuslePhotos(JSONObject response) {
		return parsePhotoPage(response);
	}

	/**
	 * Missing "items" gives an empty page. Element 1 is null on the last page.
	 */
	private static Object[] parsePhotoPage(JSONObject response) {
		ArrayList<RecentPhotos> list = new ArrayList<RecentPhotos>();
		JSONArray items = response.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			list.add(parseImage(items.optJSONObject(i)));
		}
		return new Object[] { list, cursor(response) };
	}

	public static RecentPhotos parseImage(JSONObject object) {
		RecentPhotos photo = new RecentPhotos();
		photo.id = text(object, "id");
		// isNull is also true for a missing key, so both absent and null become "-1".
		photo.capsuleId = object.isNull("capsuleId") ? "-1" : object.optString("capsuleId");
		photo.imageUrl = text(object, "imageUrl");
		photo.captions = text(object, "caption");
		photo.uploadedBy = text(object, "ownerName");
		photo.ownerNumber = text(object, "ownerNumber");
		photo.numOfLikes = object.optInt("numOfLikes");
		photo.numOfComment = object.optInt("numOfComments");
		photo.numOfShare = object.optInt("numOfShares");
		photo.isLiked = object.optBoolean("isLiked");
		photo.canDelete = object.optBoolean("canDelete");
		return photo;
	}

	/**
	 * Returns {ArrayList<Comment>, next page cursor or null}.
	 */
	public static Object[] getPhotoComment(JSONObject response) {
		ArrayList<Comment> list = new ArrayList<Comment>();
		JSONArray items = response.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject object = items.optJSONObject(i);
			Comment comment = new Comment();
			comment.commentId = text(object, "id");
			comment.photoId = text(object, "photoId");
			comment.userID = text(object, "userId");
			comment.commentor = text(object, "userName");
			comment.comment = text(object, "comment");
			// Milliseconds since the epoch. An absent date gives 0.
			comment.commentDate = object.optLong("date");
			comment.isEditable = object.optBoolean("isEditable");
			list.add(comment);
		}
		return new Object[] { list, cursor(response) };
	}

	public static ArrayList<Notification> getNotification(JSONObject response) {
		ArrayList<Notification> list = new ArrayList<Notification>();
		JSONArray items = response.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject object = items.optJSONObject(i);
			Notification notification = new Notification();
			notification.notificationId = object.optInt("groupId");
			notification.type = text(object, "type");
			notification.capsuleId = text(object, "capsuleId");
			notification.capsuleName = text(object, "capsuleName");
			notification.photoId = text(object, "photoId");
			notification.message = text(object, "message");
			notification.date = object.optLong("date");
			notification.isRead = object.optBoolean("read");
			list.add(notification);
		}
		return list;
	}

	/** The next page cursor, null when absent or null. */
	private static String cursor(JSONObject response) {
		// isNull covers both absent and JSON null, so the text "null" that optString gives for
		// JSON null never becomes a cursor.
		return response.isNull("cursor") ? null : response.optString("cursor");
	}

	/** A text field, "" when absent or null so callers may trim it. */
	private static String text(JSONObject object, String key) {
		// The isNull check keeps optString from turning JSON null into the text "null".
		return object.isNull(key) ? "" : object.optString(key);
	}
}
