package cn.com.talrevex.pinellie.agent;

import cn.com.talrevex.pinellie.agent.support.NetUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Metrics recorded through PTransactions arrive as JSON at 127.0.0.1:1988/v1/push.
 */
public class PTransactionsTest {

    /**
     * Static so the server's handler thread and the test threads share it; polling with a timeout
     * keeps a lost upload from blocking forever.
     */
    private static final BlockingQueue<String> BODIES = new LinkedBlockingQueue<>();

    private static HttpServer receiver;

    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 1988), 0);
        receiver.createContext("/v1/push", exchange -> {
            BODIES.add(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // Length -1 means no response body; closing the exchange ends the request.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.stop(0);
    }

    private static JSONObject received() throws Exception {
        // Returns null after ten seconds with nothing queued, which the next line turns into a
        // failure.
        String body = BODIES.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived at the receiver", body);
        return JSON.parseObject(body);
    }

    @Test
    public void countIsPostedAsCounter() throws Exception {
        // Taken before building, so the event's completion timestamp must fall between this and
        // the moment of checking.
        long before = System.currentTimeMillis();
        PTransactions transactions = PTransactions.newTransactions().appName("shop").build();
        transactions.logMetricForCount("orders");
        transactions.complete();

        JSONObject event = received();
        assertEquals("orders", event.getString("metric"));
        // A count is sent as value 1.0 of type COUNTER, with the default step 60 when the builder
        // sets none.
        assertEquals(1.0, event.getDoubleValue("value"), 0);
        assertEquals("COUNTER", event.getString("type"));
        assertEquals(60, event.getIntValue("step"));
        assertEquals("shop", event.getString("tags"));
        assertEquals(NetUtils.getIp(), event.getString("endpoint"));
        long timestamp = event.getLongValue("timestamp");
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    @Test
    public void sumIsPostedAsGauge() throws Exception {
        PTransactions transactions = PTransactions.newTransactions().appName("shop").step(30).build();
        transactions.logMetriForSum("amount", 12.5);
        transactions.complete();

        JSONObject event = received();
        assertEquals("amount", event.getString("metric"));
        assertEquals(12.5, event.getDoubleValue("value"), 0);
        assertEquals("GAUGE", event.getString("type"));
        assertEquals(30, event.getIntValue("step"));
        assertEquals("shop", event.getString("tags"));
    }

    @Test
    public void valueAfterCountIsSentAsGauge() throws Exception {
        PTransactions transactions = PTransactions.newTransactions().appName("shop").build();
        transactions.logMetricForCount("orders");
        transactions.complete();
        transactions.logMetriForSum("amount", 7.25);
        transactions.complete();

        JSONObject first = received();
        JSONObject second = received();
        // Two completes on one transactions object give two uploads whose arrival order is not
        // fixed, so the gauge is picked by its type.
        JSONObject gauge = "GAUGE".equals(first.getString("type")) ? first : second;
        assertEquals("amount", gauge.getString("metric"));
        assertEquals(7.25, gauge.getDoubleValue("value"), 0);
    }
}
