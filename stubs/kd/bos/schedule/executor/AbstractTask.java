package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * 平台替身：调度任务基类。调度器一侧打印每次进度和自定义数据，并保留最后一次供调用方读取。
 */
public abstract class AbstractTask {
    private int feedbackProgress;
    private Map<String, Object> feedbackCustomdata;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        feedbackProgress = progress;
        System.out.println("progress: " + progress + (desc == null ? "" : " " + desc));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        feedbackCustomdata = data;
        System.out.println("customdata: " + data);
    }

    /**
     * 平台外没有调度器下发的停止指令，任务总是继续执行。
     */
    public void checkIsStop() {
    }

    public int getFeedbackProgress() {
        return feedbackProgress;
    }

    public Map<String, Object> getFeedbackCustomdata() {
        return feedbackCustomdata;
    }
}
