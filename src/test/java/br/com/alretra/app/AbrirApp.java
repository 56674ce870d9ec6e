package br.com.alretra.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Abre o app no host (Robolectric), como o launcher faria, e mostra o que ele exibe.
 * Não é um teste: roda só com  mvn -q test -Dtest=AbrirApp [-Drota=/rota].
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirApp {

    @Test
    public void abrir() {
        // Reuses the test class's abrir. Without -Drota the property is null, so the launcher
        // intent carries no url extra.
        MainActivityTest app = new MainActivityTest();
        app.abrir(System.getProperty("rota"));
        System.out.println("URL carregada:  " + app.sw.getLastLoadedUrl());
        System.out.println("User-Agent:     " + app.web.getSettings().getUserAgentString());
        System.out.println("window.SipoApp: " + (app.sw.getJavascriptInterface("SipoApp") != null));
        System.out.println("JS enviado:     " + app.sw.getLastEvaluatedJavascript());
    }
}
