/*
 * Buffers metric events in a bounded queue and pushes each one as JSON to a local HTTP endpoint.
 * init must run before addQueue, because init creates the queue (sized from the PContext config),
 * a consumer thread that drains it, and a timer that logs delivery counts. Producers call
 * addQueue, which drops the oldest events when the queue is full. The consumer posts
 * asynchronously, and the HTTP callbacks update shared atomic counters that the timer reads and
 * resets. destory interrupts both pools to stop the work.
 */
package cn.com.talrevex.pinellie.agent;

import cn.com.talrevex.pinellie.agent.http.HttpClientService;
import cn.com.talrevex.pinellie.agent.support.PLifeCycle;

import com.alibaba.fastjson.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理上传消息队列
 */
public final class PHandler  implements PLifeCycle{
    private  static final Logger LOG = LoggerFactory.getLogger(PHandler.class);

    /**
     * Caps the evictions in addQueue: because the check is count<=10, up to 11 old events are
     * polled out before a new event is given up.
     */
    private static final int MAX_TRY_SIZE = 10;

    /**
     * Written only at the end of init, and volatile so that threads calling isInit see the value
     * once it is set.
     */
    private volatile boolean isInit;

    private BlockingQueue<PEvent> blockingQueue;
    private ExecutorService executorService;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Incremented from HTTP callback threads and drained by the statistics timer, so all three are
     * atomic.
     */
    private AtomicLong successCount = new AtomicLong(0);
    private AtomicLong failCount = new AtomicLong(0);
    private AtomicLong cancelCount = new AtomicLong(0);

    public static final String URL="http://127.0.0.1:1988/v1/push";


    /**
     * 初始化
     */
    public void init() {
        // The capacity comes from configuration and is fixed; once it is reached, addQueue evicts
        // old events instead of blocking.
        blockingQueue = new ArrayBlockingQueue<>(PContext.getInstance().getpConfig().getQueueSize());
        //统计线程
        scheduledExecutorService= Executors.newScheduledThreadPool(1,
                new ThreadFactoryBuilder().setNameFormat("pinellie data log -"+Thread.currentThread().getId()+"-%d").build());

        // First run comes 5 seconds after init, then every 5 seconds.
        scheduledExecutorService.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // getAndSet(0) reads and clears in one step, so each log line covers only
                        // the window since the previous run and no increment is lost between the
                        // read and the reset.
                        long success = successCount.getAndSet(0);
                        long fail = failCount.getAndSet(0);
                        long cancel = cancelCount.getAndSet(0);
                        // Quiet windows produce no log line.
                        if(success>0 || fail>0 || cancel>0){
                            LOG.info("successCount:"+success+" failCount:"+fail+" cancelCount:"+cancel);
                        }
                    }
                }, 5,5, TimeUnit.SECONDS
        );
        LOG.info("init log scheduledExecutorService success ");
        //消费线程
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                new ThreadFactoryBuilder().setNameFormat("pinellie data send -"+Thread.currentThread().getId()+"-%d").build());
        final int size=Runtime.getRuntime().availableProcessors()/2;
        // Only one consumer task is submitted to the pool, so events leave the queue one at a
        // time.
        for (int i = 0; i < 1; i++) {
            executorService.submit(new Runnable() {
                public void run() {
                    LOG.info("start consumer thread id "+Thread.currentThread().getId());
                    while (true) {
                        // poll does not block; an empty queue is handled by the one-second sleep,
                        // so a newly queued event can wait up to about a second before it is sent.
                        PEvent pEvent = blockingQueue.poll();
                        if (pEvent==null) {
                            try {
                                // shutdownNow in destory interrupts this sleep, which is how the
                                // loop ends; an interrupt that arrives while sending leaves the
                                // flag set, so the next sleep throws at once.
                                TimeUnit.SECONDS.sleep(1);
                                continue;
                            } catch (InterruptedException e) {
                                // destory interrupts the sleep: end the consumer
                                return;
                            }
                        }

                            HttpPost httpPost = new HttpPost(URL);
                        httpPost.setHeader("Content-Type","application/json");
                        httpPost.setHeader("charset","UTF-8");
                        // 构造消息实体
                        String data = JSON.toJSONString(pEvent);
                        // The entity carries the whole PEvent serialized by fastjson, with the
                        // JSON content type setting its encoding.
                        StringEntity entity = new StringEntity(data, ContentType.APPLICATION_JSON);
                        httpPost.setEntity(entity);
                        LOG.info("entity:"+data);
                            // The send is asynchronous: the loop moves on without waiting, and the
                            // outcome is recorded only through this callback's counters. The
                            // event's tags are passed along with the request.
                            HttpClientService.get().submit(pEvent.getTags(), httpPost, new FutureCallback<HttpResponse>() {

                                public void completed(HttpResponse result) {
                                    successCount.incrementAndGet();
                                }

                                public void failed(Exception ex) {
                                    failCount.incrementAndGet();
                                }

                                public void cancelled() {
                                    cancelCount.incrementAndGet();
                                }
                            });
                        }

                }

            ;
        });
    }
        LOG.info("init consumer thread success .  thread size {}",size);
        // Set last, so isInit reports true only after the queue and both pools exist.
        isInit = true;
}

    /**
     * 销毁
     */
    public void destory() {
        if(executorService !=null){
            // Interrupts the consumer so it exits at its next sleep; events still in the queue are
            // left unsent by this handler.
            executorService.shutdownNow();
        }
        if(scheduledExecutorService!=null){
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * @return 是否初始化
     */
    public boolean isInit() {
        return isInit;
    }

    /**
     * 向队列增加，如果增加失败将最old数据 丢弃
     */
    public void addQueue(PEvent pEvent) {
        int count = 0;
        // offer returns false on a full queue instead of blocking; each failure removes the head,
        // the oldest event, and retries. Example: if competing producers keep the queue full,
        // count reaches 11 after 11 evictions, the loop stops, and this event is dropped silently.
        while(!blockingQueue.offer(pEvent) && count<=MAX_TRY_SIZE){
            blockingQueue.poll();
            count++;
        }
    }
}
