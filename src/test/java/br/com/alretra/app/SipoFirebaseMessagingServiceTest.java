/*
 * Checks how SipoFirebaseMessagingService turns push messages into notifications or page actions
 * while MainActivity is open. Each test opens the app through MainActivityTest.abrir, creates the
 * service, and reads what was posted through the shadow NotificationManager. receber wraps a data
 * map plus an optional title and body into a RemoteMessage. The cases are: the notification
 * channel and the route opened on tap; one notification per route; the "recarregar" action; titles
 * and bodies taken from data; and messages that carry a notification block in the background,
 * which the app itself leaves unposted.
 */
package br.com.alretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

// 10. Mensagens push
@RunWith(RobolectricTestRunner.class)
public class SipoFirebaseMessagingServiceTest {

    /**
     * Reused for its opened activity and shadow WebView; app.sw counts page reloads, and
     * app.controle moves the app to the background.
     */
    MainActivityTest app = new MainActivityTest();
    SipoFirebaseMessagingService servico;
    NotificationManager nm;
    ShadowNotificationManager notificacoes;

    @Before
    public void abrirApp() {
        app.abrir(null);
        servico = Robolectric.buildService(SipoFirebaseMessagingService.class).create().get();
        nm = (NotificationManager) servico.getSystemService(Context.NOTIFICATION_SERVICE);
        notificacoes = shadowOf(nm);
    }

    void receber(Map<String, String> data, String titulo, String corpo) {
        // The notification block is null only when both title and body are null, as in a data-only
        // push.
        servico.onMessageReceived(new RemoteMessage(data,
                titulo == null && corpo == null ? null : new RemoteMessage.Notification(titulo, corpo)));
    }

    /**
     * The Intent saved in the notification's PendingIntent, i.e. what tapping it launches.
     */
    static Intent aoTocar(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

    @Test
    public void mostraNotificacaoQueAbreARota() {
        receber(Map.of("url", "/alertas/1"), "Chuva", "Começou a chover");
        List<Notification> todas = notificacoes.getAllNotifications();
        assertEquals(1, todas.size());
        Notification n = todas.get(0);
        assertEquals("sipo-chuva", n.getChannelId());
        assertEquals("Alertas de chuva", nm.getNotificationChannel("sipo-chuva").getName());
        assertEquals("Chuva", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), aoTocar(n).getComponent().getClassName());
        assertEquals("/alertas/1", aoTocar(n).getStringExtra("url"));
    }

    @Test
    public void cadaNotificacaoAbreASuaRota() throws Exception {
        receber(Map.of("url", "/alertas/1"), "Chuva", "1");
        // Separates the two receptions in time before checking that both notifications exist, each
        // with its own route.
        Thread.sleep(5);
        receber(Map.of("url", "/alertas/2"), "Chuva", "2");
        List<Notification> todas = notificacoes.getAllNotifications();
        assertEquals(2, todas.size());
        assertTrue(todas.stream().anyMatch(n -> "/alertas/1".equals(aoTocar(n).getStringExtra("url"))));
        assertTrue(todas.stream().anyMatch(n -> "/alertas/2".equals(aoTocar(n).getStringExtra("url"))));
    }

    @Test
    public void recarregarSoRecarregaAPagina() {
        // Title and body are present, yet the action only reloads the page and posts no
        // notification.
        receber(Map.of("acao", "recarregar"), "Chuva", "ignorado");
        // Lets the reload posted to the main thread run before counting it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.sw.getReloadInvocations());
        assertEquals(0, notificacoes.size());
    }

    @Test
    public void tituloECorpoDosDados() {
        // Without a notification block, the title and body are read from the data keys "title" and
        // "body".
        receber(Map.of("title", "Fim da chuva", "body", "Parou"), null, null);
        Notification n = notificacoes.getAllNotifications().get(0);
        assertEquals("Fim da chuva", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Parou", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void semTituloOuComNotificationEmSegundoPlanoNadaAparece() {
        // A data message with a body but no title posts nothing.
        receber(Map.of("body", "Parou"), null, null);
        // Pausing puts the activity in the background before the next message.
        app.controle.pause();
        // A message with a notification block and empty data is left to the system while in the
        // background, so the app posts nothing.
        receber(Map.of(), "Chuva", "Começou");
        assertEquals(0, notificacoes.size());
        // só de dados o sistema não mostra: aparece mesmo em segundo plano
        receber(Map.of("title", "Chuva"), null, null);
        assertEquals(1, notificacoes.size());
    }
}
