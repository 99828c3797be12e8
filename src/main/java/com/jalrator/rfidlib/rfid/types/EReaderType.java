/*
 * Enumerates reader models and maps each to an int through a private array that repeats
 * declaration order; OnSetupUpdate passes that int under readerType.
 */
package com.jalrator.rfidlib.rfid.types;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

public enum EReaderType implements ISettingEven {
	READER_TYPE_M100,
	READER_TYPE_R2000,
	READER_TYPE_J2000,
	READER_TYPE_G2000,
	READER_TYPE_SLR1200,
	;
	private static final EReaderType arrayIndex[] = new EReaderType[]{
			EReaderType.READER_TYPE_M100,
			EReaderType.READER_TYPE_R2000,
			EReaderType.READER_TYPE_J2000,
			EReaderType.READER_TYPE_G2000,
			EReaderType.READER_TYPE_SLR1200,
	};

	public static int toValue(EReaderType type) {
		for (int i = 0; i < arrayIndex.length; i++) {
			if (arrayIndex[i] == type)
				return i;
		}
		// Only a type absent from the array, such as null, gives -1.
		return -1;
	}
	public static EReaderType fromValue(int value) {
		// Wraps by modulo, so 7 gives index 2, J2000; a negative value gives a negative index and
		// throws.
		return arrayIndex[value % arrayIndex.length];
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite rw) {
		rw.readWrite("readerType", toValue(this));
	}
}
