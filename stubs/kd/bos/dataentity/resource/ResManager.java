package kd.bos.dataentity.resource;

/**
 * 平台替身：多语言资源。平台外没有资源包，直接返回原文并填入参数。
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return String.format(text, args);
    }
}
