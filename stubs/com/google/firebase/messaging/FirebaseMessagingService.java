/*
 * Substituto (stand-in) do Firebase Cloud Messaging para rodar o app no host (Robolectric).
 * Um Service comum: a entrega do servidor de push chama onNewToken e onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Chamado quando o token de registro é renovado. */
    public void onNewToken(String token) { }

    /** Chamado para cada mensagem entregue. */
    public void onMessageReceived(RemoteMessage msg) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
