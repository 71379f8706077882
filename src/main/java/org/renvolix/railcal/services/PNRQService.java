/*
 * Raises a single status-change notification from a batch of JSON PNR results. It inherits the
 * PNRService constructor chain but ignores queued intents, so `notify` is its only working path.
 */
package org.renvolix.railcal.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.mycontrols.MyListView;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class PNRQService extends PNRService {

    public PNRQService() {
        super("PNRQService");
    }

    // Queued requests are not handled by this service.
    @Override
    protected void onHandleIntent(Intent intent) {
    }


    /**
     * Parses each element as JSON and builds a label of train number, a slash, and the train name
     * with `sPtnVowels` matches removed. Only entries that have `statusChanged` count. The first
     * one sets the text, and any later one replaces it with "Multiple PNRs". Elements that fail to
     * parse are logged and skipped.
     */
    void notify(ArrayList<String> result) {
        if (result.size() == 0) return;

        StringBuilder trnNos = new StringBuilder();
        for (int i = 0; i < result.size(); ++i) {
            String trainLabel = "";
            try {
                JSONObject ob = new JSONObject(result.get(i));
                trainLabel = ob.getString("trainNumber") + "/" + MyListView.sPtnVowels.matcher(ob.getString("trainName")).replaceAll("");
                if (ob.has("statusChanged")) {
                    if (trnNos.toString().isEmpty()) trnNos.append(trainLabel);
                    else trnNos = new StringBuilder("Multiple PNRs");
                }
            } catch (Exception e) { MyOtherUtils.myLogE(e);
            }
        }
        // No entry had `statusChanged`, so nothing is shown.
        if (trnNos.toString().isEmpty()) return;
        Intent notifyIntent = new Intent(PNRQService.this, MainActivity.class);
        // Opens MainActivity in a fresh task, and the `notif` extra marks the launch as coming
        // from the notification.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.putExtra("notif", 1);
        // With request code 0 and `FLAG_UPDATE_CURRENT`, every call reuses one PendingIntent and
        // refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(PNRQService.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(PNRQService.this)
                .setColor(0x744C28)
                .setContentTitle("PNR Status Change")
                .setContentText(trnNos.toString())
                .setSmallIcon(R.drawable.ic_stat_logo_notif)
                .setContentIntent(pendingIntent)
                .build();

        // The fixed id 1 means each new status change replaces the previous notification instead
        // of stacking.
        notificationManager.notify(1, notification);

    }
}
