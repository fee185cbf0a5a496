package com.misarel.gsp.android.payment.channel.mi;

/** A payment channel whose SDK is absent at run time: loading the class fails with an Error. */
public class ChannelMi {

    /**
     * Being an Error, it leaves the initialiser unwrapped. Later uses give NoClassDefFoundError.
     */
    private static final Object SDK = loadSdk();

    private static Object loadSdk() {
        throw new NoClassDefFoundError("the channel's SDK is not in this build");
    }
}
