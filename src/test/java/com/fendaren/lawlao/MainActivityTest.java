/*
 * Robolectric tests for MainActivity. Each test starts the activity through launch(), then
 * inspects shadows of the Capacitor bridge's WebView, the activity, the content resolver,
 * DownloadManager and the latest toast. The tests cover the first page load, permission requests,
 * page-driven saves through the AndroidDownloader interface, handing plain HTTP links to
 * DownloadManager, and back-press handling. Permission grants and Build.VERSION.SDK_INT are
 * changed partway through one test, and every activity launched after that change sees it.
 */
package com.fendaren.lawlao;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** 像真机一样装有 WebView，再启动 MainActivity */
    static MainActivity launch() {
        // Registers a WebView provider package with the shadow before the activity is built, so
        // any query for the current WebView package during startup finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so everything onCreate
        // registers on the WebView exists before get() returns it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** 页面脚本看到的 AndroidDownloader */
    static DownloadBridge downloader(MainActivity activity) {
        // The cast throws ClassCastException if a different object is registered under this name,
        // and yields null if none is registered.
        return (DownloadBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidDownloader");
    }

    @Test
    public void startLoadsTheAppThroughTheCapacitorBridge() {
        WebView webView = launch().getBridge().getWebView();
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidDownloader") instanceof DownloadBridge);
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void startAsksForMicrophoneAndCameraUnlessBothGranted() {
        ShadowActivity.PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        // The request code must equal 1001, the code the activity uses for this request.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA}, request.requestedPermissions);

        // Grants are given to the application, so a freshly launched activity finds both already
        // held and makes no request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, CAMERA);
        assertNull(shadowOf(launch()).getLastRequestedPermission());

        // API 29 以下 DownloadBridge 直接写公共下载目录，还要申请存储写权限
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(launch()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pageDownloadIsDecodedIntoTheDownloadsCollection() {
        MainActivity activity = launch();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver writes nothing unless a stream is registered for the exact URI. This
        // one is the URI expected back from the first insert into the Downloads collection, so the
        // decoded bytes land in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);

        // "5rOV5p2h" 是「法条」的 base64
        downloader(activity).save("案情摘要.txt", "data:text/plain;base64,5rOV5p2h");

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("案情摘要.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // RELATIVE_PATH is plain "Download", with no trailing slash.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("法条", written.toString(UTF_8));
        assertEquals("已保存到「下载」：案情摘要.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadNamesAreMadeSafeAndGetAnExtension() {
        DownloadBridge downloader = downloader(launch());
        String pdf = "data:application/pdf;base64,JVBERg==";
        // Each of \ / : * ? " < > | becomes an underscore, seven in a row after 第. The name has no
        // extension, so ".pdf" is appended from the data URL's MIME type.
        downloader.save("判决\\2024/第:*?\"<>|号", pdf);
        assertEquals("已保存到「下载」：判决_2024_第_______号.pdf", ShadowToast.getTextOfLatestToast());
        // An existing extension is kept even though it disagrees with the MIME type.
        downloader.save("证据.png", pdf);
        assertEquals("已保存到「下载」：证据.png", ShadowToast.getTextOfLatestToast());
        // A name that is only whitespace falls back to the default name, which still gets the
        // MIME-derived extension.
        downloader.save("  ", pdf);
        assertEquals("已保存到「下载」：老法智_下载.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadFailuresAreToasted() {
        DownloadBridge downloader = downloader(launch());
        // Null content is reported with a fixed message instead of throwing.
        downloader.save("空.txt", null);
        assertEquals("下载失败：空内容", ShadowToast.getTextOfLatestToast());
        // fail() passes the page's own message through after the same prefix.
        downloader.fail("read blob failed");
        assertEquals("下载失败：read blob failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpLinkIsEnqueuedWithCookieAndUserAgentButBlobAndDataAreLeftToThePage() {
        MainActivity activity = launch();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // blob: and data: URLs produce neither a DownloadManager request nor a toast, because the
        // page script decodes them and calls save() itself.
        listener.onDownloadStart("blob:http://localhost/7f3a", "LawlaoUA", null, "application/pdf", 0);
        listener.onDownloadStart("data:application/pdf;base64,JVBERg==", "LawlaoUA", null, "application/pdf", 0);
        assertEquals(0, downloads.getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        String url = "https://lawlao.test/files/report.pdf";
        // The cookie stored for the URL is copied onto the request under the lowercase header name
        // "cookie".
        CookieManager.getInstance().setCookie(url, "sid=42");
        listener.onDownloadStart(url, "LawlaoUA", null, "application/pdf", 1024);

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "sid=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "LawlaoUA")));
        assertEquals("application/pdf", request.getMimeType());
        // The file name comes from the URL's last path segment, and the target is the public
        // Download directory.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("正在下载：report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheWebViewElseExitsOnASecondPressWithinTwoSeconds() {
        MainActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // With history available, a back press only calls goBack once and the activity keeps
        // running.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        // Without history, the first press only shows a hint. The clock never advances, so the
        // next press falls inside the two-second window and finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("再按一次退出老法智", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
