package com.galviren.model;

public class RadioInfo {
    public long radio_id;//ID
    public String radio_name;
    public long user_id;//玩家ID
    public String radio_desc;//介绍
    public long program_id;//节目ID
    public String program_name;//节目名称
    public String program_begin_time;//开始时间
    public String program_end_time;//结束时间
    public String nick_name;//玩家昵称
    public String user_pic;//头像URL
    public String play_url;//播放地址
    /**
     * program_status and program_status_name are set separately; nothing here keeps them
     * consistent.
     */
    public int program_status;
    public String program_status_name;
    public String program_pic;//节目宣传图
}
