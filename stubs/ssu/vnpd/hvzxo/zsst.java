// Stand-in for an obfuscated third-party SDK's entry point, called by SplashActivity: it does
// nothing.
package ssu.vnpd.hvzxo;

import android.content.Context;

public class zsst {

    public static void init(Context context) {
    }
}
