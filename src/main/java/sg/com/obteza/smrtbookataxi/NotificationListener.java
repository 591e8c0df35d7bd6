/*
 * Shows an alert for each broadcast it receives, using the "title" and "desc" extras. The alert
 * cannot be cancelled, so it closes only through its OK button, whose listener is empty. The
 * dialog is built with the context passed to onReceive.
 */
package sg.com.obteza.smrtbookataxi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class NotificationListener extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("notification", "onreceived");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("desc");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
