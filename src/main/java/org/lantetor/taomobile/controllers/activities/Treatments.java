/*
 * Shows a screen of four treatment buttons that all open the same placeholder dialog. onCreate
 * builds the dialog once, then inflates the layout into the inherited drawer and registers this
 * activity as the click listener for each button. onClick picks the case by view id, logs which
 * treatment was chosen and shows the shared dialog.
 */
package org.lantetor.taomobile.controllers.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import org.lantetor.taomobile.R;

/**
 * Shows the available treatments. Selecting any of them currently shows a
 * "coming soon" dialog.
 */
public class Treatments extends BaseActivity implements View.OnClickListener{

    /**
     * Holds this activity; it is set at the start of onCreate so the dialog builder can use it.
     */
    private Context mcontext = null;

    /**
     * Built once in onCreate and reused by every click, so all four buttons show one dialog
     * instance.
     */
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcontext = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        builder.setMessage("Comming soon");
        // The listener does nothing of its own; pressing the button still closes the dialog
        // because AlertDialog dismisses itself on button clicks.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        dialog = builder.create();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_treatments, null, false);
        drawer.addView(contentView, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        ImageButton treatment_1_button = findViewById(R.id.treatment_1);
        ImageButton treatment_2_button = findViewById(R.id.treatment_2);
        ImageButton treatment_3_button = findViewById(R.id.treatment_3);
        ImageButton treatment_4_button = findViewById(R.id.treatment_4);

        treatment_1_button.setOnClickListener(this);
        treatment_2_button.setOnClickListener(this);
        treatment_3_button.setOnClickListener(this);
        treatment_4_button.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each of the four buttons registered in onCreate has a case here; any other view id falls
        // to default and does nothing.
        switch (v.getId()) {
            case R.id.treatment_1:
                Log.d(TAG, "Treatment 1");
                // Comming soon
                dialog.show();
                break;

            case R.id.treatment_2:
                dialog.show();
                Log.d(TAG, "Treatment 2");
                break;

            case R.id.treatment_3:
                dialog.show();
                Log.d(TAG, "Treatment 3");
                break;

            case R.id.treatment_4:
                dialog.show();
                Log.d(TAG, "Treatment 4");
                break;

            default:
                break;
        }
    }
}
