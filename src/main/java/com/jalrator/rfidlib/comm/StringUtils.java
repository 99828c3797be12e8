/*
 * Converts between strings, byte arrays and display text. It covers fixed-length zero-padded UTF-8
 * fields, hex dumps in two layouts, dotted addresses of 4 or 6 bytes, and unsigned decimal views
 * of ports and channel numbers. Every method is static and no state is shared. Pairs such as
 * makeFixData and makeStringNoZero, or Array2String and String2Array, reverse each other for
 * inputs that fit. main prints sample conversions to standard error.
 */
package com.jalrator.rfidlib.comm;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具类
 * 【包括IP地址和字符串数组的变换】
 */
public class StringUtils {

    //创建固定长度的字符串(处理到最后为结束符)【一般使用UTF-8编码】
    public static byte[] makeFixData(String str, int len) {
        // Bytes past the encoded string stay zero, and a longer string is cut to its first len
        // bytes: "AB" with len 4 gives {0x41,0x42,0,0}.
        byte[] outData = new byte[len];
        byte[] inData = str.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < len; i++)
            if (i < inData.length) outData[i] = inData[i];
            else outData[i] = '\0';
        return outData;
    }

    public static String makeStringNoZero(byte[] arr){
        int validLen = 0;
        // Counting stops at the first zero byte, so {0x41, 0x00, 0x42} gives "A". Decoding uses
        // UTF-8, as makeFixData encodes.
        for(int i=0;i<arr.length;i++)
        if(arr[i]!=0)validLen++;else break;
        // A leading zero byte or an empty array gives "".
        if(validLen>0){
            byte[] result = new byte[validLen];
            System.arraycopy(arr,0,result,0,validLen);
           return new String(result, StandardCharsets.UTF_8);
        }else{
            return "";
        }
    }

    /*
        判断字节数组是否为有效的字符串
     */
    private static boolean isValidString(byte[] arr){
        // Zero and 0xFF count as filler; the array passes when every filler byte sits in one
        // trailing run. {0x41,0,0} has 2 filler and 2 trailing, so true; {0x41,0,0x42} has 1 and
        // 0, so false. An empty array gives true.
        if(arr==null)return false;
        int invalidLen = 0;
        for (byte b : arr) {
            int d = b & 0xff;
            if (!isUtf8Byte(d)) invalidLen++;
        }

        int trailingLen = 0;
        for(int i=arr.length-1;i>=0;i--){
            int d = arr[i] & 0xff;
            if (!isUtf8Byte(d)) trailingLen++;else break;
        }

        return invalidLen == trailingLen;
    }

    /**
     * Only 0x00 and 0xFF are rejected; every other byte value passes.
     */
    private static boolean isUtf8Byte(int c){
        if(c==0x0) return false;
        else return c != 0xff;
    }

    /**
     * 去除字符串的结束-尾部
     * @param str 要去除的字符串
     * @return 去除了结束-非打印字符
     */
    public synchronized static String trimZero(String str){
        // Cuts at the first NUL char and keeps what precedes it: "ab\0cd" gives "ab", and a string
        // with no NUL comes back whole.
        if(str==null)return null;
        if(str.length()>0){
            char[] charArr = str.toCharArray();
            int validLen=0;
            for(char c : charArr){
                if(c!='\0')validLen++;
                else break;
            }
            char[] result = new char[validLen];
            System.arraycopy(charArr,0,result,0,validLen);
            return new String(result);
        }else{
            return "";
        }
    }

    /*
     * 将IP地址(字节数组)转为字符串描述
     */
    public static String IpToString(byte[] arr) {
        // Only 4- or 6-byte arrays are formatted; other lengths give "". Each byte shows unsigned,
        // so (byte)0xC0 prints as 192.
        if (arr == null) return "";
        if (arr.length != 4 && arr.length != 6) return "";
        StringBuilder strDst = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            strDst.append(String.format("%d", (arr[i] & 0xff)));
            if (i < arr.length - 1) strDst.append(".");
        }
        return strDst.toString();
    }

    /*
     * 将字节数组转为十六进制字符串
     */
    public static String BytesToString(byte[] arr) {
        if (arr == null) return "";
        if (arr.length == 0) return "";
        StringBuilder strDst = new StringBuilder();
        // The for-each widens each byte to a signed int, so & 0xff is needed: (byte)0xAB becomes
        // -85, is masked back to 171 and prints "AB". Output is uppercase with no separators.
        for (int i : arr) {
            strDst.append(String.format("%02X", (i & 0xff)));
        }
        return strDst.toString();
    }

    /**
     * 端口显示的字符串
     *
     * @param port : 端口数字
     * @return : 字符串描述
     */
    public static String PortToString(int port) {
        // Keeps the low 16 bits, so -1 prints "65535" and 65536 prints "0".
        return String.format("%d", (port & 0xffff));
    }

    /**
     * 通道显示的字符串
     *
     * @param channelNum : 通道数字
     * @return : 字符串描述
     */
    public static String ByteToString(int channelNum) {
        // Low 8 bits only: 256 prints "0" and -1 prints "255".
        return String.format("%d", (channelNum & 0xff));
    }

    /**
     * 通道序列显示的字符串
     *
     * @param channelSequ : 通道数字
     * @return : 字符串描述
     */
    public static String ShortToString(int channelSequ) {
        return String.format("%d", (channelSequ & 0xffff));
    }

    /**
     * 通道数字显示的字符串
     *
     * @param channelNum : 通道数字
     * @return : 字符串描述
     */
    public static String IntToString(int channelNum) {
        // Full signed value with no masking.
        return String.format("%d", channelNum);
    }

    /**
     * 将IP地址(字符串描述)转为字节数组
     */
    public static byte[] IpFromString(String ip) {
        System.err.println("ip=" + ip);
        // Returns null for input without dots or with a part count other than 4 or 6.
        if (!ip.contains(".")) return null;
        String[] array = ip.split("\\.");
        if (array.length != 4 && array.length != 6) return null;
        byte[] arrOut = new byte[array.length];
        for (int i = 0; i < arrOut.length; i++) {
            // Each part is read as decimal and keeps only its low 8 bits, so "256" becomes 0; a
            // non-numeric part makes parseInt throw NumberFormatException.
            int d = Integer.parseInt(array[i]) & 0xff;
            arrOut[i] = (byte) d;
        }
        return arrOut;
    }

    /**
     * 将字符串转为byte数组
     */
    public static byte[] String2Array(String str) {
        // 《把字符串中间的空格滤除》
        str = str.replace(" ", "");
        // 《把字符串转为byte数组》
        int len = str.length();
        // Spaces are already removed, so an odd length means a half byte; the string is printed
        // and null returned.
        if ((len % 2) != 0) {
            System.err.println("长度错误:" + str);
            return null;
        }
        len = len / 2;
        byte[] arrOrg = new byte[len];
        for (int i = 0; i < len; i++) {
            String sub = str.substring(i * 2, i * 2 + 2);
            // Each pair is read as hex in either case: "AA" and "aa" both give (byte)0xAA, which
            // is -86.
            arrOrg[i] = (byte) Integer.parseInt(sub, 16);
        }
        return arrOrg;
    }

    /**
     * 将字节数组转为字符串模式
     */
    public static String Array2String(byte[] arr) {
        // Lowercase hex pairs joined by single spaces with none at the end: {0x77,(byte)0x88}
        // gives "77 88", which String2Array parses back.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            str.append(String.format("%02x", arr[i]));
            if (i < arr.length - 1) str.append(" ");
        }
        return str.toString();
    }

    public static void main(String[] args) {
        byte[] arrIp = IpFromString("192.168.0.1");
        System.err.println("IP(192.168.0.1) = " + SDK.arrayToText(arrIp));


        arrIp = IpFromString("255.255.255.255");
        System.err.println("IP(255.255.255.255) = " + SDK.arrayToText(arrIp));


        arrIp = IpFromString("255.255.255.255.0.1");
        System.err.println("IP(255.255.255.255.0.1) = " + SDK.arrayToText(arrIp));


        // String2Array drops the trailing space and accepts the mixed case, giving eight bytes.
        String srcString = "77 88 99 AA BB dd cc ee ";
        byte[] arrOut = String2Array(srcString);
        System.err.println("arrOut(255.255.255.255.0.1) = " + SDK.arrayToText(arrOut));
    }
}
