/*
 * Saves the state of on-screen widgets to the app's private SharedPreferences file, named after
 * the package, and later restores it. viewsReadWrite handles a given list of view ids under a root
 * view, with keys built from vid and the id. An instance instead collects ids through add and
 * handles them in an activity through update, using a separate key prefix, so values saved by one
 * path are not read by the other. In both, true means save the views and false means load them
 * back. A load that finds no stored value leaves the widget as it is.
 */
package com.jalrator.rfidlib.comm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingUtils {
    private static final boolean DEBUG = false;
    /**
     * View ids registered by add, in order. update walks them each time it runs, and a repeated id
     * is handled twice.
     */
    private final List<Integer> listText = new ArrayList<Integer>();

    public static void viewsReadWrite(Context context, View rootView, int vid, int[] items, boolean isWriteOrRead) {
        // Keys combine vid and the view id, so vid 3 with id 42 gives Vid3_item_42. Different vid
        // values keep separate saved sets for the same views.
        String keyPrefix = "Vid" + vid + "_item_";
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (isWriteOrRead) {
            /////////////////////////////////////////////////////////////////////////////////////
            SharedPreferences.Editor editor = pref.edit();
            for (int element : items) {
                // Ids not found under rootView give null and are skipped.
                View item = rootView.findViewById(element);
                String key = keyPrefix + element;
                if (item != null) {
                    // Any Checkable view, RadioButton and Switch included, takes this branch and
                    // is stored as a boolean checked state.
                    if ( item instanceof Checkable)
                    {
                        Checkable v = (Checkable) item;
                        editor.putBoolean(key, v.isChecked());
                    }
                    else if(item instanceof RadioButton)
                    {
                        RadioButton v = (RadioButton) item;
                        editor.putBoolean(key, v.isChecked());
                    }
                    else if(item instanceof  Switch)
                    {
                        Switch v = (Switch) item;
                        editor.putBoolean(key, v.isChecked());
                    }
                    else if(item instanceof  SeekBar)
                    {
                        SeekBar v = (SeekBar) item;
                        // Progress is saved as an int and read back with getInt on load.
                        editor.putInt(key, v.getProgress());
                    }
                    else if(item instanceof  EditText)
                    {
                        EditText v = (EditText) item;
                        // EditText is a TextView, and both branches store the displayed text as a
                        // string.
                        editor.putString(key, v.getText().toString());
                    }
                    else if(item instanceof  TextView)
                    {
                        TextView v = (TextView) item;
                        editor.putString(key, v.getText().toString());
                    }
                    else
                    {
                        // Views of any other kind are not saved; the view, key and id are printed
                        // to standard error.
                        System.err.println("未知类型:" + item + "," + key + "," + element);
                    }///////////////////////////////
                }///////////////////////////
            }/////////////////////////////
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so a later load in the same process sees the new values.
            editor.apply();
        } else
        {
            ////////////////////////////////////////////////////////////////////////////////////////
            for (int element : items)
            {
                View item = rootView.findViewById(element);
                String key = keyPrefix + element;
                if (item != null)
                {
                    if (item instanceof Checkable)
                    {
                        Checkable v = (Checkable) item;
                        try {
                            // Restores only when the key exists, so a missing value leaves the
                            // current checked state.
                            if(pref.contains(key)){
                                // getBoolean throws ClassCastException if the key holds another
                                // type. The catch ignores it unless SDK.DEBUG is set, leaving the
                                // view unchanged.
                                v.setChecked(pref.getBoolean(key, v.isChecked()));
                            }////////////////////////////////////////
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }////////////////////////
                    }///////////////////////////
                    else if (item instanceof RadioButton)
                    {
                        RadioButton v = (RadioButton) item;
                        try {
                            v.setChecked(pref.getBoolean(key, v.isChecked()));
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }////////////////////////
                    }///////////////////////////
                    else if (item instanceof Switch)
                    {
                        Switch v = (Switch) item;
                        try {
                            v.setChecked(pref.getBoolean(key, v.isChecked()));
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }////////////////////////
                    }/////////////////////////////
                    else if (item instanceof EditText)
                    {
                        EditText v = (EditText) item;
                        try {
                            // The current text is the default, so a missing key keeps what the
                            // field already shows.
                            v.setText(pref.getString(key, v.getText().toString()));
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }///////////////////////////////
                    }
                    else if (item instanceof TextView)
                    {
                        TextView v = (TextView) item;
                        try {
                            v.setText(pref.getString(key, v.getText().toString()));
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }
                        /////////////////////////////
                    }
                    else if (item instanceof SeekBar)
                    {
                        SeekBar v = (SeekBar) item;
                        int value =  v.getProgress();
                        try {
                            // The current progress is the default for a missing key.
                            v.setProgress(pref.getInt(key,value));
                        }catch (Exception e){
                            if (SDK.DEBUG) e.printStackTrace();
                        }////////////////////////
                    }//////////////////////////////
                }
            }////////////////////////////
        }////////////////////////////////////////
    }////////////////////////////

    /**
     * Registers a view id for update. The same list serves both saving and loading, so ids must be
     * added before either call.
     */
    public void add(int id) {
        listText.add(id);
    }//////////////////////////////////
    public void update(Activity activity, boolean isWriteOrRead) {
        // Same preferences file as viewsReadWrite, but keys use the prefix SettingUtils_item, so
        // id 42 maps to SettingUtils_item42.
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (isWriteOrRead) {
            /////////////////////////////////////////////////////////////////////////////////////
            SharedPreferences.Editor editor = pref.edit();
            for (int i = 0; i < listText.size(); i++) {
                int id = listText.get(i);
                View item = activity.findViewById(id);
                // A Switch is also a TextView, so it passes both checks: its text is put first,
                // then its checked state is put under the same key.
                if (item instanceof TextView) {
                    TextView v = (TextView) item;
                    editor.putString("SettingUtils_item" + id, v.getText().toString());
                }//////////////////////////////////////////////
                if (item instanceof Switch) {
                    Switch v = (Switch) item;
                    editor.putBoolean("SettingUtils_item" + id, v.isChecked());
                }
            }/////////////////////////////
            editor.apply();
        } else {
            ////////////////////////////////////////////////////////////////////////////////////////
            for (int i = 0; i < listText.size(); i++) {
                int id = listText.get(i);
                View item = activity.findViewById(id);
                // A Switch is excluded here because its key may hold a boolean, and getString on a
                // boolean key throws ClassCastException. It is restored as a boolean in the branch
                // below.
                if (item instanceof TextView && !(item instanceof Switch)) {
                    TextView v = (TextView) item;
                    try {
                        v.setText(pref.getString("SettingUtils_item" + id, v.getText().toString()));
                    }catch (Exception e){
                        // The error is printed and the view keeps its current text.
                        e.printStackTrace();
                    }/////////////////////////////
                }
                else if (item instanceof Switch) {
                    Switch v = (Switch) item;
                    try {
                        // The current checked state is the default when the key is missing.
                        v.setChecked(pref.getBoolean("SettingUtils_item" + id, v.isChecked()));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }////////////////////////////
        }////////////////////////////////////////
    }////////////////////////////
}
