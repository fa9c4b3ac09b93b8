// Stand-in for the Urovo scanner device's ScanManager (android.device, present only on Urovo
// handhelds). There is no scan engine here: the device would broadcast "urovo.rcv.message"
// with the decoded bytes, which a test or run can send itself.
package android.device;

public class ScanManager {
    private boolean open;
    private int outputMode;

    public boolean openScanner() {
        open = true;
        return true;
    }

    /** 0: results come as broadcasts; 1: typed into the focused field. */
    public boolean switchOutputMode(int mode) {
        if (!open) {
            return false;
        }
        outputMode = mode;
        return true;
    }

    public boolean stopDecode() {
        return open;
    }
}
