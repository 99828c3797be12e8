/*
 * Maps an ERegion to a frequency band in two public int fields. The field initialisers match the
 * global 860 to 960 band.
 */
package com.jalrator.rfidlib.rfid.types;

public class DefRegion {
	public int freqStart = 860;
	public int freqEnd   = 960;
	
	
	public DefRegion(ERegion type) {
		switch(type) {
			// default falls through to the global case, so any region not listed gets 860 to 960.
			default:
			case REGION_GLOBAL:         freqStart = 860; freqEnd = 960; break;
			case REGION_CHINA_800:      freqStart = 840; freqEnd = 845; break;
			case REGION_CHINA_900:      freqStart = 920; freqEnd = 925; break;
			case REGION_USA:            freqStart = 902; freqEnd = 928; break;
			case REGION_EROUP:          freqStart = 868; freqEnd = 870;break;
			case REGION_INDONESIA_800:  freqStart = 866; freqEnd = 869;break;
			case REGION_INDONESIA_900:  freqStart = 923; freqEnd = 925;break;
			case REGION_KOREAN:         freqStart = 908; freqEnd = 914;break;
			case REGION_JAPANESE:       freqStart = 952; freqEnd = 954;break;
			// This band has equal start and end.
			case REGION_MALAYSIA_800:   freqStart = 868; freqEnd = 868;break;
			case REGION_MALAYSIA_900:   freqStart = 919; freqEnd = 923;break;
			case REGION_SINGAPORE_800:  freqStart = 866; freqEnd = 869;break;
			case REGION_SINGAPORE_900:  freqStart = 919; freqEnd = 923;break;
		}
	}
}
