package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：另一应用（bdtaxr）的服务结果工具，组装调用方读取的结果：success、code、message、data。
 */
public class ServiceResultUtils {
    public static Map<String, Object> returnResultHandler(boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
