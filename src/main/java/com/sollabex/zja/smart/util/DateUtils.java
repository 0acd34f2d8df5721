/*
 * Formats the current time, times offset from now, and given millisecond values into fixed
 * patterns, parses such strings back to millis or Dates, compares timestamps, and reads a time
 * from an HTTP response header. Each method builds its own SimpleDateFormat, so no formatter
 * instance is shared between callers or threads. All formatting uses the device's default time
 * zone. The two millis parsers swallow parse errors and return 0.
 */
package com.sollabex.zja.smart.util;

import android.annotation.SuppressLint;

import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 
* 
* @描述 :时间工具类
* 
*
*/
@SuppressLint("SimpleDateFormat")
public class DateUtils {
	// 时间的输出格式
	private SimpleDateFormat formatter = null;
	
	/**
	* 
	* @描述 : 获取当前时间
	* yyyy-MM-dd HH:mm
	* 
	* @return
	 */
	public static String getCurrentDateTimeMinute(){
		// A new formatter is created on each call because SimpleDateFormat keeps mutable state.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
	
	/**
	* 
	* @描述 : 获取当前时间
	* yyyy-MM-dd HH:mm:ss
	* 
	* @return
	 */
	public static String getCurrentDateTime(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	/**
	* 
	* @描述 : 获取当前时间
	* MM-dd HH:mm:ss
	* 
	* @return
	 */
	public static String getCurrentShortDateTime(){
		return new SimpleDateFormat("MM-dd HH:mm:ss").format( new Date());
	}
	
	public static String getCurrentCompactTimestamp() {
		// Year down to millisecond packs into a 17-digit string that sorts chronologically;
		// parseCompactTimestampToMillis reads the same pattern back.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format( new Date());
	}
	
	public static String getCurrentDate(){
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
	
	/**
	* 
	* @描述 : 获得yyyy-MM形式的时间
	* 
	* @return
	 */
	public static String getCurrentMonth(){
		return new SimpleDateFormat("yyyy-MM").format(new Date());
	}
	
	public static String getCurrentMonthDay(){
		return new SimpleDateFormat("MM-dd").format(new Date());
	}
	
	/**
	* 
	* @描述 :获取明天的时间 yyyy-MM-dd HH:mm
	* 
	* @return
	 */
	public static String getTomorrowDateTimeMinute(){
		Calendar calendar = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Calendar.add carries across month and year ends, so the last day of a month rolls to the
        // 1st of the next.
        calendar.add(Calendar.DATE, 1);
        return sdf.format(calendar.getTime());
	}
	
	/**
	* 
	* @描述 : 获取昨天的日期 MM-dd
	* 
	* @return
	 */
	public static String getYesterdayMonthDay(){
		Calendar calendar = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        calendar.add(Calendar.DATE, -1);
        return sdf.format(calendar.getTime());
	}
	
	/**
	* 
	* @描述 : 获取前天时间
	* 
	* @return
	 */
	public static String getDayBeforeYesterdayMonthDay(){
		Calendar calendar = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        calendar.add(Calendar.DATE, -2);
        return sdf.format(calendar.getTime());
	}
	
	/**
	* 
	* @描述 :获取上个月的当前日期 yyyy-MM-dd
	* 
	* @return
	 */
	public static String getLastMonthDate(){
		Calendar calendar = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Calendar clamps the day when the earlier month is shorter, so day 31 in a month after a
		// 30-day month becomes day 30.
		calendar.add(Calendar.MONTH, -1);
        return sdf.format(calendar.getTime());
	}
	
	/**
	* 
	* @描述 : 获取一周的时间
	* 
	* @return
	 */
	public static String getDateAfterWeek(){
		Calendar calendar = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // This is seven days ahead of now, formatted as a date only.
        calendar.add(Calendar.DATE, 7);
        
       return sdf.format(calendar.getTime());
	}
	
	/**
	* 
	* @描述 : 格式化时间
	* 格式类型 :yyyyMMddHHmmss
	* @param timeInMills
	* @return
	 */
	public static String formatCompactTime( long timeInMills) {
		Date date = new Date(timeInMills);
		// The millis value is rendered in the device's local time zone, with no separators.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
	
	public static String formatCompactTimestampMillis( long timeInMills) {
		Date date = new Date(timeInMills);
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
	}
	
	/**
	* 
	* @描述 : 格式化时间
	* 格式类型 :HH:mm:ss
	* 
	* @param timeInMills
	* @return
	 */
	public static String formatTimeOfDay( long timeInMills) {
		Date date = new Date(timeInMills);
		return new SimpleDateFormat("HH:mm:ss").format(date);
	}
	
	public static long parseDateTimeToMillis(String timeString) {
		SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// On a ParseException the result stays 0, which callers cannot tell apart from the epoch.
		long timeInMills=0;
		try {
			timeInMills= format.parse(timeString).getTime();
		} catch (ParseException e) {
			 
			e.printStackTrace();
		} 
		return timeInMills;
	}
	
	public static long parseCompactTimestampToMillis(String compactTimestamp) {
		SimpleDateFormat format =  new SimpleDateFormat("yyyyMMddHHmmssSSS");
		long timeInMills=0;
		try {
			// The same 0 fallback applies here; the pattern must match all 17 digits of
			// getCurrentCompactTimestamp.
			timeInMills= format.parse(compactTimestamp).getTime();
		} catch (ParseException e) {
			 
			e.printStackTrace();
		} 
		return timeInMills;
	}
	
	public static Date parseDate(String dateString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Unlike the millis parsers, this one lets ParseException reach the caller.
		return sdf.parse(dateString);
	}
	
	public static boolean isWithinTwoMinutes (long timeStamp1 ,long timeStamp2 ){
		// Example: stamps 90000 ms apart in either order give true; exactly 120000 ms apart gives
		// false, because the bound is exclusive.
		long abs = timeStamp1 - timeStamp2;
		if(abs < 0) {
			return -abs < 120000;
		}
		if( abs < 120000 ) return true;
		return false; 
	}
	
	/**
	* 
	* @描述 : 获取网络时间
	* 
	* @return
	* @throws Exception
	 */
	public static Date getNetworkTime() throws Exception{
    	URL url=new URL("http://www.bjtime.cn");//取得资源对象

        URLConnection uc=url.openConnection();//生成连接对象

        uc.connect(); //发出连接

        // URLConnection.getDate reads the response's Date header and returns 0 when the header is
        // absent, which here yields the epoch.
        long ld=uc.getDate(); //取得网站日期时间
        Date date=new Date(ld); //转换为标准时间对象
        return date;
    }
	
	/**
	* 
	* @描述 : 获取两个日期之间的天数
	* 字符串的日期格式的计算
	* 
	* @param smdate
	* @param bdate
	* @return
	* @throws ParseException
	 */
	public static int getDaysBetween(Date smdate,Date bdate) throws ParseException  
    {    
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");     
        // Formatting and reparsing as yyyy-MM-dd drops the time of day, so only calendar days are
        // compared.
        smdate=sdf.parse(sdf.format(smdate)); 
        bdate=sdf.parse(sdf.format(bdate));  
        Calendar cal = Calendar.getInstance();    
        cal.setTime(smdate);    
        long time1 = cal.getTimeInMillis();                 
        cal.setTime(bdate);    
        long time2 = cal.getTimeInMillis();         
        // Rounding absorbs days that are 23 or 25 hours long at daylight-saving changes. Example:
        // late on one day to early on the next gives 1. The result is negative when bdate is
        // earlier.
        long between_days=Math.round((time2-time1)/(1000.0*3600*24));  
            
       // The long goes through its decimal string; a count outside int range would throw
       // NumberFormatException.
       return Integer.parseInt(String.valueOf(between_days));           
    }  
}
