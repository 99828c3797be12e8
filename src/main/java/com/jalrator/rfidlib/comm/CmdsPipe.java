/*
 * Thread-safe first-in first-out queue of byte-array commands. Producers add with pipeIn and
 * consumers take the oldest entry with pipeOut. Every method locks the same instance, so two
 * threads never change the list at once.
 */
package com.jalrator.rfidlib.comm;

import java.util.ArrayList;
import java.util.List;

public class CmdsPipe {
    ////////////////////////////////////////////////////
    private final List<byte[]> list = new ArrayList<byte[]>();
    ////////////////////////////////////////////////////
    public synchronized void pipeIn(byte [] cmd)
    {
        if(cmd == null) return;
        if(cmd.length == 0) return;
        // Stores a copy, so later changes to the caller's array do not alter the queued command.
        // Null and empty commands are dropped.
        list.add(cmd.clone());

    }/////////////////////////////////////////////////////
    public synchronized byte [] pipeOut(){
        byte [] cmd;
        if(list.size() > 0) {
            // Returns a copy of the head and removes it from the queue; null means the queue was
            // empty.
            cmd = list.get(0).clone();
            list.remove(0);
            return cmd;
        }/////////////////////////////
        return null;
    }///////////////////////////////////////////////////////
    public synchronized byte [] pipeGet(int index){
        // Unlike pipeOut, this hands back the stored array itself and leaves it in the queue.
        if(index < list.size())
            return list.get(index);
        return null;
    }/////////////////////////////////////////////////////////////
    public synchronized boolean pipeRemove(int index){
        if(index < list.size()){
            list.remove(index);
            return true;
        }/////////////////////////////
        return false;
    }///////////////////////////////////////////////////////////////
    public synchronized int getSize(){
        return list.size();
    }///////////////////////////////////////////////////////////////////
    public synchronized boolean isEmpty(){
        return list.isEmpty();
    }////////////////////////////////////////////////////////
    public synchronized void clear()
    {
        list.clear();
    }///////////////////////////////////////////////
}
