/*
 * Keeps one shared context holding the configuration and the upload handler; init must run before
 * the getters return anything but null.
 */
package cn.com.talrevex.pinellie.agent;

/**
 * 共享上下文：持有配置和上传处理器
 */
public final class PContext {

    private static final PContext INSTANCE = new PContext();

    private volatile boolean isInit;

    private PConfig pConfig;

    private PHandler pHandler;

    private PContext() {
    }

    public static PContext getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化：先配置，再处理器
     */
    public void init() {
        pConfig = new PConfig();
        pHandler = new PHandler();
        pHandler.init();
        // Set last and volatile, so a thread that reads true also sees both fields assigned.
        isInit = true;
    }

    /**
     * @return 是否初始化
     */
    public boolean isInit() {
        return isInit;
    }

    public PConfig getpConfig() {
        return pConfig;
    }

    public PHandler getpHandler() {
        return pHandler;
    }
}
