/*
 * Saves or loads a tree of settings in the app's private SharedPreferences through one set of
 * readWrite calls, so a single routine serves both directions. A caller passes each field's
 * current value. In write mode that value is stored and returned; in read mode the stored value
 * comes back, or the passed value when the key is absent. Keys are built from a root name, a stack
 * of section names pushed and popped around nested ISettingEven objects, and the field name. With
 * a null context every call returns its input untouched.
 */
package com.jalrator.rfidlib.comm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写设置类的帮助工具
 */
public class SetupReadWrite {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_SETUP = false;

    public String getName() {
        return rootName;
    }

    /**
     * Takes effect on keys built after the call, so changing the root partway through moves later
     * fields to a different key prefix.
     */
    public void setName(String name) {
        this.rootName = name;
    }

    private String rootName;
    private final Context context;

    private SharedPreferences pref;

    /**
     * Fixed at construction, so an instance only ever stores or only ever loads; saving and
     * loading need two instances.
     */
    private final boolean write;

    /**
     * Section names nested under the root; each entry becomes one "_"-terminated segment of every
     * key built while it is on the stack.
     */
    private final List<String> stackName = new ArrayList<>();

    /**
     * Uses "root" as the key prefix, giving keys such as "root_name".
     */
    public SetupReadWrite(Context context,boolean write) {
        this.context = context;
        this.write = write;
        rootName = "root";
    }

    public SetupReadWrite(Context context,boolean write,String rootName) {
        this.context = context;
        this.write = write;
        this.rootName = rootName;
    }

    public void push(String a) {
        stackName.add(a);
    }

    /**
     * Popping an empty stack does nothing, so an extra pop cannot throw.
     */
    public void pop() {
        if (stackName.size() > 0)
            stackName.remove(stackName.size() - 1);
    }

    /**
     * Joins the root and each stacked section with "_" and ends with "_". With root "root" and
     * "uhf" pushed this gives "root_uhf_", so field "power" is stored under "root_uhf_power".
     */
    public String getRootName() {
        StringBuilder sb = new StringBuilder();
        sb.append(rootName).append("_");
        for (int i = 0; i < stackName.size(); i++) {
            sb.append(stackName.get(i)).append("_");
        }
        return sb.toString();
    }

    public boolean isWrite() {
        return this.write;
    }

    /**
     * Opens the preferences file named after the app package once and caches it, so every key goes
     * into that one file.
     */
    private SharedPreferences makePreference() {
        if (pref == null) {
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return pref;
    }

    //读写布尔值
    public boolean readWrite(String name, boolean flag) {
        // Without a context there is no storage, so the caller's value is returned as passed in
        // either mode.
        if (context == null) return flag;
        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(keyName, flag);
            // apply() writes to disk in the background; each call commits its own single-key edit.
            editor.apply();
        } else {
            // The passed flag doubles as the default when the key has never been saved.
            flag = preferences.getBoolean(keyName, flag);
        }
        return flag;
    }

    //读写Byte值
    public byte readWrite(String name, byte value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            // SharedPreferences has no byte, char or short putter, so these widen to int for
            // storage.
            editor.putInt(keyName, value);
            editor.apply();
        } else {
            int d = preferences.getInt(keyName, value);
            // Masking to the low 8 bits before the cast restores the byte: a stored -1 reads back
            // as (byte)-1.
            value = (byte) (d & 0xff);
        }
        return value;
    }

    //读写char值
    public char readWrite(String name, char value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(keyName, value);
            editor.apply();
        } else {
            int d = preferences.getInt(keyName, value);
            // The low 16 bits hold the whole char, so a stored 'A' (65) reads back as 'A'.
            value = (char) (d & 0xffff);
        }
        return value;
    }

    //读写short值
    public short readWrite(String name, short value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(keyName, value);
            editor.apply();
        } else {
            int d = preferences.getInt(keyName, value);
            // A stored -2 masks to 0xfffe and casts back to short -2, so negative values
            // round-trip.
            value = (short) (d & 0xffff);
        }
        return value;
    }

    //读写int值
    public int readWrite(String name, int value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(keyName, value);
            editor.apply();
        } else {
            value = preferences.getInt(keyName, value);
        }
        return value;
    }

    //读写long值
    public long readWrite(String name, long value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(keyName, value);
            editor.apply();
        } else {
            value = preferences.getLong(keyName, value);
        }
        return value;
    }

    //读写float值
    public float readWrite(String name, float value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(keyName, value);
            editor.apply();
        } else {
            value = preferences.getFloat(keyName, value);
        }
        return value;
    }

    //读写double值
    public double readWrite(String name, double value) {
        if (context == null) return value;

        // Kept as its raw 64-bit pattern because SharedPreferences has no double type;
        // longBitsToDouble restores the exact value.
        long dst = Double.doubleToLongBits(value);

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(keyName, dst);
            editor.apply();
        } else {
            // The encoded current value is the default, so a missing key decodes back to the
            // passed double.
            dst = preferences.getLong(keyName, dst);
            value = Double.longBitsToDouble(dst);
        }
        return value;
    }

    //读写String值
    public String readWrite(String name, String value) {
        if (context == null) return value;

        SharedPreferences preferences = makePreference();
        String keyName = getRootName() + name;
        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(keyName, value);
            editor.apply();
        } else {
            value = preferences.getString(keyName, value);
        }
        return value;
    }

    //读写Byte数组
    public byte[] readWrite(String name, byte[] value) {
        if (context == null) return value;
        SharedPreferences preferences = makePreference();


        String str;
        StringBuilder srcString = new StringBuilder();
        // Encodes the array as lowercase two-digit hex, each pair followed by a comma:
        // {0x01,(byte)0xAB} becomes "01,ab,". Write mode stores this string, and read mode falls
        // back to it.
        for (byte a : value) srcString.append(String.format("%02x,", a));
        str = srcString.toString();

        if (write) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getRootName() + name, str);
            editor.apply();
        } else {
            String serString = preferences.getString(getRootName() + name, str);
            // An empty array encodes as "", which has no comma, so a missing key leaves value as
            // passed. split drops the trailing empty item, so "01,ab," yields two parts.
            if (serString.contains(",")) {
                String[] arr = serString.split(",");
                List<Byte> lst = new ArrayList<>();
                for (String s : arr) {
                    // 存储为无符号十六进制，需按int解析后截断为byte
                    byte d = (byte) Integer.parseInt(s, 16);
                    lst.add(d);
                }
                byte[] result = new byte[lst.size()];
                for (int i = 0; i < lst.size(); i++) {
                    result[i] = lst.get(i);
                }
                // The decoded array replaces the passed one, so its length follows what was
                // stored, not the caller's array.
                value = result;
            }
        }
        return value;
    }

    //读取写入设置界面
    public void readWrite(String name, ISettingEven content, int defaultValue) {
        // Pushing before the callback puts every key the content reads or writes under this
        // section; popping afterwards restores the prefix for the caller's next field.
        push(name);
        content.OnSetupUpdate(this);
        pop();
    }

    //读取写入设置界面
    public <T extends ISettingEven> T readWrite(String name, T content) {
        // Same nesting as above, but returns content so a caller can assign it in one expression,
        // with its fields already loaded in read mode.
        push(name);
        content.OnSetupUpdate(this);
        pop();
        return content;
    }

}
