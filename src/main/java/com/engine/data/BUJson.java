/*
 * Static helpers that read and write JSON text files by path. saveJson2File replaces the whole
 * file and only writes when external storage is mounted. ReadFile returns the text with a newline
 * after every line, and ReadFile2Json parses that same text into a JSONObject. add2JsonFile and
 * removeFromJsonFile read the whole file, change one key and write the whole file back through
 * saveJson2File.
 */
package com.engine.data;

import android.os.Environment;

import com.engine.json.JSONException;
import com.engine.json.JSONObject;
import com.galviren.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class BUJson {

	//保存Json字符串到文件
	public static boolean saveJson2File(String inFilaPathString, JSONObject meg) {
	    // Delegates with the object's toString form; a null meg throws NullPointerException here.
	    return saveJson2File(inFilaPathString,meg.toString());
	}


	public static boolean saveJson2File(String inFilaPathString, String meg) {
		// The check applies to every path, even one outside external storage. When storage is not
		// mounted nothing is written and false is returned.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		File mFile=new File(inFilaPathString);
		PrintStream out = null;
		try {
			// FileOutputStream without append truncates an existing file, so earlier contents are
			// replaced, not merged.
			out = new PrintStream(new FileOutputStream(mFile));
			out.print(meg);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				out.close();
			}
		}

		// The full text is logged at error level on every save.
		AppLog.e("dev saveJson2File", meg);
		// PrintStream reports write errors through checkError rather than throwing, and that is
		// not consulted, so true means only that the file could be opened.
		return true;
	}	


	//往文件指定key名称添加value值
	public static boolean add2JsonFile(String inFilaPathString, String keyNameString, Object keyValue) {
		
	   String vFileJosn=ReadFile(inFilaPathString);
       if(vFileJosn==null)
    	   return false;
       else{
   		try {

			// An empty or unparsable file throws JSONException here; it is printed, nothing is
			// written and the method still returns true.
			JSONObject vJsonObject=new JSONObject(vFileJosn);
	   		if (vJsonObject.has(keyNameString)) 
				   vJsonObject.remove(keyNameString);
			// Example: a file holding {"a":1} with key b and value 2 is rewritten with both a and
			// b; with key a and value 3 it becomes {"a":3}.
			vJsonObject.put(keyNameString, keyValue);
	   		// The boolean from saveJson2File is not checked, so unmounted storage still yields
	   		// true.
	   		saveJson2File(inFilaPathString,vJsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

       }
		return true;
	}

	
	//从文件中移除指定key名称
	public static boolean removeFromJsonFile(String inFilaPathString, String keyNameString) {
		
	   String vFileJosn=ReadFile(inFilaPathString);
       if(vFileJosn==null)
    	   return false;
       else{
   		try {

			JSONObject vJsonObject=new JSONObject(vFileJosn);
	   		if (vJsonObject.has(keyNameString)) 
				   vJsonObject.remove(keyNameString);
	   		// Written back even when the key was absent, which rewrites the file in the
	   		// serializer's format.
	   		saveJson2File(inFilaPathString,vJsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
       }
		return true;
	}


	public static String ReadFile(String inFilaPathString){
		// Starts empty and stays empty for a directory, a missing file or a read error, so callers
		// get an empty string on failure.
		String res = "";  
		File mFile=new File(inFilaPathString);

		if(mFile.isDirectory()){
			AppLog.d("TestFile", "The File doesn't not exist.");  
		}else{
			try {  
				InputStream instream = new FileInputStream(mFile);   
				if (instream != null)   
				{   
					InputStreamReader inputreader = new InputStreamReader(instream);   
					BufferedReader buffreader = new BufferedReader(inputreader);   
					String line = "";   
					//分行读取   
					while (( line = buffreader.readLine()) != null)   
					{   
						// Every line, including the last, gets a trailing newline: a file with the
						// lines x and y yields x, newline, y, newline.
						res += line + "\n";   
					}                           	 
					instream.close();  
				}   
			} catch (java.io.FileNotFoundException e)   
			{   
				AppLog.d("dev TestFile", "The File doesn't not exist.");   
			}
			catch (IOException e){   
				AppLog.d("dev TestFile", e.getMessage());   
			}   
		}
		return res;
	}
	
	
	public static JSONObject ReadFile2Json(String inFilaPathString){
		String res = "";  
		// Stays null on any failure: a directory, a missing file, a read error, or text that is
		// not a JSON object, including an empty file.
		JSONObject vJsonObject=null;
		File mFile=new File(inFilaPathString);

		if(mFile.isDirectory()){
			AppLog.d("TestFile", "The File doesn't not exist.");  
		}else{
			try {  
				InputStream instream = new FileInputStream(mFile);   
				if (instream != null)   
				{   
					InputStreamReader inputreader = new InputStreamReader(instream);   
					BufferedReader buffreader = new BufferedReader(inputreader);   
					String line = "";   
					//分行读取   
					while (( line = buffreader.readLine()) != null)   
					{   
						res += line + "\n";   
					}                           	 
					instream.close();  
				}   
				
				vJsonObject=new JSONObject(res);
			} catch (java.io.FileNotFoundException e)   
			{   
				AppLog.d("dev TestFile", "The File doesn't not exist.");   
			}
			catch (IOException e){   
				AppLog.d("dev TestFile", e.getMessage());   
			} catch (JSONException e) {
                e.printStackTrace();
			}   
		}
		return vJsonObject;
	}

}
