/*
 * Holds a fixed table of UHF tag chip descriptions, each with a vendor and product name and mask
 * and model ids, built once in the constructor for matching against TID data. getTagClass takes
 * the TID bytes.
 */
package com.jalrator.rfidlib.rfid.based;

import java.util.ArrayList;
import java.util.List;

/**
 * 超高频标签的特征固化类，用来识别标签的信息
 */

public class TagConst {

    /**
     * One chip description; the fields are final and set only through the constructor.
     */
    public static class TID_ITEM {
        final String vendor, product;
        final byte classId;
        final short maskId, modelId;

        TID_ITEM(String vendor, String product, int maskId, int modelId) {
            this.vendor = vendor;
            this.product = product;
            // Every entry gets the same class byte 0xE2; the constructor takes no argument for it.
            this.classId = (byte) 0xE2;
            // The int arguments are narrowed to 16 bits, so a value above 0xFFFF keeps only its
            // low 16 bits.
            this.maskId = (short) maskId;
            this.modelId = (short) modelId;
        }
    }

    private final List<TID_ITEM> list = new ArrayList<>();

    public TagConst() {
        // Every entry is built with mask and model id 0, so entries differ only by vendor and
        // product text.
        list.add(new TID_ITEM("IMPINJ", "Monza-4", 0, 0));
        list.add(new TID_ITEM("IMPINJ", "Monza-5", 0, 0));
        list.add(new TID_ITEM("IMPINJ", "Monza-R6", 0, 0));

        list.add(new TID_ITEM("NXP", "UCODE-7", 0, 0));
        list.add(new TID_ITEM("NXP", "UCODE-8", 0, 0));
        list.add(new TID_ITEM("NXP", "UCODE-I2C", 0, 0));

        list.add(new TID_ITEM("ALIEN", "Higgs-3", 0, 0));
        list.add(new TID_ITEM("ALIEN", "Higgs-4", 0, 0));
        list.add(new TID_ITEM("ALIEN", "Higgs-EC", 0, 0));
    }

    /**
     * 通过TID内的数据识别标签的类型，当前总是返回 null
     */
    public TID_ITEM getTagClass(byte[] tid) {
        return null;
    }

}
