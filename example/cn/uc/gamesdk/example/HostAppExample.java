/*
 * Sets up the global state the SDK reads, then runs its domain resolution, message store and
 * channel lookup against a local resolve server and prints each result. GlobalVars must be filled
 * before any SDK call: the database helper opens from GlobalVars.context, and each message takes
 * its ucid from GlobalVars.ucid. The server and the network monitor start before the try block and
 * are always released in its finally block, so a failing step still frees the port and the
 * receiver.
 */
package cn.uc.gamesdk.example;

import android.app.Application;
import android.os.Environment;

import cn.uc.gamesdk.lib.domain.DomainConfig;
import cn.uc.gamesdk.lib.domain.DomainIpPool;
import cn.uc.gamesdk.lib.domain.DomainResolver;
import cn.uc.gamesdk.lib.domain.NetworkChangeMonitor;
import cn.uc.gamesdk.lib.global.GameParam;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.model.MsgInfo;
import cn.uc.gamesdk.lib.msg.MsgInfoDao;
import cn.uc.gamesdk.lib.pack.PackParamIni;
import cn.uc.gamesdk.stubs.ResolveServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host app's part, run under Robolectric: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Builds a message for the current user. The ucid is read when the message is built, so
     * GlobalVars.ucid must already be set, as run sets it before calling this.
     */
    private static MsgInfo message(String msgId, String template, long pullTime) {
        MsgInfo info = new MsgInfo();
        info.setMsgId(msgId);
        info.setUcid(GlobalVars.ucid);
        info.setContent("Hello from " + msgId);
        info.setTemplate(template);
        info.setBusiness("101");
        info.setPullTime(pullTime);
        return info;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted in the Robolectric shadow, so
        // SystemUtil.isSdCardAvailable returns true during the run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalVars.context = app;
        GlobalVars.gameParam = new GameParam(500);
        GlobalVars.ucid = 42;

        Map<String, List<String>> table = new HashMap<String, List<String>>();
        table.put("login.example", Arrays.asList("127.0.0.11", "127.0.0.12"));
        ResolveServer server = new ResolveServer(table);
        // Replaces the default resolve hosts with the local server alone, so every resolve request
        // is answered from the table built above.
        DomainConfig.serverHosts = Collections.singletonList(server.getHost());
        // Registered before resolving so that a connectivity change during the run starts a
        // refresh, as the resolver tests show.
        NetworkChangeMonitor.register();
        try {
            DomainIpPool pool = DomainResolver.getDomainElement("login.example");
            System.out.println("login.example IPs: " + pool.getIps() + ", polled: " + pool.poll());

            MsgInfoDao dao = new MsgInfoDao();
            dao.saveMsgInfos(Arrays.asList(message("welcome", "news", 1), message("event", "news", 2)));
            // Template names are passed already in quotes, in the same literal form that the count
            // query below writes out by hand.
            for (MsgInfo info : dao.queryByTemplates(Arrays.asList("'news'"), true, 4, -1, -1)) {
                System.out.println("message " + info.getMsgId() + ": " + info.getContent());
            }
            System.out.println("unread news: " + dao.getMsgInfoCount("template in ('news')", 4));

            System.out.println("channel id: " + PackParamIni.getChannelId(app));
        } finally {
            NetworkChangeMonitor.unregister();
            server.stop();
        }
    }

}
