package com.jalrator.rfidlib.rfid.based;

import com.jalrator.rfidlib.bytes.ByteObject;

/** 逻辑单元变量触发事件  */
public interface IVarEvent {
   /**更新值事件
    * @param set 参数集合
    * @param isWriteMode 是否写入到设置
    * @param obj1 设置输入值
    * @param obj2 最后读取值
    */
    void OnValueChangeEvent(BaseSet set, boolean isWriteMode, ByteObject obj1, Object obj2);
}
