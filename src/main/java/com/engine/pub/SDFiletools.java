/*
 * Resolves the app's storage root, using external storage when it is mounted and the app's
 * internal files directory otherwise, and caches that root in static fields. The image, temp and
 * apk folder paths are built on top of that root. The file helpers create, replace, copy, move,
 * append to, delete and list files, and they share getFile to create missing parent folders and
 * the empty file. The stream writers call createSDdirs and then createNewFile, so each write
 * starts from an empty file. Serializable objects are converted to and from byte arrays, and every
 * stream is closed through closeStream, which ignores close errors.
 */
package com.engine.pub;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SDFiletools {

	// 手机存储的根目录
	private static String SDROOT = "";

	// 内部存储中的根目录，没有SD卡的时候使用
	private static String MEMROYROOT = "";

	/**
	 * 获取应用根目录
	 * 
	 * @return
	 */
	public static String getAppRootPath(Context context) {
		String vRootAppPath = "";
		// The storage state is checked and DatasConfig.hasSDCard is updated on every call, but
		// each root path is built and its folder created only the first time its branch runs.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断手机是否有SD卡
			DatasConfig.hasSDCard = true;
			if (SDROOT.equals("")) {
				SDROOT = Environment.getExternalStorageDirectory().getPath() + "/" + DatasConfig.CLENTNAME + "/";
				File file = new File(SDROOT);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			vRootAppPath = SDROOT;
		} else {
			DatasConfig.hasSDCard = false;
			if (MEMROYROOT.equals("")) {
				MEMROYROOT = context.getFilesDir().getAbsolutePath() + File.separator + DatasConfig.CLENTNAME + File.separator;
				File file = new File(MEMROYROOT);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			vRootAppPath = MEMROYROOT;
		}
		return vRootAppPath;
	}

	public static String getImagePath(Context context) {
		// Relies on the root ending with a separator, so the result is root + image folder +
		// separator, ready for a file name to be appended directly as getFullImageName does.
		return getAppRootPath(context) + DatasConfig.IMAGEPATH + File.separator;
	}

	public static String getImageTempPath(Context context) {
		return getAppRootPath(context) + DatasConfig.IMAGE_TEMP_PATH + File.separator;
	}

	/**
	 * 获取完整的图片路径
	 */
	public static String getFullImageName(Context context, String inFileName) {
		String vImagePath = getImagePath(context);
		return vImagePath + inFileName;
	}

	/**
	 * 获取更新Apk导入导出的地方的文件夹
	 * 
	 * @return
	 */
	public static String getUpdateApkPath(Context context) {
		String vApkPath = "";
		// Shares the cached roots with getAppRootPath but never creates the root or the apk
		// folder; writers such as getFile or createSDdirs make the folders when a file is written
		// there.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断手机是否有SD卡
			DatasConfig.hasSDCard = true;
			if (SDROOT.equals("")) {
				SDROOT = Environment.getExternalStorageDirectory().getPath() + "/" + DatasConfig.CLENTNAME + "/";
			}
			vApkPath = SDROOT + "apk" + "/";
		} else {
			DatasConfig.hasSDCard = false;
			if (MEMROYROOT.equals("")) {
				MEMROYROOT = context.getFilesDir().getAbsolutePath() + File.separator + DatasConfig.CLENTNAME + File.separator;
			}
			vApkPath = MEMROYROOT + "apk" + File.separator;
		}
		return vApkPath;
	}

	/**
	 * 获取内存根目录
	 */

	public static String getMemoryRoot(Context context) {
		// Builds only the internal root, whatever the external storage state, and neither updates
		// hasSDCard nor creates the folder.
		if (MEMROYROOT == null || MEMROYROOT.equals("")) {
			MEMROYROOT = context.getFilesDir().getAbsolutePath() + File.separator + DatasConfig.CLENTNAME + File.separator;
		}
		return MEMROYROOT;
	}

	public static File createNewFile(String path) throws IOException {
		File file = new File(path);
		// Deleting first and then calling getFile guarantees an empty file: getFile creates a file
		// only when it is absent, so an existing file would otherwise keep its old contents.
		if (file.exists()) {
			file.delete();
		}
		return getFile(path);
	}

	/**
	 * 获取文件，不存在时自动创建文件及其父文件夹.
	 */
	public static File getFile(String path) throws IOException {
		Log.d("xmx", "getFile:" + path);
		File file = new File(path);
		// An existing file is returned untouched. For a missing one the parent folders are made
		// first, because File.createNewFile throws IOException when the parent does not exist.
		if (!file.exists()) {
			File parent = file.getParentFile();
			Log.d("xmx", "getFile parent:" + parent);
			if (!parent.exists()) {
				Log.d("xmx", "!parent.exists()");
				// 自动创建父文件夹.
				parent.mkdirs();
			}
			Log.d("xmx", "getFile parent1:" + parent);
			file.createNewFile();
			Log.d("xmx", "getFile parent2:" + parent);
		}
		return file;
	}

	/**
	 * 将Vo对象序列化到byte[]数组,用户传送对象到远程,或缓存到终端
	 * 
	 * @param vo
	 * @return
	 * @throws IOException
	 */
	public static byte[] serializeVo(Serializable vo) throws IOException {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new ObjectOutputStream(baos);
			dos.writeObject(vo); // 对象数据写入到baos.
			return baos.toByteArray();
		} finally {
			closeStream(dos);
			closeStream(baos);
		}
	}

	/**
	 * 将数据转换成VO对象,用于从网络或终端缓存中读取到vo对象
	 * 
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static Object deserializeVo(byte[] data) throws IOException {
		ByteArrayInputStream bais = null;
		ObjectInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(data);
			dis = new ObjectInputStream(bais);
			return dis.readObject();
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is rethrown as IOException so callers handle one checked
			// exception; the original exception is not attached as its cause.
			throw new IOException("class not found exception.");
		} finally {
			closeStream(dis);
			closeStream(bais);
		}
	}

	/**
	 * 关闭流
	 */
	public static void closeStream(Closeable closeAble) {
		// Null is accepted so finally blocks can pass streams that were never opened, and an
		// IOException from close is ignored.
		if (closeAble != null) {
			try {
				closeAble.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * 缓存文件到sd卡.
	 * 
	 * @param path
	 *            文件路径.
	 * @param buffer
	 *            文件内容.
	 */
	public static void saveData(String path, String name, byte[] buffer) throws IOException {
		try {
			// A failure here is only printed, because createNewFile below creates the parent
			// folders itself through getFile.
			createSDdirs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// path must end with a separator, since it is joined to name directly. Any earlier file is
		// replaced, so the buffer does not mix with old bytes.
		createNewFile(path + name);
		DataOutputStream dos = null;
		File file = new File(path + name);
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 10240));
			dos.write(buffer);
			dos.flush();
		} finally {
			closeStream(dos);
		}
	}

	public static void fileAppend(File src, File to, int offset) throws Exception {
		// Returns silently when the target is missing, so the caller must create it first. Bytes
		// from src are written starting at offset, overwriting what is there and growing the file
		// if they run past its end.
		if (to == null || !to.exists()) {
			return;
		}

		RandomAccessFile rf = null;
		BufferedInputStream fis = null;
		try {
			rf = new RandomAccessFile(to, "rw");
			rf.seek(offset);
			fis = new BufferedInputStream(new FileInputStream(src), 20480);
			int bufferSize = 20 * 1024;// 20k.
			byte[] buffer = new byte[bufferSize];
			while (fis.available() > 0) {
				int readSize = fis.read(buffer);
				rf.write(buffer, 0, readSize);
			}
		} finally {
			closeStream(rf);
			closeStream(fis);
		}
	}

	/**
	 * 将指定文件移动到指定文件夹中.
	 * 
	 * @param src
	 *            原文件.
	 * @param toDirPath
	 *            目标文件所在文件夹路径.
	 * @return
	 * @throws Exception
	 */
	public static File moveFile(File src, String toDirPath) throws Exception {
		String fileName = src.getName();// 获取文件名.
		// getFile creates the destination and its folders, then the empty file is deleted so
		// renameTo can take its place. For example, src /a/x.jpg with toDirPath /b/ gives
		// /b/x.jpg.
		File dest = SDFiletools.getFile(toDirPath + fileName);
		dest.delete();

		// renameTo returns false when the move cannot be done, for example across file systems,
		// and that is turned into an IOException.
		if (!src.renameTo(dest))
			throw new IOException("move failed: " + src);
		return dest;
	}

	/**
	 * 将一个文件重新命名
	 * 
	 * @param file
	 * @param name
	 * @return
	 */
	public static boolean renameTo(File file, String name) {
		// Only the name changes and the file stays in its parent folder, e.g. /a/old.txt with name
		// new.txt becomes /a/new.txt.
		return file.renameTo(new File(file.getParent() + '/' + name));

	}

	/**
	 * 删除文件或文件夹
	 * 
	 * @param file
	 *            需要删除的文件
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			// Directories are emptied depth-first by recursion because File.delete removes only
			// empty directories. The delete after this branch then removes the file or folder
			// itself; for a plain file that second delete just returns false.
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			System.out.println("所删除的文件不存在！" + '\n');
		}
	}

	public static void copyTo(File src, File disc) throws IOException {
		// A null or missing source returns without touching the target.
		if (src == null || !src.exists()) {
			return;
		}
		File parent = disc.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}

		// The target is deleted and recreated so the copy always starts from an empty file.
		disc.delete();
		disc.createNewFile();
		FileOutputStream fout = null;
		BufferedInputStream fis = null;
		try {
			fout = new FileOutputStream(disc);
			fis = new BufferedInputStream(new FileInputStream(src), 20480);
			int bufferSize = 20 * 1024;// 20k.
			byte[] buffer = new byte[bufferSize];
			while (fis.available() > 0) {
				int readSize = fis.read(buffer);
				fout.write(buffer, 0, readSize);
			}
			fout.flush();
		} finally {
			closeStream(fout);
			closeStream(fis);
		}
	}

	/**
	 * 把输入流里面的文件写入限定路径
	 * 
	 * @param dir
	 * @param name
	 * @param is
	 * @param isover
	 * @return
	 */
	public static int saveTofile(String dir, String name, InputStream is, boolean isover) {
		// Returns -1 on failure or on any exception, 0 when the file already exists and isover is
		// false, and 1 after writeTosd succeeds.
		int i = -1;
		try {
			String path = "";
			// An empty dir makes name the whole path.
			if (dir.equals(""))
				path = name;
			else
				path = dir + name;

			if (isover) {
				// With isover, an existing entry is removed first; deleteFile also handles a
				// folder at that path.
				if (fileExists(path)) {
					File file = new File(path);
					deleteFile(file);
					Log.v("up", " 覆盖下载" + path);
				}

			} else {
				if (fileExists(path)) {
					return 0;
				}

			}
			File result = writeTosd(dir, name, is);

			if (result != null) {
				Log.v("up", " 后台下载成功:" + dir + name);
				i = 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public static File writeTosd(String dir, String name, InputStream is) {

		OutputStream os = null;
		File file = null;
		try {
			// Copies the stream into a freshly emptied file in 4 KB chunks until read returns -1.
			// On any error the partial file is deleted and null is returned.
			createSDdirs(dir);

			file = createNewFile(dir + name);
			os = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 4];
			while (true) {
				int i = is.read(buffer);
				if (i == -1) {
					break;
				}
				os.write(buffer, 0, i);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null)
				file.delete();
			file = null;
		} finally {
			try {

				// The caller's input stream is closed here too, so it cannot be read again after
				// this call.
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	// 在sd卡上创建文件夹
	public static File createSDdirs(String dirname) throws Exception {
		File dir = new File(dirname);
		// The result of mkdirs is ignored, so the returned File may not exist; folders that
		// already exist are fine.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 得到文件路径和名称集合
	 * 
	 * @param cachename
	 * @return
	 */
	public static List<String> namePathlist(String[] cachename, String[] last_name) {
		List<String> list = new ArrayList<String>();
		try {
			// Each folder is created if missing, and every file in it ending with each suffix is
			// added as folder + name, so folder paths must end with a separator. A file matching
			// two suffixes is added twice, and an exception returns whatever was collected so far.
			for (int i = 0; i < cachename.length; i++) {
				File home = createSDdirs(cachename[i]);
				for (int j = 0; j < last_name.length; j++) {
					if (home.listFiles(new Filter(last_name[j])).length > 0) {
						for (File file : home.listFiles(new Filter(last_name[j]))) {
							list.add(cachename[i] + file.getName());
						}
					}
				}
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 根据后缀名过滤文件
	 * 
	 */
	public static class Filter implements FilenameFilter {
		private String suffix = "";

		public Filter(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// The suffix test is case-sensitive, and an empty suffix accepts every name.
			if (filename.endsWith(suffix)) {
				return true;
			}
			return false;
		}
	}

	public static boolean hasSDCardAvailable(int fileAvailable) {
		// 得到SD卡根目录. 并计算其可用块数.
		File sd = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(sd.getPath());
		// fileAvailable is compared against the number of free blocks, not bytes, so callers must
		// pass a block count.
		int availableBlocks = statFs.getAvailableBlocks();
		return fileAvailable <= availableBlocks;
	}

	public static long getAvailaleSize(Context context) {
		String vStrPath;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) // 判断手机是否有SD卡
			vStrPath = Environment.getExternalStorageDirectory().getPath();
		else
			vStrPath = context.getFilesDir().getAbsolutePath();

		StatFs stat = new StatFs(vStrPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are free blocks times block size, divided by 1024 for KB. For example, 1000
		// blocks of 4096 bytes give 4000 KB; the values are longs, so the product is computed in
		// long.
		return (availableBlocks * blockSize) / 1024; // KB；
	}

	/**
	 * 获取文件大小，文件不存在时返回0.
	 */
	public static long getFileSize(String path) {
		Log.d("xmx", "getFile:" + path);
		File file = new File(path);
		// A missing file reports 0, the same as an empty file.
		if (file.exists()) {
			return file.length();
		} else {
			return 0;
		}

	}

	/**
	 * 获取文件名
	 * 
	 * @param pathandname
	 *            捕获文件名的字符串
	 * 
	 * */
	public static String getFileName(String pathandname) {
		// Only '/' counts as a separator. For example, /sdcard/a/b.png gives b.png, a trailing
		// slash gives an empty string, and a name without '/' returns null.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.length();
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}

}
