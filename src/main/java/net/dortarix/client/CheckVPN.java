/*
 * Shows a one-off alert dialog whose text and buttons come from the launching intent's extras,
 * then finishes when any button is pressed or the dialog is cancelled. The "reconnect" extra adds
 * a button that starts LaunchVPN, and the "upgrade" extra adds one that opens AccountActivity.
 * With neither set, only an OK button appears, and reconnect wins if both are set. The flags must
 * be read in onCreate before showNotificationDialog runs, because both the button set and onClick
 * branch on them.
 */
package net.dortarix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.dortarix.client.activities.AccountActivity;

public class CheckVPN extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Set once in onCreate from the intent. onClick reads them again to map the pressed button to
     * its action.
     */
    boolean reconnect = false;
    boolean upgrade = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("message");
        reconnect = getIntent().getBooleanExtra("reconnect", false);
        upgrade = getIntent().getBooleanExtra("upgrade", false);
        showNotificationDialog(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showNotificationDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);

        builder.setMessage(message);

        // The action buttons go in the negative slot so onClick can tell them apart by
        // BUTTON_NEGATIVE. The positive button only dismisses.
        if (reconnect) {
            builder.setNegativeButton(R.string.zen_reconnect, this);
            builder.setPositiveButton(android.R.string.ok, this);
        } else if (upgrade) {
            builder.setNegativeButton(R.string.api_offer_upgrate_btn_upgrade, this);
            builder.setPositiveButton(R.string.api_offer_upgrate_btn_ignore, this);
        }
        else
        builder.setPositiveButton(android.R.string.ok, this);


        // Without this, dismissing by back or an outside tap would leave this activity running
        // with no dialog.
        builder.setOnCancelListener(this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (reconnect) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                launchVPN(this);
                finish();
            } else {
                finish();
            }
        } else if (upgrade) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                Intent UpgradeIntent = new Intent(this, AccountActivity.class);
                startActivity(UpgradeIntent);
                finish();
            } else {
                finish();
            }
        }
        else
            finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from any Context, not only from an activity.
     */
    void launchVPN(Context context) {
        Intent startVpnIntent = new Intent(Intent.ACTION_MAIN);
        startVpnIntent.setClass(context, LaunchVPN.class);
        startVpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startVpnIntent);
    }
}
