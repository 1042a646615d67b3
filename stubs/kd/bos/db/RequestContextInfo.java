package kd.bos.db;

/**
 * 平台替身：请求上下文信息。平台外没有请求上下文，get() 返回 null。
 */
public class RequestContextInfo {
    private String tenantId;

    public static RequestContextInfo get() {
        return null;
    }

    public String getTenantId() {
        return tenantId;
    }
}
