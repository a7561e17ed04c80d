/*
 * Turns any broadcast this receiver gets into a call-state listener registered with the telephony
 * service, which passes each call state change to the CallBack given at construction. The receiver
 * keeps the live listener in a field, so unregistering removes it and allows a fresh registration
 * later.
 */
package com.ralrovio.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
    private CallBack mCallBack;
    private CustomTelephonyCallback mTelephonyCallback;
    public ServiceReceiver(CallBack callBack){
        mCallBack = callBack;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are ignored, and the constructor's CallBack is always the
        // one passed on.
        registerCustomTelephonyCallback(context, mCallBack);
    }

    public void registerCustomTelephonyCallback(Context context, CallBack callBack){
        // Callbacks run on the main thread. A receiver registers one listener, however many
        // broadcasts it gets, until unregisterCustomTelephonyCallback. Needs API 31 and READ_PHONE_STATE.
        if (mTelephonyCallback != null) return;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CustomTelephonyCallback telephonyCallback = new CustomTelephonyCallback(callBack);
        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
        // Set only after registration returns, so if registerTelephonyCallback throws, the guard
        // stays open for a retry.
        mTelephonyCallback = telephonyCallback;
    }

    public void unregisterCustomTelephonyCallback(Context context){
        if (mTelephonyCallback == null) return;
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).unregisterTelephonyCallback(mTelephonyCallback);
        // Clearing the field lets the next broadcast or direct call register again.
        mTelephonyCallback = null;
    }

    interface CallBack{
        void callStateChanged(int state);
    }

    static class CustomTelephonyCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private final CallBack mCallBack;
        public CustomTelephonyCallback(CallBack callBack){
            mCallBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            // The state arrives unchanged as one of the TelephonyManager CALL_STATE constants.
            mCallBack.callStateChanged(state);
        }
    }
}
