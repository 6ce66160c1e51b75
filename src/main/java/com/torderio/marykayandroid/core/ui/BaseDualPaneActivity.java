/*
 * Base class for activities that show a left and a right pane, looked up in the fragment manager
 * by the tags "TAG_LEFT_PANE" and "TAG_RIGHT_PANE" inside the base_dual_pane_activity layout.
 * Subclasses supply navigateUp and a pane controller, and the Up button is consumed here only when
 * neither pane reports dual-pane mode.
 */
package com.torderio.marykayandroid.core.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.torderio.marykayandroid.R;

import app.search.listener.SearchFilter;

public abstract class BaseDualPaneActivity extends BaseActivity {

	/**
	 * Both tagged panes must be present and be BaseFragment instances, because each is cast and
	 * asked isDualPane.
	 */
	private boolean areBothPanesClosed() {
		BaseFragment left = (BaseFragment) getLeftPane();
		BaseFragment right = (BaseFragment) getRightPane();
		return !left.isDualPane() && !right.isDualPane();
	}

	protected Fragment getLeftPane() {
		return getSupportFragmentManager().findFragmentByTag("TAG_LEFT_PANE");
	}

	protected Fragment getRightPane() {
		return getSupportFragmentManager().findFragmentByTag("TAG_RIGHT_PANE");
	}
	
	protected abstract void navigateUp();
	
	public abstract <T extends SearchFilter> T getPaneController();

	/**
	 * Override and add more behavior upon entering this class
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Override this view controller to add a different layout
	 * 
	 * @return A layout resource identifier
	 */
	@Override
	protected int getLayoutResId() {
		return R.layout.base_dual_pane_activity;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			if (areBothPanesClosed()) {

				// Back is pressed before navigateUp runs. If either pane is dual-pane, the Up
				// press falls through to the superclass instead.
				onBackPressed();
				navigateUp();

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

}
