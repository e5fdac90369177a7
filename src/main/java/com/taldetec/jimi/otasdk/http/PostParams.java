/*
 * Collects request parameters in a map and turns them into a JSON string for a POST body. Defaults
 * come from AppManager and DeviceInfo.
 */
package com.taldetec.jimi.otasdk.http;

import com.taldetec.jimi.otasdk.utils.AppManager;
import com.taldetec.jimi.otasdk.utils.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PostParams {

    /**
     * A later put with the same key replaces the earlier value, including the defaults.
     */
    private Map<String,Object> mParams;

    public PostParams() {
        mParams = new HashMap<String,Object>();
    }

    /**
     * The flag's value is ignored, so passing false still adds the defaults.
     */
    public PostParams(boolean setDefault) {
        this();
        setDefault();
    }

    /**
     * 设置基础参数, 即获取apItoken, deviceSn
     */
    public PostParams setDefault() {
        mParams.put("apiToken",      AppManager.getApiToken());
        mParams.put("appKey",        AppManager.getAppKey());
        mParams.put("deviceSn",      DeviceInfo.getSN());
        mParams.put("versionCode",   AppManager.getLocalVersion());

        return this;
    }

    public void put(String k,Object v){
        mParams.put(k, v);
    }

    public String toJson(){
        // Keys appear in HashMap order, not in the order they were put.
        JSONObject obj = new JSONObject(mParams);
        String result = obj.toString();
        return result;
    }
}
