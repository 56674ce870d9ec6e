package br.com.alretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Abre o app no host (Robolectric), como o launcher faria, e mostra o que ele exibe.
 * Não é um teste: roda só com  mvn -q test -Dtest=AbrirApp [-Drota=/rota].
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirApp {

    @Test
    public void abrir() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String rota = System.getProperty("rota");
        if (rota != null && !rota.isEmpty()) intent.putExtra("url", rota);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup raiz = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) raiz.getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        System.out.println("URL carregada:  " + sw.getLastLoadedUrl());
        System.out.println("User-Agent:     " + web.getSettings().getUserAgentString());
        System.out.println("window.SipoApp: " + (sw.getJavascriptInterface("SipoApp") != null));
        System.out.println("JS enviado:     " + sw.getLastEvaluatedJavascript());
    }
}
