package com.torrenix.xiaoba.network;

import com.sun.net.httpserver.HttpServer;
import com.torrenix.xiaoba.AppTestBase;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.VersionResult;

import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NetworkUtilsTest extends AppTestBase {

    /** Job 21: the server's latest version for an older client; null arguments give null. */
    @Test
    public void fetchLatestVersion() throws Exception {
        VersionResult result = SettingUtils.fetchLatestVersion(otherUserToken("4242"), "1.0.3");
        assertEquals(0, result.getErrorCode());
        assertEquals(1, result.getUpdateType());
        assertEquals("1.2.0", result.getVersion());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/download/miaomiao-1.2.0.apk", result.getUrl());
        assertEquals("新版本1.2.0：相册评论支持回复，发现页加载更快。", result.getMessage());

        assertNull(SettingUtils.fetchLatestVersion(null, "1.0.3"));
        assertNull(SettingUtils.fetchLatestVersion("token", null));
    }

    /**
     * The error paths every call shares: a server errorcode comes back with its message, an answer
     * that is not the expected JSON gives -4, a bad time -3, and a failed request -1.
     */
    @Test
    public void errorPaths() throws Exception {
        BaseResult refused = DiscoverUtils.fetchDiscoverList("no-such-session", new Date());
        assertEquals(2, refused.getErrorCode());
        assertEquals("登录已失效，请重新登录", refused.getMsg());

        // A host that answers fixed text.
        final String[] answer = new String[1];
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            byte[] body = answer[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fixed.start();
        System.setProperty("xiaoba.host", "127.0.0.1:" + fixed.getAddress().getPort());
        String token = "any";

        answer[0] = "<html>服务器维护中</html>";
        assertEquals(-4, DiscoverUtils.fetchDiscoverList(token, new Date()).getErrorCode());
        answer[0] = "{\"errorcode\":0,\"data\":[{\"uuid\":\"p1\",\"delete\":0,\"updatetime\":\"昨天\"}]}";
        assertEquals(-3, DiscoverUtils.fetchDiscoverList(token, new Date()).getErrorCode());

        fixed.stop(0);
        assertEquals(-1, DiscoverUtils.fetchDiscoverList(token, new Date()).getErrorCode());
    }
}
