/*
 * Substituto (stand-in) do Firebase Cloud Messaging para rodar o app no host (Robolectric):
 * o SDK não é servido por nenhum registro daqui e o servidor de push não existe.
 * Só o que o app chama: getInstance() e getToken().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static FirebaseMessaging instancia;

    /** Token de registro desta instância do app: gerado uma vez, ao acaso. */
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instancia == null) instancia = new FirebaseMessaging();
        return instancia;
    }

    /**
     * Completes at once with a random local token. Firebase's real task completes asynchronously.
     */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
