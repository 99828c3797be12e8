package com.jalrator.rfidlib.comm;

/**
 * Implemented by whatever keeps settings: it reads or writes each of them through the given
 * SetupReadWrite.
 */
public interface ISettingEven {
    void OnSetupUpdate(SetupReadWrite setupReadWrite);
}
