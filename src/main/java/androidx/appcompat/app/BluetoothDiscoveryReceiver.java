/*
 * Dispatches on kind, and only kind 2 does work: it feeds Bluetooth discovery broadcasts into
 * BluetoothAct's device list and restores the activity's title when the scan ends.
 */
package androidx.appcompat.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.R;

/**
 * The app's broadcast receiver, chosen by kind; owner is the screen that registered it. Kind 2:
 * BluetoothAct's device discovery. A found device that is not paired yet (paired ones are listed
 * already) is added as "name\naddress" unless listed; the end of discovery stops the progress
 * and puts back the title.
 */
public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public BluetoothDiscoveryReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any kind other than 2 ignores the broadcast.
        switch (kind) {
            case 2: {
                BluetoothAct act = (BluetoothAct) owner;
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bonded devices are skipped because they are already listed, and nothing is
                    // added while the activity has no adapter.
                    if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED || act.deviceAdapter == null) {
                        return;
                    }
                    // A device without a name gives "null" followed by a newline and the address,
                    // because string concatenation turns a null into "null".
                    String key = device.getName() + "\n" + device.getAddress();
                    // getPosition compares by equals, so a device reported twice keeps a single
                    // row.
                    if (act.deviceAdapter.getPosition(key) < 0) {
                        act.deviceAdapter.add(key);
                    }
                } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(intent.getAction())) {
                    BluetoothAct.log("discovery finished");
                    act.setProgressBarIndeterminateVisibility(false);
                    act.setTitle(R.string.bta_select_device);
                }
                return;
            }
            default:
                return;
        }
    }
}
