/*
 * Stand-in for the drawer library's DrawerActivity, which no registry serves: an AppCompatActivity
 * with a navigation drawer that lists getDrawerItems(), reports taps to onItemSelected(position),
 * shows a footer text and hosts the content in content_frame.
 */
package com.delitestudio.drawer;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

public abstract class DrawerActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    public abstract ArrayList<DrawerItem> getDrawerItems();

    public abstract void onItemSelected(int position);

    /** Called once the drawer layout is set. */
    public void onDrawerActivityCreated(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doRequestedOrientation();
        setContentView(R.layout.drawer_activity);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, android.R.string.ok, android.R.string.cancel);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final ArrayList<DrawerItem> items = getDrawerItems();
        ListView list = findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<DrawerItem>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(items.get(position).getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(items.get(position).getIcon(), 0, 0, 0);
                view.setCompoundDrawablePadding(24);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                onItemSelected(position);
            }
        });

        onDrawerActivityCreated(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void setFooterText(String text) {
        ((TextView) findViewById(R.id.drawer_footer)).setText(text);
    }

    protected void doRequestedOrientation() {
        setRequestedOrientation(canRotate() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected boolean canRotate() {
        return true;
    }
}
