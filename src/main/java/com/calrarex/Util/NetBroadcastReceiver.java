/*
 * Turns connectivity broadcasts into one number for one listener. onReceive reacts only to
 * CONNECTIVITY_ACTION, asks ConnectivityManager for the active network and hands NetEvent -1, 0 or
 * 1. The listener has to be set through setNetEvent before the receiver gets a broadcast, because
 * onReceive calls it without a check.
 */
package com.calrarex.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetBroadcastReceiver extends BroadcastReceiver {

    private NetEvent netEvent;

    public void setNetEvent(NetEvent netEvent) {
        this.netEvent = netEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 网络状态变化: -1 无网络, 0 移动网络, 1 WIFI
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            netEvent.onNetChange(getNetWorkState(context));
        }
    }

    /**
     * A connected network of any type other than Wi-Fi or mobile falls through both checks and
     * reports -1, the same as no network. A network that exists but is not connected also gives
     * -1.
     */
    private int getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
        }
        return -1;
    }
}
