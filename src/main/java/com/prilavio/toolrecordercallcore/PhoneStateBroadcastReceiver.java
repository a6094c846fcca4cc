package com.prilavio.toolrecordercallcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Turns the telephony broadcasts into the service's intents: PHONE_STATE gives CALL_NUMBER
 * (state, phoneNumber, callDirection 0 incoming / 1 outgoing) and NEW_OUTGOING_CALL gives
 * OUTGOING_NUMBER (phoneNumber). Both start the recording service.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * The number of the ringing call, for the off-hook and idle events that may come without one.
     */
    private static String ringingNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            Intent numberIntent = new Intent("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER");
            numberIntent.putExtra("phoneNumber", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            sendToService(context, numberIntent);
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String stateName = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            int state;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateName)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateName)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else {
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            // The broadcast may arrive more than once per change, for example with and without
            // the number: a repeated ringing keeps the number that the first copy lacked.
            if (state == lastState) {
                if (state == TelephonyManager.CALL_STATE_RINGING && number != null && number.length() > 0) {
                    ringingNumber = number;
                }
                return;
            }

            Intent stateIntent = new Intent("solsalia.callrecorder.custom.intent.CALL_NUMBER");
            stateIntent.putExtra("state", state);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                ringingNumber = number;
            } else {
                // Idle clears the ringing number, so an outgoing call finds none.
                if (number == null || number.length() == 0) {
                    number = ringingNumber;
                }
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    stateIntent.putExtra("callDirection", lastState == TelephonyManager.CALL_STATE_RINGING ? 0 : 1);
                } else {
                    ringingNumber = null;
                }
            }
            if (number != null) {
                stateIntent.putExtra("phoneNumber", number);
            }
            lastState = state;
            sendToService(context, stateIntent);
        }
    }

    private void sendToService(Context context, Intent intent) {
        intent.setClass(context, AppConfig.getServiceClass(context));
        try {
            SettingsUtil.startServiceCompat(context, intent);
        } catch (RuntimeException e) {
            AppLog.error("PhoneStateReceiver", "Failed to start the recording service", e);
        }
    }
}
