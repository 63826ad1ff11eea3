/*
 * Lists four setup steps a screen implements: layout, listeners, local data and network data.
 */
package com.galviren.interfaces;

public interface InitializationView {

    /** 初始化布局 */
    void initView();

    /** 初始化事件监听器 */
    void setEventListener();

    /** 初始化数据 */
    void initData();

    /** 初始化网络数据 */
    void initNetData();
}
