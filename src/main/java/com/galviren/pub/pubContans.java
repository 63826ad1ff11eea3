/*
 * Global screen metrics, density and UI or image size constants, held in static fields. getInit
 * fills the metrics from the activity's display the first time it runs, and initConstants derives
 * layout heights and scale rates from the screen size. dip2px and px2dip depend on the stored
 * density. initAll calls BUHandle, then getInit, then DBOpenHelper, in that order.
 */
package com.galviren.pub;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.engine.db.DBOpenHelper;
import com.engine.pub.BUHandle;
import com.galviren.utils.AppLog;

public class pubContans {
    public final static  int CLIENT_ID=1;//平台ID 安卓=1

    public static final String HTML_ABOUT="http://res.example/about.html";//关于我们
    public static final String HTML_HELP="help.html";//帮助

    /**
     * 特殊关键字函数----------------------------------------------------------------------------------------------
     **/
    public final static int LENGTH_SHORT = 0;//Toast.LENGTH_SHORT
    public final static int LENGTH_LONG = 1; // Toast.LENGTH_LONG


    /**
     * 全局常数或者变量-------------------------------------------------------------------------------------------
     **/
    private static pubContans constants;//公共变量
    public static String PREF_NAME = "caogofile";

    public static int msgStartID = 1000;//起始消息ID
    public static float density = 1f;   //屏幕参数密度因子

    public static int FORM_SCREEN_WIDTH = 0;
    public static int FORM_SCREEN_HIGHT = 0;
    public static float FORM_WIDTH_RATE = 1;
    public static float FORM_HEIGHT_RATE = 1;
    public static float TEXT_SIZE_RATE = 1;
    public static int FORM_SCREEN_AMONG_LAYOUT_HIGHT = 0;//主界面可用高度，屏幕高度减去topic
    public static int FORM_LAYOUT_MARGINTOP = 0;
    public static final int GET_ITEM_ROW_COUNT = 10;
    public static final int SEARCH_PAGE_SIZE = 10;

    public static int DATA_TYPE_PRODUCT = 10;
    public static int DATA_TYPE_FOOD = 30;
    public static int DATA_TYPE_UP = 40;


    /**
     * 图片请求参数
     */
    public static final String SCAN_IMG_ORIGINAL = "xxy";// 原始图片标记 最大宽度1000
    public static final int SCAN_IMG_WIDTH_ORIGINAL = 1000;// 原始图片宽度
    public static final int SCAN_IMG_HEIGHT_ORIGINAL = 1000;// 原始图片的高度
    public static final String SCAN_IMG_NORMAL = "1x1";// 缩略图
    public static final int SCAN_IMG_WIDTH_NORMAL = 160;// 缩略图标准宽度
    public static final int SCAN_IMG_HEIGHT_NORMAL = 160;// 缩略图标准高度
    public static final String SCAN_IMG_UP = "6x3";// 上传
    public static final int SCAN_IMG_WIDTH_UP = 320;
    public static final int SCAN_IMG_HEIGHT_UP = 160;
    public static final String SCAN_IMG_USER = "2x2";// 小图，头像
    public static final int SCAN_IMG_WIDTH_USER = 100;// 头像标准宽度
    public static final int SCAN_IMG_HEIGHT_USER = 100;// 头像标准高度

    //基本工厂类
    public static pubContans getInit(Activity activity) {
        // Only the first call measures the display. Later calls, even from another activity or
        // after rotation, return the same instance and leave the values unchanged.
        if (constants == null) {
            constants = new pubContans();

            //获取屏幕参数
            DisplayMetrics dmetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dmetrics);

            //根据屏幕大小初始相关变量
            density = dmetrics.density;
            constants.initConstants(dmetrics.widthPixels, dmetrics.heightPixels);
        }
        return constants;
    }

    //初始化其它变量（工具类）
    public static void initAll(Activity activity) {
        //业务句柄初始
        BUHandle.getBUHandle();
        //pubContans句柄初始
        pubContans.getInit(activity);
        //数据库句柄初始
        DBOpenHelper.GetDbOpenHelper(activity);
    }

    //根据屏幕大小初始相关变量
    public void initConstants(int FORM_SCREEN_WIDTH, int FORM_SCREEN_HIGHT) {
        AppLog.d("xmx", "FORM_SCREEN_WIDTH:" + FORM_SCREEN_WIDTH + "  FORM_SCREEN_HIGHT:" + FORM_SCREEN_HIGHT);

        // The parameters hide the static fields of the same name, so the class name is needed to
        // assign the statics.
        pubContans.FORM_SCREEN_WIDTH = FORM_SCREEN_WIDTH;
        pubContans.FORM_SCREEN_HIGHT = FORM_SCREEN_HIGHT;

        // Example for a 1080 x 1920 screen: usable height 1920 - 44 = 1876, top margin 1920 - 57 =
        // 1863, width rate 1080 / 1024 = 1.0546875, height rate 1876 / 670 = 2.8.
        FORM_SCREEN_AMONG_LAYOUT_HIGHT = pubContans.FORM_SCREEN_HIGHT - FORM_SCREEN_TOPIC_HIGHT;
        FORM_LAYOUT_MARGINTOP = pubContans.FORM_SCREEN_HIGHT - FORM_SCREEN_BOTTOM_HIGHT;
        FORM_WIDTH_RATE = pubContans.FORM_SCREEN_WIDTH / 1024f;
        FORM_HEIGHT_RATE =  FORM_SCREEN_AMONG_LAYOUT_HIGHT / 670f;
    }

    //屏幕初始高度，顶部按钮组高度，initConstants（）中使用
    public final static int FORM_SCREEN_TOPIC_HIGHT = 44;//主界面顶部按钮group的高度
    public final static int FORM_SCREEN_BOTTOM_HIGHT = 57;//主界面底部按钮group的高度

    //屏幕参数转换工具-----------------------------------------------------------------------------------
    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number; for
        // example, 10 dp at density 3 gives 30.5, which becomes 30. Negative results are truncated
        // toward zero instead.
        return (int) (dpValue * density + 0.5f);
    }

    public static int px2dip(float pxValue) {
        // Same rounding in reverse: 100 px at density 3 gives 33.33 + 0.5, which is cast to 33.
        // density stays 1 until getInit runs.
        return (int) (pxValue / density + 0.5f);
    }
}
