/*
 * Drives DomainResolver and DomainIpPool against local ResolveServer instances that answer from
 * the shared table map, so a test changes a domain's answer by editing the map. setUp points the
 * resolver at one fresh server. tearDown stops every server started, including those added later,
 * and unregisters the network monitor. The resolver keeps its state in static fields, so
 * useServers calls refreshCachedDomains after swapping hosts. Tests that change static values
 * restore them in finally blocks.
 */
package cn.uc.gamesdk.lib.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.stubs.ResolveServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {

    /**
     * Shared by every server; tests edit it after the servers have started to change the next
     * answer.
     */
    private final Map<String, List<String>> table = new HashMap<String, List<String>>();
    /**
     * Kept in start order, so index 0 is setUp's server, and indices 1 and 2 are the pair that
     * useServers(2) adds.
     */
    private final List<ResolveServer> servers = new ArrayList<ResolveServer>();

    @Before
    public void setUp() throws Exception {
        GlobalVars.context = RuntimeEnvironment.getApplication();
        table.put("game.example", Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.3"));
        table.put("pay.example", Arrays.asList("10.1.0.1"));
        table.put("primary.example", Arrays.asList("10.2.0.1"));
        // Resolved by the debug-mode run of the built-in domain request.
        table.put("test7.example", Arrays.asList("10.3.0.1"));
        useServers(1);
    }

    @After
    public void tearDown() {
        NetworkChangeMonitor.unregister();
        for (ResolveServer server : servers) {
            server.stop();
        }
    }

    /** Points the resolver at fresh servers; refreshCachedDomains forgets the remembered host. */
    private void useServers(int count) throws Exception {
        List<String> hosts = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            ResolveServer server = new ResolveServer(table);
            servers.add(server);
            hosts.add(server.getHost());
        }
        DomainConfig.serverHosts = hosts;
        DomainResolver.refreshCachedDomains();
    }

    @Test
    public void resolvesDomainIntoPool() {
        DomainIpPool pool = DomainResolver.getDomainElement("game.example");

        // The server offers three IPs but the pool keeps two, in the server's order, matching
        // DomainConfig's count of 2.
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), new ArrayList<String>(pool.getIps()));
        // poll keeps returning the first IP rather than rotating, and each call adds one to the
        // poll count.
        assertEquals("10.0.0.1", pool.poll());
        assertEquals("10.0.0.1", pool.poll());
        assertEquals(2, pool.getPollCount());
        assertFalse(DomainResolver.isPoolEmpty());
    }

    @Test
    public void firstAnsweringHostIsRemembered() throws Exception {
        DomainResolver.getDomainElement("pay.example");
        // Switching to two new servers makes refreshCachedDomains ask both of them about the
        // cached pay.example. The loop waits up to ten seconds for both requests, which may finish
        // after useServers returns.
        useServers(2);
        long deadline = System.currentTimeMillis() + 10000;
        while (servers.get(2).getRequestCount() + servers.get(1).getRequestCount() < 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        int first = servers.get(1).getRequestCount();
        int second = servers.get(2).getRequestCount();
        // Before a host is remembered, the refresh sends one request to each listed server.
        assertEquals(1, first);
        assertEquals(1, second);

        DomainResolver.getDomainElement("unknown.example");
        // Once a host has answered, the next lookup sends exactly one request in total, even for a
        // domain no server knows.
        assertEquals(1, servers.get(1).getRequestCount() - first + servers.get(2).getRequestCount() - second);
    }

    @Test
    public void resolvesBuiltInDomainsAndDebugList() {
        // A null list with the default-domain request code resolves the built-in names, including
        // primary.example.
        DomainResolver.resolveDomain(DomainResolver.REQUEST_DEFAULT_DOMAINS, null);
        assertEquals("10.2.0.1", DomainResolver.getDomainElement("primary.example").poll());

        // debugMode is static, so it is reset in finally to keep it from leaking into later tests.
        GlobalVars.debugMode = true;
        try {
            DomainResolver.resolveDomain(DomainResolver.REQUEST_DEFAULT_DOMAINS, null);
        } finally {
            GlobalVars.debugMode = false;
        }
        assertEquals("10.3.0.1", DomainResolver.getDomainElement("test7.example").poll());
    }

    @Test
    public void badIpGoesWithRefreshAndEmptyAnswerResets() {
        DomainIpPool pool = DomainResolver.getDomainElement("game.example");
        pool.removeIp("10.0.0.1");
        pool.refresh();
        assertEquals("10.0.0.2", pool.poll());

        pool.addIp("not-an-ip");
        // resetTo replaces the whole pool with the one IP given, dropping the earlier entries,
        // including the text added just before.
        pool.resetTo("10.0.0.9");
        assertEquals(Arrays.asList("10.0.0.9"), new ArrayList<String>(pool.getIps()));

        // With the domain removed from the table, the refresh empties the pool and zeroes the poll
        // count, and poll then returns "".
        table.remove("game.example");
        pool.refresh();
        assertFalse(pool.hasIps());
        assertEquals(0, pool.getPollCount());
        assertEquals("", pool.poll());
    }

    @Test
    public void poolChangesWaitWhilePollHoldsThePool() throws Exception {
        // Built directly rather than through the resolver, so no request runs.
        final DomainIpPool pool = new DomainIpPool("lock.example");
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                pool.addIp("10.0.0.1");
                pool.reset();
            }
        });
        // Holding the pool's IP collection as a monitor blocks the writer for as long as it is
        // held. After 300 ms the writer is still alive and nothing has been added, so addIp locks
        // that same collection.
        synchronized (pool.getIps()) {
            writer.start();
            writer.join(300);
            assertTrue(writer.isAlive());
            assertFalse(pool.hasIps());
        }
        // Once the lock is released the writer runs both steps, and reset leaves the pool empty.
        writer.join();
        assertFalse(pool.hasIps());
    }

    @Test
    public void expiredPoolRefreshesOnPoll() {
        DomainIpPool pool = DomainResolver.getDomainElement("pay.example");
        table.put("pay.example", Arrays.asList("10.1.0.9"));
        long expireTime = DomainConfig.expireTime;
        // At -1 the pool counts as expired, so poll itself fetches the new answer 10.1.0.9. The
        // old value is restored in finally.
        DomainConfig.expireTime = -1;
        try {
            assertEquals("10.1.0.9", pool.poll());
        } finally {
            DomainConfig.expireTime = expireTime;
        }
    }

    @Test
    public void refreshesCachedDomainsAndOnConnectivityChange() throws Exception {
        DomainIpPool pool = DomainResolver.getDomainElement("pay.example");
        table.put("pay.example", Arrays.asList("10.1.0.2"));
        // refreshCachedDomains returns true and updates the pool object already handed out, so the
        // same reference sees 10.1.0.2.
        assertTrue(DomainResolver.refreshCachedDomains());
        assertEquals("10.1.0.2", pool.poll());

        NetworkChangeMonitor.register();
        table.put("pay.example", Arrays.asList("10.1.0.3"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast. The refresh it starts can finish later,
        // so the loop below polls for up to ten seconds.
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 10000;
        while (!pool.getIps().contains("10.1.0.3") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("10.1.0.3", pool.poll());

        // After unregister, a broadcast must start no request. The 300 ms pause gives any stray
        // request time to arrive before the counts are compared.
        NetworkChangeMonitor.unregister();
        int before = servers.get(0).getRequestCount();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(before, servers.get(0).getRequestCount());
    }

    @Test
    public void domainFlags() {
        // A flag never set is both absent and false.
        assertFalse(DomainResolver.hasDomainFlag("flag.example"));
        assertFalse(DomainResolver.getDomainFlag("flag.example"));
        DomainResolver.setDomainFlag("flag.example", true);
        assertTrue(DomainResolver.getDomainFlag("flag.example"));
        DomainResolver.setDomainFlag("flag.example", false);
        // Setting a flag to false still records it, so it is present while reading as false.
        assertTrue(DomainResolver.hasDomainFlag("flag.example"));
        assertFalse(DomainResolver.getDomainFlag("flag.example"));
        // The empty domain reads as false.
        assertFalse(DomainResolver.getDomainFlag(""));
    }

    /**
     * The 30-second timeout makes the test fail rather than hang if the resolver kept waiting when
     * no host answers.
     */
    @Test(timeout = 30000)
    public void everyHostFailingStillReturns() throws Exception {
        List<String> hosts = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            // Binds a free loopback port and closes it at once, leaving an address where nothing
            // listens, so every request to it fails to connect.
            ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            hosts.add("127.0.0.1:" + closed.getLocalPort());
            closed.close();
        }
        DomainConfig.serverHosts = hosts;
        DomainResolver.refreshCachedDomains();

        // resolveDomain still returns true when every host fails, but it creates no pool, so
        // getDomainElement gives null.
        assertTrue(DomainResolver.resolveDomain(DomainResolver.RESOLVE_REQUEST_CODE, new String[] {"lost.example"}));
        assertNull(DomainResolver.getDomainElement("lost.example"));
    }

}
