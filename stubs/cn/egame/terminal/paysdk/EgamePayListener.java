// Stand-in for China Telecom's payment SDK (a billing service, not rebuilt): the listener that
// hears a payment's outcome.
package cn.egame.terminal.paysdk;

public interface EgamePayListener {

    void paySuccess(String payCode);

    void payFailed(String payCode, int errorInt);

    void payCancel(String payCode);
}
