/*
 * Gives the wall-clock time in milliseconds through one static call, with no instances.
 */
package cn.com.talrevex.pinellie.agent.support;

/**
 * 毫秒时间
 */
public final class MilliSecondTimer {

    private MilliSecondTimer() {
    }

    /**
     * @return 当前时间（毫秒）
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
