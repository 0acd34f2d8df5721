/*
 * Keeps the app's storage folders and file helpers behind a lazily built singleton. setContext
 * must run before getInstance, because construction reads the phone value from preferences through
 * the static context, and that value ends the picture, video, event, cache and audio paths. Each
 * directory getter calls initDirs when its folder is null or missing. initDirs picks external or
 * internal roots and recreates every folder at once. Static helpers cover byte and string file
 * I/O, creating and deleting files, trimming a folder to its newest files, dp conversion, free
 * space, and view intents for images and video.
 */
package com.sollabex.zja.smart.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 
* 
* @描述 : 缓存工具类
* 包含缓存清理,文件的读取写入,目录文件的删除,
 *
 */
public class StorageUtils {
	private static StorageUtils instance;
	/**
	 * Static, so this value and cacheDir and filesDir are set by initDirs and shared by every
	 * caller.
	 */
	private static File externalCacheDir;
	private static Object lock = new Object();
	private static Context context;
	private static File cacheDir;
	private static File filesDir;
	private File tempDir;
	private File eventDir;
	private File devicesDir;
	private File pictureDir;
	private File videoDir;
	private File eventThumbDir;
	private File logDir;
	private File userDir;
	private File audioDir; //音频
	
	/**
	 * This is evaluated when the single instance is built, so the phone value captured then stays
	 * in the paths for the life of the process.
	 */
	String phone = PrefUtils.getString2(context,"myPhone","");
	private final String videoPath = "/Smart/video/"+ phone;
	private final String picturePath = "/Smart/picture/"+ phone;
	private final String eventPath =  "/Smart/event/"+ phone;//告警视频目录
	private final String cachePath = "/Smart/cache/"+ phone;
	private final String audioPath = "/Smart/audio/"+phone;//音频暂存目录

	private StorageUtils(){
	}

	public static void setContext(Context context){
		StorageUtils.context = context;
	}

	/**
	 * 将dip或dp值转换为px值，保证尺寸大小不变
	 * @param dipValue
	 * @return
	 */
	public static int dipToPx(float dipValue)
	{
		final float scale = StorageUtils.context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. Example: 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public static void clearDirectory(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File f : children) {
				// File.delete removes only files and empty folders, so subfolders that still hold
				// content survive.
				f.delete();
			}
		}
	}
	/**
	 * The instance is created on first use, and this check takes no lock.
	 */
	public static StorageUtils getInstance(){
		if(instance == null){
			instance = new StorageUtils();
		}
		return instance;
	}

	/**
	 * 写文件
	 * @param f 需要写的文件
	 * @param buffer 数据
	 * @param isAppend 是否追加，true是追加，false是覆盖原来的数据
	 * @throws IOException
	 */
	public static void writeBytes(File f, byte[] buffer, boolean isAppend) throws IOException {
		// The stream is closed in finally, so a failed write still releases the file.
		FileOutputStream fos = new FileOutputStream(f,
				isAppend);//第二个参数表示是否在原来文件尾部追加？
		try {
			fos.write(buffer);
		} finally {
			fos.close();
		}
	}

	public static String readString(File file) throws IOException {
		// Bytes are decoded with the platform default charset.
		return new String(readBytes(file));
	}

	/**
	 * 读取文件到byte[]
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes(File file) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(file);
		byte[] data = new byte[1024];
		int len = 0;
		try {
			// The file is read in 1024-byte chunks until read returns -1, so files of any length
			// are gathered whole in memory.
			while ((len = fis.read(data)) != -1) {
				baos.write(data, 0, len);
			}
		} finally {
			fis.close();
		}
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}

	/**
	 * 
	 * @描述 : 获取某一个文件夹下面的文件
	 * 
	 * @param file
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static File getChildFile(File file, String fileName) throws IOException {
		// The child is created as an empty file if absent; the parent folder must already exist.
		return getOrCreateFile(file.getPath() + "/" + fileName);
	}

	/**
	 * 根据路径获取文件,如果不存在则创建它
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static File getOrCreateFile(String path) throws IOException{
		File file = new File(path);
		if (!file.exists()) {
			// createNewFile does not make parent folders, and the boolean it returns is ignored.
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 删除文件,在外部手动调用此方法时,请确定文件使用完毕,方可删除,否则视情况自己承担后果
	 */
	public static void deleteFile(File file){
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 
	 * @描述 : 按最后修改时间从晚到早排序，文件超过100个时只保留最新的50个
	 * 
	 * @param oldFiles
	 */
	public static void trimOldFiles(File oldFiles){
		if( oldFiles.exists()){
			List<File> allFiles = Arrays.asList(oldFiles.listFiles());
			if( allFiles.size() > 100 ){
				// Arrays.asList wraps the array, so sorting in place works. With the comparator
				// reversed, the newest file comes first.
				Collections.sort(allFiles, Collections.reverseOrder(new FileTimeComparator())); //根据文件的最后修改时间进行排序，最新的在前
				// Entries from index 50 on are removed. Example: 101 entries means indices 50 to
				// 100, so 51 files go; folders still count toward the 100 but are never deleted.
				for( int x = 50; x < allFiles.size(); x++){
					File wasted = allFiles.get(x);
					if( wasted != null && wasted.exists() && wasted.isFile()){
						wasted.delete();
					}
				}
			}
		}
	}

	//返回设备缓存目录
	public File getDevicesDir(){

		// A missing folder triggers initDirs, which rebuilds every directory, not just this one.
		if(devicesDir == null || !devicesDir.exists()){
			initDirs();
		}
		return devicesDir;
	}
	

	
	/**
	 * 
	* @描述 : 初始化各缓存目录
	 */
	private void initDirs() {
		//获取缓存目录
		cacheDir = context.getCacheDir();
		filesDir = context.getFilesDir();
		// External storage is used when it is mounted or is not removable. Otherwise the media
		// folders fall under the system root directory and the external cache becomes the internal
		// cache.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
				!Environment.isExternalStorageRemovable()) {
				//创建缓存目录
			externalCacheDir = context.getExternalCacheDir();
			if(externalCacheDir == null) {
				// With no app-specific external cache, a per-phone folder under external storage
				// root takes its place.
				externalCacheDir = new File(Environment.getExternalStorageDirectory().getPath(), cachePath);
			}
			
			pictureDir = new File(Environment.getExternalStorageDirectory().getPath()  + picturePath);
			videoDir = new File(Environment.getExternalStorageDirectory().getPath()  + videoPath);
			eventDir = new File(Environment.getExternalStorageDirectory().getPath()  + eventPath);
			audioDir = new File(Environment.getExternalStorageDirectory().getPath()  + audioPath);
		}else{
			externalCacheDir = cacheDir;
			pictureDir = new File(Environment.getRootDirectory().getPath() + picturePath);
			videoDir = new File(Environment.getRootDirectory().getPath() + videoPath);
			eventDir = new File(Environment.getRootDirectory().getPath() + eventPath);
			audioDir = new File(Environment.getExternalStorageDirectory().getPath()  + audioPath);
		}
		
		if(!externalCacheDir.exists()){
			externalCacheDir.mkdirs();
		}
		if(!pictureDir.exists()){
			pictureDir.mkdirs();
		}
		if(!videoDir.exists()){
			videoDir.mkdirs();
		}
		if(!eventDir.exists()){
			eventDir.mkdirs();
		}
		if(!audioDir.exists()){
			audioDir.mkdirs();
		}

		userDir = new File (externalCacheDir, "/user");
		devicesDir = new File (externalCacheDir, "/devices");
		tempDir = new File (externalCacheDir, "/temp");
		// Sibling folders are found by replacing every "cache" in the cache path, so ".../cache/x"
		// becomes ".../log/x".
		logDir = new File(externalCacheDir.getAbsolutePath().replace("cache", "log"));
		eventThumbDir = new File(externalCacheDir.getAbsolutePath().replace("cache", "eventThumb"));

		if(!userDir.exists()){
			// mkdir is enough here because externalCacheDir was created just above.
			userDir.mkdir();
		}
		if(!devicesDir.exists()){
			devicesDir.mkdirs();
		}
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		if(!logDir.exists()){
			logDir.mkdirs();
		}
		if(!eventThumbDir.exists()){
			eventThumbDir.mkdirs();
		}
	}

	public File getEventDir(){
		if(eventDir == null || !eventDir.exists()){
			// The other getters call initDirs on the static instance, so getInstance must have run
			// first.
			instance.initDirs();
		}
		return eventDir;
	}
	
	/**
	 * 
	* @描述 : 外部缓存目录
	 * 
	* @return
	 */
	public File getExternalCacheDir(){
		if(externalCacheDir == null || !externalCacheDir.exists()){
			instance.initDirs();
		}
		return externalCacheDir;
	}
	
	/**
	 * 
	* @描述 : 内部缓存
	 * 
	* @return
	 */
	public File getCacheDir(){
		if(cacheDir == null || !cacheDir.exists()){
			instance.initDirs();
		}
		return cacheDir;
	}
	
	/**
	 * 
	* @描述 : 返回内部的files目录
	* 
	* @return
	 */
	public File getFilesDir(){
		if(filesDir == null || !filesDir.exists()){
			instance.initDirs();
		}
		return filesDir;
	}

	/**
	 * 
	* @描述 : 临时文件存放的目录
	* 
	* @return
	 */
	public File getTempDir(){
		if(tempDir == null || !tempDir.exists()){
			instance.initDirs();
		}
		return tempDir;
	}

	/**
	 * 
	* @描述 : 获取存放图片的目录
	* 
	* @return
	 */
	public File getPictureDir(){
		if(pictureDir == null || !pictureDir.exists()){
			instance.initDirs();
		}
		return pictureDir;
	}

	/**
	 * 
	* @描述 : 获取存放视频的目录
	* 
	* @return
	 */
	public File getVideoDir(){
		if(videoDir == null || !videoDir.exists()){
			instance.initDirs();
		}
		return videoDir;
	}
	
	/**
	 * 
	* @描述 : 获取存放录音的目录
	* 
	* @return
	 */
	public File getAudioDir(){
		if(audioDir == null || !audioDir.exists()){
			instance.initDirs();
		}
		return audioDir;
	}

	/**
	 * 
	* @描述 : 获取存放LOG的目录
	* 
	* @return
	 */
	public File getLogDir(){
		if(logDir == null || !logDir.exists()){
			instance.initDirs();
		}
		return logDir;
	}

	/**
	 * 
	* @描述 : 获取事件的缓存文件
	* 
	* @return
	 */
	public  File getEventThumbDir(){
		
		if(eventThumbDir == null || !eventThumbDir.exists()){
			instance.initDirs();
		}
		return eventThumbDir;
	}

	/**
	 * 
	* @描述 : 获取用户的缓存文件
	* 
	* @return
	 */
	public  File getUserDir(){
		
		if(userDir == null || !userDir.exists()){
			instance.initDirs();
		}
		return userDir;
	}

	/**
	 * 表示相应的存储目录可用的空间大小
	 * @return MB大小
	 */
	public long getAvailableSpace(){
		// The result is in whole megabytes, not bytes.
		return computeAvailableSpace();
	}
	
	/**
	 * 保存多媒体文件到系统中
	 * @param path
	 */
	public void scanMediaFile(String path){
		// The file is handed to the system media scanner so it shows in galleries; the completion
		// callback does nothing.
		MediaScannerConnection.scanFile(context, new String []{path},null, new MediaScannerConnection.OnScanCompletedListener(){
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
               
            }
        });
	}
	
	/**
	 * 表示相应的存储目录可用的空间大小
	 * @return MB大小
	 */
	public long computeAvailableSpace(){
		final String dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
				Environment.getExternalStorageDirectory().getPath() : Environment.getDataDirectory().getPath();
		StatFs statFs = new StatFs(dir);
		// The cast to long before multiplying keeps large volumes from overflowing int. Example:
		// 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 bytes, which becomes
		// 3906 MB.
		long space = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
		return space / (1024 * 1024);
	}
	
	/**
	 * 创建图片查看意图
	* @param path
	* @return
	 */
	public static Intent createImageIntent(String path){
		File file = new File(path);
		// Null is returned when the path does not exist, so callers must check before starting the
		// intent.
		if(!file.exists()) return null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),"image/*");
		return intent;
	}

	/**
	 * 创建视频播放意图
	 * @param path
	 * @return
	 */
	public static Intent createVideoIntent(String path){
		File file = new File(path);
		if(!file.exists()) return null;
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// These extras go into the intent for whichever video player handles it.
		it.putExtra("oneshot", 0);
		it.putExtra("configchange", 0);
		it.setDataAndType(Uri.fromFile(file), "video/*");
		return it;
	}


	/**
	 * 用于排序文件的比较器
	 *
	 */
	public static class FileTimeComparator implements Comparator{
		/**
		 * 委托给另一个自定义比较方法
		 * @param obj1
		 * @param obj2
		 * @return
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			// It is a raw Comparator, so each element is cast to File; any other type throws
			// ClassCastException.
			return compareByModified((File)obj1, (File)obj2);
		}

		/**
		 * 比较最近的修改时间
		 * @param file1
		 * @param file2
		 * @return
		 */
		public int compareByModified(File file1, File file2){
			long time1 = file1.lastModified();
			long time2 = file2.lastModified();
			// Comparing instead of subtracting avoids overflow on long timestamps. Older files
			// sort first, and trimOldFiles reverses that.
			return (time1 < time2 ? -1 : (time1 == time2 ? 0 : 1));
		}
	}

}
