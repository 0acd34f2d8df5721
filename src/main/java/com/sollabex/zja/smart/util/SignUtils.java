/*
 * Small checks for null, blank strings and integer text, a request signer built from a
 * dot-separated token, a time string and a pin, and a comparison of device lists by serial number.
 * generateSign calls MD5 from xUtils and HmacUtils; the other methods stand alone.
 */
package com.sollabex.zja.smart.util;

import com.sollabex.zja.smart.data.DeviceData;

import java.util.ArrayList;
import java.util.Arrays;

import org.xutils.common.util.MD5;

/**   
* 
* @描述 :  签名工具类
*
 */
public class SignUtils
{
    /**
     * 判断对象是否null
     * @param object
     * @return
     */
    public static boolean isNull(Object object)
    {
        if (null == object)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 判断字符串是否为空
     * @param value
     * @return
     */
    public static boolean isBlank(String value)
    {
        // The literal text "null" also counts as blank, as does whitespace only.
        if (null == value || value.trim().length() == 0 || value.equals("null"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /*
    * token 按 "." 分段，每段截取末尾若干位，与 time 排序拼接后取 MD5，
    * 再以第三段前4位加 pin1 作为密钥进行 HMAC 签名
    * */
    public static String generateSign(String time,String token,String pin1){
        String[] dividingID = new String[4];
        String[] parts = token.split("\\.");
        for(int i = 0;i<parts.length;i++){
            // Part i keeps its last 10+i characters, that is 10, 11 and 12 for the three parts.
            // The token must have three dot-separated parts, each long enough for its slice.
            dividingID[i] = parts[i].substring(parts[i].length()-10-i,parts[i].length());
        }
        dividingID[3] = time;
        // Sorting makes the concatenation depend only on the four values, not on which slot each
        // came from.
        Arrays.sort(dividingID);

        StringBuffer stringBuffer = new StringBuffer();
        for (int i=0;i<dividingID.length;i++) {
            stringBuffer.append(dividingID[i]);
        }
        //获得MD5加密后的哈希密码
        String hashPin = MD5.md5(stringBuffer.toString());
        //获得HMAC密码(sha-1加密)
        String sign = token.split("\\.")[2].substring(0,4)+pin1 ;
        try {
            // The HMAC key is the first 4 characters of the token's third part followed by pin1.
            // If HmacUtils throws, the plain MD5 hex string is returned instead.
            hashPin = HmacUtils.hmacSha1Base64(sign,hashPin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashPin;
    }

    public static boolean isInteger(String value){
    	boolean flag = false;  
          
        try {  
            // A null, blank, non-numeric or out-of-int-range value throws NumberFormatException
            // and gives false.
            Integer.parseInt(value);  
            flag = true;  
        } catch (NumberFormatException e) {  
            flag = false;  
        }  
        return flag;
    }

    public static boolean isSameDeviceSet(ArrayList<DeviceData.DeviceList> listBefore, ArrayList<DeviceData.DeviceList> listNow) {
        boolean set = false;
	    if(listBefore.size() == listNow.size()) {
            ArrayList now = new ArrayList();
            ArrayList before = new ArrayList();
            for(int i=0;i<listBefore.size();i++) {
                before.add(listBefore.get(i).getSn());
            }
            for(int i=0;i<listNow.size();i++) {
                now.add(listNow.get(i).getSn());
            }
            // Lists count as the same when their sizes match and every serial in listNow is among
            // listBefore's; repeat counts are not compared, so serials [A, B] and [A, A] also
            // match.
            boolean containsAll = before.containsAll(now);
            if(containsAll){
                set = true;
            }
        }
        return set;
    }
}
