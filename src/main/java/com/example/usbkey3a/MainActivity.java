/*
 * Shows whether the USB key is present, records the device MAC address, and starts KeyServeice so
 * its WebSocket server runs alongside the screen. IniUSb stores the UsbManager in a static field,
 * registers mUsbReceiver for detach broadcasts and checks once for a device through D8. Each later
 * removal is forwarded to KeyServeice.SendPnpJsonInfo and shown in MsgTxt. The hide button only
 * moves the task to the back, so the activity and its receiver stay alive.
 */
package com.example.usbkey3a;

import Server.CMacAddr;

import SoftKey.CD8.D8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private TextView MsgTxt;
    private UsbDevice DevicePath = null;
    private D8 mD8;
    /**
     * Public static so other classes can reach them without this activity; both are null until
     * onCreate has run.
     */
    public static UsbManager mUsbManager;
    public static String macAddress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MsgTxt = findViewById(R.id.MsgTxt);
        Button HideBnt = findViewById(R.id.HideBnt);
        macAddress = CMacAddr.getMacAddress(getBaseContext());
        IniUSb();
        HideBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveTaskToBack(true);
            }
        });
        // Called on every onCreate; KeyServeice returns early once its server already exists.
        Intent it= new Intent(getBaseContext(), KeyServeice.class);
        startService(it);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in IniUSb; each runs once per activity instance.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Relies on the system putting the detached device in EXTRA_DEVICE for this
                // broadcast.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String DevicePath=device.getDeviceName();
                // If the server has not started yet this send returns false, but the message below
                // is still shown.
                KeyServeice.SendPnpJsonInfo(DevicePath,false);
                ShowMessage(" USBKEY已拨出。");
            }
            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String DevicePath=device.getDeviceName();
                KeyServeice.SendPnpJsonInfo(DevicePath,true);
                ShowMessage("USBKEY已插入。");
            }
        }
    };


    private void IniUSb(){
        mUsbManager=(UsbManager) getSystemService(Context.USB_SERVICE);
        mD8 = new D8(mUsbManager);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
        // Only the error code from get_LastError decides which message appears: nonzero shows the
        // not-found prompt, zero shows the inserted message.
        DevicePath = mD8.FindPort(0);
        if(mD8.get_LastError()!=0) {
            ShowMessage("未找到USBKEY,请插入USBKEY后，再进行操作。");

        }else {
            ShowMessage("USBKEY已插入。");
        }
    }

    private void ShowMessage(String Msg){
        MsgTxt.setText(Msg);
    }
}
