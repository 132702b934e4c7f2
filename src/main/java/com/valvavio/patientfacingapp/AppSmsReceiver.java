package com.valvavio.patientfacingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Forwards SMS only when the display sender exactly equals "IM-ONEHLT", and only to the one
 * listener most recently bound; other messages are dropped.
 */
public class AppSmsReceiver extends BroadcastReceiver {
    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data  = intent.getExtras();

        Object[] pdus = (Object[]) data.get("pdus");

        // Each PDU is decoded separately, so a multipart message reaches the listener as several
        // bodies.
        for(int i=0;i<pdus.length;i++) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);

            String sender = smsMessage.getDisplayOriginatingAddress();
            //You must check here if the sender is your provider and not another one with same text.

            if (sender.equals("IM-ONEHLT")) {
                String messageBody = smsMessage.getMessageBody();

                //Pass on the text to our listener.
                if (mListener != null) {
                    mListener.messageReceived(messageBody);
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }

    public interface SmsListener{
        public void messageReceived(String messageText);
    }

}
