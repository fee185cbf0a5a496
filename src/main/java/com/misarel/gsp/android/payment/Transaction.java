/*
 * Binds one payment channel, found in ChannelHive by id, to a fixed parameter map and Activity,
 * and forwards recharge, purchase, SKU and balance calls to that channel. Every call passes the
 * same channelParams. The non-deprecated overloads reuse the Activity given at construction, while
 * the deprecated ones take a Context on each call. PaymentAgent.startTransaction creates
 * instances.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.content.Context;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.android.payment.exception.GspTransactionResourceNotFoundException;

import java.util.List;
import java.util.Map;

public class Transaction {


    public Transaction(ChannelId channelId, Map<String,String> channelParams, Activity context) throws GspException {
        this.channelParams = channelParams;
        channel = findChannel(channelId);
        if(channel == null){
            // Construction fails before ctx is set when the id has no registered channel, so every
            // Transaction that exists holds a channel.
            throw new GspTransactionResourceNotFoundException("channel not found: "+channelId);
        }
        ctx = context;
    }

    private Channel findChannel(ChannelId channelId) {
		return ChannelHive.findChannel(channelId);
	}

    /**
     * 充值到平台账户
     * 
     * @param context
     * @param callback
     */
    @Deprecated
    public void recharge(Context context, TransactionCallback callback)
            throws GspException {
        // Passes 0 coins and null extend data to the channel.
        channel.recharge(channelParams, 0, null, context, callback);
    }

    /**
     * 充值到平台账户
     *
     * @param coinAmount
     * @param context
     * @param callback
     */
    @Deprecated
    public void recharge(int coinAmount, Context context,
                         TransactionCallback callback) throws GspException {
        channel.recharge(channelParams, coinAmount, null, context, callback);
    }

    /**
     * 
     * @param extend
     *            更多的渠道购买信息
     * @param context
     * @param callback
     */
    @Deprecated
    public void recharge(int coinAmount, String extend, Context context,
                         TransactionCallback callback) throws GspException {
        channel.recharge(channelParams, coinAmount, extend, context, callback);
    }

    /**
     *
     * @param extend
     *            更多的渠道购买信息
     * @param callback
     */
    public void recharge(int coinAmount, String extend,
                          TransactionCallback callback) throws GspException {
        // Uses the Activity from construction as the channel's context.
        channel.recharge(channelParams, coinAmount, extend, ctx, callback);
    }
    /**
     * 购买道具
     * 
     * @param goodsName
     * @param price
     * @param extend
     * @param context
     * @param callback
     */
    @Deprecated
    public void buy(String goodsName, double price, String extend,
                    Context context, 
                    TransactionCallback callback)
            throws GspException {
        // Currency is fixed to USD here; the overload that takes a currency allows others.
        channel.buy(goodsName, price, "USD", extend, channelParams, context,
                callback);
    }

    /**
     * 购买道具
     *
     * @param goodsName
     * @param price
     * @param currency
     * @param extend
     * @param callback
     */
    public void buy(String goodsName, double price, String currency, String extend,
                   TransactionCallback callback)
            throws GspException {
        channel.buy(goodsName, price, currency, extend,  channelParams, ctx, callback);
    }

    /**
     * 根据渠道SkuId列表返回有效的Sku信息
     * 
     * @param filterSkuIds
     * @param callback
     */
    @Deprecated
	public void getValidSkuList(List<String> filterSkuIds, String locale, Context context,
								CallbackBase<List<Sku>> callback)throws GspException {
		// locale and filterSkuIds go to the channel unchanged, and the result arrives through
		// callback.
		channel.getValidSkuList(channelParams, filterSkuIds, locale, context, callback);
	}

    /**
     * 根据渠道SkuId列表返回有效的Sku信息
     *
     */
    public void getValidSkuList(List<String> filterSkuIds, String locale,
                                CallbackBase<List<Sku>> callback)throws GspException {
        channel.getValidSkuList(channelParams, filterSkuIds, locale, ctx, callback);
    }

    /**
     * Supplied at construction and passed unchanged to every channel call.
     */
    private Map<String,String> channelParams;
    private Channel channel;
    private Activity ctx;

    /**
     * 同步获取平台账户余额
     * @return
     */
    @Deprecated
    public int getBalanceSync() throws GspException{
        // Returns the channel's balance directly instead of through a callback.
        return channel.getBalanceSync(channelParams);
    }    
   
    /**
     * 同步购买道具, 无callback
     * @return
     */
   @Deprecated
    public DataResult<Map<String,Object>> buySync(String testGoods, int price, String currency, String extend) throws  GspException {
        // price is an int here, unlike the double in buy, and the result is returned instead of
        // being delivered to a callback.
        return channel.buySync(testGoods,price,currency,extend,channelParams);
    }

}
