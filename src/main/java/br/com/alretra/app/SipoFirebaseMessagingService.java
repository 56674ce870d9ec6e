package br.com.alretra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Recebe as notificações push (Firebase Cloud Messaging).
 *
 * O título e o corpo vêm do bloco "notification" ou, na falta dele, dos
 * campos data.title / data.body. O campo data.url traz a rota interna que
 * a página deve abrir ao tocar. data.acao = "recarregar" só recarrega a
 * página aberta.
 */
public class SipoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CANAL = "sipo-chuva";

    @Override
    public void onNewToken(String token) {
        // Renovação do token: guarda para a próxima leitura da página.
        MainActivity.definirTokenFcm(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        String titulo = null, corpo = null;

        // When the notification block exists, data.title and data.body are never consulted, even
        // if the notification block lacks a title.
        if (msg.getNotification() != null) {          // veio com notification
            titulo = msg.getNotification().getTitle();
            corpo  = msg.getNotification().getBody();
        } else {
            titulo = msg.getData().get("title");
            corpo  = msg.getData().get("body");
        }
        String url  = msg.getData().get("url");
        String acao = msg.getData().get("acao");
        // The reload action is checked before the title, so a data-only reload message needs no
        // title.
        if ("recarregar".equals(acao)) {
            // Mensagem silenciosa: só recarrega o app aberto.
            MainActivity.recarregarSeAberto();
            return;
        }
        // Without a title nothing is shown. The same applies when corpo is null, because only the
        // title is required.
        if (titulo == null) return;

        // Em segundo plano o sistema já mostra o bloco notification, mas não uma mensagem só de
        // dados: esta é montada aqui sempre; a com notification, só em primeiro plano.
        if (MainActivity.emPrimeiroPlano() || msg.getNotification() == null) {
            mostrarNotificacao(titulo, corpo, url);
        }
    }

    private void mostrarNotificacao(String titulo, String corpo, String url) {
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL, "Alertas de chuva",
                    NotificationManager.IMPORTANCE_HIGH);
            canal.setDescription("Avisos de início e fim de chuva no SIPO");
            // Creating a channel that already exists is a no-op, so calling this for every message
            // is allowed.
            nm.createNotificationChannel(canal);
        }

        // ao tocar, abre o app na rota indicada
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) intent.putExtra("url", url);

        // id único por horário: uma notificação nova não some a anterior
        int id = (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // O id serve de request code: cada notificação tem o seu PendingIntent e a sua url.
        PendingIntent pi = PendingIntent.getActivity(this, id, intent, flags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.parseColor("#0A1628"))
                .setContentTitle(titulo)
                .setContentText(corpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(corpo))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);

        nm.notify(id, b.build());
    }
}
