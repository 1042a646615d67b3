/*
 * Emptiness test for maps that treats null the same as a map with no entries.
 */
package kd.taxc.tdm.common.util;

import java.util.Map;

/**
 * 判空工具
 */
public class EmptyCheckUtils {
    /**
     * map为null或没有元素时为空
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
