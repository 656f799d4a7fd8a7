/*
 * Lists all projects from the database in a single-choice list and drives the options menu from
 * the selection. Add, edit and delete go to the host activity through ProjectsFragmentListener,
 * while clear acts directly on the selected project. onStart and refresh re-query the cursor,
 * clear the choice and rebuild the menu. EventBus is registered from onStart to onStop, so
 * StartProjectEvents from the adapter's row button update the menu and rows.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.belsaria.ikonclient.database.DatabaseHelper;
import com.belsaria.ikonclient.events.StartProjectEvent;
import com.belsaria.ikonclient.objects.BaseProject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProjectsFragment extends ListFragment {

	public static final String TAG_PROJECTS_FRAGMENT = "tag_projects_fragment";

	private ProjectsFragmentListener listener;

	/**
	 * Replaced on each re-query. changeCursor gives the adapter the new cursor and closes the one
	 * it replaces.
	 */
	private Cursor cursor;
	private ProjectsCursorAdapter adapter;

	public interface ProjectsFragmentListener {
		void onProjectAdd();
		void onProjectEdit(long id);
		void onProjectsDelete(long[] ids);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "label" column is bound to the row's label view; the adapter also reads "_id".
		cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
		adapter = new ProjectsCursorAdapter(
			getActivity(), R.layout.project_list_item,
			cursor,
			new String[] { "label" },
			new int[] { R.id.label }, 0
		);
		// Single choice keeps at most one checked item, which the menu logic and
		// getSelectedProject rely on.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(adapter);
		setEmptyText(getString(R.string.projects_empty_text));
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(R.string.projects_title);
		// Re-queried so edits made on another screen appear. Clearing choices drops a selection
		// whose position may no longer match.
		cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
		adapter.changeCursor(cursor);
		getListView().clearChoices();
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Passing null closes the current cursor before the view goes away.
		adapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (ProjectsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProjectsFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A click changes the checked item, so the menu is rebuilt and the rows are rebound,
		// letting bindView show the new activated row.
		getActivity().invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.projects, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// getListView needs the fragment's view, so nothing is changed while there is none.
		if (getView() == null) {	// The fragment MUST be visible
			return;
		}
		final int checkedItemCount = getListView().getCheckedItemCount();
		// With nothing checked, only add is shown. With one checked, clear is shown too, and edit
		// and delete follow whether the stored project is writeable. Single-choice mode allows no
		// other count.
		switch (checkedItemCount) {
			case 0:
				menu.findItem(R.id.projects_add).setVisible(true);
				break;
			case 1:
				menu.findItem(R.id.projects_add).setVisible(true);
				menu.findItem(R.id.clear).setVisible(true);
				final BaseProject project = getSelectedProject();
				if (project != null) {
					menu.findItem(R.id.edit).setVisible(project.isWriteable());
					menu.findItem(R.id.delete).setVisible(project.isWriteable());
				}
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				return true;
			case R.id.projects_add:
				listener.onProjectAdd();
				return true;
			case R.id.edit:
				// Only the first checked id is edited, while delete passes every checked id.
				long[] ids = getListView().getCheckedItemIds();
				if (ids.length > 0)
					listener.onProjectEdit(ids[0]);
				return true;
			case R.id.delete:
				ids = getListView().getCheckedItemIds();
				listener.onProjectsDelete(ids);
				return true;
			// Clear acts on the project itself, then falls out of the switch to return the
			// superclass result rather than true.
			case R.id.clear:
				BaseProject project = getSelectedProject();
				if (project != null)
					project.clear();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		// Assumes the host activity is MainActivity.
		return ((MainActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Returns the same preferences file that the adapter reads the default project from.
	 */
	public SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private BaseProject getSelectedProject() {
		long[] ids = getListView().getCheckedItemIds();
		// Loads the first checked project from the database, or returns null when nothing is
		// checked.
		return (ids.length > 0) ? DatabaseHelper.getInstance(getActivity()).getProject(ids[0]) : null;
	}

	/**
	 * Repeats the re-query steps of onStart, for callers that change the projects while this
	 * fragment is showing.
	 */
	public void refresh() {
		cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
		adapter.changeCursor(cursor);
		getListView().clearChoices();
		getActivity().invalidateOptionsMenu();
	}

	@Subscribe
	public void onStartProjectEvent(StartProjectEvent event) {
		getActivity().invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

}
