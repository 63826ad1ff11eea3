package com.galviren.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galviren.db.DBManager;
import com.galviren.db.SQLiteTemplate;
import com.galviren.model.PersonMessage;
import com.galviren.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageManager { 
  
    // 单例实例  
    private static MessageManager messageManager = null;  
    // 数据库的一个管理者啦  
    private static DBManager manager = null;  
    // 保存消息所用的表的表名称  
    private static String TBALENAME = "msg_person_info";  
  
    private String openid;  
    
    private SQLiteDatabase db;
  
    /** 
     * 单例模式保证其唯一 
     */  
    private MessageManager(Context context) {  
        String databaseName = "galviren.db";  
        // 创建数据库  
        manager = DBManager.getInstance(context, databaseName);  
        
        db = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        
        
    }  
  
    /** 
     * 单例模式获得一个实例 
     */  
    public static MessageManager getInstance(Context context) {  
        if (messageManager == null)  
            messageManager = new MessageManager(context);  
        return messageManager;  
    }  
    
    /** 
     * 获取当前本地时间 
     */  
    public String getServerTime() {  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        Date curDate = new Date(System.currentTimeMillis());

        return formatter.format(curDate);  
    }  
    
    /** 
     * 根据PersonMessage的属性获得ContentValues 
     */  
    public ContentValues getContentValues(PersonMessage pm) {  
        ContentValues contentValues = new ContentValues();  
        contentValues.put("msg_id", pm.msg_id);  
        contentValues.put("send_user_id", pm.send_user_id);  
        contentValues.put("to_user_id", pm.to_user_id);  
        contentValues.put("msg_type", pm.msg_type);  
        contentValues.put("msg_time_len", pm.msg_time_len);  
        contentValues.put("content_url", pm.content_url);  
        contentValues.put("content_text", pm.content_text);  
        contentValues.put("send_time", pm.send_time);
        contentValues.put("Create_Time", getServerTime());
        contentValues.put("isread", pm.isread);
        return contentValues;  
    }   
    
    /**   
     * 保存一条消息，已读的消息不再写入. 
     * @param pm 消息对象  
     */  
    public long saveMessage(PersonMessage pm) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues ct = getContentValues(pm);
        if(IsMsgRead(pm.msg_id + ""))
        {
        	return 0;
        }else
        {
        	return st.replace(TBALENAME, ct); 
        }
    }
    
    /**   
     * 在指定数据库中保存一条消息，已读的消息不再写入. 
     * @param pm 消息对象  
     */  
    public long savePersonMessage(PersonMessage pm,SQLiteDatabase mDataBase) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues ct = getContentValues(pm);
        if(IsMsgRead(pm.msg_id + ""))
        {
        	return 0;
        }else
        {
        	return st.replace(TBALENAME, ct,mDataBase); 
        }
    }  
    
    /**   
     * 删除一条消息. 
     * @param pm 消息对象  
     */  
    public int deletePersonMessage(PersonMessage pm) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues ct = new ContentValues();
        return st.deleteByField(TBALENAME, "msg_id", pm.msg_id + "");  
    }  
    
    public void updateVoiceIsRead(String msgid) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        ContentValues ct = new ContentValues();
        ct.put("isread", 1);
        st.updateById(TBALENAME, msgid, ct);
    } 
    
    public boolean IsMsgRead(String msgid) {  
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
        String sql = "select isread"
        		+ " from " + TBALENAME 
                + " where msg_id=? ";
        Integer isread = st.queryForInteger(sql, new String[] { msgid });
        if(isread!=null && isread==1)
        {
        	return true;
        }else
        {
        	return false;
        }
    }

	public List<PersonMessage> getMessageListByFromLast(String user_id,
			String friend_user_id, int pagenum, int pagesize) {
		if(StringUtil.empty(friend_user_id) || StringUtil.empty(user_id)){
			return null;
		}
		int fromIndex = (pagenum-1)*pagesize;
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "select * from(select * from " + TBALENAME + " where (send_user_id=? and to_user_id = ? ) or (to_user_id=? and send_user_id = ? ) order by msg_id desc limit"
                + " ? , ? )order by msg_id ASC ";
        List<PersonMessage> msgList = st.queryForList(new SQLiteTemplate.RowMapper<PersonMessage>() {  
            @Override  
            public PersonMessage mapRow(Cursor cursor, int index) {  
            	PersonMessage ps = new PersonMessage();  
            	ps.msg_id = cursor.getLong(cursor.getColumnIndex("msg_id"));  
            	ps.send_user_id = cursor.getLong(cursor.getColumnIndex("send_user_id"));
            	ps.to_user_id = cursor.getLong(cursor.getColumnIndex("to_user_id"));
            	ps.msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
            	ps.msg_time_len = cursor.getInt(cursor.getColumnIndex("msg_time_len"));
            	ps.content_url = cursor.getString(cursor.getColumnIndex("content_url"));
            	ps.content_text = cursor.getString(cursor.getColumnIndex("content_text"));
            	ps.send_time = cursor.getString(cursor.getColumnIndex("send_time"));
            	
            	ps.isread = cursor.getInt(cursor.getColumnIndex("isread"));
            
                return ps;  
            }  
        }, sql,new String[] { user_id, friend_user_id, user_id, friend_user_id, fromIndex+"", pagesize+""});
		
		return msgList;
	}
	
	public List<PersonMessage> getMessageListLast(String user_id,
			String friend_user_id, int pagesize) {
		if(StringUtil.empty(friend_user_id) || StringUtil.empty(user_id)){
			return null;
		}
		int fromIndex = 0;
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "select * from(select * from " + TBALENAME + " where (send_user_id=? and to_user_id = ? ) or (to_user_id=? and send_user_id = ? ) order by msg_id desc limit"
                + " ? , ? )order by msg_id ASC ";
        List<PersonMessage> msgList = st.queryForList(new SQLiteTemplate.RowMapper<PersonMessage>() {  
            @Override  
            public PersonMessage mapRow(Cursor cursor, int index) {  
            	PersonMessage ps = new PersonMessage();  
            	ps.msg_id = cursor.getLong(cursor.getColumnIndex("msg_id")); 
            	
            	Log.d("xmx", "get local msgid:" + ps.msg_id);
            	
            	ps.send_user_id = cursor.getLong(cursor.getColumnIndex("send_user_id"));
            	ps.to_user_id = cursor.getLong(cursor.getColumnIndex("to_user_id"));
            	ps.msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
            	ps.msg_time_len = cursor.getInt(cursor.getColumnIndex("msg_time_len"));
            	ps.content_url = cursor.getString(cursor.getColumnIndex("content_url"));
            	ps.content_text = cursor.getString(cursor.getColumnIndex("content_text"));
            	ps.send_time = cursor.getString(cursor.getColumnIndex("send_time"));
            	
            	ps.isread = cursor.getInt(cursor.getColumnIndex("isread"));
            
                return ps;  
            }  
        }, sql,new String[] { user_id, friend_user_id, user_id, friend_user_id, fromIndex+"", pagesize+""});
		
		return msgList;
	}
	
	public List<PersonMessage> getMessageListLastByMsgID(String user_id,
			String friend_user_id, long inMaxMsgId) {
		if(StringUtil.empty(friend_user_id) || StringUtil.empty(user_id)){
			return null;
		}
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "select * from " + TBALENAME + " where msg_id>? and ((send_user_id=? and to_user_id = ? ) or (to_user_id=? and send_user_id = ? ))  order by msg_id ASC  ";
        List<PersonMessage> msgList = st.queryForList(new SQLiteTemplate.RowMapper<PersonMessage>() {  
            @Override  
            public PersonMessage mapRow(Cursor cursor, int index) {  
            	PersonMessage ps = new PersonMessage();  
            	ps.msg_id = cursor.getLong(cursor.getColumnIndex("msg_id")); 
            	
            	Log.d("xmx", "get local msgid:" + ps.msg_id);
            	
            	ps.send_user_id = cursor.getLong(cursor.getColumnIndex("send_user_id"));
            	ps.to_user_id = cursor.getLong(cursor.getColumnIndex("to_user_id"));
            	ps.msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
            	ps.msg_time_len = cursor.getInt(cursor.getColumnIndex("msg_time_len"));
            	ps.content_url = cursor.getString(cursor.getColumnIndex("content_url"));
            	ps.content_text = cursor.getString(cursor.getColumnIndex("content_text"));
            	ps.send_time = cursor.getString(cursor.getColumnIndex("send_time"));
            	
            	ps.isread = cursor.getInt(cursor.getColumnIndex("isread"));
            
                return ps;  
            }  
        }, sql,new String[] {inMaxMsgId + "", user_id, friend_user_id, user_id, friend_user_id, });
		
		return msgList;
	}

	public List<PersonMessage> getMessageListByFrom(String user_id,
			String friend_user_id, int pagenum, int pagesize) {
		if(StringUtil.empty(friend_user_id) || StringUtil.empty(user_id)){
			return null;
		}
		int fromIndex = (pagenum-1)*pagesize;
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		String sql = "select * from(select * from " + TBALENAME + " where (send_user_id=? and to_user_id = ? ) or (to_user_id=? and send_user_id = ? ) order by send_time desc limit"
                + " ? , ? )order by send_time ASC ";
        List<PersonMessage> msgList = st.queryForList(new SQLiteTemplate.RowMapper<PersonMessage>() {  
            @Override  
            public PersonMessage mapRow(Cursor cursor, int index) {  
            	PersonMessage ps = new PersonMessage();  
            	ps.msg_id = cursor.getLong(cursor.getColumnIndex("msg_id"));  
            	ps.send_user_id = cursor.getLong(cursor.getColumnIndex("send_user_id"));
            	ps.to_user_id = cursor.getLong(cursor.getColumnIndex("to_user_id"));
            	ps.msg_type = cursor.getString(cursor.getColumnIndex("msg_type"));
            	ps.msg_time_len = cursor.getInt(cursor.getColumnIndex("msg_time_len"));
            	ps.content_url = cursor.getString(cursor.getColumnIndex("content_url"));
            	ps.content_text = cursor.getString(cursor.getColumnIndex("content_text"));
            	ps.send_time = cursor.getString(cursor.getColumnIndex("send_time"));
            	
            	ps.isread = cursor.getInt(cursor.getColumnIndex("isread"));
            
                return ps;  
            }  
        }, sql,new String[] { user_id, friend_user_id, user_id, friend_user_id, fromIndex+"", pagesize+""});
		
		return msgList;
	}
}
