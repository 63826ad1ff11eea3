package com.galviren.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 我的胡椒数据模型
 */
public class Person implements Serializable {
    public long userID; //长用户ID
    public long FriendUserID; //好友用户ID
    public String FriendType; //好友类型
    public String FriendNickName; //好友昵称
    public String FriendSex; //用户性别
    public String FriendPic; // 用户头像地址
    public String TalkEndTime; //已读最后消息的时间
    public String EndTalkMsg; //已读最后消息
    public int NewMsgCount;//标记是新增的新消息的 数量
    public long EndMsgId;
    /**
     * Bitmap is not Serializable, so bmp must be null when a Person is serialized.
     */
    public Bitmap bmp;
}
