/*
 * Keeps an ordered list of ParaItem entries and converts it to and from text of the form
 * HEAD#name=value,name=value. fromText splits the text at the head marker and the item separator,
 * then lets each ParaItem parse its own piece. toText asks each item for its text form and joins
 * the results, so a parsed string prints back in the same shape. Lookups by name or head scan the
 * list in order, and the instance is not synchronized.
 */
package com.jalrator.rfidlib.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class  ParaBuilder
{
    /////////////////////////////////////////////////////////////
    private static final boolean DEBUG = false;
    /////////////////////////////////////////////////////////////
    private static final boolean DEBUG_THIS = false || DEBUG;
    /////////////////////////////////////////////////////////////
    private final List<ParaItem> list= new ArrayList<>();
    ////////////////////////////////////////////////////
    public ParaBuilder()
    {
        list.clear();
    }/////////////////////////////////
    public ParaBuilder(String text)
    {
        list.clear();
        // If the text does not parse, fromText leaves the list empty, so the builder starts with
        // no items.
        this.fromText(text);
    }
    /////////////////////////////////////////
    public void reset()
    {
        list.clear();
    }//////////////////////////
    /**
     * Unlike reset, which drops everything, this keeps head items so new parameters can be added
     * under the same head.
     */
    public void clear()
    {
        // keep only the head items
        Iterator<ParaItem> iterator = list.iterator();
        while(iterator.hasNext())
        {
            if(iterator.next().getType() != ParaItem.EParaType.PARAM_TYPE_PARAM_HEAD)
            {
                iterator.remove();
            }////////////////////////////////////////
        }//////////////////////////////////////////////
    }////////////////////////////////////////
    public void add(ParaItem item){
        list.add(item);
    }///////////////////////////////
    public void add(List<ParaItem> items){
        list.addAll(items);
    }///////////////////////////////
    public void add(ParaItem [] items){
        Collections.addAll(list, items);
    }///////////////////////////////
    /**
     * Replaces the whole contents: the head string becomes a head item, followed by the given
     * items in order.
     */
    public void make(String head,List<ParaItem> items){
        list.clear();
        list.add(new ParaItem(head));
        list.addAll(items);
    }//////////////////////////////////////////
    /**
     * Returns the name of the first head item in list order, or null when the list has none.
     */
    public String getHead(){
        for(int i=0;i<list.size();i++){
            if(list.get(i).getType()== ParaItem.EParaType.PARAM_TYPE_PARAM_HEAD){
                return list.get(i).getName();
            }////////////////////////////////
        }/////////////////////////////
        return null;
    }//////////////////////////////////////////
    /**
     * Case-insensitive and first match wins, so get("Vid") finds an item named "vid". Items
     * without a name never match.
     */
    public ParaItem get(String name){
        for(int i=0;i<list.size();i++){
            if(name.equalsIgnoreCase(list.get(i).getName()))
            {
                return list.get(i);
            }/////////////////////////
        }///////////////////////////////////
        return null;
    }///////////////////////////////////////////
    public boolean fromText(String text){
        // format: HEAD#name=value,name=value,...
        if(text.contains(ParaItem.HEAD_END_FIX)){
            // '#' has no special meaning in a regular expression, so split cuts at each literal
            // '#'. If there are two markers, the part after the second is ignored.
            String [] heads = text.split(ParaItem.HEAD_END_FIX);

            // split drops trailing empty strings, so "Reader#" yields one element, and the method
            // returns false with the list unchanged.
            if(heads.length > 1){

                list.clear();
                list.add(new ParaItem(heads[0]));
                // Each piece goes to ParaItem(int, String), which decides its own type. For
                // example, "USB#vid=192,sn='AB'" gives a head USB, an int vid of 192 and a string
                // sn of AB.
                if(heads[1].contains(ParaItem.PARAM_SPLITER)){
                    String [] items = heads[1].split(ParaItem.PARAM_SPLITER);
                    for(String item:items){
                        list.add(new ParaItem(0,item));
                    }/////////////////////////////////////
                }else{
                    list.add(new ParaItem(0,heads[1]));//////////////////////////////////
                }///////////////////////////

                return true;
            }
        }
        // Returns false when there is no '#' or nothing after it; the previous items are kept in
        // that case.
        return false;
    }/////////////////////////////////////////////////////////
    public String toText(){
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<list.size();i++){
            builder.append(list.get(i).toString());
            // A separator follows each non-head item except the last, and a head prints its own
            // '#'. So a head Device with int baud 115200 and float index 5.0 gives
            // Device#baud=115200,index=5.0.
            if((list.get(i).getType() != ParaItem.EParaType.PARAM_TYPE_PARAM_HEAD) && (i < (list.size()-1)))
                builder.append(ParaItem.PARAM_SPLITER);
        }/////////////////////////////////
        return builder.toString();
    }/////////////////////////////////////////////////////////
    public static void dumpStringArray(String name, String [] array){
        int i=0;
        for(String item:array){
            // Prints each element as name[i]=value to standard error, one per line.
            System.err.printf("%s[%d]=%s\n",name, i++,item);
        }
    }
/////////////////////////////////////////////////////////
    @Override
    public String toString(){
        return this.toText();
    }//////////////////////////////////////////////////////////////
    /**
     * Demo. Each fromText call replaces the previous contents, so the final lookups search only
     * the USB string. get returns null for a missing name, so each looked-up name must be present.
     */
    public static void main(String [] args){

        ParaBuilder paras=new ParaBuilder();
        paras.add(new ParaItem("Device"));
        paras.add(new ParaItem("dev","50:51:52:53:54:55:56"));
        paras.add(new ParaItem("baud",115200));
        paras.add(new ParaItem("index",5.0f));
        System.err.println(paras.toString());

        String test = "Reader#type='R2000',ch=4";
        paras.fromText(test);
        System.err.println(paras.toString());

        test = "UART#path='/dev/ttyS4',baud=115200";
        paras.fromText(test);
        System.err.println(paras.toString());

        test = "BLE#dev='50:51:52:53:54:55'";
        paras.fromText(test);
        System.err.println(paras.toString());

        test = "UDP#ip='192.168.1.1',port=7000";
        paras.fromText(test);
        System.err.println(paras.toString());

        test = "TCP#Ip='192.168.2.2',Port=4000";
        paras.fromText(test);
        System.err.println(paras.toString());

        test = "USB#vid=192,pid=7755,sn='ABCD-EFG-HIJ-KLMN'";
        paras.fromText(test);
        System.err.println(paras.toString());

        // The case-insensitive lookup finds vid. Its value was parsed as an int because it has no
        // quote, no true or false and no dot.
        System.err.println(paras.get("Vid").getIntValue());
        System.err.println(paras.get("Pid").getIntValue());
        System.err.println(paras.get("sn").getTextValue());
    }//////////////////////////////////////////////////////////////////////
}
