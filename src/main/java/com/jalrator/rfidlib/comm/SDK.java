/*
 * Static helpers for the package: current date and time fields read from Calendar, a file copy,
 * hex text forms of byte arrays for logs, a checked cast of an untyped list, and truncation of a
 * byte array to a maximum length. Apart from constants, the helpers keep no state between calls.
 */
package com.jalrator.rfidlib.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SDK {
    ///////////////////////////
    public static final boolean DEBUG = false;
    ///////////////////////////
    public static final String RFID_FILE_PROVIDER = "com.tszn.rfid.filesProvider";
    ///////////////////////////
    public static final String TAG_CHARSET = "UTF-8";
    private static final String VERSION_NAME = "270";
    private static final String COPYRIGHT = "Sample Corp.";
    ///////////////////////////
    public static String getVersion(){
        return VERSION_NAME;
    }
    public static String getCopyright(){
        return COPYRIGHT;
    }
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
    public static int getMonth(){
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January and 12 for December.
        return Calendar.getInstance().get(Calendar.MONTH)+1;
    }
    public static int getDay(){
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
    public static int getHour(){
        // Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23. Each getter reads a fresh Calendar,
        // so separate calls can fall on either side of a boundary.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
    public static int getMinute(){
        return Calendar.getInstance().get(Calendar.MINUTE);
    }
    public static int getSecond(){
        return Calendar.getInstance().get(Calendar.SECOND);
    }
    ///////////////////////////////////////////////
    public static boolean copyFile(String oldPath, String newPath) {
        // Returns true only after the whole file has been copied. A missing source, or any
        // exception while opening, reading or writing, gives false.
        try {
            int byteCount;
            File file = new File(oldPath);
            if (file.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                // FileOutputStream creates the target, or truncates it if it already exists,
                // before any bytes are copied.
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                // read returns -1 at end of file. Each pass writes only the byteCount bytes just
                // read, so a final partial buffer is not padded.
                while ( (byteCount = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteCount);
                }
                inStream.close();
                fs.flush();
                fs.close();
                return  true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  false;
    }/////////////////////////////////////////////////////
    public static String arrayToText(byte[]buffer){
        StringBuilder builder = new StringBuilder();
        builder.append("Array[");
        if(buffer == null){
            builder.append(0);
        }else{
            builder.append(buffer.length);
        }
        builder.append("]={");
        if(buffer != null) {
            for (byte item : buffer) {
                // %02x prints a byte as two unsigned hex digits, with a comma after every byte
                // including the last. So {10, -1} gives Array[2]={0a,ff,}, and null gives
                // Array[0]={null}.
                builder.append(String.format("%02x,", item));
            }//////////
        }else{
            builder.append("null");
        }
        builder.append("}");
        return builder.toString();
    }/////////////////////////////////////////////////////

    public static String dumpArray(byte[]buffer){
        StringBuilder builder = new StringBuilder();
        if(buffer == null){
            builder.append("(null)");
        }else{
            builder.append("{");
            for (byte item:buffer ) {
                // Same digits as arrayToText but without the length prefix: {10, -1} gives
                // {0a,ff,}, and null gives (null).
                builder.append(String.format("%02x,",item&0xff));
            }//////////
            builder.append("}");
        }
        return builder.toString();
    }/////////////////////////////////////////////////////
    public static String dumpSimplyArray(byte[]buffer,String fmt){
        StringBuilder builder = new StringBuilder();
        if(buffer == null){
            builder.append("(x)");
        }else{
            builder.append("");
            for (byte item:buffer ) {
                // fmt becomes part of the format pattern, so it follows every byte including the
                // last, and any '%' in it must be written as %%. With fmt " ", {10, -1} becomes
                // "0a ff ".
                builder.append(String.format("%02x"+fmt,item&0xff));
            }//////////
            builder.append("");
        }
        return builder.toString();
    }//////////////////////////////////////////////////
    ///////////////////////////////////////////////
    public synchronized static <T> List<T> castList(Object obj, Class<T> clazz)
    {
        // Returns a new list with every element cast to clazz. Gives null when obj is not a List
        // or when any element fails the cast; the ClassCastException is printed.
        List<T> result = new ArrayList<T>();
        try {
            if(obj instanceof List<?>)
            {
                for (Object o : (List<?>) obj)
                {
                    result.add(clazz.cast(o));
                }
                return result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }//////////////////////////////////////////
    public static synchronized byte [] checkArrayLen(byte [] array, int size){
        /////////////////////////////////////////////////////
        if(array.length > size){
            byte [] data = new byte[size];
            System.arraycopy(array,0,data,0,size);
            return data;
        }///////////////////////////////
        return array;
    }/////////////////////////////////////////////////////////

}
