/*
 * Binds each project row from a cursor and marks the default project. For the activated row, it
 * shows an action button that posts a StartProjectEvent with that row's id on the EventBus. The
 * superclass fills the label column first; this class then sets visibility and colours from the
 * row's activated state.
 */
package com.belsaria.ikonclient;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belsaria.ikonclient.events.StartProjectEvent;

import org.greenrobot.eventbus.EventBus;

class ProjectsCursorAdapter extends SimpleCursorAdapter {


	ProjectsCursorAdapter(Context context, int layout, Cursor c,
	                      String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		// The cursor must contain an "_id" column. Its value identifies the project for both the
		// default check and the posted event.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final ImageView isDefaultView = view.findViewById(R.id.is_default);
		// Reads the default project id from SettingsFragment's preferences. When none is stored
		// the value is -1, so no row is marked.
		final boolean isDefault = context.getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE).getLong(SettingsFragment.KEY_PREF_DEFAULT_PROJECT, -1) == id;
		isDefaultView.setVisibility(isDefault ? View.VISIBLE : View.GONE);
		final ImageButton button = view.findViewById(R.id.action);
		TextView labelView = view.findViewById(R.id.label);
		// Activated state comes from the list's choice mode. In the activated row the default
		// marker is hidden even for the default project.
		if (view.isActivated()) {
			isDefaultView.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(new StartProjectEvent(id));
				}
			});
			view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.item_activated, null));
			button.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
			labelView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
		} else {
			button.setVisibility(View.GONE);
			// Rows are recycled, so the listener and colours set for an activated row must be
			// reset here; otherwise a stale button would still post events.
			button.setOnClickListener(null);
			view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), android.R.color.transparent, null));
			isDefaultView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
			labelView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
		}
	}
}
