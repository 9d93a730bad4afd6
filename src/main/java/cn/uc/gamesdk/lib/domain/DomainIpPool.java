/*
 * Keeps the resolved IP addresses for one domain, hands out the oldest one still held, and asks
 * for new ones when they expire or run out. poll compares the entry's age with
 * DomainConfig.getExpireTime and calls refresh when it is too old. refresh sends the domain
 * together with the IPs dropped through removeIp to DomainResolver.resolveDomain, whose callback
 * fills pools through addIp. Reads and writes of the ordered ips set lock on the set itself.
 */
package cn.uc.gamesdk.lib.domain;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StringUtil;
import cn.uc.gamesdk.lib.util.SystemUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>
 * 这是一个Domain对应的ip池，会被多个线程操作
 * </p>
 * 
 */
public class DomainIpPool {

    private final static String TAG = "DomainElement";

    private String domain = "";

    /**
     * Long.MAX_VALUE makes isExpired return false, because the elapsed time comes out negative.
     * refresh sets this value while its request is in flight.
     */
    private long updateTime = Long.MAX_VALUE;

    private int pollCount = 0;

    /**
     * Insertion order decides which IP poll returns. The set also serves as the lock for every
     * access to it.
     */
    private LinkedHashSet<String> ips;

    /**
     * IPs passed to removeIp. refresh sends each one as a "domain_ip" key, and reset and resetTo
     * empty the set.
     */
    private Set<String> badIps;

    public DomainIpPool(String domain) {
        this.domain = domain;
        this.ips = new LinkedHashSet<String>();
        this.badIps = new HashSet<String>();
        updateTime = System.currentTimeMillis();
    }

    private boolean isExpired() {
        // For example, with an expire time of 60000 and updateTime 70000 ms ago, 70000 > 60000 is
        // true and the pool is expired.
        return System.currentTimeMillis() - updateTime > DomainConfig.getExpireTime();
    }

    /**
     * 从IP列表中获取一个IP地址
     * 
     * @return
     */
    public String poll() {
        // The expiry check and refresh happen before the lock is taken, because refresh blocks
        // until a resolve request returns.
        if (isExpired()) {
            Logger.debug(TAG, "poll", "缓存IP已过期，重新获取");
            refresh();
        }

        synchronized (ips) {
            // The count grows on every call, including calls that find no IP and return "".
            pollCount++;
            if (hasIps()) {
                Iterator<String> iterator = ips.iterator();
                if (iterator.hasNext()) {
                    // The IP is returned without being removed, so repeated polls give the same
                    // address until removeIp drops it.
                    return iterator.next();
                }
            }
            return "";
        }

    }

    /**
     * 加入一个IP地址
     * 
     * @param ip
     */
    public void addIp(String ip) {
        // Empty or invalid addresses are ignored, and because ips is a set, adding an address
        // already held changes nothing.
        if (StringUtil.isNotEmpty(ip) && SystemUtil.isValidIp(ip)) {
            synchronized (ips) {
                ips.add(ip);
            }
        }
    }

    /**
     * 移除一个IP地址
     * 
     * @param ip
     */
    public void removeIp(String ip) {
        if (StringUtil.isNotEmpty(ip)) {
            synchronized (ips) {
                ips.remove(ip);
            }
            // The address is recorded as bad even if it was not in the pool.
            badIps.add(ip);
        }
    }

    /**
     * IP池是否有IP
     * 
     * @return
     */
    public boolean hasIps() {

        synchronized (ips) {
            return !ips.isEmpty();
        }

    }

    /**
     * 获取IP地址被取出的次数
     * 
     * @return
     */
    public int getPollCount() {
        return pollCount;
    }

    /**
     * 重置ip列表
     * 
     * @param resetIp
     */
    public void resetTo(String resetIp) {
        pollCount = 0;
        synchronized (ips) {
            ips.clear();
            // Unlike addIp, the reset address is stored without validation.
            ips.add(resetIp);
        }
        badIps.clear();
    }

    /**
     * 获取IP
     * 
     * @return
     */
    public LinkedHashSet<String> getIps() {
        // Returns the live set that the other methods lock on, not a copy.
        return ips;
    }

    /**
     * 重新请求获取IP列表
     */
    public void refresh() {
        Logger.debug(TAG, "request", "重新请求：" + domain);

        updateTime = Long.MAX_VALUE; // 使updateTime为最大值 ,保证不会再因为过期重复发请求

        Iterator<String> iterator = badIps.iterator();
        int count = DomainConfig.getExpandCount();
        // count is the larger of the expand count and the number of bad IPs. For example, with an
        // expand count of 3 and badIps {x}, the keys become "domain_x", "domain", "domain".
        count = count > badIps.size() ? count : badIps.size();
        String[] requestDomains = new String[count];
        for (int i = 0; i < count; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(domain);
            if (iterator.hasNext()) {
                String badIp = iterator.next();
                sb.append("_").append(badIp);
            }
            requestDomains[i] = sb.toString();
        }

        synchronized (ips) {
            // The list is cleared first, so that hasIps afterwards shows only what the new resolve
            // added.
            ips.clear();
        }
        DomainResolver.resolveDomain(DomainResolver.RESOLVE_REQUEST_CODE, requestDomains);

        // When nothing came back, reset also clears badIps and pollCount. updateTime stays at
        // Long.MAX_VALUE, so poll will not trigger another refresh by expiry.
        if (!hasIps()) {// 没有一个可用，重置列表
            Logger.debug(TAG, "request", "重请求的返回IP列表为空，天雷已经尽力了，将重置");
            reset();
        } else {
            updateTime = System.currentTimeMillis();
        }
    }

    /**
     * 重置列表
     */
    public void reset() {
        Logger.debug(TAG, "reset", "reset list");
        pollCount = 0;
        synchronized (ips) {
            ips.clear();
        }
        badIps.clear();
    }

}
