/*
 * Shows a menu screen whose buttons and bottom-bar tabs each get a MoreMenuClickListener built
 * with this activity and an integer code. It hides the Mumbai entries when ApiManager reports
 * Mumbai inactive. sendAction hands a chosen action string back to MainActivity and closes this
 * screen.
 */
package com.zenvavel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import unnamed.BaseActivity;
import unnamed.MoreMenuClickListener;

public class MoreActivity extends BaseActivity {

	public static final String EXTRA_SITE_URL = "extra_site_url";
	public static final String EXTRA_MORE_ACTION = "more_action";

	public static final int NO_ACTION = 0;

	/**
	 * Never null after onCreate, because a missing extra leaves the empty string.
	 */
	public String siteUrl = "";

	public final void sendAction(String action) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP drops any screens above an existing MainActivity, and SINGLE_TOP lets that
		// instance take the intent in onNewIntent instead of being recreated; finish() closes this
		// screen in any case.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_MORE_ACTION, action);
		startActivity(intent);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		Intent intent = getIntent();
		siteUrl = intent.getStringExtra(EXTRA_SITE_URL);
		if (siteUrl == null)
			siteUrl = "";

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new MoreMenuClickListener(this, 0));

		findViewById(R.id.btnDelhiBetting).setOnClickListener(new MoreMenuClickListener(this, 5));
		View btnMumbai = findViewById(R.id.btnMumbaiBetting);
		btnMumbai.setOnClickListener(new MoreMenuClickListener(this, 6));
		findViewById(R.id.btnWinningHistory).setOnClickListener(new MoreMenuClickListener(this, 7));
		findViewById(R.id.btnCommissionHistory).setOnClickListener(new MoreMenuClickListener(this, 8));
		findViewById(R.id.btnDelhiResult).setOnClickListener(new MoreMenuClickListener(this, 9));
		View btnMumbaiResult = findViewById(R.id.btnMumbaiResult);
		btnMumbaiResult.setOnClickListener(new MoreMenuClickListener(this, 10));

		// When Mumbai is off, both its betting and result buttons are hidden; their listeners stay
		// set, but GONE views cannot be clicked.
		if (!ApiManager.isMumbaiActive(this)) {
			btnMumbai.setVisibility(View.GONE);
			btnMumbaiResult.setVisibility(View.GONE);
		}

		findViewById(R.id.btnRefreshApp).setOnClickListener(new MoreMenuClickListener(this, 11));
		findViewById(R.id.btnResetUrl).setOnClickListener(new MoreMenuClickListener(this, 12));
		findViewById(R.id.btnAddFund).setOnClickListener(new MoreMenuClickListener(this, 13));
		findViewById(R.id.btnWithdraw).setOnClickListener(new MoreMenuClickListener(this, 1));

		// Home and Mumbai tabs share one listener, so both send code 2.
		View.OnClickListener navClick = new MoreMenuClickListener(this, 2);
		findViewById(R.id.navHome).setOnClickListener(navClick);
		findViewById(R.id.navMumbai).setOnClickListener(navClick);
		findViewById(R.id.navWallet).setOnClickListener(new MoreMenuClickListener(this, 3));

		// Visibility logic for Mumbai/Profile tab
		View navMumbai = findViewById(R.id.navMumbai);
		View navProfile = findViewById(R.id.navProfile);
		boolean isMumbaiActive = ApiManager.isMumbaiActive(this);
		// The Mumbai and Profile tabs swap on the same flag: Mumbai is shown only when active, and
		// Profile only when it is not.
		if (navMumbai != null)
			navMumbai.setVisibility(isMumbaiActive ? View.VISIBLE : View.GONE);
		if (navProfile != null) {
			navProfile.setVisibility(isMumbaiActive ? View.GONE : View.VISIBLE);
			navProfile.setOnClickListener(new MoreMenuClickListener(this, 4));
		}

		View navMore = findViewById(R.id.navMore);
		// Marks More as the current tab.
		if (navMore != null)
			navMore.setSelected(true);
	}

}
