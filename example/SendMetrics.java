import cn.com.talrevex.pinellie.agent.PContext;
import cn.com.talrevex.pinellie.agent.PTransactions;

/**
 * Records each ARG under app APP: NAME as a count, NAME=VALUE as a value.
 * Usage: java -cp "target/classes:target/dependency/*" example/SendMetrics.java APP ARG...
 */
public class SendMetrics {

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            PTransactions transactions = PTransactions.newTransactions().appName(args[0]).build();
            String[] parts = args[i].split("=", 2);
            if (parts.length == 2) {
                transactions.logMetriForSum(parts[0], Double.parseDouble(parts[1]));
            } else {
                transactions.logMetricForCount(parts[0]);
            }
            transactions.complete();
        }
        // 等统计线程打出一次 successCount / failCount
        Thread.sleep(6500);
        PContext.getInstance().getpHandler().destory();
    }
}
