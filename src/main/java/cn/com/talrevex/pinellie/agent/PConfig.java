/*
 * Holds the upload queue size, which stays at 10000 because nothing here changes it.
 */
package cn.com.talrevex.pinellie.agent;

/**
 * 配置
 */
public final class PConfig {

    private static final int DEFAULT_QUEUE_SIZE = 10000;

    //上传队列大小
    private int queueSize = DEFAULT_QUEUE_SIZE;

    public int getQueueSize() {
        return queueSize;
    }
}
