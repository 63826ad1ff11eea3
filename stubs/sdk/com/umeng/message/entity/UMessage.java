// Stand-in for the outside push SDK (com.umeng.message): one push message, read from the JSON text of
// the push intent's "body" extra: {"title","text","ticker","custom": strings, "extra": {key: string}}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
	public String title;
	public String text;
	public String ticker;
	public String custom;
	public Map<String, String> extra = new HashMap<String, String>();

	public UMessage(JSONObject json) throws JSONException {
		title = json.optString("title");
		text = json.optString("text");
		ticker = json.optString("ticker");
		custom = json.optString("custom");
		JSONObject vExtra = json.optJSONObject("extra");
		if (vExtra != null) {
			for (Iterator<String> vKeys = vExtra.keys(); vKeys.hasNext();) {
				String vKey = vKeys.next();
				extra.put(vKey, vExtra.getString(vKey));
			}
		}
	}
}
