/*
 * Chat message record that can travel between Android components as a Parcel and be sorted by its
 * send time string. writeToParcel and CREATOR must stay in step: nine values are written and read
 * back in the same fixed order, so a new field needs changes in both. compareTo parses both
 * sendtime strings through DateUtil and orders them by Date. A missing time on either side counts
 * as equal.
 */
package com.galviren.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galviren.utils.DateUtil;

import java.util.Date;

public class IMMessage implements Parcelable, Comparable<IMMessage> {

    /**
     * ERROR/SUCCESS, RECEIVE/SEND and READ/UNREAD reuse the values 0 and 1, so a bare number does
     * not show which pair it belongs to.
     */
    public  static final int ERROR=1;

    public  static final int SUCCESS=0;

    public  static final int RECEIVE =1;

    public  static final int SEND =0;

    public static final String KEY_TIME = "immessage.time";
	
	public static final String IMMESSAGE_KEY = "immessage.key";

    public static final int READ = 0;
    public static final int UNREAD = 1;

    public static final  String TEXT ="T";

    public static final String PIC ="P";

    public static final String SOUND ="S";

    /**
     * The Integer fields msgSendid, sendtype, isread and issend can be null, but writeToParcel
     * unboxes them with writeInt, so each must be set before parceling. The no-argument
     * constructor sets only issend.
     */
    public Integer msgSendid;

    public String user_id;

    public String openid;

    public Integer sendtype; //(source) 消息发送的来源

    public String msgtype;

    public String msgcontent;

    public String sendtime;

    public Integer isread;

    public Integer issend;


    /**
     * Both constructors mark the message as SEND.
     */
    public IMMessage(){
        issend=SEND;
    }


    public Integer getMsgSendid() {
        return this.msgSendid;
    }

    public void setMsgSendid(Integer msgSendid) {
        this.msgSendid = msgSendid;
    }

    public String getUser_id() {
        return this.user_id;
    }
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getOpenid() {
        return this.openid;
    }
    public void setOpenid(String openid) {
        this.openid = openid;
    }
    public Integer getSendtype() {
        return this.sendtype;
    }
    public void setSendtype(Integer sendtype) {
        this.sendtype = sendtype;
    }

    public String getMsgtype() {
        return this.msgtype;
    }
    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getMsgcontent() {
        return this.msgcontent;
    }
    public void setMsgcontent(String msgcontent) {
        this.msgcontent = msgcontent;
    }
    public String getSendtime() {
        return this.sendtime;
    }
    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }
    public Integer getIsread() {
        return this.isread;
    }
    public void setIsread(Integer isread) {
        this.isread = isread;
    }
    public Integer getIssend() {
        return this.issend;
    }
    public void setIssend(Integer issend) {
        this.issend = issend;
    }
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(msgSendid);
        dest.writeString(user_id);
        dest.writeString(openid);
        dest.writeInt(sendtype);
        dest.writeString(msgtype);
        dest.writeString(msgcontent);
        dest.writeString(sendtime);
        dest.writeInt(isread);
        dest.writeInt(issend);
    }

    public IMMessage(Integer msgSendid,String user_id, String openid, Integer sendtype, String msgtype, String msgcontent, String sendtime, Integer isread) {
        // issend is not a parameter here; it comes only from this() and stays SEND until setIssend
        // is called.
        this();
        this.msgSendid = msgSendid;
        this.user_id = user_id;
        this.openid = openid;
        this.sendtype = sendtype;
        this.msgtype = msgtype;
        this.msgcontent = msgcontent;
        this.sendtime = sendtime;
        this.isread = isread;
    }

    public  static final Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
        @Override
        public IMMessage createFromParcel(Parcel source) {
            IMMessage immsg = new IMMessage();
            // 读取顺序与 writeToParcel 的写入顺序一致
            immsg.setMsgSendid(source.readInt());
            immsg.setUser_id(source.readString());
            immsg.setOpenid(source.readString());
            immsg.setSendtype(source.readInt());
            immsg.setMsgtype(source.readString());
            immsg.setMsgcontent(source.readString());
            immsg.setSendtime(source.readString());
            immsg.setIsread(source.readInt());
            // Overwrites the SEND set by the constructor with the value that was written, so a
            // RECEIVE value survives the round trip.
            immsg.setIssend(source.readInt());
            return immsg;
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };



    @Override
    public int compareTo(IMMessage another) {
        // A null time on either side makes the two compare equal instead of throwing.
        if(getSendtime()==null||another.getSendtime()==null) return 0;
        String format=null;
        String sendtime;
        String sendanotherTime;

        // The full strings and the seconds pattern are used only when both are exactly 23
        // characters. Otherwise both are cut to their first 16 characters and parsed with a null
        // format. For example, lengths 23 and 19 both take the cut path, and a string shorter than
        // 16 characters makes substring throw.
        if(!(getSendtime().length() == another.getSendtime().length() && getSendtime().length() == 23)){
           sendtime=getSendtime().substring(0, 16);
           sendanotherTime=another.getSendtime().substring(0, 16);
        }else{
            sendtime=getSendtime();
            sendanotherTime=another.getSendtime();
            format="yyyy-MM-dd HH:mm:ss";
        }

        Date da1= DateUtil.str2Date(sendtime,format);
        Date da2=DateUtil.str2Date(sendanotherTime,format);

        // If either string fails to parse, this reports less-than no matter which side failed.
        if(da1==null||da2==null) return -1;
          
        if (da1.before(da2)) return -1;
          
        if (da2.before(da1)) return 1;
          
        return 0;
    }
}
