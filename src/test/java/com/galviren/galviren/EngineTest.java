/*
 * Calls the engine's data classes (BUUser, HJLobbyMsg, HJPersonMsg, the two managers, SDFiletools
 * and the engine's JSON) directly against the backend replacement. Each asynchronous call gets a
 * callback that stores its CmdBack in mBack; await() waits for that, takes it and clears the
 * field. Each call must therefore be awaited before the next is made, or one call's answer could
 * be read as another's. A MessageCode of 0 is taken as success throughout.
 */
package com.galviren.galviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.engine.data.BUUser;
import com.engine.data.HJLobbyMsg;
import com.engine.data.HJMicroShopInfo;
import com.engine.data.HJPersonMsg;
import com.engine.data.HJUserPicInfo;
import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.engine.pub.SDFiletools;
import com.engine.trans.CmdBack;
import com.galviren.galviren.activity.server.BDLBSHelper;
import com.galviren.manager.MessageManager;
import com.galviren.manager.PersonManager;
import com.galviren.model.LobbyMessage;
import com.galviren.model.Person;
import com.galviren.model.PersonMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.List;

/** The engine's data classes against the backend replacement. */
public class EngineTest extends AppTestBase {

	/**
	 * A one-slot mailbox: written by the callbacks and read and emptied only by await().
	 */
	private CmdBack mBack;

	private Activity activity() {
		// Each engine call gets a freshly set-up plain Activity.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private CmdBack await() {
		waitUntil(() -> mBack != null);
		CmdBack vBack = mBack;
		// Clearing the slot keeps the next await() from returning this same answer again.
		mBack = null;
		return vBack;
	}

	@Test
	public void loginFillsTheUserAndAWrongPasswordGivesTheServersMessage() {
		BUUser vUser = BUUser.getUser();
		// Logging in fills the shared user object: id, nickname and user type come from the
		// server's answer.
		vUser.login("t", activity(), "13800000001", "123456", inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
		assertEquals(1, vUser.mUserId);
		assertEquals("主播小王", vUser.mNickName);
		assertEquals("C", vUser.mUserType);

		vUser.login("t", activity(), "13800000001", "wrong", inBack -> mBack = inBack);
		CmdBack vBack = await();
		// A wrong password gives a nonzero code and a server message that is not empty.
		assertNotEquals(0, vBack.mCmdBackMesg.MessageCode);
		assertFalse(vBack.mCmdBackMesg.MessageName.isEmpty());
	}

	@Test
	public void registerTakesTheIssuedCodeOnly() {
		BUUser vUser = BUUser.getUser();
		vUser.getVerifyCode("t", activity(), "13900000009", inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
		String vCode = mServer.lastVerifyCode("13900000009");
		// The wrong code is picked to differ from the issued one: if the server issued 000000,
		// 111111 is used.
		String vWrong = vCode.equals("000000") ? "111111" : "000000";

		vUser.register("t", activity(), "13900000009", "pw", "新人", vWrong, "M", "", "116.4", "39.9", "C", "", "0",
				inBack -> mBack = inBack);
		assertNotEquals(0, await().mCmdBackMesg.MessageCode);

		vUser.register("t", activity(), "13900000009", "pw", "新人", vCode, "M", "", "116.4", "39.9", "C", "", "0",
				inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
		assertEquals("新人", vUser.mNickName);
		// On success the user's id is the one the server stored for the account.
		assertEquals(mServer.userByAccount("13900000009").id, vUser.mUserId);
	}

	@Test
	public void aSquareMessageComesBackWithItsPlace() {
		// Only the six AMR header bytes are sent as the voice, Base64 without line breaks.
		String vVoice = Base64.encodeToString("#!AMR\n".getBytes(), Base64.NO_WRAP);
		HJLobbyMsg vLobby = new HJLobbyMsg();
		vLobby.sendMsgLobby("t", activity(), 1, "116.40", "39.90", 0, "M", "S", "3", 1, vVoice, inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);

		HJLobbyMsg vOther = new HJLobbyMsg();
		vOther.getMsgLobby("t", activity(), 2, "116.41", "39.90", 0, "C", inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
		// The newest message is taken as the last item of the list.
		LobbyMessage vMsg = vOther.mLobbyMsgList.get(vOther.mLobbyMsgList.size() - 1);
		assertEquals(1, vMsg.send_user_id);
		assertEquals("3", vMsg.msg_tag);
		assertTrue(vMsg.content_url.startsWith("http://127.0.0.1:8008/"));
		// Arguments go as latitude then longitude. The sender stood 0.01 degrees of longitude west
		// of the reader at latitude 39.9: about 111320 m × cos 39.9° × 0.01 ≈ 854 m, hence 853
		// within 10 m.
		double vMetres = BDLBSHelper.DistanceOfTwoPoints(39.90, 116.41, Double.parseDouble(vMsg.coor_lat),
				Double.parseDouble(vMsg.coor_lng));
		assertEquals(853, vMetres, 10);
	}

	@Test
	public void aPrivateMessageReachesTheOtherUser() {
		PersonMessage vMsg = new PersonMessage();
		vMsg.send_user_id = 1;
		vMsg.to_user_id = 2;
		vMsg.msg_type = "T";
		vMsg.content_text = "你好";
		vMsg.coor_lng = "116.4";
		vMsg.coor_lat = "39.9";
		new HJPersonMsg().sendPersonMsg("t", activity(), vMsg, 0, inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);

		HJPersonMsg vOther = new HJPersonMsg();
		// User 2 asks for messages from user 1, starting at message id 0.
		vOther.getPersonOneMsg("t", activity(), 2, "116.4", "39.9", 1, 0, inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
		PersonMessage vGot = vOther.mPersonMsgList.get(0);
		assertEquals("你好", vGot.content_text);
		assertEquals(1, vGot.send_user_id);
		assertEquals(2, vGot.to_user_id);
	}

	@Test
	public void managersStoreAndReadBackThroughTheDatabase() {
		Activity vActivity = activity();
		PersonMessage vMsg = new PersonMessage();
		vMsg.msg_id = 77;
		vMsg.send_user_id = 5;
		vMsg.to_user_id = 1;
		vMsg.msg_type = "T";
		vMsg.content_text = "hi";
		vMsg.send_time = "2026-12-15 08:00:00";
		vMsg.isread = 0;
		MessageManager.getInstance(vActivity).saveMessage(vMsg);
		// User ids are passed as strings, and 10 limits the number of messages returned.
		List<PersonMessage> vList = MessageManager.getInstance(vActivity).getMessageListLast("1", "5", 10);
		assertEquals(1, vList.size());
		assertEquals("hi", vList.get(0).content_text);

		Person vPerson = new Person();
		vPerson.userID = 1;
		vPerson.FriendUserID = 5;
		vPerson.FriendNickName = "五";
		vPerson.NewMsgCount = 2;
		PersonManager.getInstance(vActivity).savePerson(vPerson);
		// A person saved with new messages is returned by getNewPersonList for its owner "1".
		List<Person> vPersons = PersonManager.getInstance(vActivity).getNewPersonList("1");
		assertEquals(1, vPersons.size());
		assertEquals("五", vPersons.get(0).FriendNickName);
	}

	@Test
	public void getUserInfoAsksForTheUsersInfo() {
		new HJPersonMsg().GetUserInfo("t", activity(), 1, inBack -> mBack = inBack);
		assertEquals(0, await().mCmdBackMesg.MessageCode);
	}

	@Test
	public void textThatIsNotJsonGivesAnEmptyItem() {
		// Empty text yields an item with zero ids rather than an exception.
		assertEquals(0, HJMicroShopInfo.Json2HJMicroShopInfo("").shop_id);
		assertEquals(0, HJUserPicInfo.Json2HJUserPicInfo("").pic_id);
	}

	@Test
	public void aDownloadThatBreaksOffIsNoFileAndANewCacheFolderIsListed() throws Exception {
		String vDir = RuntimeEnvironment.getApplication().getCacheDir() + "/dl/";
		// The stream yields 10 zero bytes, then every further read throws.
		InputStream vBroken = new SequenceInputStream(new ByteArrayInputStream(new byte[10]), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// A download that breaks off returns -1 and leaves no file behind.
		assertEquals(-1, SDFiletools.saveTofile(vDir, "a.amr", vBroken, true));
		assertFalse(new File(vDir + "a.amr").exists());

		assertEquals(1, SDFiletools.saveTofile(vDir, "b.amr", new ByteArrayInputStream(new byte[10]), true));
		// The not-created new/ folder adds nothing and a.amr is gone, so only b.amr is listed.
		List<String> vNames = SDFiletools.namePathlist(new String[] { vDir + "new/", vDir }, new String[] { ".amr" });
		assertEquals(Arrays.asList(vDir + "b.amr"), vNames);
	}

	@Test
	public void jsonErrorsAreTheEnginesOwn() throws Exception {
		JSONObject vObject = new JSONObject("{\"a\":\"x\"}");
		// A text value read as long, a missing key and text that is not JSON must each raise the
		// engine's own JSONException.
		assertThrows(() -> vObject.getLong("a"));
		assertThrows(() -> vObject.getString("missing"));
		assertThrows(() -> new JSONObject("not json"));
		vObject.put("n", 5L);
		// A long survives a round trip through text.
		assertEquals(5L, new JSONObject(vObject.toString()).getLong("n"));
	}

	/**
	 * Unlike Runnable, this lets the lambda throw the checked JSONException.
	 */
	private interface Call {
		void run() throws JSONException;
	}

	/**
	 * Only com.engine.json.JSONException passes; any other exception propagates, and no exception
	 * at all fails with an AssertionError.
	 */
	private static void assertThrows(Call inCall) {
		try {
			inCall.run();
		} catch (JSONException e) {
			return;
		}
		throw new AssertionError("no JSONException");
	}
}
