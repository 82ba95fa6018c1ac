package cn.com.talrevex.pinellie.agent.support;

/**
 * 生命周期
 */
public interface PLifeCycle {

    /**
     * 初始化
     */
    void init();

    /**
     * 销毁
     */
    void destory();

    /**
     * @return 是否初始化
     */
    boolean isInit();
}
