/*
 * Checks device conditions for SMS payment and shows an alert when one fails. isAirPlaneModeOn
 * returns true when MetaInfo reports airplane mode, and its alert has a button that opens the
 * system settings. isSimCardAlready returns false and shows a notice unless the SIM is ready and
 * its operator matches the one asked for. getInstance keeps one checker tied to the current main
 * activity. Both checks show their dialog directly rather than posting it to the UI thread, so
 * callers must already be on the UI thread.
 */
package com.misarel.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.misarel.poseidon.MetaInfo;

public class DeviceStateChecker {

    private Context context;

    private static DeviceStateChecker instance;


    public DeviceStateChecker(Context context) {
        this.context = context;
    }

    public static DeviceStateChecker getInstance(){
        // A checker made for an activity that has since been replaced is made again.
        if (instance == null || instance.context != MainActivityHolder.ACTIVITY){
            instance = new DeviceStateChecker(MainActivityHolder.ACTIVITY);
        }
        return instance;
    }

    /** 飞行模式 **/
    public boolean isAirPlaneModeOn() {
        // result starts true and is cleared only when airplane mode is off. A true return
        // therefore means airplane mode is on and the alert has been shown.
        boolean result = true;

        if(!MetaInfo.isAirPlaneModeOn()) {
            result = false;
        } else {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // The settings screen starts only if some activity resolves the intent, which
                    // avoids an ActivityNotFoundException where none exists.
                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                    if (resolveInfo != null) {
                        context.startActivity(intent);
                    }
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(MainActivityHolder.ACTIVITY)
                    .setTitle("短信支付失败")
                    .setMessage("当前正处于飞行模式，无法支付，是否关闭飞行模式？")
                    .setPositiveButton("设置", positiveListener)
                    .setNegativeButton("知道了", null).create();
            dialog.show();
        }
        return result;
    }

    /** SIM卡是否可用 **/
    public boolean isSimCardAlready(MetaInfo.NetOperatorType operatorType) {
        boolean result = true;
        boolean simCardReady = MetaInfo.isSimCardAlready();
        // A ready SIM from a different operator fails the same way as a SIM that is not ready.
        if(simCardReady && MetaInfo.getNetOperatorType(context) == operatorType) {
            result = true;
        } else {
            result = false;
            // This dialog is built on the stored context, the activity that was current when
            // getInstance was called, while the airplane dialog uses the current activity.
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle("短信支付失败")
                    .setMessage("请检查您的SIM是否可用")
                    .setPositiveButton("确定", null)
                    .create();
            dialog.show();
        }
        return result;
    }

}
