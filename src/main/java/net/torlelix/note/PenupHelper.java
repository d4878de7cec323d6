/*
 * Holds one process-wide PenupClient and a connection flag in static fields. connect builds a new
 * client with three scopes, replacing any earlier one, and starts connecting;
 * PenupConnectionCallback then updates connected. postArtwork passes whatever client is current,
 * which stays null until connect runs.
 */
package net.torlelix.note;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.penup.ArtworkApi;
import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.Scope;

public class PenupHelper {
    static final String tag = PenupHelper.class.getSimpleName();
    public static boolean connected = false;
    public static PenupClient client = null;

    public static void connect(Context context, Handler handler, int message) {
        Log.i(tag, "client : " + "YOUR_PENUP_CLIENT_ID");

        client = new PenupClient.Builder(context).setCallback(new PenupConnectionCallback(handler, message))
                .setClientId("YOUR_PENUP_CLIENT_ID")
                .addScope(Scope.READ_MY_RESOURCES)
                .addScope(Scope.READ_RESOURCES)
                .addScope(Scope.POST_RESOURCES)
                .build();

        client.connect();
    }

    public static void postArtwork(String filePath) {
        try {
            ArtworkApi.launchPostDialog(client, Uri.parse(filePath), new PenupResourceCallback());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
