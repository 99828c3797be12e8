/*
 * Enumerates inventory modes: real-time, per-session suppression, fast switching and buffered.
 */
package com.jalrator.rfidlib.rfid.types;

public enum EInventoryType {
INVENTORY_TYPE_REAL,        // 实时秒级，与缓存一轮结束后立即刷新
INVENTORY_TYPE_SESSION,     // 一个session内不返回
INVENTORY_TYPE_FAST_SWITCH, // 普通的快速盘点
INVENTORY_TYPE_BUFFER,      // 缓存盘点
}
