/*
 * Stand-in for the platform's push messaging service (registration of the app with the push
 * server), which is not rebuilt here: registering gives the app a new registration id and
 * unregistering takes it back; the result comes back on the main looper, as from the service.
 */
package pushservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushService {

    public interface Callback {
        /** The app's registration id, or null once the app is unregistered. */
        void onRegistration(String registrationId);
    }

    public static void register(Context context, Callback callback) {
        String registrationId = UUID.randomUUID().toString();
        context.getSharedPreferences("PushService", Context.MODE_PRIVATE).edit()
                .putString("registrationId", registrationId).apply();
        post(callback, registrationId);
    }

    public static void unregister(Context context, Callback callback) {
        context.getSharedPreferences("PushService", Context.MODE_PRIVATE).edit()
                .remove("registrationId").apply();
        post(callback, null);
    }

    private static void post(final Callback callback, final String registrationId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegistration(registrationId);
            }
        });
    }
}
