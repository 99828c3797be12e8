/*
 * Represents one element of the HEAD#name=value text format: either a head or a named value of
 * type bool, int, float or string. The typed constructors build items directly, while the
 * int-plus-text constructor parses one piece of text and sets the type from what it finds. Only
 * the value field that matches the type is set; the others keep the Java defaults of false, 0, 0.0
 * or null. toString writes the item back in the same format that the parsing reads.
 */
package com.jalrator.rfidlib.comm;

public class ParaItem {
    /////////////////////////////////////////////////////////
    public static final String HEAD_END_FIX = "#";
    public static final String PARAM_EQUE = "=";
    public static final String PARAM_SPLITER = ",";
    /////////////////////////////////////////////////////////
    public enum EParaType {
        PARAM_TYPE_PARAM_HEAD,
        PARAM_TYPE_PARAM_BOOL,
        PARAM_TYPE_PARAM_INT,
        PARAM_TYPE_PARAM_FLOAT,
        PARAM_TYPE_PARAM_STRING,
    }/////////////////////////////// EParaType
    /////////////////////////////////////////////////////////
    private EParaType type;
    private String name;

    private boolean boolValue;
    private int intValue;
    private float floatValue;
    private String textValue;
    /////////////////////////////////////////////////////////
    public ParaItem(String name)
    {
        type = EParaType.PARAM_TYPE_PARAM_HEAD;
        this.name = name;
    }/////////////////////////
    public ParaItem(String name, String value)
    {
        type = EParaType.PARAM_TYPE_PARAM_STRING;
        this.name = name;
        this.textValue = value;
    }/////////////////////////
    public ParaItem(String name, int value)
    {
        type = EParaType.PARAM_TYPE_PARAM_INT;
        this.name = name;
        this.intValue = value;
    }/////////////////////////
    public ParaItem(String name, boolean value)
    {
        type = EParaType.PARAM_TYPE_PARAM_BOOL;
        this.name = name;
        this.boolValue = value;
    }/////////////////////////
    public ParaItem(String name, float value)
    {
        type = EParaType.PARAM_TYPE_PARAM_FLOAT;
        this.name = name;
        this.floatValue = value;
    }/////////////////////////////
    /**
     * Chosen over ParaItem(String, String) by the leading int; every field comes from parsing the
     * text.
     */
    public ParaItem(int usedFunc, String text)
    {
        this.fromText(text);
    }/////////////////////////////
    public EParaType getType()
    {
        return this.type;
    }
    public String getName()
    {
        return this.name;
    }
    public int getValue(int def)
    {
        return intValue;
    }
    public float getValue(float def)
    {
        return floatValue;
    }
    public boolean getValue(boolean def)
    {
        return boolValue;
    }
    public String getValue(String def)
    {
        return textValue;
    }
    public boolean getBoolValue()
    {
        return boolValue;
    }
    public int getIntValue()
    {
        return intValue;
    }
    public float getFloatValue()
    {
        return floatValue;
    }
    public String getTextValue()
    {
        return textValue;
    }
    ////////////////////////////////////////////////////////
    private boolean fromText(String text)
    {
        String item;
        String sub[];
        // Trimming lets a piece such as " baud=115200" parse the same as one without the leading
        // space.
        item = text.trim();
        // A trailing '#' marks a head, and the name is everything before it, so "Reader#" gives
        // the name Reader.
        if(item.endsWith(HEAD_END_FIX))
        {//head.
            type = EParaType.PARAM_TYPE_PARAM_HEAD;
            name = item.substring(0,item.length()-1);
            return  true;
        }//////////////////////////////////
        else if( item.contains(PARAM_EQUE) )
        {
            // sub[0] is the name and sub[1] the value text.
            sub = item.split(PARAM_EQUE);
            if(item.contains("'")) {
                type = EParaType.PARAM_TYPE_PARAM_STRING;
                name = sub[0];
                textValue = sub[1].substring(1, sub[1].length() - 1);
            }////////////////////////////////////////////////////
            else if( (item.contains("true")) || (item.contains("false")) )
            {
                // Matches when true or false appears anywhere in the piece. Boolean.parseBoolean
                // ignores case and gives false for anything other than "true".
                type = EParaType.PARAM_TYPE_PARAM_BOOL;
                name = sub[0];
                boolValue = Boolean.parseBoolean(sub[1]);
            }/////////////////////////////////////////////
            else
            {
                // An unquoted dot means float, so index=5.0 becomes a float while port=7000 falls
                // through to int.
                if(item.contains(".")) {
                    type = EParaType.PARAM_TYPE_PARAM_FLOAT;
                    name = sub[0];
                    floatValue = Float.parseFloat(sub[1]);
                }////////////////////////////////
                else
                {
                    type = EParaType.PARAM_TYPE_PARAM_INT;
                    name = sub[0];
                    // parseInt throws NumberFormatException for a non-numeric value such as
                    // ch=four, and the exception leaves this method.
                    intValue = Integer.parseInt(sub[1]);
                }/////////////////////////
            }//////////////////////////////////////////
            return true;
        }//////////////////////////////////////////////////////
        // Neither a head nor name=value, so the type stays as it was, which is null for an item
        // built by the parsing constructor.
        return false;
    }//////////////////////////////////////////////////
    @Override
    public String toString(){
        // Strings are re-quoted and floats always print a '.', so fromText reads each item back as
        // the same type. A piece that was neither a head nor name=value has no type and prints as
        // the error form below.
        if (type != null) switch (type){
            case PARAM_TYPE_PARAM_HEAD:
                return  name + HEAD_END_FIX;
            case PARAM_TYPE_PARAM_INT:
                return  name + PARAM_EQUE + intValue;
            case PARAM_TYPE_PARAM_BOOL:
                return  name + PARAM_EQUE + (boolValue?"true":"false");
            case PARAM_TYPE_PARAM_FLOAT:
                return  name + PARAM_EQUE + floatValue;
            case PARAM_TYPE_PARAM_STRING:
                return  name + PARAM_EQUE +"'"+ textValue + "'";
        }/////////////////////
        return "" + name + PARAM_EQUE+"(ERROR)";
    }///////////////////////////////////////////////
}
