/*
 * Copies JSON data into objects and maps. jsonToObject fills a bean through its public String
 * setters, jsonArrayToList applies that to each element of an array, and parseJsonToMap flattens
 * one object's top-level entries into a string map.
 */
package com.quanora.iloanlib.platform.utils;

import com.quanora.framework.basiclibrary.log.PALog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{
    public static Object jsonToObject(JSONObject json, Object obj)
    {
        @SuppressWarnings("rawtypes")
        Iterator it = json.keys();
        while (it.hasNext())
        {
            try
            {
                String key = (String) it.next();
                // A key maps to a setter by capitalizing its first letter, so "userName" looks for
                // setUserName(String). A key with no such public method, an empty key, or a failed
                // call is skipped silently, and the remaining keys still apply.
                String methodStr = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
                Method method = obj.getClass().getMethod(methodStr, String.class);
                String value = json.getString(key);
                method.invoke(obj, value);
            }
            catch (Exception e)
            {

            }
        }
        // The object passed in is returned, filled in place.
        return obj;
    }

    /**
     * Each element fills a new instance of obj's class (made with its no-argument constructor).
     */
    public static List<?> jsonArrayToList(JSONArray arr, Object obj)
    {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < arr.length(); i++)
        {
            try
            {
                JSONObject json = arr.getJSONObject(i);
                list.add(jsonToObject(json, obj.getClass().newInstance()));
            }
            catch (Exception e)
            {
                PALog.e("~~JSONArrayToList", "~~" + obj.getClass().getName());
                // A non-object element, or a class that cannot be made, discards what was collected
                // so far, but later elements are still added.
                list.clear();
            }
        }
        return list;
    }

    /**
     * 描述：JSON数据转hashMap
     * 
     * @param jsonStr
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> parseJsonToMap(String jsonStr)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            // If the text does not parse, the map comes back empty; if reading a value fails
            // midway, the map holds only the entries put before the failure.
            JSONObject jObj = new JSONObject(jsonStr);
            Iterator<String> it = jObj.keys();
            while(it!=null && it.hasNext()){
                String key = it.next();
                String value = jObj.getString(key);
                map.put(key, value);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return map;
    }

}
