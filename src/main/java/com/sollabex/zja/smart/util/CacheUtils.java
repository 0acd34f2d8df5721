/*
 * Empties the app's data areas (internal cache, external cache, databases, shared preferences,
 * files and caller-given folders) and measures folder sizes. Every clear method funnels into
 * deleteFilesIn. deleteFilesIn deletes each child through deleteRecursively and leaves the folder
 * itself in place. getFormattedFolderSize chains getFolderSize, which sums file lengths
 * recursively, with formatSize, which turns the byte count into a two-decimal KB/MB/GB/TB string.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

/** 
* 
* @描述 : 缓存清理工具方法
*
 */
public class CacheUtils {
	 
	 /**
	 * 
	* @描述 : 清理内部缓存文件
	* 
	* @param context
	 */
	public static void clearInternalCache(Context context){
		// Only the contents go; the cache folder itself stays in place.
		deleteFilesIn(context.getCacheDir());
	}
	
	/**
	 * 
	* @描述 : 删除数据库文件
	 * 
	* @param context
	 */
	public static void clearDatabases(Context context){
		// The path is assembled from the package name under /data/data; the folder is kept and its
		// contents are removed.
		deleteFilesIn(new File("/data/data/"+context.getPackageName()+"/databases"));
	}
	
	/**
	 * 
	* @描述 : 清除SharedPrefs
	 * 
	* @param context
	 */
	public static void clearSharedPrefs(Context context){
		deleteFilesIn(new File("/data/data/"+context.getPackageName()+"/shared_prefs"));
	}
	
	/**
	 * 
	* @描述 : 删除数据库
	 * 
	* @param context
	* @param name
	 */
	public static void deleteDatabase(Context context, String name){
		context.deleteDatabase(name);
	}

	/**
	 * 
	* @描述 : 删除文件
	 * 
	* @param context
	 */
	public static void clearFilesDir(Context context){
		deleteFilesIn(context.getFilesDir());
	}
	
	/**
	 * 
	* @描述 : 删除外部缓存文件
	 * 
	* @param context
	 */
	public static void clearExternalCache(Context context){
		// The external cache is cleared only while storage reports MEDIA_MOUNTED; otherwise the
		// call does nothing.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			deleteFilesIn(context.getExternalCacheDir());
		}
	}
	
	/**
	 * 
	* @描述 : 清除某个指定目录下的文件
	 * 
	* @param path
	 */
	public static void clearDirectory(String path){
		deleteFilesIn(new File(path));
	}
	
	/**
	 * 
	* @描述 : 清除应用的各类缓存数据及指定目录下的文件
	* 
	* @param context
	* @param directories
	 */
	public static void clearAppCache(Context context,String... directories){
		// Each step stands alone, and a missing folder is skipped silently by deleteFilesIn, so
		// one absent area does not stop the rest.
		clearInternalCache(context);
		clearExternalCache(context);
		clearDatabases(context);
		clearSharedPrefs(context);
		clearFilesDir(context);
		// An explicit null array means that only the built-in areas are cleared.
		if(directories != null){
			for(String dir: directories){
				clearDirectory(dir);
			}
		}
	}

	/**
	 * 
	* @描述 : 清除指定的文件夹里面的所有文件
	 * 
	* @param dir
	 */
	private static void deleteFilesIn(File dir){
		// A null, missing or non-directory argument is ignored.
		if(dir != null && dir.exists() && dir.isDirectory()){
			File[] children = dir.listFiles();
			for(File f: children){
				// Children are deleted with deleteItself true, so a subfolder is removed once its
				// own contents are gone.
				deleteRecursively(f.getAbsolutePath(), true);
			}
		}
	}
	
	/**
	 * 
	* @描述 : 获取文件大小
	* 
	* @param file
	* @return
	* @throws Exception
	 */
	public static long getFolderSize(File file) throws Exception {
        long size = 0;
        try
        {
        	// Subfolders recurse and plain files add their length, so the result is the total
        	// bytes of every file below the given folder.
        	File[] flist = file.listFiles();
        	for (int i = 0; i < flist.length; i++)
        	{
        		if (flist[i].isDirectory())
        		{
        			size = size + getFolderSize(flist[i]);
        		}else{
        			size = size + flist[i].length();
        		}
        	}
        }
        catch (Exception e)
        {
        	// Any exception stops the scan, and the bytes counted up to that point are returned.
        	e.printStackTrace(); 
         
        }
        return size;
    }
	
	/**
	 * 
	* @描述 : 删除文件夹
	* 
	* @param path
	* @param deleteItself
	 */
	public static void deleteRecursively(String path, boolean deleteItself) {
		try {
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i].getAbsolutePath(), true);
					}
				}
				// With deleteItself false, the contents are cleared and the given path is kept.
				if (!deleteItself)
					return;
				if (!file.isDirectory()) {
					file.delete();
				} else {
					// A folder is removed only if the recursion emptied it; one with undeletable
					// children remains.
					if (file.listFiles().length == 0) {
						file.delete();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	* 
	* @描述 :格式化大小计算,保留两位小数
	* 
	* @param size
	* @return
	 */
	public static String formatSize(double size) {  
        double kiloByte;
        // Example: 1536 bytes gives 1.5 KB and about 0.0015 MB, which is below 1, so "1.50KB" is
        // returned; 5242880 bytes gives 5 MB and about 0.005 GB, so "5.00MB".
        kiloByte = size / 1024;
  
        double megaByte = kiloByte / 1024;  
        if (megaByte < 1) {  
            // Going through Double.toString makes the BigDecimal start from the double's shortest
            // decimal form before HALF_UP rounding to two places.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte)); 
            return result1.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }  
  
        double gigaByte = megaByte / 1024;  
        if (gigaByte < 1) {  
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte)); 
            return result2.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";  
        }  
          
        double teraBytes = gigaByte / 1024;  
        if (teraBytes < 1) {  
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));  
            return result3.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";  
        }  
        // This branch is reached only at 1 TB or more, and it builds the BigDecimal straight from
        // the double.
        BigDecimal result5 = new BigDecimal(teraBytes);  
        return result5.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";  
    }  
	
	/**
	 * 
	* @描述 : 计算指定的文件大小
	* 
	* @param file
	* @return 
	* @throws Exception
	 */
	public static String getFormattedFolderSize(File file) throws Exception{
		long fileS = getFolderSize(file);
		String fileSizeString = formatSize(fileS);
		return fileSizeString;
	}
}
