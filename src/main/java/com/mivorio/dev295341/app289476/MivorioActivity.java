package com.mivorio.dev295341.app289476;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of every screen: puts the screen's layout under a toolbar, with a navigation drawer
 * listing the screens of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether the parent screens can be reached in the given navigation style. */
	public static class ParentChecker {
		public boolean isReachable(Context context, String style) {
			// The "material" style is the navigation drawer of Android 5 and later.
			return !"material".equals(style) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's own layout, through setContentView(int). */
	protected abstract void setContentView();

	/** Called once the content exists; -1 means no swatch colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
		} else {
			toolbar.setVisibility(View.GONE);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (isParentReachable() && !isDetailActivity()) {
			RecyclerView list = (RecyclerView) findViewById(R.id.drawer_list);
			list.setLayoutManager(new LinearLayoutManager(this));
			list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
			list.setAdapter(new ScreenAdapter(getParentClassNamesArray()));
			if (isToolbarEnabled()) {
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
				drawerLayout.addDrawerListener(drawerToggle);
			}
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		Analytics.logEvent(getActivityTypeForAnalytics(), "Screen View", getActivityTitleForAnalytics());

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveTheme(this, ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)));
		}
		// The screens' controls exist only now, so the swatch hook comes after onCreate.
		onToolbarSwatchReady(-1, -1);
	}

	/** Puts the screen's layout into the content frame of the base layout. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.mivorio_base);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The base adds no entries of its own; showMenu says whether the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/** Title of a screen: its activity label in the manifest. */
	private CharSequence getScreenTitle(String className) {
		try {
			return getPackageManager().getActivityInfo(new ComponentName(this, className), 0).loadLabel(getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			return className;
		}
	}

	private void openScreen(String className) {
		drawerLayout.closeDrawer(GravityCompat.START);
		// A screen already open comes to the front instead of opening twice.
		startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	private static final class ScreenHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerController {
		final TextView title;

		ScreenHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(android.R.id.text1);
		}

		@Override
		public boolean isDividerEnabled() {
			return true;
		}
	}

	private final class ScreenAdapter extends RecyclerView.Adapter<ScreenHolder> {
		private final String[] classNames;

		ScreenAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public ScreenHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ScreenHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
		}

		@Override
		public void onBindViewHolder(ScreenHolder holder, int position) {
			final String className = classNames[position];
			holder.title.setText(getScreenTitle(className));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openScreen(className);
				}
			});
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}
}
