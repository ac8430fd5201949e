package com.rensaria.launcher;

/**
 * 配置常量
 */
public final class ApiConfig {
    /** 平台根地址（所有 API 和 WS 的公共前缀） */
    public static final String SERVER_URL     = "https://www.panel-server.example";
    /** 版本检查接口 */
    public static final String VERSION_CHECK_URL  = SERVER_URL + "/app/version.json";
    /** 面板最新版页面 */
    public static final String PANEL_SERVER_URL   = SERVER_URL + "/app/迪伴面板最新版.html";
    /** WebSocket 实时推送地址（https → wss，http → ws） */
    public static final String WS_PUSH_URL =
            SERVER_URL.replace("https://", "wss://").replace("http://", "ws://")
            + "/api/liveeye/push";
    /**
     * Holds constants only; the private constructor keeps anyone from creating an instance of this
     * class.
     */
    private ApiConfig() {}
}
