// Stand-in for the app's backend: a small in-memory HTTP server answering the app's JSON commands and serving uploaded files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** Every request is a POST to /<command> with a JSON body; the reply is {"code","message","body"}. Files are served at /files/<name>. */
public class StubServer {

	public static class User {
		public long id, shopId, inviteShopId;
		public String account, password, nick, pic = "", sex, type, inviteCode;
		public String getTag = "", getSex = "", isBreak = "", breakBegin = "", breakEnd = "";
		public double lng, lat;
		public String status = "";
		public boolean online;
		/** Every device report, the latest last. */
		public final List<JSONObject> devices = new ArrayList<>();
		public final List<String> advice = new ArrayList<>();
	}

	public static class Shop {
		public long id, typeId, ownerId;
		public String name, phone, desc = "", address = "", pic = "";
		public double lng, lat;
	}

	static class Pic {
		long id, userId;
		String name, file, price, desc, time;
	}

	static class Msg {
		long id, from, to;
		boolean lobby;
		int timeLen;
		String type, tag, file, text, time, lng, lat;
	}

	static class Program {
		long id, radioId, hostId, begin, end;
		String name, file, pic;
	}

	/** A refused command: the client shows its text. */
	static class Fail extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int inCode, String inText) {
			super(inText);
			code = inCode;
		}

		Fail(String inText) {
			this(1, inText);
		}
	}

	static final long MINUTE = 60000, CODE_LIFE = 10 * MINUTE;
	static final String APP_FILE = "update.apk";

	/** The app version the login reply announces (key new_ver); the update file is served at app_url. */
	public String newVer = "1.0";
	/** The commands received, in order (e.g. "Msg/GetMsgLobby"). */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer mServer;
	private final String mHost;
	private final int mPort;
	private final File mDir;
	private final SecureRandom mRandom = new SecureRandom();
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Map<Long, User> mUsers = new LinkedHashMap<>();
	private final Map<Long, Shop> mShops = new LinkedHashMap<>();
	private final Map<Long, String> mShopTypes = new LinkedHashMap<>();
	private final Map<Long, String[]> mRadios = new LinkedHashMap<>();
	private final List<Program> mPrograms = new ArrayList<>();
	private final List<Pic> mPics = new ArrayList<>();
	private final List<Msg> mMsgs = new ArrayList<>();
	private final Map<String, String[]> mCodes = new HashMap<>();
	private long mNextUser = 1, mNextShop = 1, mNextPic = 1, mNextMsg = 1000, mNextFile = 1;

	public StubServer(int inPort) throws IOException {
		this("127.0.0.1", inPort);
	}

	/** inHost: the host name put into the file URLs the server hands out. */
	public StubServer(String inHost, int inPort) throws IOException {
		mHost = inHost;
		mServer = HttpServer.create(new InetSocketAddress(inHost, inPort), 0);
		mPort = mServer.getAddress().getPort();
		mDir = Files.createTempDirectory("stubserver").toFile();
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		seed();
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		((java.util.concurrent.ExecutorService) mServer.getExecutor()).shutdownNow();
	}

	public String baseUrl() {
		return "http://" + mHost + ":" + mPort + "/";
	}

	/** The code last sent to this phone by User/VerifyCode (null if none). */
	public synchronized String lastVerifyCode(String inPhone) {
		String[] vCode = mCodes.get(inPhone);
		return vCode == null ? null : vCode[0];
	}

	public synchronized User user(long inId) {
		return mUsers.get(inId);
	}

	public synchronized User userByAccount(String inAccount) {
		for (User vUser : mUsers.values())
			if (vUser.account.equals(inAccount))
				return vUser;
		return null;
	}

	public synchronized Shop shop(long inId) {
		return mShops.get(inId);
	}

	public static void main(String[] args) throws Exception {
		StubServer vServer = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
		vServer.start();
		System.out.println("stub server at " + vServer.baseUrl() + " (files in " + vServer.mDir + ")");
	}

	// ---------------------------------------------------------------- seed

	private void seed() throws IOException {
		String[] vTypes = { "美食", "服饰", "娱乐", "生活服务" };
		for (int i = 0; i < vTypes.length; i++)
			mShopTypes.put((long) i + 1, vTypes[i]);
		String vPwd = "e10adc3949ba59abbe56e057f20f883e"; // MD5 of 123456
		User vHost1 = newUser("13800000001", vPwd, "主播小王", "M", "C", 116.404, 39.915);
		User vHost2 = newUser("13800000002", vPwd, "主播小林", "W", "C", 116.410, 39.920);
		User vOwner = newUser("13800000003", vPwd, "店主老陈", "M", "B", 116.397, 39.909);
		Shop vShop = mShops.get(vOwner.shopId);
		vShop.typeId = 1;
		vShop.name = "老陈小吃";
		vShop.desc = "家常小吃，欢迎光临";
		vShop.address = "人民路1号";
		mRadios.put(1L, new String[] { "城市之声", "本地生活资讯与音乐" });
		mRadios.put(2L, new String[] { "夜色电台", "深夜情感陪伴" });
		long vNow = System.currentTimeMillis();
		program(1, vHost1, "早间新闻", vNow - 30 * MINUTE, vNow + 12 * 60 * MINUTE);
		program(1, vHost1, "午间音乐", vNow + 13 * 60 * MINUTE, vNow + 14 * 60 * MINUTE);
		program(1, vHost1, "昨日新闻", vNow - 24 * 60 * MINUTE, vNow - 23 * 60 * MINUTE);
		program(1, vHost2, "昨日音乐", vNow - 22 * 60 * MINUTE, vNow - 21 * 60 * MINUTE);
		program(2, vHost2, "夜话", vNow - 10 * MINUTE, vNow + 12 * 60 * MINUTE);
		program(2, vHost2, "往期夜话", vNow - 48 * 60 * MINUTE, vNow - 47 * 60 * MINUTE);
		Files.write(new File(mDir, APP_FILE).toPath(), "update package".getBytes(StandardCharsets.UTF_8));
	}

	private void program(long inRadio, User inHost, String inName, long inBegin, long inEnd) throws IOException {
		Program vProgram = new Program();
		vProgram.id = mPrograms.size() + 1;
		vProgram.radioId = inRadio;
		vProgram.hostId = inHost.id;
		vProgram.name = inName;
		vProgram.begin = inBegin;
		vProgram.end = inEnd;
		vProgram.file = "program" + vProgram.id + ".html";
		String vPage = "<html><head><meta charset=\"utf-8\"></head><body><h1>" + inName + "</h1><p>" + inHost.nick + "</p></body></html>";
		Files.write(new File(mDir, vProgram.file).toPath(), vPage.getBytes(StandardCharsets.UTF_8));
		vProgram.pic = "program" + vProgram.id + ".png";
		BufferedImage vPic = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++)
				vPic.setRGB(x, y, Color.HSBtoRGB(vProgram.id / 7f, 0.6f, 0.9f));
		ImageIO.write(vPic, "png", new File(mDir, vProgram.pic));
		mPrograms.add(vProgram);
	}

	private User newUser(String inAccount, String inPwd, String inNick, String inSex, String inType, double inLng, double inLat) {
		User vUser = new User();
		vUser.id = mNextUser++;
		vUser.account = inAccount;
		vUser.password = inPwd;
		vUser.nick = inNick;
		vUser.sex = inSex;
		vUser.type = inType;
		vUser.inviteCode = String.valueOf(100000 + vUser.id);
		vUser.lng = inLng;
		vUser.lat = inLat;
		mUsers.put(vUser.id, vUser);
		if ("B".equals(inType)) {
			Shop vShop = new Shop();
			vShop.id = mNextShop++;
			vShop.ownerId = vUser.id;
			vShop.name = inNick;
			vShop.phone = inAccount;
			vShop.lng = inLng;
			vShop.lat = inLat;
			mShops.put(vShop.id, vShop);
			vUser.shopId = vShop.id;
		}
		return vUser;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange inEx) throws IOException {
		try {
			String vPath = inEx.getRequestURI().getPath();
			if (vPath.startsWith("/files/")) {
				serveFile(inEx, vPath.substring(7));
				return;
			}
			commands.add(vPath.substring(1));
			String vText = new String(inEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject vReply = new JSONObject();
			try {
				JSONObject vReq = vText.isEmpty() ? new JSONObject() : new JSONObject(vText);
				JSONObject vBody;
				synchronized (this) {
					vBody = command(vPath.substring(1), vReq);
				}
				vReply.put("code", 0).put("message", "成功").put("body", vBody);
			} catch (Fail e) {
				vReply.put("code", e.code).put("message", e.getMessage()).put("body", new JSONObject());
			} catch (JSONException e) {
				vReply.put("code", 400).put("message", "请求格式错误").put("body", new JSONObject());
			} catch (Exception e) {
				e.printStackTrace();
				vReply.put("code", 500).put("message", "服务器内部错误").put("body", new JSONObject());
			}
			send(inEx, 200, "application/json; charset=utf-8", vReply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			inEx.close();
		}
	}

	private void serveFile(HttpExchange inEx, String inName) throws IOException {
		File vFile = new File(mDir, inName);
		if (inName.isEmpty() || inName.contains("/") || inName.contains("..") || !vFile.isFile()) {
			send(inEx, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String vExt = inName.substring(inName.lastIndexOf('.') + 1);
		String vType = vExt.equals("jpg") ? "image/jpeg" : vExt.equals("png") ? "image/png" : vExt.equals("gif") ? "image/gif"
				: vExt.equals("amr") ? "audio/amr" : vExt.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream";
		send(inEx, 200, vType, Files.readAllBytes(vFile.toPath()));
	}

	private static void send(HttpExchange inEx, int inStatus, String inType, byte[] inBytes) throws IOException {
		inEx.getResponseHeaders().set("Content-Type", inType);
		inEx.sendResponseHeaders(inStatus, inBytes.length);
		try (OutputStream vOut = inEx.getResponseBody()) {
			vOut.write(inBytes);
		}
	}

	// ---------------------------------------------------------------- commands

	private JSONObject command(String inCmd, JSONObject b) throws Exception {
		long vNow = System.currentTimeMillis();
		switch (inCmd) {
		case "User/Login": {
			User vUser = userByAccount(str(b, "user_account").trim());
			if (vUser == null)
				throw new Fail("该账号不存在");
			if (!vUser.password.equalsIgnoreCase(str(b, "user_password")))
				throw new Fail("密码错误");
			vUser.online = true;
			return login(vUser);
		}
		case "User/Register": {
			String vAccount = str(b, "user_account").trim(), vPwd = str(b, "user_password");
			if (vAccount.isEmpty() || vPwd.isEmpty())
				throw new Fail("请输入手机号和密码");
			if (userByAccount(vAccount) != null)
				throw new Fail("该手机号已注册");
			checkCode(vAccount, str(b, "short_code"), vNow);
			String vNick = str(b, "nick_name").trim(), vPic = save(str(b, "pic_content"), "jpg");
			User vUser = newUser(vAccount, vPwd, vNick.isEmpty() ? vAccount : vNick, "W".equals(str(b, "user_sex")) ? "W" : "M",
					"B".equals(str(b, "user_type")) ? "B" : "C", num(b, "coor_lng"), num(b, "coor_lat"));
			vUser.pic = vPic;
			String vInvite = str(b, "invite_code").trim();
			for (User vOther : mUsers.values())
				if (!vInvite.isEmpty() && vOther.inviteCode.equals(vInvite))
					vUser.inviteShopId = vOther.shopId != 0 ? vOther.shopId : vOther.inviteShopId;
			mCodes.remove(vAccount);
			vUser.online = true;
			return login(vUser);
		}
		case "User/VerifyCode": {
			String vPhone = str(b, "phone_no").trim();
			if (vPhone.isEmpty())
				throw new Fail("请输入手机号");
			String vCode = String.format("%06d", mRandom.nextInt(1000000));
			mCodes.put(vPhone, new String[] { vCode, String.valueOf(vNow) });
			System.out.println("[SMS] " + vPhone + " 验证码: " + vCode);
			return new JSONObject();
		}
		case "User/FogetPassword": {
			String vAccount = str(b, "user_account").trim(), vPwd = str(b, "user_password");
			if (vAccount.isEmpty() || vPwd.isEmpty())
				throw new Fail("请输入手机号和新密码");
			User vUser = userByAccount(vAccount);
			if (vUser == null)
				throw new Fail("该账号不存在");
			checkCode(vAccount, str(b, "short_code"), vNow);
			mCodes.remove(vAccount);
			vUser.password = vPwd;
			vUser.online = true;
			return login(vUser);
		}
		case "User/SendAdvice": {
			User vUser = need(b, "user_id");
			if (str(b, "advice").trim().isEmpty())
				throw new Fail("请输入意见内容");
			vUser.advice.add(str(b, "advice"));
			return new JSONObject();
		}
		case "User/SendCoor": {
			User vUser = need(b, "user_id");
			vUser.lng = num(b, "coor_lng");
			vUser.lat = num(b, "coor_lat");
			Shop vShop = mShops.get(vUser.shopId);
			if (vShop != null && vShop.lng == 0 && vShop.lat == 0) {
				vShop.lng = vUser.lng;
				vShop.lat = vUser.lat;
			}
			return new JSONObject();
		}
		case "User/Logout":
			need(b, "user_id").online = false;
			return new JSONObject();
		case "User/ModifyUserHeadPic": {
			User vUser = need(b, "user_id");
			String vFile = save(str(b, "pic_content"), "jpg");
			if (vFile.isEmpty())
				throw new Fail("请选择头像图片");
			vUser.pic = vFile;
			return login(vUser);
		}
		case "User/ChangePassword": {
			User vUser = need(b, "user_id");
			if (!vUser.password.equalsIgnoreCase(str(b, "old_password")))
				throw new Fail("原密码错误");
			if (str(b, "user_password").isEmpty())
				throw new Fail("请输入新密码");
			vUser.password = str(b, "user_password");
			return login(vUser);
		}
		case "User/Subscribe": {
			User vUser = need(b, "user_id");
			vUser.getTag = str(b, "get_tag");
			vUser.getSex = str(b, "get_sex");
			vUser.isBreak = str(b, "is_break");
			vUser.breakBegin = str(b, "break_begin_time");
			vUser.breakEnd = str(b, "break_end_time");
			return login(vUser);
		}
		case "User/SendDeviceInfo": {
			User vUser = need(b, "user_id");
			vUser.devices.add(new JSONObject(b.toString()));
			if (num(b, "coor_lng") != 0 || num(b, "coor_lat") != 0) {
				vUser.lng = num(b, "coor_lng");
				vUser.lat = num(b, "coor_lat");
			}
			return new JSONObject();
		}
		case "User/SendUserStatus":
			need(b, "user_id").status = str(b, "location_status");
			return new JSONObject();
		case "User/GetUserInfo":
			return userJson(need(b, "user_id"));
		case "User/GetUserPicList":
			return picList(need(b, "user_id").id);
		case "User/AddUserPic": {
			User vUser = need(b, "user_id");
			Pic vPic = new Pic();
			vPic.file = save(str(b, "pic_content"), "jpg");
			if (vPic.file.isEmpty())
				throw new Fail("请选择图片");
			vPic.id = mNextPic++;
			vPic.userId = vUser.id;
			setPic(vPic, b, vNow);
			mPics.add(vPic);
			return picList(vUser.id);
		}
		case "User/ModifyUserPic": {
			Pic vPic = ownPic(b);
			if ("Y".equals(str(b, "is_pic_changed"))) {
				String vFile = save(str(b, "pic_content"), "jpg");
				if (vFile.isEmpty())
					throw new Fail("请选择图片");
				vPic.file = vFile;
			}
			setPic(vPic, b, vNow);
			return picJson(vPic);
		}
		case "User/DeleteUserPic": {
			Pic vPic = ownPic(b);
			mPics.remove(vPic);
			return picList(vPic.userId);
		}
		case "User/GetProgramList": {
			JSONArray vList = new JSONArray();
			for (Program vProgram : mPrograms)
				if (vProgram.end > vNow) {
					String[] vRadio = mRadios.get(vProgram.radioId);
					boolean vPlaying = vProgram.begin <= vNow;
					vList.put(programJson(vProgram).put("radio_id", vProgram.radioId).put("radio_name", vRadio[0]).put("radio_desc", vRadio[1])
							.put("program_name", vProgram.name).put("program_begin_time", time(vProgram.begin))
							.put("program_end_time", time(vProgram.end)).put("program_status", vPlaying ? 0 : 1)
							.put("program_status_name", vPlaying ? "直播中" : "即将开始"));
				}
			return new JSONObject().put("data_list", vList);
		}
		case "User/GetProgramHisList": {
			long vRadioId = b.optLong("radio_id", 0);
			String[] vRadio = mRadios.get(vRadioId);
			if (vRadio == null)
				throw new Fail("电台不存在");
			JSONArray vList = new JSONArray();
			for (int i = mPrograms.size() - 1; i >= 0; i--) {
				Program vProgram = mPrograms.get(i);
				if (vProgram.radioId == vRadioId && vProgram.end <= vNow)
					vList.put(programJson(vProgram).put("program_name", vProgram.name).put("begin_time", time(vProgram.begin))
							.put("end_time", time(vProgram.end)));
			}
			return new JSONObject().put("radio_name", vRadio[0]).put("radio_desc", vRadio[1]).put("data_list", vList);
		}
		case "Shop/GetShopTypeList": {
			JSONArray vList = new JSONArray();
			for (Map.Entry<Long, String> vType : mShopTypes.entrySet())
				vList.put(new JSONObject().put("shop_type_id", vType.getKey()).put("shop_type_name", vType.getValue()));
			return new JSONObject().put("data_list", vList);
		}
		case "Shop/GetShopList": {
			long vType = b.optLong("shop_type_id", 0);
			double vLng = num(b, "coor_lng"), vLat = num(b, "coor_lat");
			List<Shop> vShops = new ArrayList<>();
			for (Shop vShop : mShops.values())
				if (vType == 0 || vShop.typeId == vType)
					vShops.add(vShop);
			vShops.sort((x, y) -> Double.compare(distance(vLng, vLat, x.lng, x.lat), distance(vLng, vLat, y.lng, y.lat)));
			JSONArray vList = new JSONArray();
			for (Shop vShop : vShops)
				vList.put(shopJson(vShop).put("msg_distance", (double) Math.round(distance(vLng, vLat, vShop.lng, vShop.lat))));
			return new JSONObject().put("data_list", vList);
		}
		case "Shop/GetShopDetail":
			return shopJson(needShop(b));
		case "Shop/ModifyAddress":
			needShop(b).address = str(b, "address");
			return new JSONObject();
		case "Shop/ModifyPhone":
			needShop(b).phone = str(b, "phone");
			return new JSONObject();
		case "Shop/ModifyDesc": {
			Shop vShop = needShop(b);
			vShop.desc = str(b, "shop_desc");
			return shopJson(vShop);
		}
		case "Shop/ModifyShopPic": {
			Shop vShop = needShop(b);
			String vFile = save(str(b, "pic_content"), "jpg");
			if (vFile.isEmpty())
				throw new Fail("请选择图片");
			vShop.pic = vFile;
			return shopJson(vShop);
		}
		case "Shop/ModifyShopType": {
			Shop vShop = needShop(b);
			if (!mShopTypes.containsKey(b.optLong("shop_type_id", 0)))
				throw new Fail("店铺类型不存在");
			vShop.typeId = b.optLong("shop_type_id", 0);
			return new JSONObject();
		}
		case "Msg/GetMsgLobby":
			return lobbyList(b.optLong("msg_max_id", 0));
		case "Msg/SendMsgLobby": {
			User vUser = need(b, "user_id");
			Msg vMsg = newMsg(b, vUser.id, 0, "S", vNow);
			vMsg.lobby = true;
			vMsg.tag = str(b, "msg_tag");
			return lobbyList(b.optLong("msg_max_id", 0));
		}
		case "Msg/SendMsgPerson": {
			User vFrom = need(b, "send_user_id"), vTo = need(b, "to_user_id");
			newMsg(b, vFrom.id, vTo.id, "T", vNow);
			return personList(vFrom.id, vTo.id, b.optLong("msg_max_id", 0), false);
		}
		case "Msg/GetMsgPersonOne":
			return personList(b.optLong("user_id", 0), b.optLong("other_user_id", 0), b.optLong("msg_max_id", 0), false);
		case "Msg/GetMsgPersonHis":
			return personList(b.optLong("user_id", 0), b.optLong("other_user_id", 0), b.optLong("msg_max_id", 0), true);
		case "Msg/GetMsgPerson":
			return personList(b.optLong("user_id", 0), -1, b.optLong("msg_max_id", 0), false);
		default:
			throw new Fail(404, "未知的请求: " + inCmd);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A request value as text; absent or null gives "" (numbers are written out). */
	private static String str(JSONObject b, String inKey) {
		Object vValue = b.opt(inKey);
		return vValue == null || vValue == JSONObject.NULL ? "" : String.valueOf(vValue);
	}

	private User need(JSONObject b, String inKey) throws Fail {
		User vUser = mUsers.get(b.optLong(inKey, 0));
		if (vUser == null)
			throw new Fail("用户不存在");
		return vUser;
	}

	private Shop needShop(JSONObject b) throws Fail {
		Shop vShop = mShops.get(b.optLong("shop_id", 0));
		if (vShop == null)
			throw new Fail("店铺不存在");
		return vShop;
	}

	private Pic ownPic(JSONObject b) throws Fail {
		long vUserId = need(b, "user_id").id, vPicId = b.optLong("pic_id", 0);
		for (Pic vPic : mPics)
			if (vPic.id == vPicId && vPic.userId == vUserId)
				return vPic;
		throw new Fail("图片不存在");
	}

	private void setPic(Pic inPic, JSONObject b, long inNow) {
		inPic.name = str(b, "pic_name");
		inPic.price = String.valueOf(b.optLong("price", 0));
		inPic.desc = str(b, "pic_desc");
		if (inPic.time == null)
			inPic.time = time(inNow);
	}

	private void checkCode(String inPhone, String inCode, long inNow) throws Fail {
		String[] vCode = mCodes.get(inPhone);
		if (vCode == null)
			throw new Fail("请先获取验证码");
		if (inNow - Long.parseLong(vCode[1]) > CODE_LIFE)
			throw new Fail("验证码已过期，请重新获取");
		if (!vCode[0].equals(inCode.trim()))
			throw new Fail("验证码错误");
	}

	/** Decodes Base64 content into a new file; returns its name, "" when there is no content. */
	private String save(String inBase64, String inDefaultExt) throws Fail, IOException {
		if (inBase64.trim().isEmpty())
			return "";
		byte[] vBytes;
		try {
			vBytes = Base64.getMimeDecoder().decode(inBase64.trim());
		} catch (IllegalArgumentException e) {
			throw new Fail("文件内容无效");
		}
		if (vBytes.length == 0)
			throw new Fail("文件内容无效");
		String vExt = inDefaultExt;
		if (vBytes.length > 3 && (vBytes[0] & 0xff) == 0xff && (vBytes[1] & 0xff) == 0xd8)
			vExt = "jpg";
		else if (vBytes.length > 3 && (vBytes[0] & 0xff) == 0x89 && vBytes[1] == 'P')
			vExt = "png";
		else if (vBytes.length > 3 && vBytes[0] == 'G' && vBytes[1] == 'I')
			vExt = "gif";
		else if (vBytes.length > 5 && new String(vBytes, 0, 5, StandardCharsets.ISO_8859_1).equals("#!AMR"))
			vExt = "amr";
		// unique across server runs: the app caches pictures by url
		String vName = mDir.getName() + "_" + (mNextFile++) + "." + vExt;
		Files.write(new File(mDir, vName).toPath(), vBytes);
		return vName;
	}

	private String url(String inFile) {
		return inFile.isEmpty() ? "" : baseUrl() + "files/" + inFile;
	}

	private String time(long inMillis) {
		return mTimeFormat.format(new Date(inMillis));
	}

	/** Great-circle distance in metres. */
	static double distance(double inLng1, double inLat1, double inLng2, double inLat2) {
		double vDLat = Math.toRadians(inLat2 - inLat1), vDLng = Math.toRadians(inLng2 - inLng1);
		double a = Math.sin(vDLat / 2) * Math.sin(vDLat / 2)
				+ Math.cos(Math.toRadians(inLat1)) * Math.cos(Math.toRadians(inLat2)) * Math.sin(vDLng / 2) * Math.sin(vDLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** A request coordinate (number or numeric text); 0 when absent or not a finite number. */
	private static double num(JSONObject b, String inKey) {
		double vValue = b.optDouble(inKey, 0);
		return Double.isNaN(vValue) || Double.isInfinite(vValue) ? 0 : vValue;
	}

	private JSONObject userJson(User u) throws JSONException {
		return new JSONObject().put("user_id", u.id).put("user_type", u.type).put("nick_name", u.nick).put("user_pic", url(u.pic))
				.put("user_sex", u.sex).put("invite_code", u.inviteCode).put("shop_id", u.shopId).put("get_tag", u.getTag)
				.put("get_sex", u.getSex).put("is_break", u.isBreak).put("break_begin_time", u.breakBegin)
				.put("break_end_time", u.breakEnd).put("invite_shop_id", u.inviteShopId);
	}

	/** The user as the login-type commands return it, with the current app version and its update file. */
	private JSONObject login(User u) throws JSONException {
		return userJson(u).put("new_ver", newVer).put("app_url", url(APP_FILE));
	}

	private JSONObject picJson(Pic p) throws JSONException {
		return new JSONObject().put("pic_id", p.id).put("pic_name", p.name).put("pic_url", url(p.file)).put("price", p.price)
				.put("pic_desc", p.desc).put("create_Time", p.time);
	}

	private JSONObject picList(long inUserId) throws JSONException {
		JSONArray vList = new JSONArray();
		for (Pic vPic : mPics)
			if (vPic.userId == inUserId)
				vList.put(picJson(vPic));
		return new JSONObject().put("data_list", vList);
	}

	private JSONObject shopJson(Shop s) throws JSONException {
		User vOwner = mUsers.get(s.ownerId);
		return new JSONObject().put("shop_id", s.id).put("shop_type_id", s.typeId).put("shop_name", s.name).put("phone", s.phone)
				.put("shop_desc", s.desc).put("address", s.address).put("coor_lng", s.lng).put("coor_lat", s.lat)
				.put("shop_pic", url(s.pic)).put("user_id", s.ownerId).put("nick_name", vOwner.nick).put("user_pic", url(vOwner.pic))
				.put("user_sex", vOwner.sex);
	}

	private JSONObject programJson(Program p) throws JSONException {
		User vHost = mUsers.get(p.hostId);
		return new JSONObject().put("program_id", p.id).put("program_pic", url(p.pic)).put("play_url", url(p.file)).put("user_id", vHost.id)
				.put("nick_name", vHost.nick).put("user_pic", url(vHost.pic));
	}

	private Msg newMsg(JSONObject b, long inFrom, long inTo, String inDefaultType, long inNow) throws Fail, IOException {
		Msg vMsg = new Msg();
		vMsg.from = inFrom;
		vMsg.to = inTo;
		vMsg.type = str(b, "msg_type").isEmpty() ? inDefaultType : str(b, "msg_type");
		vMsg.timeLen = b.optInt("msg_time_len", 0);
		vMsg.tag = "";
		vMsg.file = "";
		vMsg.text = "";
		String vContent = str(b, "content_text");
		if (vMsg.type.equals("T"))
			vMsg.text = vContent;
		else
			vMsg.file = save(vContent, vMsg.type.equals("S") ? "amr" : "jpg");
		if (vMsg.text.isEmpty() && vMsg.file.isEmpty())
			throw new Fail("消息内容为空");
		vMsg.lng = String.valueOf(num(b, "coor_lng"));
		vMsg.lat = String.valueOf(num(b, "coor_lat"));
		vMsg.time = time(inNow);
		vMsg.id = mNextMsg++;
		mMsgs.add(vMsg);
		return vMsg;
	}

	/** Lobby rows newer than inMaxId, ascending, at most the newest 50. */
	private JSONObject lobbyList(long inMaxId) throws JSONException {
		List<JSONObject> vRows = new ArrayList<>();
		for (Msg m : mMsgs)
			if (m.lobby && m.id > inMaxId) {
				User vUser = mUsers.get(m.from);
				vRows.add(new JSONObject().put("msg_id", m.id).put("send_user_id", m.from).put("user_pic", url(vUser.pic))
						.put("nick_name", vUser.nick).put("send_user_sex", vUser.sex).put("msg_type", m.type).put("msg_tag", m.tag)
						.put("msg_time_len", m.timeLen).put("content_url", url(m.file)).put("content_text", m.text)
						.put("send_time", m.time).put("coor_lng", m.lng).put("coor_lat", m.lat));
			}
		return new JSONObject().put("data_list_lobby", new JSONArray(vRows.subList(Math.max(0, vRows.size() - 50), vRows.size())));
	}

	/**
	 * Private messages between inUser and inOther (inOther -1: with anyone), ascending:
	 * newer than inMaxId, or when inOlder the newest 10 older than inMaxId.
	 */
	private JSONObject personList(long inUser, long inOther, long inMaxId, boolean inOlder) throws JSONException {
		List<JSONObject> vRows = new ArrayList<>();
		for (Msg m : mMsgs) {
			boolean vMine = m.from == inUser && (inOther < 0 || m.to == inOther) || m.to == inUser && (inOther < 0 || m.from == inOther);
			if (m.lobby || !vMine || (inOlder ? m.id >= inMaxId : m.id <= inMaxId))
				continue;
			User vFrom = mUsers.get(m.from), vTo = mUsers.get(m.to);
			vRows.add(new JSONObject().put("msg_id", m.id).put("send_user_id", m.from).put("send_user_pic", url(vFrom.pic))
					.put("send_user_nick", vFrom.nick).put("send_user_sex", vFrom.sex).put("to_user_sex", vTo.sex).put("to_user_id", m.to)
					.put("to_user_pic", url(vTo.pic)).put("to_user_nick", vTo.nick).put("msg_type", m.type).put("msg_time_len", m.timeLen)
					.put("content_url", url(m.file)).put("content_text", m.text).put("send_time", m.time).put("coor_lng", m.lng)
					.put("coor_lat", m.lat));
		}
		return new JSONObject().put("data_list_lobby", new JSONArray(inOlder ? vRows.subList(Math.max(0, vRows.size() - 10), vRows.size()) : vRows));
	}
}
