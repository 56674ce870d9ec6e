/*
 * Drives MainActivity under Robolectric the way the launcher would, then checks what the user and
 * the page get: the loaded URL, the WebView settings, the SipoApp bridge, the FCM token script,
 * notification routes, links and downloads sent to other apps, the offline notice, fullscreen
 * video, the back key and the reload on return. Before each test, abrir runs with no route. It
 * builds the activity, drains the main looper and stores the root layout, its WebView and that
 * WebView's shadow in fields that every test shares. The helpers fake a request, build the
 * expected token script, replay a clean page load and backdate the last load.
 */
package br.com.alretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Portal root the app is expected to open; routes from notifications are resolved against its
     * host.
     */
    static final String BASE = "https://portal.example/";

    /**
     * Kept so tests can deliver newIntent and drive pause and resume on the same activity
     * instance.
     */
    ActivityController<MainActivity> controle;
    MainActivity app;
    /**
     * First child of android.R.id.content; tests reach its children by index: 0 is the WebView, 1
     * the progress view, 2 the offline notice.
     */
    ViewGroup raiz;
    WebView web;
    /**
     * Records the last loaded URL, the last evaluated script, reload and goBack counts and the
     * registered clients, which the assertions read instead of a real page.
     */
    ShadowWebView sw;

    /** Abre o app pelo intent do launcher, com a rota da notificação quando houver. */
    void abrir(String rota) {
        // The "url" extra is only put when a route is given, so abrir(null) matches a plain
        // launcher start; calling abrir again replaces every shared field with a new activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (rota != null) intent.putExtra("url", rota);
        controle = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controle.get();
        // Runs work posted to the main thread during start-up before any assertion reads the
        // shadow.
        shadowOf(Looper.getMainLooper()).idle();
        raiz = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) raiz.getChildAt(0);
        sw = shadowOf(web);
    }

    @Before
    public void abrirSemRota() { abrir(null); }

    /**
     * Answers getUrl with the parsed url and every other method with principal, so only boolean
     * getters such as isForMainFrame get a meaningful answer; pedido(BASE + "logo.png", false)
     * describes a sub-resource.
     */
    static WebResourceRequest pedido(String url, boolean principal) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{ WebResourceRequest.class },
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : principal);
    }

    /**
     * The token arrives already quoted, e.g. js("\"abc\"") gives window.__sipoAppTokenFcm &&
     * window.__sipoAppTokenFcm("abc"); and the && guard makes a page without that function ignore
     * it.
     */
    static String js(String token) {
        return "window.__sipoAppTokenFcm && window.__sipoAppTokenFcm(" + token + ");";
    }

    /** O que a WebView faz ao carregar uma página sem erro. */
    void carregar(String url) {
        // Invokes the client callbacks directly, in the order a real load fires them, and then
        // idles the looper so anything they post has run.
        sw.getWebViewClient().onPageStarted(web, url, null);
        sw.getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getToken keeps one token per instance and getInstance keeps one instance, so this is the
     * same string the app was given.
     */
    String tokenInicial() { return FirebaseMessaging.getInstance().getToken().getResult(); }

    /**
     * Sets the private field to now minus minutes, e.g. 6 gives 360000 ms ago; renaming that field
     * in MainActivity makes this throw NoSuchFieldException.
     */
    void cargaHaMinutos(long minutos) throws Exception {
        Field f = MainActivity.class.getDeclaredField("ultimaCargaMs");
        f.setAccessible(true);
        f.setLong(app, System.currentTimeMillis() - minutos * 60_000L);
    }

    // 1. Abrir o portal
    @Test
    public void abreOPortal() {
        assertEquals(BASE, sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" SIPOApp/1.2.0"));
        View progresso = raiz.getChildAt(1);
        sw.getWebViewClient().onPageStarted(web, BASE, null);
        assertEquals(View.VISIBLE, progresso.getVisibility());
        sw.getWebViewClient().onPageFinished(web, BASE);
        assertEquals(View.GONE, progresso.getVisibility());
        // Asserts that opening the app has asked for permission to post notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }

    // 2. Ponte da página
    @Test
    public void ponteSipoApp() {
        MainActivity.PonteApp ponte = (MainActivity.PonteApp) sw.getJavascriptInterface("SipoApp");
        assertEquals("1.2.0", ponte.versao());
        assertTrue(ponte.disponivel());
        assertEquals(tokenInicial(), ponte.tokenFcm());
    }

    // 3. Token FCM para a página: do início, de novo ao fim de cada carga, e renovado
    @Test
    public void tokenChegaNaPagina() {
        assertEquals(js("\"" + tokenInicial() + "\""), sw.getLastEvaluatedJavascript());
        // Overwrites the last evaluated script so the next assertion proves the finished load sent
        // the token again, not that the start-up script is still recorded.
        web.evaluateJavascript("", null);
        carregar(BASE);
        assertEquals(js("\"" + tokenInicial() + "\""), sw.getLastEvaluatedJavascript());
        // The quote in "novo\"1" checks that the renewed token is escaped into a JavaScript string
        // before it reaches the page.
        Robolectric.buildService(SipoFirebaseMessagingService.class).create().get()
                .onNewToken("novo\"1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js("\"novo\\\"1\""), sw.getLastEvaluatedJavascript());
    }

    // 4. Rota trazida pela notificação, na abertura e com o app aberto
    @Test
    public void abreRotaDaNotificacao() {
        abrir("/alertas/1");
        assertEquals("https://portal.example/alertas/1", sw.getLastLoadedUrl());
        // With the app already open, a new intent that carries a route loads it in the same
        // WebView.
        controle.newIntent(new Intent().putExtra("url", "/alertas/2"));
        assertEquals("https://portal.example/alertas/2", sw.getLastLoadedUrl());
        controle.newIntent(new Intent().putExtra("url", "alertas/3"));  // sem "/": não troca o host
        // The route without a slash ends up at the portal root.
        assertEquals(BASE, sw.getLastLoadedUrl());
    }

    // 5. Links: o domínio e os subdomínios ficam; o resto vai para outro app
    @Test
    public void linksDoDominioFicamNaWebView() {
        WebViewClient c = sw.getWebViewClient();
        // false keeps the load in the WebView; host matching ignores case, and xportal.example,
        // which only ends with the same letters, is opened outside.
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("https://portal.example/a", true)));
        assertFalse(c.shouldOverrideUrlLoading(web, pedido("https://Mapas.PORTAL.Example/", true)));
        assertTrue(c.shouldOverrideUrlLoading(web, pedido("https://xportal.example/", true)));
        Intent fora = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://xportal.example/", fora.getDataString());
    }

    @Test
    public void downloadVaiParaOutroApp() {
        // Arguments are URL, user agent, content disposition, MIME type and length; the file is
        // handed to another app through ACTION_VIEW.
        sw.getDownloadListener().onDownloadStart(BASE + "laudo.pdf", "ua", "", "application/pdf", 10);
        Intent fora = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals(BASE + "laudo.pdf", fora.getDataString());
    }

    // 6. Aviso offline e nova tentativa
    @Test
    public void erroDaPaginaMostraAvisoQueRecarrega() {
        WebViewClient c = sw.getWebViewClient();
        TextView aviso = (TextView) raiz.getChildAt(2);
        // Loads the failing URL first so it is the last one the shadow recorded before the
        // main-frame error arrives.
        web.loadUrl(BASE + "falhou");
        c.onPageStarted(web, BASE + "falhou", null);
        c.onReceivedError(web, pedido(BASE + "falhou", true), null);
        c.onPageFinished(web, BASE + "falhou");
        assertEquals(View.VISIBLE, aviso.getVisibility());
        // The progress view is still hidden after a failed load.
        assertEquals(View.GONE, raiz.getChildAt(1).getVisibility());
        assertEquals("Sem conexão com portal.example.\nToque para tentar novamente.",
                aviso.getText().toString());
        // The tap reloads the portal root, not the URL that failed; the following clean load hides
        // the notice.
        aviso.performClick();
        assertEquals(BASE, sw.getLastLoadedUrl());
        carregar(BASE);
        assertEquals(View.GONE, aviso.getVisibility());
    }

    @Test
    public void erroDeSubrecursoNaoMostraAviso() {
        // A failed image in a sub-resource request must leave the offline notice hidden.
        sw.getWebViewClient().onReceivedError(web, pedido(BASE + "logo.png", false), null);
        assertEquals(View.GONE, raiz.getChildAt(2).getVisibility());
    }

    // 7. Vídeo em tela cheia
    @Test
    public void videoEmTelaCheia() {
        WebChromeClient cc = sw.getWebChromeClient();
        View video = new View(app), outro = new View(app);
        // Counts how often each custom view's hide callback is called.
        int[] ocultos = new int[2];
        cc.onShowCustomView(video, () -> ocultos[0]++);
        assertEquals(View.GONE, web.getVisibility());
        assertSame(raiz, video.getParent());
        assertTrue((app.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A second view offered while one is already shown is refused: its callback fires at once
        // and it is never attached.
        cc.onShowCustomView(outro, () -> ocultos[1]++);
        assertEquals(1, ocultos[1]);
        assertNull(outro.getParent());
        cc.onHideCustomView();
        // The second hide must do nothing, which is why the first callback count stays at 1.
        cc.onHideCustomView();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        assertEquals(0, app.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(1, ocultos[0]);
    }

    // 8. Tecla voltar: sai da tela cheia, volta no histórico, fecha
    @Test
    public void voltar() {
        // Two history entries, so the page can go back once.
        sw.pushEntryToHistory(BASE);
        sw.pushEntryToHistory(BASE + "b");
        sw.getWebChromeClient().onShowCustomView(new View(app), () -> { });
        // The first press only leaves fullscreen, the second goes back in history, and the third
        // closes the activity.
        app.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, sw.getGoBackInvocations());
        app.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    // 9. Recarga após 5 minutos fora
    @Test
    public void recarregaAoVoltarDepoisDe5Minutos() throws Exception {
        // Six minutes is past the five-minute limit, so resuming reloads exactly once.
        cargaHaMinutos(6);
        controle.pause().resume();
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test
    public void naoRecarregaAntesDe5MinutosNemEmTelaCheia() throws Exception {
        cargaHaMinutos(4);
        controle.pause().resume();
        cargaHaMinutos(6);
        // Even after six minutes, a fullscreen video blocks the reload on resume.
        sw.getWebChromeClient().onShowCustomView(new View(app), () -> { });
        controle.pause().resume();
        assertEquals(0, sw.getReloadInvocations());
    }
}
