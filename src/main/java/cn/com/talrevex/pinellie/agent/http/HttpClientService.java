/*
 * Wraps one started Apache async HTTP client that is shared through a static instance; callers
 * hand it a prepared POST and a callback, and the response or failure comes back later on the
 * client's own threads.
 */
package cn.com.talrevex.pinellie.agent.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享的异步 http 客户端
 */
public final class HttpClientService {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientService.class);

    private static final HttpClientService INSTANCE = new HttpClientService();

    private final CloseableHttpAsyncClient httpClient;

    private HttpClientService() {
        // 守护线程：处理器 destory 之后不会挡住进程退出
        httpClient = HttpAsyncClients.custom().setThreadFactory(
                new ThreadFactoryBuilder().setNameFormat("pinellie http -%d").setDaemon(true).build()).build();
        // Started once in the constructor, so every submit can execute without a start step of its
        // own.
        httpClient.start();
    }

    public static HttpClientService get() {
        return INSTANCE;
    }

    /**
     * 异步发送，结果交给 callback
     */
    public void submit(String tags, HttpPost httpPost, FutureCallback<HttpResponse> callback) {
        LOG.debug("submit tags:{} uri:{}", tags, httpPost.getURI());
        // Returns at once; the callback's completed, failed or cancelled method runs later.
        httpClient.execute(httpPost, callback);
    }
}
