/*
 * Runs one resolve request against one host on its own thread. Several tasks share three latches:
 * startSignal lets them all post at once, and the caller waits on returnSignal, which the first
 * success or the last finished task counts down. The callback receives the request code parsed
 * from the front of param together with the task, and reads the host, answer and success flag
 * through the getters.
 */
package cn.uc.gamesdk.lib.domain;

import cn.uc.gamesdk.lib.global.UniversalCallback;
import cn.uc.gamesdk.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * <p>向一个解析服务器发送域名解析请求</p>
 * Waits for startSignal, posts param to http://{host}/ and keeps the answer. On success it calls
 * the callback, then counts returnSignal down. It always counts pendingTasks down, and counts
 * returnSignal down when pendingTasks reaches 0, so the waiting caller returns even when every
 * host fails.
 */
public class DomainRequestTask implements Runnable {

    private static final String TAG = "DomainRequestTask";

    private static final int TIMEOUT_MS = 5000;

    private final String host;
    private final String param;
    private final UniversalCallback<DomainRequestTask> callback;
    private final CountDownLatch startSignal;
    private final CountDownLatch returnSignal;
    private final CountDownLatch pendingTasks;

    /**
     * A failed task keeps response "" and success false, so readers check isSuccess before using
     * getResponse.
     */
    private String response = "";
    private boolean success = false;

    public DomainRequestTask(String host, String param, UniversalCallback<DomainRequestTask> callback,
            CountDownLatch startSignal, CountDownLatch returnSignal, CountDownLatch pendingTasks) {
        this.host = host;
        this.param = param;
        this.callback = callback;
        this.startSignal = startSignal;
        this.returnSignal = returnSignal;
        this.pendingTasks = pendingTasks;
    }

    @Override
    public void run() {
        try {
            // Blocks until the caller opens startSignal, so the requests to all hosts go out
            // together.
            startSignal.await();
            response = post();
            // Set before the callback runs, so the callback sees this task as successful.
            success = true;
            // param starts with the request code: "505|a|a|"
            callback.callback(Integer.valueOf(param.substring(0, param.indexOf('|'))), this);
            // Counted down only after the callback returns, so whatever the callback does is
            // finished before the waiting caller wakes.
            returnSignal.countDown();
        } catch (Exception e) {
            Logger.error(TAG, "run", "请求失败 host=" + host + ": " + e);
        } finally {
            // On a success that is also the last task, returnSignal is counted down twice. A latch
            // already at zero ignores further counts.
            pendingTasks.countDown();
            if (pendingTasks.getCount() == 0) {
                returnSignal.countDown();
            }
        }
    }

    private String post() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/").openConnection();
        try {
            // Each connect and each read waits at most 5000 ms, so a host that never answers fails
            // instead of holding pendingTasks open forever.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(param.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as failure, and the task then never calls the
            // callback.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is gathered before decoding, so a multi-byte UTF-8 character split
            // across two 1024-byte reads stays intact.
            return body.toString("UTF-8");
        } finally {
            // Releases the connection on the error path as well as the success path.
            connection.disconnect();
        }
    }

    public String getHost() {
        return host;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

}
