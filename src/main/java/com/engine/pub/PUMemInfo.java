/*
 * Reports memory figures: available system memory in MB from ActivityManager, total memory in MB
 * parsed from the first line of /proc/meminfo, and, in the log only, the Dalvik private dirty
 * memory of the process named "com.galviren.galviren" next to the current VM heap total.
 * logMemInfo just delegates to getRunningAppProcessInfo. Only the two getmem_ methods return
 * values.
 */
package com.engine.pub;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class PUMemInfo {

  /** * 打印本应用进程的内存信息 */  
  public static void logMemInfo(Context mContext) {  
	  getRunningAppProcessInfo(mContext);
  }  
    
  /** * 获取当前可用内存，返回数据以MB为单位。 * * @param mContext 可传入应用程序上下文。 * @return 当前可用内存。 */  
  public static long getmem_UNUSED(Context mContext) {  
      long MEM_UNUSED;  
      // 得到ActivityManager  
      ActivityManager am = (ActivityManager) mContext  
              .getSystemService(Context.ACTIVITY_SERVICE);  
      // 创建ActivityManager.MemoryInfo对象  
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
      am.getMemoryInfo(mi);  
      // 取得剩余的内存空间  
      MEM_UNUSED = mi.availMem / 1024 / 1024;  
      return MEM_UNUSED;  
  }  
  
  /** * 获取系统总内存,返回数据以MB为单位。 * * @return 系统总内存。 */  
  public static long getmem_TOLAL() {  
      long mTotal ;  
      // /proc/meminfo读出的内核信息进行解释  
      String path = "/proc/meminfo";  
      String content = null;  
      BufferedReader br = null;  
      try {  
          // Only the first line is read; on Linux that line is MemTotal.
          br = new BufferedReader(new FileReader(path), 8);  
          String line ;  
          if ((line = br.readLine()) != null) {  
              content = line;  
          }  
      } catch (FileNotFoundException e) {  
          e.printStackTrace();  
      } catch (IOException e) {  
          e.printStackTrace();  
      } finally {  
          if (br != null) {  
              try {  
                  br.close();  
              } catch (IOException e) {  
                  e.printStackTrace();  
              }  
          }  
      }  
      // beginIndex  
      int begin = content.indexOf(':');  
      // endIndex  
      int end = content.indexOf('k');  
      // 截取字符串信息  
  
      content = content.substring(begin + 1, end).trim();  
  
      // A first line such as "MemTotal:  2048000 kB" is cut between ':' and the first 'k' to
      // "2048000", which divided by 1024 gives 2000 MB.
      mTotal = Integer.parseInt(content)/1024;  
      return mTotal;  
  } 
  
  
  public static void getRunningAppProcessInfo(Context mContext) 
  {
      // 获取正在运行的进程
      ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager
              .getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) 
      {
    	  // pid为android系统自动分配的
    	  int pid = runningAppProcessInfo.pid;
    	  // uid为android系统自动分配的
    	  int uid = runningAppProcessInfo.uid;
    	  // Matches the process name exactly; every other process is skipped.
    	  if(runningAppProcessInfo.processName.equals("com.galviren.galviren"))
    	  {
    		  int[] mPids = new int[] { pid };
        	  android.os.Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(mPids);
        	  // dalvikPrivateDirty is in kB, so the logged figure is truncated MB.
        	  int memorySize = memoryInfo[0].dalvikPrivateDirty;
        	  // 获取进程的内存大小，单位是kB
        	  Log.e("xmx", "meminfo :" + memorySize/1024 + "mb");
        	  // Runtime reports the heap of the process running this code, in bytes, not of the
        	  // matched process.
        	  Log.e("xmx", "meminfo new:" + Runtime.getRuntime().totalMemory() /1024/1024 + "mb");
    	  }
      }
  }
  
}
