/*
 * Holds one user picture record and converts it between this object and JSON using the keys
 * pic_id, pic_name, price, pic_url, pic_desc and create_Time. Two serializers produce a string or
 * a JSONObject, and two static parsers build an item from a JSONObject or from a JSON string. All
 * of them print and swallow JSONException instead of throwing.
 */
package com.engine.data;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;

public class HJUserPicInfo {
    public long pic_id;
    public String pic_name;
    public String price;
    public String pic_url;
    public String pic_desc;
    public String create_Time;

    public final static String USER_TYPE = "type";
    public final static String USER_PIC = "data";

    /**
     * Returns an empty string if any put throws; otherwise the full JSON text of the object.
     */
    public String toJsonString() {

        String jsonstr = "";
        JSONObject vJsonObject = new JSONObject();
        try {
            vJsonObject.put("pic_id", pic_id);
            vJsonObject.put("pic_name", pic_name);
            vJsonObject.put("price", price);
            vJsonObject.put("pic_url", pic_url);
            vJsonObject.put("pic_desc", pic_desc);
            vJsonObject.put("create_Time", create_Time);

            jsonstr = vJsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonstr;
    }

    /**
     * Writes the same keys as toJsonString; on a JSONException it returns the object with only the
     * keys written before the failure.
     */
    public JSONObject toJSONObject() {

        JSONObject vJsonObject = new JSONObject();
        try {
            vJsonObject.put("pic_id", pic_id);
            vJsonObject.put("pic_name", pic_name);
            vJsonObject.put("pic_url", pic_url);
            vJsonObject.put("price", price);
            vJsonObject.put("pic_desc", pic_desc);
            vJsonObject.put("create_Time", create_Time);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vJsonObject;
    }

    /**
     * Fields are read in order pic_id, pic_name, pic_url, price, pic_desc, create_Time, and the
     * first missing key stops parsing. For example, if price is absent, pic_id, pic_name and
     * pic_url are set while price, pic_desc and create_Time stay null.
     */
    public static HJUserPicInfo Json2HJUserPicInfo(JSONObject vJsonObj) {

        HJUserPicInfo vItem = new HJUserPicInfo();
        JSONObject vJsonObject = vJsonObj;
        try {
            vItem.pic_id = vJsonObject.getLong("pic_id");
            vItem.pic_name = vJsonObject.getString("pic_name");
            vItem.pic_url = vJsonObject.getString("pic_url");
            vItem.price = vJsonObject.getString("price");
            vItem.pic_desc = vJsonObject.getString("pic_desc");
            vItem.create_Time = vJsonObject.getString("create_Time");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vItem;
    }

    /**
     * Parses the string, then delegates to the JSONObject overload. Text that does not parse gives
     * an item with default fields.
     */
    public static HJUserPicInfo Json2HJUserPicInfo(String vJsonObj) {
        // Starting from an empty object means the delegated call always receives a non-null
        // JSONObject, even when the text fails to parse.
        JSONObject vJsonObject = new JSONObject();
        try {
            vJsonObject = new JSONObject(vJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Json2HJUserPicInfo(vJsonObject);
    }
}
