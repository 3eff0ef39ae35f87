/*
 * Runs the non-cancelable connection picker, which has three layers: a main menu, a Wi-Fi layer
 * with an IP field and a Bluetooth layer listing devices. cLayer records the current layer (0
 * main, 1 Wi-Fi, 2 Bluetooth). updateUi relabels the bottom button from cLayer, and that one
 * button closes the app, starts a WebSocket connect or enables Bluetooth, depending on the layer.
 * Entering a sub-layer waits for the close callback of loadAd, then slides the views with
 * applyAnimation. After show, checkSavedSettings replays the last connection type, auto-connecting
 * once when the saved flag is set. Connect attempts assign activity.client and attach
 * activity.connectionEvents after dlgDelay milliseconds, and resetDialog restores the controls
 * afterwards from any thread.
 */
package com.briletro.mobilePS3;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briletro.mobilePS3.connections.bluetooth.BluetoothClient;
import com.briletro.mobilePS3.connections.bluetooth.BluetoothConnection;
import com.briletro.mobilePS3.connections.websockets.WebSocketConnection;
import com.briletro.mobilePS3.graphics.gTools;
import com.briletro.mobilePS3.tutorial.IDialogCallback;
import com.briletro.mobilePS3.utils.netTools;

import java.util.ArrayList;

public class ConnectionDialog {
    /**
     * Current layer: 0 main, 1 Wi-Fi, 2 Bluetooth; it picks the bConnect action, the back-key
     * behaviour and the labels set by updateUi.
     */
    private int cLayer=0;
    private Dialog dlg;
    private Button bBack,bConnect;
    private ScrollView lmain;
    private TextView tvTitle;
    private LinearLayout lWifi,lBluetooth;
    private LinearLayout lbWifi,lbBluetooth;
    private MainActivity activity;
    private ListView listBluetooth;
    private EditText tIp;
    private BluetoothConnection mBluetooth;
    private boolean autoConnect;
    /**
     * Delay before the first connect attempt runs; both connect methods set it to 0 after posting,
     * so every later attempt starts immediately.
     */
    public int dlgDelay=2000;
    /**
     * Set when an auto-connect starts; the next resetDialog then reverts to the main view and sets
     * the saved lastConnection to 0.
     */
    private boolean resetFlag;

    public ConnectionDialog(MainActivity activity) {
        this.activity=activity;
        // One BluetoothConnection per dialog, reused as activity.client for every Bluetooth
        // connect, so getBluetoothClient returns the same client across shows.
        mBluetooth=new BluetoothConnection(activity);
    }

    public BluetoothClient getBluetoothClient() {
        return mBluetooth.getClient();
    }

    public void show() {
        // A new Dialog is built on each call; its height is 80% of the screen height, e.g. 1920 px
        // gives 1536 px.
        dlg=new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.view_connection);
        dlg.getWindow().setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                (int) (gTools.getScreenSize().y * 0.80));
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.white);
        dlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // bindings
        dlg.setCancelable(false);
        lbWifi=(LinearLayout)dlg.findViewById(R.id.view_connections_button_wifi);
        lbBluetooth=(LinearLayout)dlg.findViewById(R.id.view_connections_button_bluetooth);
        lmain=(ScrollView)dlg.findViewById(R.id.view_connections_layer_main);
        lWifi=(LinearLayout)dlg.findViewById(R.id.view_connections_layer_wifi);
        lBluetooth=(LinearLayout)dlg.findViewById(R.id.view_connections_layer_bluetooth);
        listBluetooth=(ListView)dlg.findViewById(R.id.view_connections_list_bluetooth);
        bBack=(Button)dlg.findViewById(R.id.view_connections_button_back);
        bConnect=(Button)dlg.findViewById(R.id.view_connections_button_close);
        tvTitle=(TextView)dlg.findViewById(R.id.view_connections_text_title);
        tIp=(EditText)dlg.findViewById(R.id.view_connections_layer_wifi_text);
        //listeners
        lbWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cLayer switches to Wi-Fi before the ad, but the slide and the relabel wait until
                // the ad's close callback.
                cLayer=1;
                App.actRoot.loadAd(new IDialogCallback() {
                    @Override
                    public void onClose() {
                        applyAnimation(lmain, lWifi, 0);
                        updateUi();
                    }
                });
            }
        });
        lbBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.actRoot.loadAd(new IDialogCallback() {
                    @Override
                    public void onClose() {
                        // Availability is checked only after the ad closes; when it fails, cLayer
                        // and the visible layer are left unchanged.
                        if(!mBluetooth.getClient().isBluetoothAvailable()) {
                            App.actRoot.showMessage("Bluetooth is not available.");
                            return;
                        }
                        // updateUi runs while cLayer is 2, so the button already shows the
                        // Bluetooth state before the device list fills.
                        cLayer=2;
                        updateUi();
                        updateBluetoothDevices();
                        applyAnimation(lmain, lBluetooth, 0);
                    }
                });
            }
        });
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        bConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button, three actions chosen by cLayer.
                switch(cLayer) {
                    case 0:
                        // close app
                        dismiss();
                        activity.finish();
                        break;
                    case 1:
                        // wifi
                        final String sip=tIp.getText().toString();
                        connectToWebSocket(sip);
                        break;
                    case 2:
                        // bluetooth
                        mBluetooth.getClient().enableBluetooth(new BluetoothClient.BluetoothStateListener() {
                            @Override
                            public void onStateChanged(boolean state) {
                                // The device list is refreshed only once Bluetooth reports it is
                                // on.
                                if (state) updateBluetoothDevices();
                            }
                        });
                        break;
                }
            }
        });
        dlg.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key-down events pass through and only key-up acts, so each press is handled
                // once; every other key-up is consumed by returning true.
                if (event.getAction()== KeyEvent.ACTION_DOWN)
                    return false;
                else if(keyCode==KeyEvent.KEYCODE_BACK) {
                    // Back from a sub-layer returns to the main menu; back from the main menu
                    // closes the dialog and finishes the activity.
                    if(cLayer>0) goBack();
                    else {
                        dismiss();
                        activity.finish();
                    }
                }
                return true;
            };
        });
        dlg.show();
        // see if we have saved last settings
        checkSavedSettings();
    }

    public boolean isShowing() {
        if(dlg!=null&& dlg.isShowing())
            return true;
        else
            return false;
    }

    /**
     * Posts to the UI thread so connection callbacks on other threads can call it; it undoes
     * initAutoConnect by restoring the title and re-enabling the IP field and the button.
     */
    public void resetDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTitle.setText("Connections");
                // Only after an auto-connect: the Bluetooth layer is hidden and the main menu is
                // shown again.
                if(resetFlag) {
                    resetFlag=false;
                    App.settings.lastConnection=0;
                    lBluetooth.setVisibility(View.GONE);
                    lmain.setVisibility(View.VISIBLE);
                    bConnect.setVisibility(View.VISIBLE);
                }
                tIp.setEnabled(true);
                bConnect.setTextColor(gTools.getColor(R.color.blueb));
                bConnect.setEnabled(true);
                updateUi();
                resetFlag=false;
            }
        });
    }

    /**
     * Slides back with direction 1 (right-hand animations); from layer 0 nothing animates, but
     * cLayer and the buttons are still reset.
     */
    public void goBack() {
        if(cLayer==1)
            applyAnimation(lWifi, lmain, 1);
        else if(cLayer==2)
            applyAnimation(lBluetooth, lmain, 1);
        cLayer=0;
        updateUi();
    }

    public void dismiss() {
        if(dlg!=null&& dlg.isShowing())
            dlg.dismiss();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// PRIVATE /////////////////////////////////////
    private void updateUi() {
        if(cLayer==0) {
            bConnect.setText("CLOSE");
            bConnect.setVisibility(View.VISIBLE);
            bBack.setVisibility(View.GONE);
        }
        else if(cLayer==1) {
            bConnect.setText("CONNECT");
            bConnect.setVisibility(View.VISIBLE);
            bBack.setVisibility(View.VISIBLE);
        }
        else if(cLayer==2) {
            // With Bluetooth on, the button is hidden because connecting happens by tapping a
            // device in the list.
            if(mBluetooth.getClient().isBluetoothEnabled())
                bConnect.setVisibility(View.GONE);
            else {
                bConnect.setText("ENABLE BLUETOOTH");
                bConnect.setVisibility(View.VISIBLE);
            }
            bBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * lastConnection 1 replays Wi-Fi, 2 replays Bluetooth, and any other value just shows the main
     * menu. For example, 1 with autoConnect set and a valid serverIP connects after dlgDelay (2000
     * ms the first time); with autoConnect unset it opens the Wi-Fi layer as a click would.
     */
    private void checkSavedSettings() {
        int lc=App.settings.lastConnection;
        switch (lc) {
            case 1:
                if (App.settings.autoConnect) {
                    resetFlag = true;
                    String sip = App.settings.serverIP;
                    if (netTools.validIP(sip)) {
                        connectToWebSocket(sip);
                    }
                }
                else {
                    // performClick goes through the same ad path as a user tap.
                    lbWifi.performClick();
                }
                break;
            case 2:
                if(App.settings.autoConnect) {
                    resetFlag=true;
                    connectToBluetooth(App.settings.bluetoothDevice);
                }
                else {
                    lbBluetooth.performClick();
                }
                break;
            default:
                lmain.setVisibility(View.VISIBLE);
                bConnect.setVisibility(View.VISIBLE);
        }
        // autoConnect is cleared after one use, so a later show only reopens the saved layer
        // instead of connecting.
        App.settings.autoConnect=false;
    }

    /**
     * Locks the IP field and the button and hides back while connecting; resetDialog re-enables
     * them.
     */
    private void initAutoConnect() {
        tIp.setEnabled(false);
        bConnect.setTextColor(Color.GRAY);
        bConnect.setEnabled(false);
        tvTitle.setText("Connecting, Please Wait...");
        bBack.setVisibility(View.GONE);
    }

    private void connectToWebSocket(final String sip) {
        if (netTools.validIP(sip)) {
            initAutoConnect();
            // new Handler() binds to the calling thread's Looper, so the connect runs on that
            // thread after the delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Each Wi-Fi attempt builds a fresh WebSocketConnection and replaces
                    // activity.client.
                    activity.client = new WebSocketConnection(sip);
                    activity.client.setListeners(activity.connectionEvents);
                    activity.client.connect();
                }
            }, dlgDelay);
        }
        else {
            activity.showMessage("Invalid IP Address");
        }
        // Reset even when the IP was rejected, so only the first call can be delayed.
        dlgDelay=0;
    }

    /**
     * The address is not checked here; the shared mBluetooth gets the new address and becomes
     * activity.client.
     */
    private void connectToBluetooth(final String address) {
        initAutoConnect();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mBluetooth.getClient().setDeviceAddress(address);
                mBluetooth.setListeners(activity.connectionEvents);
                activity.client = mBluetooth;
                activity.client.connect();
            }
        }, dlgDelay);
        dlgDelay=0;
    }

    private void updateBluetoothDevices() {
        final ArrayList<BluetoothDevice> bDevices=mBluetooth.getClient().getDevices();
        // Names are added in the same order as bDevices, so a tapped row index maps back to its
        // device, e.g. row i=1 connects to bDevices.get(1).getAddress().
        ArrayList<String> devNames=new ArrayList<String>();
        for(int i=0;i<bDevices.size();i++)
            devNames.add(bDevices.get(i).getName());
        // create adapter for the list
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, devNames);
        listBluetooth.setAdapter(adapter);
        listBluetooth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                connectToBluetooth(bDevices.get(i).getAddress());
            }
        });
    }

    private void getServerIp() {
        try {
            String cIP=netTools.getIP(true);
            if((App.settings.serverIP!=null&& App.settings.serverIP.length()>0)|| cIP==null)
                return;
            String s=cIP.substring(0, cIP.lastIndexOf(".")) + ".?";
        }catch(Exception e) {}
    }

    private void applyAnimation(final View hideView, final View showView, int direction) {
        Animation in, out;
        // Direction 0 slides left for forward moves; any other value slides right for moves back.
        if(direction==0) {
            in = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_left_in);
            out = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_left_out);
        }
        else {
            in = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_right_in);
            out = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_right_out);
        }
        // slide the shown view in and the hidden view out
        showView.setVisibility(View.VISIBLE);
        hideView.startAnimation(out);
        showView.startAnimation(in);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                hideView.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
    }

    public boolean isResetFlag() {
        return resetFlag;
    }

    public void setResetFlag(boolean resetFlag) {
        this.resetFlag = resetFlag;
    }
}
