/*
 * Decides whether a server reply reports success: it must parse as a JSON object whose code field
 * is an integer equal to SUCCESS.
 */
package com.taldetec.jimi.otasdk.http;

import org.json.JSONException;
import org.json.JSONObject;

/* OTA服务应答码, 应答为 {"code": 0, ...} 时表示成功 */
public class ResultCode {
    public static final int SUCCESS = 0;

    public static boolean isSuccess(String result) {
        if (null == result) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(result);
            // getInt also accepts a numeric string such as "0"; a null, missing or non-numeric
            // code yields false.
            return obj.has("code") && SUCCESS == obj.getInt("code");
        } catch (JSONException e) {
            return false;
        }
    }
}
