package com.tornelia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * 主入口——BridgeActivity 是 Capacitor 的 WebView 容器。
 * 关键：在 super.onCreate() 之前注册 NjSpeechPlugin（原生长时语音识别插件），
 * 这样 JS 端 (capacitor.js → Plugins.NjSpeech) 才能桥接到原生命令。
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate() builds the bridge, or JS Plugins.NjSpeech finds no
        // native side.
        registerPlugin(NjSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
