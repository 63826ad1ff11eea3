package com.galviren.model;

public class RadioHisInfo {
    public long program_id;//节目ID
    public long user_id;//玩家ID
    public String nick_name;//玩家昵称
    public String user_pic;//头像URL
    /**
     * Times are kept as strings as received; nothing here parses them.
     */
    public String begin_time;//开始时间
    public String end_time;//结束时间
    public String play_url;//回放URL
    public String program_pic;//节目宣传图
}
