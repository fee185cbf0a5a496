/*
 * Base for payment channels. recharge is the one abstract method. buy, the sku list, the balance
 * and the synchronous buy throw GspNotSupportMethodException until overridden. The lifecycle,
 * activity result and dialog hooks default to doing nothing, to true and to null.
 */
package com.misarel.gsp.android.payment.channel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;

import java.util.List;
import java.util.Map;

/**
 * A payment channel, registered with ChannelHive when its class loads. Every channel recharges;
 * the other operations are refused unless a channel supports them, and the activity lifecycle
 * calls do nothing unless it needs them.
 */
public abstract class Channel {

    /**
     * coinAmount and extend are passed through as given; ChannelWebview, for one, sends them as
     * the amount and extend parameters.
     */
    public abstract void recharge(Map<String, String> channelParams, int coinAmount, String extend, Context context,
            TransactionCallback callback) throws GspException;

    public void buy(String goodsName, double price, String currency, String extend, Map<String, String> channelParams,
            Context context, TransactionCallback callback) throws GspException {
        // The message names the runtime subclass; for example, a ChannelWebview that has not
        // overridden buy gives buy is not supported by ChannelWebview.
        throw new GspNotSupportMethodException("buy is not supported by " + getClass().getSimpleName());
    }

    public void getValidSkuList(Map<String, String> channelParams, List<String> filterSkuIds, String locale,
            Context context, CallbackBase<List<Sku>> callback) throws GspException {
        throw new GspNotSupportMethodException("getValidSkuList is not supported by " + getClass().getSimpleName());
    }

    public int getBalanceSync(Map<String, String> channelParams) throws GspException {
        throw new GspNotSupportMethodException("getBalanceSync is not supported by " + getClass().getSimpleName());
    }

    public DataResult<Map<String, Object>> buySync(String goodsName, int price, String currency, String extend,
            Map<String, String> channelParams) throws GspException {
        throw new GspNotSupportMethodException("buySync is not supported by " + getClass().getSimpleName());
    }

    public void onCreate(Context context) {
    }

    public void onDestroy() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    /** Whether the activity's own handling of a result should run too. */
    public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
        // Default true, so the activity always handles the result unless a channel overrides this.
        return true;
    }

    public Dialog onCreateDialog(int id) {
        // Null by default, meaning the channel supplies no dialog for this id.
        return null;
    }
}
