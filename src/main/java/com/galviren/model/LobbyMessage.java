/*
 * Plain holder for one lobby chat record: sender details, message type, content as URL or text,
 * coordinates, send time, and local download and read/send flags. It has no behaviour.
 */
package com.galviren.model;

/**
 * 大厅的数据模型
 */
public class LobbyMessage {
    public long msg_id;//聊天记录ID
    public boolean isLocal;//是否本地录制的未发送
    public long send_user_id;
    public String nick_name;
    public String msg_type;//消息类型
    public String content_url;
    public String content_text;
    public String coor_lat;
    public String coor_lng;
    public String send_time;
    public long max_msg_id;


    public String send_user_sex;
    public String user_pic;
    public String msg_tag;

    public boolean isDowned=false;
    public boolean isDownSuccess=false;

    public Integer isread;
    public Integer issend;
}
