package kd.bos.context;

/**
 * 平台替身：请求上下文，由调度器传给任务。
 */
public class RequestContext {
}
