/*
 * Broadcast receiver that logs each received intent and hands it unchanged to the shared
 * ZenvebexSDK instance's handleNotificationIntent.
 */
package it.zenvebex.zenvebexSDK.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.zenvebex.zenvebexSDK.ZenvebexSDK;
import it.zenvebex.zenvebexSDK.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationReceiver.onReceive");
        ZenvebexSDK.getSharedInstance().handleNotificationIntent(intent);
    }

}
