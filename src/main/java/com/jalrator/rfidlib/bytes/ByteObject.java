/*
 * Encodes single typed values (booleans, integers, floating-point numbers, UTF-8 strings, raw byte
 * arrays and nested lists) into a compact tagged binary form, and decodes them back. Each instance
 * holds one value plus a tag that says which field is live. Constructors or setValue choose the
 * tag, getSize computes the exact encoded length, and toBytes allocates a buffer of that length
 * and fills it in little-endian order, recursing into list elements. fromBytes reads a tag, checks
 * that enough bytes remain, fills the matching field and returns the offset just past what it
 * consumed, so nested list elements can be decoded one after another. The name is kept in memory
 * only and is never encoded.
 */
package com.jalrator.rfidlib.bytes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// 0:unknow (type)
// 1:bool (type) 1:data
// 2:byte (type) 1:data
// 3:char (type) 2:data
// 4:short (type) 2:data
// 5:int (type) 4:data
// 6:long (type) 8:data
// 7:float (type) 4:data
// 8:double (type) 8:data
// 9:string (type) 4:len n:data
// 10:bytes (type) 4:len n:data
// 11:list  (type) 4:len n:data
// 12:object (type)


public class ByteObject {
	private static final boolean DEBUG = false;
	
	/**
	 * Type tags written as the first byte of every encoded value.
	 */
	private static final byte VAR_TYPE_UNKNOW = 0;
	private static final byte VAR_TYPE_BOOL = 1;
	private static final byte VAR_TYPE_BYTE = 2;
	private static final byte VAR_TYPE_CHAR = 3;
	private static final byte VAR_TYPE_SHORT = 4;
	private static final byte VAR_TYPE_INT = 5;
	private static final byte VAR_TYPE_LONG = 6;
	private static final byte VAR_TYPE_FLOAT = 7;
	private static final byte VAR_TYPE_DOUBLE = 8;
	private static final byte VAR_TYPE_STRING = 9;
	private static final byte VAR_TYPE_ARRAY = 10;
	private static final byte VAR_TYPE_LIST = 11;
	private static final byte VAR_TYPE_OBJECT = 12;
	private static final byte VAR_TYPE_MAX = 13;
	
	/**
	 * Only the field that matches type holds meaningful data. The other fields keep whatever they
	 * held before, because neither setValue nor fromBytes clears them.
	 */
	private boolean boolValue;
	private byte byteValue;
	private char charValue;
	private short shortValue;
	private int intValue;
	private long longValue;
	private float floatValue;
	private double doubleValue;
	private String stringValue;
	private byte[] arrayValue;
	private List<ByteObject> listValue;
	private IByteReadWrite objectValue;
	
	/**
	 * A label kept only in memory: toBytes never writes it and fromBytes never reads it, so it is
	 * lost across a round trip.
	 */
	private String name = "";
	private byte type = VAR_TYPE_UNKNOW;
	
	public ByteObject(boolean data){
		type = VAR_TYPE_BOOL;
		boolValue = data;
	}
	
	public ByteObject(byte data){
		type = VAR_TYPE_BYTE;
		byteValue = data;
	}
	
	public ByteObject(char data){
		type = VAR_TYPE_CHAR;
		charValue = data;
	}
	
	public ByteObject(short data){
		type = VAR_TYPE_SHORT;
		shortValue = data;
	}
	
	public ByteObject(int data){
		type = VAR_TYPE_INT;
		intValue = data;
	}
	
	public ByteObject(long data){
		type = VAR_TYPE_LONG;
		longValue = data;
	}
	
	public ByteObject(float data){
		type = VAR_TYPE_FLOAT;
		floatValue = data;
	}
	
	public ByteObject(double data){
		type = VAR_TYPE_DOUBLE;
		doubleValue = data;
	}
	
	public ByteObject(String data){
		type = VAR_TYPE_STRING;
		stringValue = data;
	}
	
	public ByteObject(byte[] data){
		type = VAR_TYPE_ARRAY;
		arrayValue = data;
	}
	
	public ByteObject(List<ByteObject> data){
		type = VAR_TYPE_LIST;
		listValue = data;
	}
	
	public ByteObject(IByteReadWrite data){
		type = VAR_TYPE_OBJECT;
		objectValue = data;
	}
	
	/**
	 * Decodes one value starting at off. If the buffer is null or too short, the instance keeps
	 * the unknown tag and default fields. The end offset is discarded here, so call fromBytes
	 * directly when the caller needs to know where the next value starts.
	 */
	public ByteObject(byte[] buffer,int off){
		fromBytes(buffer, off);
	}
	
	/**
	 * Copies every field by assignment, so the string, byte array, list and object references are
	 * shared with old rather than duplicated. Mutating the array or list through one copy is
	 * visible through the other.
	 */
	public ByteObject(ByteObject old){
		this.name = old.name;
		this.type = old.type;
		this.boolValue = old.boolValue;
		this.byteValue = old.byteValue;
		this.charValue = old.charValue;
		this.shortValue = old.shortValue;
		this.intValue = old.intValue;
		this.longValue = old.longValue;
		this.floatValue = old.floatValue;
		this.doubleValue = old.doubleValue;
		this.stringValue = old.stringValue;
		this.arrayValue = old.arrayValue;
		this.listValue = old.listValue;
		this.objectValue = old.objectValue;
	}
	
	/**
	 * Only boxed primitives and String are recognised. A byte[], a List, an IByteReadWrite or null
	 * all leave the tag as unknown with no value stored.
	 */
	public <T> ByteObject(String name,T data){
		this.name = name;
		if(data instanceof Boolean){
			type = VAR_TYPE_BOOL;
			boolValue = (Boolean)data;
		}
		else if(data instanceof Byte){
			type = VAR_TYPE_BYTE;
			byteValue = (Byte)data;
		}
		else if(data instanceof Character){
			type = VAR_TYPE_CHAR;
			charValue = (Character)data;
		}
		else if(data instanceof Short){
			type = VAR_TYPE_SHORT;
			shortValue = (Short)data;
		}
		else if(data instanceof Integer){
			type = VAR_TYPE_INT;
			intValue = (Integer)data;
		}
		else if(data instanceof Long){
			type = VAR_TYPE_LONG;
			longValue = (Long)data;
		}
		else if(data instanceof Float){
			type = VAR_TYPE_FLOAT;
			floatValue = (Float)data;
		}
		else if(data instanceof Double){
			type = VAR_TYPE_DOUBLE;
			doubleValue = (Double)data;
		}
		else if(data instanceof String){
			type = VAR_TYPE_STRING;
			stringValue = (String)data;
		}else{
			type = VAR_TYPE_UNKNOW;
		}
	}
	
	public String getName(){
		return name;
	}
	public void setName(String n){
		name = n;
	}
	
	
	/**
	 * The argument is ignored: each overload only lets the caller ask by static type, e.g.
	 * checkType(0L) is true only for a long-tagged value.
	 */
	public boolean checkType(boolean data){
		return type == ByteObject.VAR_TYPE_BOOL;
	}
	public boolean checkType(byte data){
		return type == ByteObject.VAR_TYPE_BYTE;
	}
	public boolean checkType(char data){
		return type == ByteObject.VAR_TYPE_CHAR;
	}
	public boolean checkType(short data){
		return type == ByteObject.VAR_TYPE_SHORT;
	}
	public boolean checkType(int data){
		return type == ByteObject.VAR_TYPE_INT;
	}
	public boolean checkType(long data){
		return type == ByteObject.VAR_TYPE_LONG;
	}
	public boolean checkType(float data){
		return type == ByteObject.VAR_TYPE_FLOAT;
	}
	public boolean checkType(double data){
		return type == ByteObject.VAR_TYPE_DOUBLE;
	}
	public boolean checkType(String data){
		return type == ByteObject.VAR_TYPE_STRING;
	}
	public boolean checkType(byte[] data){
		return type == ByteObject.VAR_TYPE_ARRAY;
	}
	public boolean checkType(IByteReadWrite data){
		return type == ByteObject.VAR_TYPE_OBJECT;
	}
	public boolean checkType(List<ByteObject> data){
		return type == ByteObject.VAR_TYPE_LIST;
	}
	public int getType(){
		return type;
	}
	/**
	 * Returns the exact number of bytes toBytes will produce, including the one tag byte. For
	 * example, the string "ab" gives 5 + 2 = 7: tag, a 4-byte length, then 2 UTF-8 bytes.
	 */
	public int getSize(){
		int ret = 0;
		switch(type){
		case VAR_TYPE_BOOL: ret=2;break;
		case VAR_TYPE_BYTE: ret=2;break;
		case VAR_TYPE_CHAR: ret=3;break;
		case VAR_TYPE_SHORT: ret=3;break;
		case VAR_TYPE_INT: ret=5;break;
		case VAR_TYPE_LONG: ret=9;break;
		case VAR_TYPE_FLOAT: ret=5;break;
		case VAR_TYPE_DOUBLE: ret=9;break;
		case VAR_TYPE_STRING: 
			if(stringValue!=null)
				ret=5+stringValue.getBytes(StandardCharsets.UTF_8).length;
			else
				ret=5;
			break;
		case VAR_TYPE_ARRAY: 
			if(arrayValue!=null)
				ret=5+arrayValue.length;
			else
				ret=5;
			break;
		case VAR_TYPE_LIST: 
			if(listValue!=null){
				// A list costs 1 tag byte plus 4 count bytes plus the full size of each element.
				// Two int elements give 1 + 5 + 5 + 4 = 15.
				ret=1;
				for(ByteObject data:listValue){
					ret += data.getSize();
				}
				ret+=4;
			}
			else{
				ret=5;
			}
			break;
		default:
			// Unknown and object values are written as the tag alone.
			ret=1;
			break;
		}
		return ret;
	}
	public static int checkSize(boolean data){
		return 2;
	}
	
	public static int checkSize(byte data){
		return 2;
	}
	
	public static int checkSize(char data){
		return 3;
	}
	public static int checkSize(short data){
		return 3;
	}
	public static int checkSize(int data){
		return 5;
	}
	public static int checkSize(long data){
		return 9;
	}
	public static int checkSize(float data){
		return 5;
	}
	public static int checkSize(double data){
		return 9;
	}
	/**
	 * These static overloads give the same sizes getSize would give for a value of that type,
	 * without building a ByteObject.
	 */
	public static int checkSize(String data){
		if(data!=null)
			return 5 + data.getBytes(StandardCharsets.UTF_8).length;
		else
			return 5;
	}
	public static int checkSize(byte[] data){
		return 5 + data.length;
	}
	/**
	 * Element sizes come from each element's own getSize, so nested lists are measured
	 * recursively.
	 */
	public static int checkSize(List<ByteObject> data){
		if(data!=null){
			int ret=1;			
			for(ByteObject d:data){
				ret += d.getSize();
			}
			ret+=4;
			return ret;
		}
		else{
			return 5;
		}
	}
	
	/**
	 * True for the kinds whose encoding carries a length or count after the tag, plus the object
	 * kind.
	 */
	boolean isNeedSize(){
		boolean ret = false;
		switch(type){
		case VAR_TYPE_STRING:
		case VAR_TYPE_ARRAY:
		case VAR_TYPE_LIST:
		case VAR_TYPE_OBJECT:
			ret = true;
			break;
		}
		return ret;
	}
	/**
	 * toBytes depends on this buffer being exactly getSize() long. Any change to the encoding in
	 * toBytes must be matched in getSize, or writes run past the end or leave unused trailing
	 * bytes.
	 */
	private byte[]  makeBuffer(){
		byte[] buffer = new byte[getSize()];
		return buffer;
	}
	/**
	 * Writes the low byte first (little-endian): 0x1234 is stored as 34 12. Returns the offset
	 * just after the written bytes so calls can be chained.
	 */
	private static int shortToBytes(byte[] buffer,int off,short data){
		buffer[off] = (byte) (data & 0xFF);
		buffer[off + 1] = (byte) ((data >> 8) & 0xFF);
		return off+2;
	}
	private static int intToBytes(byte[] buffer,int off,int data){
		buffer[off] = (byte) (data & 0xFF);
		buffer[off + 1] = (byte) ((data >> 8) & 0xFF);
		buffer[off + 2] = (byte) ((data >> 16) & 0xFF);
		buffer[off + 3] = (byte) ((data >> 24) & 0xFF);
		return off+4;
	}
	
	private static int longToBytes(byte[] buffer,int off,long data){
		buffer[off + 0] = (byte) ((data >> 0) & 0xFF);
		buffer[off + 1] = (byte) ((data >> 8) & 0xFF);
		buffer[off + 2] = (byte) ((data >> 16) & 0xFF);
		buffer[off + 3] = (byte) ((data >> 24) & 0xFF);
		buffer[off + 4] = (byte) ((data >> 32) & 0xFF);
		buffer[off + 5] = (byte) ((data >> 40) & 0xFF);
		buffer[off + 6] = (byte) ((data >> 48) & 0xFF);
		buffer[off + 7] = (byte) ((data >> 56) & 0xFF);
		return off+8;
	}
	
	/**
	 * Comparing off against buffer.length - count, rather than off + count against length, keeps a
	 * very large count read from the data from overflowing int.
	 */
	private static boolean hasBytes(byte[] buffer,int off,int count){
		return off >= 0 && count >= 0 && off <= buffer.length - count;
	}
	
	/**
	 * Number of bytes that must follow the tag before decoding can start. For string, array and
	 * list this is the 4-byte length or count, not the payload itself. Unknown or unlisted tags
	 * need 0, so they pass the check.
	 */
	private static int headerSize(byte t){
		switch(t){
		case VAR_TYPE_BOOL:
		case VAR_TYPE_BYTE: return 1;
		case VAR_TYPE_CHAR:
		case VAR_TYPE_SHORT: return 2;
		case VAR_TYPE_INT:
		case VAR_TYPE_FLOAT:
		case VAR_TYPE_STRING:
		case VAR_TYPE_ARRAY:
		case VAR_TYPE_LIST: return 4;
		case VAR_TYPE_LONG:
		case VAR_TYPE_DOUBLE: return 8;
		default: return 0;
		}
	}
	
	private static short bytesToShort(byte[] buffer,int off){
		short ret = 0;
		// Masking with 0xff stops a negative byte from sign-extending; without it, 0x80 would set
		// every high bit of the result.
		ret |= (short) (buffer[off] & 0x0ff);
		ret |= (short) ((buffer[off+1]<<8) & 0xff00); // 表示向左移8位
		return ret;
	}
	/**
	 * Reverses intToBytes: the bytes 78 56 34 12 decode to 0x12345678.
	 */
	static int bytesToInt(byte[] buffer,int off){
		int ret = 0;
		ret |= (int) (buffer[off] & 0x0ff);
		ret |= (int) ((buffer[off + 1] << 8) & 0xff00); // 表示向左移8位
		ret |= (int) ((buffer[off + 2] << 16) & 0xff0000); // 表示向左移16位
		ret |= (int) ((buffer[off + 3] << 24) & 0xff000000); // 表示向左移24位
		return ret;
	}
	
	/**
	 * Each byte is widened to long before shifting. Shifting an int by 32 or more would wrap the
	 * shift distance and place the high bytes in the wrong position.
	 */
	private static long bytesToLong(byte[] buffer,int off){
		long ret = 0;
		ret |= (long) (buffer[off] & 0xffL);
		ret |= ((long) buffer[off + 1] << 8) & 0xff00L; // 表示向左移8位
		ret |= ((long) buffer[off + 2] << 16) & 0xff0000L; // 表示向左移16位
		ret |= ((long) buffer[off + 3] << 24) & 0xff000000L; // 表示向左移24位
		ret |= ((long) buffer[off + 4] << 32) & 0xff00000000L; // 表示向左移32位
		ret |= ((long) buffer[off + 5] << 40) & 0xff0000000000L; // 表示向左移40位
		ret |= ((long) buffer[off + 6] << 48) & 0xff000000000000L; // 表示向左移48位
		ret |= ((long) buffer[off + 7] << 56) & 0xff00000000000000L; // 表示向左移56位
		return ret;
	}
	
	/**
	 * Concatenates up to three arrays in order and skips any that are null. If all three are null,
	 * the result is an empty array.
	 */
	public static byte[] bytesToMix(byte[] data1,byte[] data2,byte[] data3){
		int allSize = 0;
		if(data1!=null)
			allSize += data1.length;
		if(data2!=null)
			allSize += data2.length;
		if(data3!=null)
			allSize += data3.length;
		
		byte[] buffer = new byte[allSize];
		int off = 0;
		if(data1!=null){
			for(byte b:data1){
				buffer[off++] = b;
			}
		}
		if(data2!=null){
			for(byte b:data2){
				buffer[off++] = b;
			}
		}
		if(data3!=null){
			for(byte b:data3){
				buffer[off++] = b;
			}
		}
		return buffer;
	}
	
	/**
	 * Writes the tag first, then the payload for that tag. Unknown and object values produce only
	 * the tag byte.
	 */
	public byte[] toBytes(){
		int off = 0;
		byte[] buffer = makeBuffer();
		buffer[off++] = type;
		switch(type){
		case VAR_TYPE_UNKNOW:break;
		case VAR_TYPE_BOOL: buffer[off++] = (byte) ((boolValue) ? 1 : 0);break;
		case VAR_TYPE_BYTE: buffer[off++] = byteValue;break;
		case VAR_TYPE_CHAR: off = shortToBytes(buffer, off,(short)charValue);break;
		case VAR_TYPE_SHORT: off = shortToBytes(buffer, off,shortValue);break;
		case VAR_TYPE_INT: off = intToBytes(buffer, off,intValue);break;
		case VAR_TYPE_LONG: off = longToBytes(buffer, off,longValue);break;
		case VAR_TYPE_FLOAT: off = intToBytes(buffer, off,Float.floatToIntBits(floatValue));break;
		case VAR_TYPE_DOUBLE: off = longToBytes(buffer, off,Double.doubleToLongBits(doubleValue));break;
		case VAR_TYPE_STRING: 
			// For a null string the 4 length bytes reserved by getSize stay zero, so decoding
			// yields an empty string rather than null.
			if(stringValue!=null){
				byte[] databuf = stringValue.getBytes(StandardCharsets.UTF_8);
				off = intToBytes(buffer, off,(int)databuf.length);
				for(byte b : databuf){
					buffer[off++] = b;
				}
			}
			break;
		case VAR_TYPE_ARRAY: 
			if(arrayValue!=null){
				off = intToBytes(buffer, off,(int)arrayValue.length);
				for(byte b : arrayValue){
					buffer[off++] = b;
				}
			}break;
		case VAR_TYPE_LIST: 
			if(listValue!=null){
				// The value written after the tag is the number of elements, not their byte
				// length. Each element then follows as its own complete tagged encoding.
				off = intToBytes(buffer, off,(int)listValue.size());
				for(ByteObject data:listValue){
					byte[] arr = data.toBytes();
					for(byte b : arr){
						buffer[off++] = b;
					}
				}
			}break;
		}
		return buffer;
	}
	
	/**
	 * Returns the offset just past the consumed value, or the offset reached when a length check
	 * failed. Failures are reported only on standard error, and fields set before the failure keep
	 * their new values.
	 */
	public int fromBytes(byte[] buffer,int off){
		int offset = off;
		if(buffer==null){
			System.err.println("数据错误!");
			return offset;
		}else if(buffer.length<2){
			System.err.println("数据长度错误!");
			return offset;
		}else if(!hasBytes(buffer, offset, 1)){
			System.err.println("数据长度错误!");
			return offset;
		}
		// The tag is stored before the header check, so a failed check leaves this instance with
		// the new tag but its old field values.
		type = buffer[offset++];
		if(!hasBytes(buffer, offset, headerSize(type))){
			System.err.println("数据长度错误!");
			return offset;
		}
		switch(type){
		case VAR_TYPE_UNKNOW: break;
		case VAR_TYPE_BOOL: boolValue = (buffer[offset++]!=0) ? true : false;break;
		case VAR_TYPE_BYTE: byteValue = buffer[offset++];break;
		case VAR_TYPE_CHAR: charValue = (char)bytesToShort(buffer, offset);offset+=2;break;
		case VAR_TYPE_SHORT: shortValue = bytesToShort(buffer, offset);offset+=2;break;
		case VAR_TYPE_INT: intValue = bytesToInt(buffer, offset);offset+=4;break;
		case VAR_TYPE_LONG: longValue = bytesToLong(buffer, offset);offset+=8;break;
		case VAR_TYPE_FLOAT: floatValue = Float.intBitsToFloat(bytesToInt(buffer, offset));offset+=4;break;
		case VAR_TYPE_DOUBLE: doubleValue = Double.longBitsToDouble(bytesToLong(buffer, offset));offset+=8;break;
		case VAR_TYPE_STRING: {
			// The 4-byte length is read and skipped before checking that this many payload bytes
			// remain. The byte count is then decoded as UTF-8.
			int size = bytesToInt(buffer,offset);
			offset+=4;
			if(!hasBytes(buffer, offset, size)){
				System.err.println("数据长度错误!");
				return offset;
			}
			byte[] data = new byte[size];
			int cnt=0;
			while(cnt<size&&offset<buffer.length){
				data[cnt++]=buffer[offset++];
			}
			stringValue = new String(data,StandardCharsets.UTF_8);
			break;
		}case VAR_TYPE_ARRAY: {
				int size = bytesToInt(buffer,offset);
				offset+=4;
				if(!hasBytes(buffer, offset, size)){
					System.err.println("数据长度错误!");
					return offset;
				}
				byte[] data = new byte[size];
				int cnt=0;
				while(cnt<size&&offset<buffer.length){
					data[cnt++]=buffer[offset++];
				}
				arrayValue = data;
				break;
			}case VAR_TYPE_LIST: {
					int size = bytesToInt(buffer,offset);
					offset+=4;
					if(!hasBytes(buffer, offset, size)){
						System.err.println("数据长度错误!");
						return offset;
					}
					// Replaces any previous list. size here is the element count written by
					// toBytes.
					listValue = new ArrayList<ByteObject>();
					for(int i=0;i<size;i++){
						// The int constructor only provides a placeholder: fromBytes overwrites
						// its tag and value. Each returned offset feeds the next element, so the
						// elements are read back to back.
						ByteObject data = new ByteObject(0);
						offset=data.fromBytes(buffer,offset);
						listValue.add(data);
					}
				    break;
				}
		}
		return offset;
	}
	public boolean getBool(){
		return boolValue;
	}
	public byte getByte(){
		return byteValue;
	}
	public char getChar(){
		return charValue;
	}
	public short getShort(){
		return shortValue;
	}
	public int getInt(){
		return intValue;
	}
	public long getLong(){
		return longValue;
	}
	public float getFloat(){
		return floatValue;
	}
	public double getDouble(){
		return doubleValue;
	}
	public String getString(){
		return stringValue;
	}
	public byte[] getByteArray(){
		return arrayValue;
	}
	public List<ByteObject> getList(){
		return listValue;
	}
	/**
	 * Produces a tagged readable form, such as int:5, string:"ab", bytes[2]:{0a,ff,} or
	 * list[2]:{int:1,int:2,}. Each list element and array byte is followed by a comma. Unknown and
	 * object values give an empty string.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		switch(type){
		case VAR_TYPE_UNKNOW: break;
		case VAR_TYPE_BOOL: builder.append("bool:");builder.append(boolValue);break;
		case VAR_TYPE_BYTE: builder.append("byte:");builder.append(byteValue);break;
		case VAR_TYPE_CHAR: builder.append("char:");builder.append(charValue);break;
		case VAR_TYPE_SHORT: builder.append("short:");builder.append(shortValue);break;
		case VAR_TYPE_INT: builder.append("int:");builder.append(intValue);break;
		case VAR_TYPE_LONG: builder.append("long:");builder.append(longValue);break;
		case VAR_TYPE_FLOAT: builder.append("float:");builder.append(floatValue);break;
		case VAR_TYPE_DOUBLE: builder.append("double:");builder.append(doubleValue);break;
		case VAR_TYPE_STRING: builder.append("string:");builder.append("\"");builder.append(stringValue);builder.append("\"");break;
		case VAR_TYPE_ARRAY: builder.append("bytes[");builder.append(arrayValue.length);builder.append("]:");
			builder.append("{");
			for(byte b:arrayValue){
				builder.append(String.format("%02x,", b));
			}
			builder.append("}");break;
		case VAR_TYPE_LIST: 
			builder.append("list[");
			int size = listValue.size();
			builder.append(size);
			builder.append("]:");
			builder.append("{");
			for(ByteObject data:listValue){
				builder.append(data.toString());
				builder.append(",");
			}
			builder.append("}");break;
		}
		return builder.toString();
	}
	/**
	 * Returns the live field boxed as its wrapper type, or the array, list or object reference
	 * itself. For the unknown tag it returns null.
	 */
	public Object getValue(){
		Object ret = null;
		switch(type){
		case VAR_TYPE_UNKNOW: break;
		case VAR_TYPE_BOOL: ret = boolValue;break;
		case VAR_TYPE_BYTE: ret=byteValue;break;
		case VAR_TYPE_CHAR: ret=charValue;break;
		case VAR_TYPE_SHORT: ret=shortValue;break;
		case VAR_TYPE_INT: ret=intValue;break;
		case VAR_TYPE_LONG: ret=longValue;break;
		case VAR_TYPE_FLOAT: ret=floatValue;break;
		case VAR_TYPE_DOUBLE: ret=doubleValue;break;
		case VAR_TYPE_STRING: ret = stringValue;break;
		case VAR_TYPE_ARRAY: ret = arrayValue;break;
		case VAR_TYPE_LIST: ret = listValue;break;
		case VAR_TYPE_OBJECT: ret = objectValue;break;
		}
		return ret;
	}
	/**
	 * Switches the tag to match the runtime type of data. Any other type, including null, leaves
	 * both the tag and the stored fields unchanged, and the name is never touched.
	 */
	public <T> void setValue(T data){
		if(data instanceof Boolean){
			type = VAR_TYPE_BOOL;
			boolValue = (Boolean)data;
		}
		else if(data instanceof Byte){
			type = VAR_TYPE_BYTE;
			byteValue = (Byte)data;
		}
		else if(data instanceof Short){
			type = VAR_TYPE_SHORT;
			shortValue = (Short)data;
		}
		else if(data instanceof Character){
			type = VAR_TYPE_CHAR;
			charValue = (Character)data;
		}
		else if(data instanceof Integer){
			type = VAR_TYPE_INT;
			intValue = (Integer)data;
		}
		else if(data instanceof Long){
			type = VAR_TYPE_LONG;
			longValue = (Long)data;
		}
		else if(data instanceof Float){
			type = VAR_TYPE_FLOAT;
			floatValue = (Float)data;
		}
		else if(data instanceof Double){
			type = VAR_TYPE_DOUBLE;
			doubleValue = (Double)data;
		}
		else if(data instanceof String){
			type = VAR_TYPE_STRING;
			stringValue = (String)data;
		}
	}
	
}
