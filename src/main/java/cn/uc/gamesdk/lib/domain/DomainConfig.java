/*
 * Holds the resolve-server list, the pool expiry and the IP count per domain that the domain
 * package reads. The fields are static and shared by every caller.
 */
package cn.uc.gamesdk.lib.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>域名解析配置</p>
 */
public class DomainConfig {

    /**
     * The resolve servers, each "host[:port]". The host app points them at its servers.
     */
    public static List<String> serverHosts = new ArrayList<String>(Arrays.asList(
            "resolve1.example", "resolve2.example", "resolve3.example"));

    /** IP池的过期时间(ms) */
    static long expireTime = 10 * 60 * 1000L;

    /** 每个域名请求的IP个数 */
    private static final int EXPAND_COUNT = 2;

    /**
     * 10 * 60 * 1000 gives 600000 ms unless expireTime is changed, which the tests do on a pool
     * that already exists.
     */
    public static long getExpireTime() {
        return expireTime;
    }

    public static int getExpandCount() {
        return EXPAND_COUNT;
    }

}
