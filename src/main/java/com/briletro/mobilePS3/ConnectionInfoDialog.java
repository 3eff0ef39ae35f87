/*
 * Shows a dialog about the active connection: Wi-Fi when activity.client is a WebSocketConnection,
 * Bluetooth for any other non-null client, plus the time elapsed since App.connectionTime as
 * h:m:s. The duration is computed once when the dialog opens and does not update while it stays
 * open. Disconnect closes the dialog and then disconnects the client; Close only closes it. Each
 * show builds a new Dialog, and dismiss and isShowing work against the latest one.
 */
package com.briletro.mobilePS3;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletro.mobilePS3.connections.websockets.WebSocketConnection;
import com.briletro.mobilePS3.graphics.gTools;

public class ConnectionInfoDialog {
    private static final int SECONDS_IN_A_MINUTE = 60;
    private static final int MINUTES_IN_AN_HOUR = 60;

    private Dialog dlg;
    private MainActivity activity;
    private ImageView iConnection;
    private Button bDisconnect,bClose;
    private TextView tConnection,tTime;

    public ConnectionInfoDialog(MainActivity activity) {
        this.activity=activity;
    }

    public void show() {
        dlg=new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.view_connection_info);
        dlg.getWindow().setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT,
                (int) (gTools.getScreenSize().y * 0.90));
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.white);
        dlg.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // bindings
        dlg.setCancelable(false);
        iConnection=(ImageView)dlg.findViewById(R.id.view_connection_info_detials_ic_connection);
        tConnection=(TextView)dlg.findViewById(R.id.view_connection_info_detials_text_connection);
        tTime=(TextView)dlg.findViewById(R.id.view_connection_info_detials_text_time);
        bDisconnect=(Button)dlg.findViewById(R.id.view_connection_info_button_disconnect);
        bClose=(Button)dlg.findViewById(R.id.view_connection_info_button_close);

        //prepare
        if(activity.client!=null) {
            if (activity.client instanceof WebSocketConnection) {
                iConnection.setImageResource(R.drawable.ic_wifi_gray);
                tConnection.setText("Wifi Connection");
            }else {
                tConnection.setText("Bluetooth Connection");
                iConnection.setImageResource(R.drawable.ic_bluetooth_gray);
            }
        }
        tTime.setText(getUpTime());
        bDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before disconnecting, and the disconnect is skipped when no
                // client is set.
                dismiss();
                if(activity.client!=null)
                    activity.client.disconnect();
            }
        });
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dlg.show();
    }

    public void dismiss() {
        if(dlg!=null&& dlg.isShowing())
            dlg.dismiss();
    }

    private String getUpTime() {
        // Integer division drops milliseconds, e.g. 3725900 ms elapsed gives 3725 s.
        long ut=(System.currentTimeMillis() - App.connectionTime)/1000;
        return "Duration " + timeConversion((int) ut);
    }

    /**
     * Splits whole seconds into fields, e.g. 3725 gives hours 1, minutes (3725-3600)/60 = 1 and
     * seconds 3725-3660 = 5, returned as "1:1:5"; the fields are not zero-padded.
     */
    private String timeConversion(int totalSeconds) {
        final int hours = totalSeconds / SECONDS_IN_A_MINUTE / MINUTES_IN_AN_HOUR;
        final int minutes = (totalSeconds - hoursToSeconds(hours)) / SECONDS_IN_A_MINUTE;
        final int seconds = totalSeconds - (hoursToSeconds(hours) + minutesToSeconds(minutes));
        return hours + ":" + minutes + ":" + seconds;
    }

    private int hoursToSeconds(final int hours) {
        return hours * MINUTES_IN_AN_HOUR * SECONDS_IN_A_MINUTE;
    }

    private int minutesToSeconds(final int minutes) {
        return minutes * SECONDS_IN_A_MINUTE;
    }

    public boolean isShowing() {
        if(dlg==null|| !dlg.isShowing())
            return false;
        else
            return true;
    }
}
