/*
 * Plain holder for one shop and its owner's profile, with conversion to and from this project's
 * JSONObject. toJsonString and toJSONObject write the same thirteen keys, and the two
 * Json2HJMicroShopInfo factories read them back, the String one parsing first and then delegating.
 * msg_distance is neither written nor read, so it does not survive a round trip.
 */
package com.engine.data;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;

public class HJMicroShopInfo {
	
	public long shop_id;   					
	public long shop_type_id;  				
	public String shop_name;  				
	public String phone;  					
	public String shop_desc;
	public String address;  				

	public double coor_lng;  				
	public double coor_lat;  				
	public double msg_distance;  			
	public String shop_pic;   				
	public long user_id;  					
	public String nick_name;  				
	public String user_pic;  				
	public String user_sex;
	
	/**
	 * 将HJMicroShopInfo转化成json字符串
	 */
	public String toJsonString( ){
		
		 // Starts empty so that a put failure returns "" rather than part of the object.
		 String jsonstr ="";
		JSONObject vJsonObject = new JSONObject();
		try {
			vJsonObject.put("shop_id", shop_id);
			vJsonObject.put("shop_type_id", shop_type_id);
			vJsonObject.put("shop_name",shop_name);
			vJsonObject.put("phone", phone);
			
			vJsonObject.put("shop_desc", shop_desc);
			vJsonObject.put("address", address);
			vJsonObject.put("coor_lng", coor_lng);
			vJsonObject.put("coor_lat", coor_lat);
			
			vJsonObject.put("shop_pic", shop_pic);
			vJsonObject.put("user_id", user_id);
			vJsonObject.put("nick_name", nick_name);
			vJsonObject.put("user_pic", user_pic);
			vJsonObject.put("user_sex", user_sex);
			
			jsonstr=vJsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonstr; 
		
	}
	
	/**
	 * 将HJMicroShopInfo转化成JSONObject
	 */
	public JSONObject toJSONObject( ){
		
		// Unlike toJsonString, a put failure here returns the object holding the keys added so
		// far.
		JSONObject vJsonObject = new JSONObject();
		try {
			vJsonObject.put("shop_id", shop_id);
			vJsonObject.put("shop_type_id", shop_type_id);
			vJsonObject.put("shop_name",shop_name);
			vJsonObject.put("phone", phone);
			
			vJsonObject.put("shop_desc", shop_desc);
			vJsonObject.put("address", address);
			vJsonObject.put("coor_lng", coor_lng);
			vJsonObject.put("coor_lat", coor_lat);
			
			vJsonObject.put("shop_pic", shop_pic);
			vJsonObject.put("user_id", user_id);
			vJsonObject.put("nick_name", nick_name);
			vJsonObject.put("user_pic", user_pic);
			vJsonObject.put("user_sex", user_sex);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vJsonObject; 
		
	}
	
	/**
	 * 由JSONObject生成HJMicroShopInfo
	 * @param vJsonObject
	 * 返回值：HJMicroShopInfo
	 */
	public static HJMicroShopInfo Json2HJMicroShopInfo(JSONObject vJsonObject ){
		// Keys are read in order, and the first missing or mistyped one ends reading. That field
		// and every one after it keep their defaults (0, 0.0 or null), while earlier ones are set.
		// For example, a missing "address" leaves address, both coordinates, shop_pic, user_id and
		// the profile fields unset.
		HJMicroShopInfo vItem = new HJMicroShopInfo();
		try {
			vItem.shop_id = vJsonObject.getLong("shop_id");
			vItem.shop_type_id = vJsonObject.getLong("shop_type_id");
			vItem.shop_name= vJsonObject.getString("shop_name");
			vItem.phone= vJsonObject.getString("phone");
			
			vItem.shop_desc= vJsonObject.getString("shop_desc");
			vItem.address=vJsonObject.getString("address");
			vItem.coor_lng=vJsonObject.getDouble("coor_lng");
			vItem.coor_lat=vJsonObject.getDouble("coor_lat");
			
			vItem.shop_pic=vJsonObject.getString("shop_pic");
			vItem.user_id=vJsonObject.getLong("user_id");
			vItem.nick_name = vJsonObject.getString("nick_name");
			vItem.user_pic = vJsonObject.getString("user_pic");
			
			vItem.user_sex = vJsonObject.getString("user_sex");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return vItem;
	}
	
public static HJMicroShopInfo Json2HJMicroShopInfo(String vJsonObj ){
		
		JSONObject vJsonObject = new JSONObject();
		try {
			 // A parse failure is only printed. The empty object is then handed to the other
			 // overload, which returns an item with default fields.
			 vJsonObject = new JSONObject(vJsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return Json2HJMicroShopInfo(vJsonObject);
	}
	
}
