/*
 * Hosts a web portal in a WebView and links it to push messaging. Static fields carry state that
 * the messaging service reads and writes through the static methods: whether the screen is in the
 * foreground, the latest token and the live instance. A token arrives from getToken at start-up or
 * from the service. It is stored, injected into the page by a JavaScript call, injected again
 * after each finished load, and can also be read through the SipoApp bridge. Links on the
 * configured domain stay in the WebView, and anything else goes to an external app. Resuming after
 * more than five minutes since the last load reloads the page.
 */
package br.com.alretra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * MainActivity — abre a página numa WebView e funciona como a
 * "ponte nativa" do app:
 *
 *   - expõe a interface JavaScript  SipoApp  (versão, token FCM);
 *   - repassa o token FCM para a página pelo callback  __sipoAppTokenFcm;
 *   - navega para uma rota interna quando a notificação traz  url;
 *   - recarrega sozinho ao voltar do segundo plano (>5 min).
 */
public class MainActivity extends Activity {

    /**
     * Appended to the User-Agent and returned by the bridge's versao(), so both report the same
     * value.
     */
    static final String VERSAO = "1.2.0";

    // Estado compartilhado com o serviço FCM.
    private static MainActivity instanciaAtual;
    /**
     * Volatile because the messaging service reads it from its own thread, while onResume and
     * onPause write it on the main thread.
     */
    private static volatile boolean primeiroPlano;
    /**
     * Written from the Firebase listener or the service and read by bridge calls on the WebView's
     * JavaScript thread; it stays null until the first token arrives.
     */
    private static volatile String  tokenFcmAtual;

    static boolean emPrimeiroPlano() { return primeiroPlano; }

    /** Chamado pelo serviço FCM quando chega "recarregar". */
    static void recarregarSeAberto() {
        // Copied to a local so that onDestroy clearing the field between the null check and the
        // use cannot cause a NullPointerException.
        MainActivity a = instanciaAtual;
        // The WebView must be touched on the main thread, so the reload is posted there; any
        // exception it throws is dropped.
        if (a != null) a.handler.post(() -> {
            try { a.web.reload(); } catch (Exception ignored) { }
        });
    }

    /** Guarda o token e o entrega à página, se ela já estiver aberta. */
    static void definirTokenFcm(String token) {
        // Stored even when no activity exists, so a later onPageFinished or a bridge call can
        // still hand it over.
        tokenFcmAtual = token;
        MainActivity a = instanciaAtual;
        if (a != null) a.avisarTokenNaPagina(token);
    }

    private WebView web;
    private ProgressBar progresso;
    private TextView aviso;
    private FrameLayout raiz;

    private WebChromeClient.CustomViewCallback callbackTelaCheia;
    private View viewTelaCheia;

    private String baseUrl, dominio;
    /**
     * Zero means no page has finished loading yet, and onResume does not reload while it is zero.
     */
    private long ultimaCargaMs = 0;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long RECARGA_APOS_MS = 5L * 60L * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by mostrarErro and cleared by onPageStarted. onPageFinished also fires after a failed
     * load and relies on this flag to keep the error banner showing.
     */
    private boolean comErro = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists, so static callers can reach an instance whose web
        // field is still null until the WebView is created below.
        instanciaAtual = this;

        baseUrl = getString(R.string.base_url);
        dominio = getString(R.string.dominio);

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.WHITE);

        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        raiz.addView(web);

        progresso = new ProgressBar(this);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.CENTER;
        progresso.setLayoutParams(pp);
        raiz.addView(progresso);

        aviso = new TextView(this);
        aviso.setTextColor(Color.WHITE);
        aviso.setBackgroundColor(0xE60A1628);
        aviso.setTextSize(16f);
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(48, 32, 48, 32);
        aviso.setVisibility(View.GONE);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        ap.gravity = Gravity.CENTER;
        aviso.setLayoutParams(ap);
        raiz.addView(aviso);
        // Tapping the banner loads the base URL again, not the route that failed.
        aviso.setOnClickListener(v -> recarregar());

        setContentView(raiz);

        // On API 33 and above this asks for the notification permission before the first page
        // loads; older versions skip it.
        pedirPermissaoNotificacao();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // o User-Agent identifica o app para a página via navigator.userAgent
        s.setUserAgentString(s.getUserAgentString() + " SIPOApp/"
                + VERSAO);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        // A ponte: a página testa a existência de window.SipoApp
        web.addJavascriptInterface(new PonteApp(), "SipoApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest req) {
                Uri u = req.getUrl();
                // A URI with no host, such as mailto: or tel:, gives "", which fails both tests
                // below and is sent out to another app.
                String host = u.getHost() == null ? "" : u.getHost();
                // With dominio "example.org", the host "EXAMPLE.org" matches ignoring case and
                // "app.example.org" matches the suffix ".example.org". "myexample.org" does not
                // match, because the dot is required.
                if (host.equalsIgnoreCase(dominio)
                        || host.toLowerCase().endsWith("." + dominio.toLowerCase())) {
                    return false;
                }
                // Returns true even when no app can open the link, so the WebView itself never
                // loads an off-domain URL.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onPageStarted(WebView v, String u, Bitmap icone) {
                // Reset on every start so that a successful retry can hide the banner in
                // onPageFinished.
                comErro = false;
                progresso.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                progresso.setVisibility(View.GONE);
                // Timestamp that onResume compares against RECARGA_APOS_MS.
                ultimaCargaMs = System.currentTimeMillis();
                if (!comErro) aviso.setVisibility(View.GONE);
                // a página pode ter carregado depois de o token ter chegado:
                // entrega de novo.
                if (tokenFcmAtual != null) avisarTokenNaPagina(tokenFcmAtual);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req,
                                        WebResourceError err) {
                // Only a failure of the page itself shows the banner; failed images, scripts or
                // frames are ignored.
                if (req.isForMainFrame()) mostrarErro();
            }
        });

        // Permite reproduzir vídeo em tela cheia
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second custom view while one is already showing is dismissed at once, so the
                // first one is kept.
                if (viewTelaCheia != null) { cb.onCustomViewHidden(); return; }
                viewTelaCheia = view;
                callbackTelaCheia = cb;
                // The WebView is hidden so that only the video view covers the root layout.
                web.setVisibility(View.GONE);
                raiz.addView(viewTelaCheia, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                entrarTelaCheia();
            }

            @Override
            public void onHideCustomView() {
                // Makes repeated calls harmless, for example when onBackPressed triggers this
                // after the view is already gone.
                if (viewTelaCheia == null) return;
                raiz.removeView(viewTelaCheia);
                viewTelaCheia = null;
                web.setVisibility(View.VISIBLE);
                sairTelaCheia();
                // The page is told the view was hidden only after the layout is restored. The
                // callback is then nulled so it runs once.
                if (callbackTelaCheia != null) {
                    callbackTelaCheia.onCustomViewHidden();
                    callbackTelaCheia = null;
                }
            }
        });

        // Downloads are passed to an external app as a VIEW intent; the user agent, disposition,
        // MIME type and size are not used.
        web.setDownloadListener((url, ua, disposition, mime, tamanho) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) { }
        });

        carregarUrlInicial(getIntent());

        // busca o token FCM logo no início, para já estar disponível
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed request sets no token here; the service's onNewToken can still
                    // deliver one later.
                    if (task.isSuccessful() && task.getResult() != null) {
                        definirTokenFcm(task.getResult());
                    }
                });
    }

    /**
     * Abre a base ou a rota trazida por notificação (extra "url"). Só um caminho que começa
     * por "/" é somado à base: outro texto poderia trocar o host; nesse caso abre a base.
     */
    private void carregarUrlInicial(Intent intent) {
        String rota = (intent != null) ? intent.getStringExtra("url") : null;
        if (rota != null && rota.startsWith("/")) {
            web.loadUrl(baseUrl.replaceAll("/$", "") + rota);
        } else {
            web.loadUrl(baseUrl);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so it returns the notification's intent instead of the launch one.
        setIntent(intent);
        carregarUrlInicial(intent);     // toque numa notificação com a app aberta
    }

    private void pedirPermissaoNotificacao() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
        }
    }

    /** Entrega o token à página via window.__sipoAppTokenFcm (se existir). */
    private void avisarTokenNaPagina(String token) {
        // JSONObject.quote turns the token into an escaped JavaScript string literal. The && makes
        // the script a no-op when the page has not defined the callback.
        final String js = "window.__sipoAppTokenFcm && "
                + "window.__sipoAppTokenFcm(" + JSONObject.quote(token) + ");";
        // Callers may be off the main thread. Posting also defers the call until onCreate has
        // finished, so web is already assigned by the time the runnable runs.
        handler.post(() -> {
            try { web.evaluateJavascript(js, null); }
            catch (Exception ignored) { }
        });
    }

    // ---------- ponte exposta à página --------------------------------

    class PonteApp {
        /**
         * These run on the WebView's JavaScript thread, not the main thread. tokenFcm() returns
         * null to the page until a token is known.
         */
        @JavascriptInterface public String versao()   { return VERSAO; }
        @JavascriptInterface public String tokenFcm() { return tokenFcmAtual; }
        @JavascriptInterface public boolean disponivel() { return true; }
    }

    // ---------- tela cheia --------------------------------------------

    private void entrarTelaCheia() {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void sairTelaCheia() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_VISIBLE is 0, so every flag set in entrarTelaCheia is cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // ---------- erro / navegação --------------------------------------

    private void mostrarErro() {
        comErro = true;
        progresso.setVisibility(View.GONE);
        aviso.setText("Sem conexão com portal.example.\nToque para tentar novamente.");
        aviso.setVisibility(View.VISIBLE);
    }

    /**
     * Uses loadUrl on the base rather than reload(), so a failed route is not simply retried.
     */
    private void recarregar() { web.loadUrl(baseUrl); }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen video, then steps back through the WebView history, and
        // only then finishes the activity.
        if (viewTelaCheia != null) {
            // This reaches the same chrome client installed in onCreate, which removes the video
            // view and notifies the page.
            web.getWebChromeClient().onHideCustomView();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        primeiroPlano = true;
        web.onResume();
        // recarrega sozinho se ficou parado há mais de 5 minutos
        if (ultimaCargaMs > 0
                && (System.currentTimeMillis() - ultimaCargaMs) > RECARGA_APOS_MS
                && viewTelaCheia == null) {
            // The ultimaCargaMs > 0 test stops a reload before the first load has finished. The
            // full-screen test keeps a playing video from being torn down. After 300001 ms the
            // page reloads; after exactly 300000 ms it does not.
            web.reload();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the WebView pauses, so from now on the service posts notifications for
        // messages that carry a notification block.
        primeiroPlano = false;
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if no newer instance has registered itself in its own onCreate; otherwise
        // the service would lose its live reference.
        if (instanciaAtual == this) instanciaAtual = null;
        web.destroy();
        super.onDestroy();
    }
}
