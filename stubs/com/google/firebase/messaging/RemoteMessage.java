/*
 * Substituto (stand-in) do Firebase Cloud Messaging para rodar o app no host (Robolectric).
 * Uma mensagem push: o bloco data e, opcionalmente, o bloco notification.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** Monta a mensagem como a entrega do servidor de push; notification pode ser null. */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() { return data; }

    /** null quando a mensagem não tem bloco notification. */
    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title, body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
