/*
 * Carries a notification's name and sender, plus optional extra objects stored by string key in a
 * map created only on the first put.
 */
package com.bratevik.model;

import java.util.WeakHashMap;

@SuppressWarnings("unused")
public class SBNotification {

    /**
     * A weak map, so an entry can vanish once its key string is no longer strongly referenced
     * elsewhere.
     */
    private WeakHashMap<String, Object> mInfoObjects;
    private Object mSender;
    private String mName;
    
    public SBNotification (String name, Object sender) {
        mName = name;
        mSender = sender;
    }
    
    public Object getSender() {
        return mSender;
    }
    
    public String getName() {
        return mName;
    }
    
    public void putInfoObject(String key, Object object) {
        if (mInfoObjects == null)
            mInfoObjects = new WeakHashMap<String, Object>();
        
        mInfoObjects.put(key, object);
    }

    /**
     * Gives null both before any put and for an absent key.
     */
    public Object getInfoObject(String key) {
        if (mInfoObjects != null)
            return mInfoObjects.get(key);
        else
            return null;
    }
}
