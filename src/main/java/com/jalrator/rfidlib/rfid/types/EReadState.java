package com.jalrator.rfidlib.rfid.types;

/**
 * Ordinals follow declaration order; inserting a state renumbers the later ones.
 */
public enum EReadState {
	READ_STATE_INVENTORY, // 盘点数据
	READ_STATE_READ_BUFFER, // 读取盘点缓冲区数据
	READ_STATE_READ_END, // 读取盘点缓冲区结束
	READ_STATE_READ_ONE, // 读取单个数据
	READ_STATE_FAST_READ, // 快速模式
}
