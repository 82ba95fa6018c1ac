/*
 * Collects one metric reading through a fluent builder and, on complete, turns it into a PEvent
 * queued on the shared handler. Loading the class initializes PContext. A caller sets appName and
 * step, records either a count or a sum, then calls complete. The last record call decides the
 * mode, and the fields stay on the instance between calls.
 */
package cn.com.talrevex.pinellie.agent;

import cn.com.talrevex.pinellie.agent.support.MilliSecondTimer;
import cn.com.talrevex.pinellie.agent.support.NetUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PTransactions {

    private static final Logger LOG = LoggerFactory.getLogger(PTransactions.class);

    /**
     * Per-instance counter used only to throttle error logging in complete.
     */
    private AtomicLong errorCount = new AtomicLong();

    private static final int DEFAULT_STEP = 60;

    private String appName;

    /**
     * Reporting interval copied into each event; it stays 60 unless step is called.
     */
    private int step = DEFAULT_STEP;
    //计数key
    private String metricForCount;
    //计个数的key
    private String metriForSumKey;
    //总额度值
    private double metriForSumValue;
    //是否是计个数
    private boolean isCount = false;


    static {
        // Runs on class load, so PContext is initialized before any instance can call complete.
        PContext.getInstance().init();
    }

    /**
     * 创建事务类实例
     */
    public static PTransactions newTransactions() {
        return new PTransactions();
    }

    public PTransactions appName(String appName){
        this.appName = appName;
        return this;
    }

    public PTransactions step(int step){
        this.step = step;
        return this;
    }

    /**
     * build 方法
     */
    public PTransactions build() {
        return this;
    }

    /**
     * 记录次数
     */
    public void logMetricForCount(String data) {
        this.metricForCount = data;
        this.isCount = true;
    }


    /**
     * 记录重复个数
     */
    public void logMetriForSum(String key, double value) {
        this.metriForSumKey = key;
        this.metriForSumValue = value;
        // Clears counter mode; whichever of the two record methods ran last decides what complete
        // sends.
        this.isCount = false;
    }


    /**
     * 完成回调方法
     */
    public void complete() {
        try {
            // Until the context is ready, the reading is discarded quietly instead of being
            // queued.
            if(!PContext.getInstance().isInit()){
                return ;
            }
            //构造pEvent
            PEvent pEvent = new PEvent();
            pEvent.setEndpoint(NetUtils.getIp());
            String metric = isCount ? this.metricForCount : this.metriForSumKey;
            pEvent.setMetric(metric);
            // Counter mode reports 1.0 on each complete call, so three calls yield three events of
            // value 1.0; sum mode reports the stored value, for example 12.5.
            double value =  isCount ? 1.0 : this.metriForSumValue;
            pEvent.setValue(value);
            pEvent.setStep(this.step);
            // appName becomes the tags, which PHandler passes along with the HTTP request.
            pEvent.setTags(this.appName);
            pEvent.setTimestamp(MilliSecondTimer.currentTimeMillis());
            pEvent.setType(isCount?"COUNTER":"GAUGE");
            //向pHandler添加数据
            PContext.getInstance().getpHandler().addQueue(pEvent);
        }catch (Throwable e){
            // Failures never reach the caller; the error is logged when the counter value read is
            // a multiple of 5000, and the counter is then set back to 0.
            if(errorCount.getAndIncrement()%5000==0){
                errorCount.set(0);
                LOG.error("send pinellie error ",e);
            }
        }
    }



}
