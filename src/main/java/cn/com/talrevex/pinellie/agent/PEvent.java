/*
 * Mutable holder for one metric sample, with a plain getter and setter per field; the JSON the
 * tests receive carries these same seven names as keys.
 */
package cn.com.talrevex.pinellie.agent;

/**
 * 上传的监控数据，按 getter 序列化为 JSON
 */
public class PEvent {
    //主机 ip
    private String endpoint;
    //指标名
    private String metric;
    //指标值
    private double value;
    //上报周期（秒）
    private int step;
    //标签，即应用名
    private String tags;
    //完成时间（毫秒）
    private long timestamp;
    //COUNTER 或 GAUGE
    private String type;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    /**
     * A double, so a count arrives as 1.0 and a sum keeps fractions such as 12.5.
     */
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Seconds per report; the tests see 60 when the builder sets no step and 30 after step(30).
     */
    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
