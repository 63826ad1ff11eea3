/*
 * Opens four views for a given user ID: micro shop, subscribe, photo album and settings.
 */
package com.galviren.interfaces;

public interface MenuControlInterface {

	void openMicroShopView(String userID);

	void openSubscribeView(String userID);

	void openPhotoAlbumView(String userID);

	void openSettingView(String userID);
}
