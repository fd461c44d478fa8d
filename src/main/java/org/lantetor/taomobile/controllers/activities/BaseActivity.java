/*
 * Gives every signed-in screen a shared shell: a FrameLayout holding a hidden navigation list,
 * which the action bar's home button shows and hides. It also registers a local receiver that
 * turns a "MESSAGE" broadcast into the message screen while the screen is started. Subclasses call
 * super.onCreate first and then add their content to drawer at index 0, so the list, added
 * earlier, draws over it. A tapped row's position is looked up in SCREENS to find the activity to
 * start.
 */
package org.lantetor.taomobile.controllers.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.lantetor.taomobile.R;

/**
 * Base of the signed-in screens. Its drawer holds the screen's content at index 0 and, above it,
 * the navigation list (Home, Logs, Mind Elevator, Treatments, Settings), opened and closed with the
 * action bar's home button. A pushed message opens ForegroundMessageActivity.
 */
public class BaseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected final String TAG = getClass().getName();
    /**
     * Root view, protected so subclasses can insert their own content beneath the navigation list.
     */
    protected FrameLayout drawer;
    private ListView navigation;

    /**
     * Order must follow the rows of R.array.menu, since a tapped row's position is used directly
     * as the index here.
     */
    private static final Class<?>[] SCREENS = {LauncherActivity.class, ReviewLog.class,
            MindElevator.class, Treatments.class, Settings.class};

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redirects the received intent itself, so its extras reach the message screen
            // unchanged.
            intent.setClass(context, ForegroundMessageActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawer = new FrameLayout(this);
        navigation = new ListView(this);
        navigation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.menu)));
        navigation.setBackgroundColor(Color.WHITE);
        navigation.setOnItemClickListener(this);
        navigation.setVisibility(View.GONE);
        // Width is 280 dp converted to pixels, e.g. density 2.0 gives 560; Gravity.START pins the
        // list to the leading edge.
        drawer.addView(navigation, new FrameLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped screen does not open the
        // message screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("MESSAGE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigation.setVisibility(navigation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        navigation.setVisibility(View.GONE);
        // Compares exact classes, so tapping the row for the current screen only closes the list.
        if (SCREENS[position] != getClass()) {
            startActivity(new Intent(this, SCREENS[position]));
        }
    }
}
