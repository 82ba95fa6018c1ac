/*
 * Returns the local host's address as a string, throwing UnknownHostException when the host name
 * cannot be resolved.
 */
package cn.com.talrevex.pinellie.agent.support;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络工具
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * @return 本机 ip
     */
    public static String getIp() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }
}
