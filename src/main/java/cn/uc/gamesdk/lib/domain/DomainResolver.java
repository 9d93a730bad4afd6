/*
 * Holds a static map from domain name to DomainIpPool and fills it by sending resolve requests to
 * server hosts on separate threads. resolveDomain encodes the request code and domains as one
 * string. It starts a DomainRequestTask for the last host that answered, or one task for each
 * DomainConfig.serverHosts entry, then waits on a latch shared with the tasks. Successful results
 * reach resolveCallback, which remembers the first host that answered and turns the "domain_ip"
 * entries into pools. refreshCachedDomains forgets that host and re-resolves every cached domain.
 * A separate map holds one boolean flag per domain.
 */
package cn.uc.gamesdk.lib.domain;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**<p>域名解析控制接口</p>
 * <pre>
 * 1. 管理域名，提供域名对应回的ip
 * 2. 提供请求
 * </pre> 
 */
public class DomainResolver {

    /**
     * With this code, resolveDomain ignores the domains it is given and sends the built-in list
     * instead.
     */
    public static final int REQUEST_DEFAULT_DOMAINS = 0x0; //获取默认域名列表

    public static final int REQUEST_CUSTOM_DOMAINS = 0x1;

    public static final int RESOLVE_REQUEST_CODE = 0x1F9; // 域名解析请求码
    
    private static final String TAG = "Tenrai";
    
	/**
	 * Built-in lists. resolveDomain expands DEBUG_DOMAINS when GlobalVars.debugMode is set and
	 * DEFAULT_DOMAINS otherwise.
	 */
	private static final String[] DEFAULT_DOMAINS = {"primary.example", "secondary.example"};  
	
	private static final String[] DEBUG_DOMAINS = {"test7.example", "test4.example",
        "dev2.example", "beta.example","primary.example"};
    
    /**
     * Empty means no host is remembered, so the next request goes to all server hosts. Only
     * resolveCallback sets it, and refreshCachedDomains clears it.
     */
    private static volatile String lastFastestDomain = "";

    /**
     * Entries are created only in parseDomainList, which holds the map's own lock.
     */
    private static HashMap<String, DomainIpPool> domainPool = new HashMap<String, DomainIpPool>();

    private static ConcurrentHashMap<String,Boolean> domainFlags = new ConcurrentHashMap<String, Boolean>();

    /**
     * IP请求完成回调函数
     */
	private static final UniversalCallback<DomainRequestTask> resolveCallback = new UniversalCallback<DomainRequestTask>() {

        public void onResponse(Integer requestCode, DomainRequestTask result) {
            // Failed results are dropped without changing any state.
            if (result.isSuccess()) {
                String fastestDomain = result.getHost();
                String response = result.getResponse();

                synchronized (domainPool) {
                    // Only the first successful host is kept; later successes do not replace it
                    // until the field is cleared.
                    if (StringUtil.isEmpty(lastFastestDomain)) {
                        lastFastestDomain = fastestDomain;
                    }
                }
                parseDomainList(response);
            }
        }

		@Override
		public void callback(Integer requestCode, DomainRequestTask result) {
			onResponse(requestCode, result);
		} 
    };

    /**
     * 根据域名获取域名对象
     * 
     * @param domain
     * @return
     */
    public static synchronized DomainIpPool getDomainElement(String domain) {
        // A cached pool with no IPs is refreshed in place. A domain not in the map is resolved
        // with expandDomainList, so for an expand count of 2, ["d"] is sent as ["d","d"].
        if (domainPool != null && domainPool.containsKey(domain)) {
            if (!domainPool.get(domain).hasIps()) { //初始为空
                Logger.debug(TAG, "getDomainElement", "域名:" + domain + " 的IP列表为空");
                domainPool.get(domain).refresh(); // 存在空的，去重新请求
            }
        } else {
            // 没有缓存这个域名，需要进行请求
            String[] domains = {domain};
            DomainResolver.resolveDomain(DomainResolver.RESOLVE_REQUEST_CODE, expandDomainList(domains));
        }
        // Returns null when the response did not include this domain.
        return domainPool != null && domainPool.containsKey(domain) ? domainPool.get(domain) : null;
    }

    /**
     * 设置域名对应的标志位
     * 
     * @param domain
     * @param flag
     */
    public static synchronized void setDomainFlag(String domain, boolean flag) {
        domainFlags.put(domain, flag);
    }

    public static boolean isPoolEmpty() {
        return domainPool.size() == 0;
    }

    /**
     * 主动请求域名列表
     * 
     * @param domains
     *            请求域名
     */
    public static synchronized boolean resolveDomain(int requestCode, String[] domains) {
        // The class lock means concurrent callers wait for each other's requests. A call made from
        // getDomainElement through DomainIpPool.refresh re-enters the lock on the same thread.
        Logger.debug(TAG, "resolveDomain", String.format("requestCode=%d, domains=%s", requestCode,
                (domains == null ? "空" : StringUtil.join(domains, ","))));

        // startSignal is released only after every task has been started. returnSignal is waited on
        // until a request returns.
        CountDownLatch startSignal = new CountDownLatch(1);
        CountDownLatch returnSignal = new CountDownLatch(1);
        // The default code is swapped for RESOLVE_REQUEST_CODE, so the request string always
        // carries 0x1F9 in that case.
        if (requestCode == REQUEST_DEFAULT_DOMAINS) {
            domains = expandDomainList(GlobalVars.debugMode ? DEBUG_DOMAINS : DEFAULT_DOMAINS);
            requestCode = DomainResolver.RESOLVE_REQUEST_CODE;
        }
        
        StringBuffer buffer = new StringBuffer();
        // For example, code 0x1F9 with domains ["d","d"] gives "505|d|d|". Each value ends with
        // "|".
        buffer.append(requestCode + "|");
        if (domains != null) {
            for (int i = 0; i < domains.length; i++) {
                buffer.append(domains[i] + "|");
            }
        }
        String param = buffer.toString();
        // 已经存在有快速的访问接口
        if (StringUtil.isNotEmpty(lastFastestDomain)) {
            Logger.debug(TAG, "resolveDomain", "访问上次最快接口 : " + lastFastestDomain);
            // A single task is started, so the pending count is 1.
            CountDownLatch pendingTasks = new CountDownLatch(1);
            DomainRequestTask domainTask = new DomainRequestTask(lastFastestDomain, param,
                    resolveCallback, startSignal, returnSignal, pendingTasks);
            Thread domainThread = new Thread(domainTask);
            domainThread.start();
        } else {
            // With no remembered host, one task is started per server host, and pendingTasks is sized
            // to their count.
            CountDownLatch pendingTasks = new CountDownLatch(DomainConfig.serverHosts.size());
            Iterator<String> i = DomainConfig.serverHosts.iterator();
            Logger.debug(TAG, "resolveDomain", "同时访问三网接口");
            while (i.hasNext()) {
				String domain = i.next();
                DomainRequestTask domainTask = new DomainRequestTask(domain,param,
						resolveCallback, startSignal, returnSignal, pendingTasks);
                Thread domainThread = new Thread(domainTask);
                domainThread.start();
            }
        }

        // The tasks are released only after every thread has been started.
        startSignal.countDown();
        boolean result = false;
        try {
            Logger.debug(TAG, "resolveDomain", "等待一个请求返回,线程锁定");
            // Returns true once the latch is released and false if this thread is interrupted
            // while waiting.
            returnSignal.await();
            Logger.debug(TAG, "resolveDomain", "已有请求返回，线程解锁");
            result = true;
        } catch (InterruptedException e) {
            Logger.error(TAG, "resolveDomain", "exception while threads waiting");
            result = false;
        }
        return result;

    }

    /**
     * 按一个ip扩展域名为多个关联ip备份
     * 
     * @param domains
     */
    private final static String[] expandDomainList(String[] domains) {
        // Each domain is repeated n times in place. For example, ["a","b"] with n = 2 gives
        // ["a","a","b","b"]. null or empty input is returned unchanged.
        if (domains != null && domains.length > 0) {
            String[] result;
            int n = DomainConfig.getExpandCount();
            Logger.debug(TAG, "expandDomainList", "扩展域名个数:" + n);

            int index = 0;
            result = new String[domains.length * n];
            for (String domain : domains) {
                int h = n;
                while (h-- > 0) {
                    result[index++] = domain;
                }
            }
            return result;
        }
        return domains;
    }

    /**
     * 重新获取当前域名对应的IP
     */
    public static boolean refreshCachedDomains() {
        Logger.debug(TAG, "rePost", "重新获取缓存中域名对应的ip");
        List<String> domains;
        synchronized (domainPool) {
            // Clearing the host makes the next request go out to all server hosts, for example
            // after the network changes.
            lastFastestDomain = "";
            domains = new ArrayList<String>();
            for (String key : domainPool.keySet()) {
                // After reset, poll on these pools returns "" until the resolve below fills them
                // again.
                domainPool.get(key).reset(); // 重置当前域名对应的列表,重新获取IP
                domains.add(key);
            }
        }
        // When nothing is cached, no request is sent and the result is false.
        return (domains != null && domains.size() > 0) ? resolveDomain(DomainResolver.RESOLVE_REQUEST_CODE,
                StringUtil.toArray(domains)) : false;
    }

    /**
     * 获取域名对应的标志位
     * 
     * @param domain
     * @return
     */
    public static synchronized boolean getDomainFlag(String domain) {
        // Returns false for an empty domain or a domain whose flag was never set.
        return (StringUtil.isNotEmpty(domain) && domainFlags.containsKey(domain)) ? domainFlags.get(domain) : false;
    }

    /**
     * 判断该域名是否设置过标志位
     * 
     * @param domain
     * @return
     */
    public static synchronized boolean hasDomainFlag(String domain) {
        return domainFlags.containsKey(domain);
    }

    /**
     * 解析返回的域名列表
     * 
     * @param response
     * @return
     */
    private static HashMap<String, DomainIpPool> parseDomainList(String response) {

        synchronized (domainPool) {
            Logger.debug(TAG, "parseDomainList", "response = " + response);
            if (StringUtil.isNotEmpty(response)) {
                String[] domainList = response.split("\\|");
                for (int i = 0; i < domainList.length; i++) {
                    if (StringUtil.isNotEmpty(domainList[i])) {
                        String[] element = domainList[i].split("_");
                        // An entry without both a domain and an IP part is skipped. addIp then
                        // drops any IP that is invalid.
                        if (element.length >= 2 && StringUtil.isNotEmpty(element[0]) && StringUtil.isNotEmpty(element[1])) {
                            DomainIpPool pool = domainPool.get(element[0]);
                            if (pool != null) {
                                pool.addIp(element[1]);
                            } else {
                                DomainIpPool newPool = new DomainIpPool(element[0]);
                                newPool.addIp(element[1]);
                                domainPool.put(element[0], newPool);
                            }
                        }
                    }
                }
            }

            // Returns the live shared map, not a copy.
            return domainPool;
        }

    }

}
