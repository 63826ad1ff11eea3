package com.galviren.model;

public class PersonMessage {
    public long msg_id;//聊天记录ID
    public boolean isLocal;//是否本地录制的未发送
    public long send_user_id;//发送者ID
    public String send_user_nick;//发送者昵称
    public String send_user_pic;//发送者头像
    public String send_user_sex;//发送者性别
    public long to_user_id;//接收者ID
    public String to_user_nick;//接收者昵称
    public String to_user_pic;//接收者头像
    public String to_user_sex;//接收者性别
    public String msg_type;//消息类型
    public String content_url;//正文或者图片的URL
    public String content_text;//正文
    /**
     * Coordinates are kept as strings and are not parsed here.
     */
    public String coor_lat;//纬度
    public String coor_lng;//经度
    public String send_time;
    /**
     * Stays 0 when no length is set.
     */
    public  int msg_time_len;

    public Integer isread;
    public Integer issend;
}
