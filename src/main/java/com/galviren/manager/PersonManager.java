package com.galviren.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galviren.db.DBManager;
import com.galviren.db.SQLiteTemplate;
import com.galviren.model.Person;
import com.galviren.utils.StringUtil;

import java.util.List;

public class PersonManager {  
  
    // 单例实例  
    private static PersonManager personManager = null;  
    // 数据库的一个管理者啦  
    private static DBManager manager = null;  
    // 保存会话联系人所用的表的表名称  
    private static String TBALENAME = "friend_info";  
  
    /** 
     * 单例模式保证其唯一 
     */  
    private PersonManager(Context context) {  
        String databaseName = "galviren.db";  
        // 创建数据库  
        manager = DBManager.getInstance(context, databaseName);  
    }  
  
    /** 
     * 单例模式获得一个实例 
     */  
    public static PersonManager getInstance(Context context) {  
        if (personManager == null)  
        	personManager = new PersonManager(context);  
        return personManager;  
    }  
    
    /**   
     * 保存一个会话联系人. 
     * @param ps 联系人对象  
     */  
    public long savePerson(Person ps) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues contentValues = new ContentValues();  
        contentValues.put("user_id", ps.userID);  
        contentValues.put("friend_user_id", ps.FriendUserID);  
        if (StringUtil.notEmpty(ps.FriendNickName)) {  
            contentValues.put("friend_nick_name", StringUtil.doEmpty(ps.FriendNickName));  
        } 
        if (StringUtil.notEmpty(ps.FriendPic)) {  
        	contentValues.put("friend_pic", ps.FriendPic);  
        } 
        if (StringUtil.notEmpty(ps.FriendType)) {  
        	contentValues.put("friend_type", ps.FriendType);  
        } 
        contentValues.put("friend_sex", ps.FriendSex);
        contentValues.put("talk_end_time", ps.TalkEndTime);
        contentValues.put("new_msg_count", ps.NewMsgCount);
        contentValues.put("end_talk_msg", ps.EndTalkMsg);
        contentValues.put("end_msg_id", ps.EndMsgId);
        return st.replace(TBALENAME, contentValues);  
    }  
    
    /**   
     * 在指定数据库中保存一个会话联系人. 
     * @param ps 联系人对象  
     */  
    public long savePerson(Person ps,SQLiteDatabase mDataBase) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues contentValues = new ContentValues();  
        contentValues.put("user_id", ps.userID);  
        contentValues.put("friend_user_id", ps.FriendUserID);  
        if (StringUtil.notEmpty(ps.FriendNickName)) {  
            contentValues.put("friend_nick_name", StringUtil.doEmpty(ps.FriendNickName));  
        } 
        if (StringUtil.notEmpty(ps.FriendPic)) {  
        	contentValues.put("friend_pic", ps.FriendPic);  
        } 
        if (StringUtil.notEmpty(ps.FriendType)) {  
        	contentValues.put("friend_type", ps.FriendType);  
        } 
        contentValues.put("friend_sex", ps.FriendSex);
        contentValues.put("talk_end_time", ps.TalkEndTime);
        contentValues.put("new_msg_count", ps.NewMsgCount);
        contentValues.put("end_talk_msg", ps.EndTalkMsg);
        contentValues.put("end_msg_id", ps.EndMsgId);
        return st.replace(TBALENAME, contentValues,mDataBase);  
    }  
  
	public List<Person> getNewPersonList(String user_id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "select * from " + TBALENAME + " where user_id=? and friend_nick_name is not null order by talk_end_time desc";
        List<Person> friendList = st.queryForList(new SQLiteTemplate.RowMapper<Person>() {  
            @Override  
            public Person mapRow(Cursor cursor, int index) {  
            	Person ps = new Person();  
            	ps.userID = cursor.getLong(cursor.getColumnIndex("user_id"));  
            	ps.FriendUserID = cursor.getLong(cursor.getColumnIndex("friend_user_id"));
            	ps.FriendNickName = cursor.getString(cursor.getColumnIndex("friend_nick_name"));
            	ps.FriendPic = cursor.getString(cursor.getColumnIndex("friend_pic"));
            	ps.FriendType = cursor.getString(cursor.getColumnIndex("friend_type"));
        		ps.FriendSex = cursor.getString(cursor.getColumnIndex("friend_sex"));
        		
            	ps.TalkEndTime = cursor.getString(cursor.getColumnIndex("talk_end_time"));
            	ps.NewMsgCount = cursor.getInt(cursor.getColumnIndex("new_msg_count"));
            	ps.EndTalkMsg = cursor.getString(cursor.getColumnIndex("end_talk_msg"));
            	ps.EndMsgId = cursor.getLong(cursor.getColumnIndex("end_msg_id"));
            	
                return ps;  
            }  
        }, sql, new String[] { user_id});
		
		return friendList;
	}

	public void delPerson(Person ps) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        st.delBy2ID(TBALENAME, ps.FriendUserID+"", ps.userID + "");  
	}

	public Integer getNewMsgCount(String user_id, String friend_user_id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        String sql = "select new_msg_count"
        		+ " from " + TBALENAME 
                + " where user_id=? and friend_user_id = ?";
        Integer ret = st.queryForInteger(sql, new String[] {user_id,friend_user_id });
        return ret != null ? ret : 0;
	}

	public Integer getAllNewMsgCount(String user_id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        String sql = "select max(new_msg_count)"
        		+ " from " + TBALENAME 
                + " where user_id=? ";
        Integer ret = st.queryForInteger(sql, new String[] {user_id });
        return ret != null ? ret : 0;
	}

	public boolean isChatPerson(String user_id, String friend_user_id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        String sql = "select count(*)"
        		+ " from " + TBALENAME 
                + " where user_id=? and friend_user_id = ?";
        Integer ret = st.queryForInteger(sql, new String[] {user_id,friend_user_id });
        return ret != null && ret > 0;
	}

	public int updateLastMessage(Person ps) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		ContentValues contentValues = new ContentValues();
		contentValues.put("talk_end_time", ps.TalkEndTime);
	    contentValues.put("end_talk_msg", ps.EndTalkMsg);
	    contentValues.put("end_msg_id", ps.EndMsgId);
	    return st.updateBy2Id(TBALENAME, ps.FriendUserID+"", ps.userID + "", contentValues);
	}

	public void updateStatus(String openid, String user_id) {
		
	}

	public void clearNewCount(String openid, String user_id) {
		
		
	}

	// 设置为已读
	public int setPersonNoRead(Person ps) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		ContentValues contentValues = new ContentValues();
		contentValues.put("new_msg_count", 0);
	    return st.updateBy2Id(TBALENAME, ps.FriendUserID+"", ps.userID + "", contentValues);
	}

	// 设置为有未读
	public int setPersonHaveNoRead(Person ps) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		ContentValues contentValues = new ContentValues();
		contentValues.put("new_msg_count", 1);
	    return st.updateBy2Id(TBALENAME, ps.FriendUserID+"", ps.userID + "", contentValues);
	}

	// 设置为有未读
	public int setPersonHaveNoRead(String FriendUserID,String userID) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		ContentValues contentValues = new ContentValues();
		contentValues.put("new_msg_count", 1);
	    return st.updateBy2Id(TBALENAME, FriendUserID, userID, contentValues);
	}

	public Integer getMaxId(String user_id, String friend_user_id) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        String sql = "select end_msg_id"
        		+ " from " + TBALENAME 
                + " where user_id=? and friend_user_id = ?";
        Integer ret = st.queryForInteger(sql, new String[] {user_id,friend_user_id });
        return ret != null ? ret : 0;
	}
}
