/*
 * Keeps one process-wide registry that maps each payment channel id to its Channel object. When
 * the class is initialized, a static block walks every ChannelId and loads its named class with
 * Class.forName, which runs any static initializer that class has. Entries are added through
 * registerChannel and read back with findChannel or the whole map. Classes that cannot be loaded
 * are logged and skipped, leaving their id unmapped.
 */
package com.misarel.gsp.android.payment.channel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ChannelHive {

    private static String TAG_LOG = ChannelHive.class.getName();
    /**
     * Declared before the static block, so the singleton and its map already exist while the
     * loaded channel classes run their static initializers.
     */
    private static final ChannelHive singleton = new ChannelHive();
    
    static {
    	for(ChannelId channelId : ChannelId.values()) {
    		loadChannelObject(channelId);
    	}
    }
    
    protected ChannelHive(){}

    /**
     * Keyed by ChannelId; findChannel returns null for an id that was never registered.
     */
    protected Map<ChannelId, Channel> newChannels = new HashMap<ChannelId, Channel>();

    public static Channel findChannel(ChannelId channelId) {
        return singleton.newChannels.get(channelId);
    }

    /**
     * The null checks only print. The put always runs, and a second registration for the same id
     * replaces the first.
     */
    public static void registerChannel(ChannelId channelId, Channel channel) {
    	if(singleton == null) {
    		System.out.println("====== singleton is null");
    	}
    	if(singleton.newChannels == null) {
    		System.out.println("====== singleton.newchannels is null");
    	}
    	if(channelId == null) {
    		System.out.println("====== channelId is null");
    	}
    	if(channel == null) {
    		System.out.println("====== channel is null");
    	}
        singleton.newChannels.put(channelId, channel);
    }

    /**
     * Returns the live map, so changes made through it alter the registry itself.
     */
    public static Map<ChannelId, Channel> getNewChannels() {
        return singleton.newChannels;
    }

    private static void loadChannelObject(ChannelId channelId) {
        try {
        	String className = channelId.getClassName();
           	Class.forName(className);
        } catch (RuntimeException e) {
            Log.e(TAG_LOG, "加载支付渠道时出现RuntimeException异常:" + e.getMessage());
        } catch (Exception | LinkageError e) {
        	Log.e(TAG_LOG, "加载支付渠道时出现Exception异常:" + e.getMessage());
        }
    }
    
    /**
     * Pairs a channel key string with the fully qualified class name that the static block loads
     * for that channel.
     */
    public enum ChannelId {
    	TENCENT("CHANNEL_KEY_TENCENT", "com.misarel.gsp.android.payment.channel.tencent.ChannelTencent"), //tencent
    	GOOGLEIAB("CHANNEL_KEY_GOOGLEIAB", "com.misarel.gsp.android.payment.channel.googleiab.ChannelGoogleIabNew"), //googleiab
    	WEBVIEW("CHANNEL_KEY_WEBVIEW", "com.misarel.gsp.android.payment.channel.webview.ChannelWebview"), //webview
    	PAYCENTER("CHANNEL_KEY_PAYCENTER", "com.misarel.gsp.android.payment.channel.webview.ChannelPaymentWeb"),
    	GASH("CHANNEL_KEY_GASH", "com.misarel.gsp.android.payment.channel.webview.ChannelGash"), //gash
    	MO9("CHANNEL_KEY_MO9", "com.misarel.gsp.android.payment.channel.mo9.ChannelMo9"), //mo9
    	MI("CHANNEL_KEY_MI", "com.misarel.gsp.android.payment.channel.mi.ChannelMi"), //mi
    	UC("CHANNEL_KEY_UC", "com.misarel.gsp.android.payment.channel.uc.ChannelUc"), //uc
    	ND("CHANNEL_KEY_ND", "com.misarel.gsp.android.payment.channel.nd.ChannelNd"), //nd
    	ALIPAY("CHANNEL_KEY_ALIPAY", "com.misarel.gsp.android.payment.channel.alipay.ChannelAlipay"), //alipay
    	QIHOO360("CHANNEL_KEY_QIHOO360", "com.misarel.gsp.android.payment.channel.qihoo360.Channel360"), //qihoo360
    	DOWNJOY("CHANNEL_KEY_DOWNJOY", "com.misarel.gsp.android.payment.channel.downjoy.ChannelDownjoy");//downjoy
    	
		private final String id;
    	private final String className;
    	
    	private ChannelId(String id, String className) {
    		this.id = id;
    		this.className = className;
    	}
    	
    	public String getId() {
    		return id;
    	}
    	
    	public String getClassName() {
    		return className;
    	}
    }

}
