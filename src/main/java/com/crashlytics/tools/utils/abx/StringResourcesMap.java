/*
 * Keeps string pool entries by key in insertion order, so a value can be looked up by its key or
 * by its position, with the position derived from a resource id.
 */
package com.crashlytics.tools.utils.abx;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public class StringResourcesMap {
    
    /**
     * Insertion order matters because lookup by resource id counts entries by position; putting an
     * existing key again keeps its first position.
     */
    private LinkedHashMap<String, AbxStringPoolEntry> _map;

    public StringResourcesMap(){
        _map = new LinkedHashMap<String, AbxStringPoolEntry>();
    }

    /**
     * Walks entries in insertion order and returns the value at the zero-based position derived
     * from resId, e.g. index 2 gives the third key put; null if fewer entries exist.
     */
    public String findStringValueByResId(int resId){
        final int entryIndex = AbxUtils.entryIndexFromResId(resId);
        int index = 0;
        Iterator<Entry<String, AbxStringPoolEntry>> i = _map.entrySet().iterator();
        while(i.hasNext()){
            Entry<String, AbxStringPoolEntry> e = i.next();
            if(index == entryIndex){
                return e.getValue().getValue();
            }
            index++;
        }
        
        return null;
    }
    
    public String getStringValue(String key){
        AbxStringPoolEntry value = _map.get(key);
        // Null covers both an absent key and a key mapped to null.
        return value == null ? null : value.getValue();
    }

	@Override
	public String toString() {
	    String toReturn = "StringResourcesMap {";
        
        Iterator<Entry<String, AbxStringPoolEntry>> i = _map.entrySet().iterator();
        while(i.hasNext()){
            Entry<String, AbxStringPoolEntry> e = i.next();
            toReturn += e.toString();
            if(i.hasNext()){
                toReturn += ", ";
            }
        }
        
        toReturn += "}";
        
		return toReturn;
	}
	
	public void put(String key, AbxStringPoolEntry value){
		_map.put(key, value);
	}
}
