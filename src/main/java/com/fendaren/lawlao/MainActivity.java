/*
 * Hosts the Capacitor WebView and adds download handling, a loading overlay and back-key
 * behaviour. onCreate requests runtime permissions, registers DownloadBridge under the script name
 * AndroidDownloader, and hands http(s) downloads to the system DownloadManager. Where
 * document-start scripts are supported, it injects two scripts into every page: one catches clicks
 * on a[download] links with blob: or data: hrefs, reads them into a data URL and passes it to the
 * bridge; the other covers the page until #app has children or 15 seconds pass. toast is the
 * reporting path shared with the bridge.
 */
package com.fendaren.lawlao;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Capacitor 容器 Activity */
public class MainActivity extends BridgeActivity {

    /**
     * Request code for the startup permission request.
     */
    private static final int REQ_PERMS = 1001;
    /**
     * Time of the last back press that showed the exit hint; starting at 0, the first press with
     * no history only shows the hint.
     */
    private long lastBackMs = 0;

    // 下载处理：
    //  1) 启动时申请录音/相机运行时权限（API 29 以下另加存储写权限）。
    //  2) 暴露 AndroidDownloader —— 委托给 DownloadBridge。
    //  3) 原生 DownloadListener 处理 http(s) 直链下载。
    //  4) 文档开始时注入 JS，拦截 a[download] 的 blob:/data: 链接，
    //     fetch 得到 blob → FileReader 转成 data: URL → DownloadBridge。
    private static final String BLOB_DOWNLOAD_INTERCEPTOR =
        "(function(){\n"
      + "  if (window.__lawlaoDL) return; window.__lawlaoDL = 1;\n"
      + "  function save(url, filename){\n"
      + "    fetch(url).then(function(r){return r.blob();}).then(function(b){\n"
      + "      var fr = new FileReader();\n"
      + "      fr.onload = function(){ try{ AndroidDownloader.save(filename||'download', String(fr.result)); }catch(e){} };\n"
      + "      fr.onerror = function(){ try{ AndroidDownloader.fail('read blob failed'); }catch(e){} };\n"
      + "      fr.readAsDataURL(b);\n"
      + "    }).catch(function(e){ try{ AndroidDownloader.fail(String(e)); }catch(_){} });\n"
      + "  }\n"
      + "  document.addEventListener('click', function(ev){\n"
      + "    try{\n"
      + "      var t = ev.target;\n"
      + "      var a = t && t.closest ? t.closest('a[download]') : null;\n"
      + "      if(!a) return;\n"
      + "      var href = a.getAttribute('href') || a.href || '';\n"
      + "      if(href.indexOf('blob:')===0 || href.indexOf('data:')===0){\n"
      + "        ev.preventDefault(); ev.stopPropagation();\n"
      + "        save(href, a.getAttribute('download'));\n"
      + "      }\n"
      + "    }catch(e){}\n"
      + "  }, true);\n"
      + "})();";

    // 启动遮罩：#app 渲染出子元素后淡出移除，最长 15 秒。
    private static final String BOOT_OVERLAY =
        "(function(){\n"
      + "  if(window.__lawlaoBoot) return; window.__lawlaoBoot=1;\n"
      + "  function add(){\n"
      + "    if(document.getElementById('__lawlao_boot')) return;\n"
      + "    var d=document.createElement('div'); d.id='__lawlao_boot';\n"
      + "    d.style.cssText='position:fixed;inset:0;z-index:2147483647;background:#14345F;display:flex;flex-direction:column;align-items:center;justify-content:center;transition:opacity .4s ease';\n"
      + "    d.innerHTML='<div style=\"width:60px;height:60px;border:4px solid rgba(228,185,91,.3);border-top-color:#E4B95B;border-radius:50%;animation:__lsp 1s linear infinite\"></div><div style=\"color:#fff;margin-top:16px;font-size:15px;opacity:.85;font-family:sans-serif\">老法智 加载中…</div><style>@keyframes __lsp{to{transform:rotate(360deg)}}</style>';\n"
      + "    (document.body||document.documentElement).appendChild(d);\n"
      + "  }\n"
      + "  function rm(){ var d=document.getElementById('__lawlao_boot'); if(d){ d.style.opacity='0'; setTimeout(function(){ if(d&&d.parentNode) d.parentNode.removeChild(d); },420);} }\n"
      + "  if(document.body) add(); else document.addEventListener('DOMContentLoaded', add);\n"
      + "  function ready(){ var a=document.getElementById('app'); return !!(a && a.children && a.children.length>0); }\n"
      + "  var iv=setInterval(function(){ if(ready()){ clearInterval(iv); rm(); } }, 120);\n"
      + "  setTimeout(function(){ clearInterval(iv); rm(); }, 15000);\n"
      + "})();";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so that getBridge() below returns the Capacitor bridge and its WebView.
        super.onCreate(savedInstanceState);
        requestStartupPermissions();

        WebView webView = getBridge().getWebView();
        // 注入下载桥，供页面脚本调用
        webView.addJavascriptInterface(new DownloadBridge(this), "AndroidDownloader");

        // 原生处理普通 http(s) 直链下载
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url == null) return;
                try {
                    // blob:/data: 由注入的 JS 处理，这里只管普通 http(s) 直链
                    if (url.startsWith("blob:") || url.startsWith("data:")) return;
                    // guessFileName prefers the Content-Disposition filename, then the last URL
                    // path segment, using the MIME type for the extension.
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setMimeType(mimetype);
                    // 带上 cookie / UA
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // The download runs outside the WebView, so the page's cookies and user agent
                    // are copied onto the request to keep the same session.
                    if (cookies != null) req.addRequestHeader("cookie", cookies);
                    req.addRequestHeader("User-Agent", userAgent);
                    // The system notification reports completion; the toast below only confirms
                    // that the request was queued.
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) dm.enqueue(req);
                    toast("正在下载：" + filename);
                } catch (Exception e) {
                    toast("下载失败：" + e.getMessage());
                }
            }
        });

        // 在文档开始时注入脚本（所有来源）
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The "*" rule matches every origin. Each script sets a window flag first, so a second
            // run in the same document returns at once. The interceptor listens in the capture
            // phase and stops propagation, so page click handlers never see an intercepted
            // download.
            Set<String> rules = new HashSet<>(Collections.singletonList("*"));
            // blob:/data: 下载拦截
            WebViewCompat.addDocumentStartJavaScript(webView, BLOB_DOWNLOAD_INTERCEPTOR, rules);
            // 启动遮罩
            WebViewCompat.addDocumentStartJavaScript(webView, BOOT_OVERLAY, rules);
        }

        // 返回键：优先 WebView 回退；无历史时 2 秒内再按一次退出
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge().getWebView();
                // Web history takes precedence; exit handling starts only when there is no page to
                // go back to.
                if (web != null && web.canGoBack()) {
                    web.goBack();
                } else {
                    long now = System.currentTimeMillis();
                    // Example: a hint at t=10000 ms followed by a press at 11500 finishes the
                    // activity; a press at 12500 instead shows the hint again and restarts the
                    // window.
                    if (now - lastBackMs < 2000) {
                        finish();
                    } else {
                        lastBackMs = now;
                        toast("再按一次退出老法智");
                    }
                }
            }
        });
    }

    private void requestStartupPermissions() {
        String[] perms = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // Q is API 29; below it the bridge writes a plain File in public Downloads, which needs
        // write-storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // API 29 以下 DownloadBridge 直接写公共下载目录，需要存储写权限
            perms = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        boolean need = false;
        // One missing permission is enough to ask; the whole list is then requested together.
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                need = true; break;
            }
        }
        if (need) ActivityCompat.requestPermissions(this, perms, REQ_PERMS);
    }

    void toast(final String msg) {
        // Bridge methods run on a WebView background thread, so the toast is posted to the UI
        // thread; called from the UI thread, it runs immediately.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
