/*
 * Tests the handler's delivery statistics and its shutdown by watching what reaches System.err and
 * which handler threads stay alive. The first test records one count with nothing on port 1988 and
 * waits for failCount:1 in the log; the second starts a handler from its own thread, so the thread
 * names carry that thread's id, then calls destory.
 */
package cn.com.talrevex.pinellie.agent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Delivery stats, and destory. Nothing listens on 1988 here.
 */
public class PHandlerTest {

    @Test
    public void statsLogCountsFailureWhenNoAgentListens() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // slf4j-simple writes to the current System.err
        System.setErr(new PrintStream(log, true));
        try {
            PTransactions transactions = PTransactions.newTransactions().appName("shop").build();
            transactions.logMetricForCount("orders");
            transactions.complete();
            // Polls every 200 ms for up to 12 seconds, because the statistics line is written
            // later by a background thread.
            long deadline = System.currentTimeMillis() + 12000;
            while (!log.toString().contains("failCount:1") && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
        } finally {
            System.setErr(err);
        }
        // The log text is the failure message, so a miss shows what was written instead.
        assertTrue(log.toString(), log.toString().contains("failCount:1"));
    }

    @Test
    public void destoryStopsHandlerThreads() throws Exception {
        // 加载 PTransactions 即初始化共享上下文，PHandler.init 要用它的配置
        PTransactions.newTransactions();
        final PHandler handler = new PHandler();
        // The thread names carry the id of the thread that ran init.
        Thread starter = new Thread(handler::init);
        starter.start();
        starter.join();
        String names = "-" + starter.getId() + "-";
        // Guards the later check: if no matching thread had run, the assertFalse after destory
        // would pass trivially.
        assertTrue(handlerThreadAlive(names));

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            handler.destory();
            long deadline = System.currentTimeMillis() + 5000;
            while (handlerThreadAlive(names) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        assertFalse(handlerThreadAlive(names));
        // the consumer, interrupted while it waits on the empty queue, must not send a null event
        assertFalse(log.toString(), log.toString().contains("entity:null"));
    }

    private static boolean handlerThreadAlive(String names) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching both the prefix and the starter's id skips handler threads created
            // elsewhere, such as the shared context's own.
            if (thread.getName().startsWith("pinellie data") && thread.getName().contains(names)) {
                return true;
            }
        }
        return false;
    }
}
