/*
 * Builds the four main tabs as fragments in one container and switches between them by show and
 * hide, so each keeps its state while hidden. At start it handles a view intent, registers a
 * receiver for shares sent by the readers, shows a waiting view and starts the login refresh and
 * version check. Other code reaches the tabs through each fragment class's getInstance, while this
 * class keeps its own array. Back keys are routed to the cloud tab, and results from the upload
 * list and the scanner are handled here.
 */
package com.bravizo.lib.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.PermissionUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.fragment.BookshelfFragment;
import com.bravizo.lib.fragment.CloudDocsFragment;
import com.bravizo.lib.fragment.ImportDocFragment;
import com.bravizo.lib.fragment.PersonalFragment;
import com.bravizo.lib.fragment.SearchFragment;
import com.bravizo.lib.receiver.DocShareReceiver;
import com.bravizo.lib.utils.ShareHelper;
import com.bravizo.lib.utils.UpdateChecker;
import com.bravizo.lib.utils.UserSessionManager;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.broadcast.DownloadActions;
import com.umeng.socialize.media.UMImage;

import java.io.File;

/**
 * Main screen: the bookshelf (recent documents), cloud box, search and personal tabs. At start it
 * brings the login state up to date and checks for a new version.
 */
public class MainActivity extends BaseActivity implements PermissionUtils.PermissionCallback,
		DocShareReceiver.ShareListener {

	/**
	 * Tab bar views in tab order; index i here must match the fragment built for index i in
	 * onCreate.
	 */
	private static final int[] TAB_IDS = {R.id.main_tab_bookshelf, R.id.main_tab_cloud,
			R.id.main_tab_search, R.id.main_tab_personal};
	private Fragment[] tabs;
	private DocShareReceiver shareReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A new main screen gets new tabs (each becomes its class's shared instance), unless the
		// system restored them with the screen.
		tabs = new Fragment[TAB_IDS.length];
		// The "tab" + i tags are what make restored fragments findable; changing them would add a
		// second set on restore.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (tabs[i] == null) {
				tabs[i] = i == 0 ? new BookshelfFragment() : i == 1 ? CloudDocsFragment.getNewInstance()
						: i == 2 ? SearchFragment.getNewInstance() : new PersonalFragment();
				transaction.add(R.id.main_content, tabs[i], "tab" + i);
			}
		}
		// commitNow is used rather than commit, so the fragments are attached before selectTab
		// below shows and hides them.
		transaction.commitNow();
		for (int i = 0; i < TAB_IDS.length; i++) {
			// index is a final copy of i for the lambda.
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(v -> selectTab(index));
		}
		selectTab(0);
		handleIntent(getIntent());
		// the readers hand their shares to the main screen
		shareReceiver = new DocShareReceiver(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter filter = new IntentFilter(DownloadActions.DOC_READER_SHARE);
		filter.addAction(DownloadActions.DOC_READER_SHARE_TXT_STRING);
		registerReceiver(shareReceiver, filter);

		// The waiting view stays until hideProgress is called.
		showWaitingView();
		UserSessionManager.refreshLoginState(this);
		UpdateChecker.checkVersion(this, true);
	}

	private void selectTab(int index) {
		// Shows only the chosen fragment and colours its label while greying the rest; the
		// transaction is committed at once so the switch is visible immediately.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			if (i == index) {
				transaction.show(tabs[i]);
			} else {
				transaction.hide(tabs[i]);
			}
			((TextView) findViewById(TAB_IDS[i])).setTextColor(ContextCompat.getColor(this,
					i == index ? R.color.daoke_color : R.color.doc88_gray_99));
		}
		transaction.commitNow();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A document opened from another app that must first be parsed in the cloud is handed here to
	 * be shown on the bookshelf.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& ViewFileActivity.SHOW_RECENT_IN_MAINACTIVITY.equals(intent.getStringExtra("do"))) {
			selectTab(0);
			BookshelfFragment.getInstance().refreshData();
		}
	}

	/**
	 * Inside a cloud box folder the back key goes up one level.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered to the cloud tab only while it is visible; when that tab returns false,
		// the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && tabs[1].isVisible()
				&& ((CloudDocsFragment) tabs[1]).onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void hideProgress() {
		hideWaitingView();
	}

	/**
	 * Reloads the tabs whose content depends on the login state.
	 */
	public void refreshData() {
		// The tabs are reached through the shared instances, not the tabs array.
		BookshelfFragment.getInstance().refreshData();
		CloudDocsFragment.getInstance().reloadCurrentFolder();
	}

	@Override
	public void showSelectOperation() {
		findViewById(R.id.main_tab_mask).setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSelectOperation() {
		findViewById(R.id.main_tab_mask).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches are tested in order: for request 713, a returned local_path wins over result
		// code 6, which is checked only when no path came back.
		if (requestCode == 107) {
			// back from the upload list
			CloudDocsFragment.getInstance().reloadCurrentFolder();
			if (resultCode == 108) {
				// "view" on the upload result: the transfer list, at its upload tab
				startActivity(new Intent(this, DownloadUploadManagerActivity.class).putExtra("tab", 1));
			}
		} else if (requestCode == 713 && data != null && data.getStringExtra("local_path") != null) {
			// a PDF made by the scanner is recorded and opened like a file from another app
			Intent intent = new Intent(this, ViewFileActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(data.getStringExtra("local_path"))), "application/pdf");
			startActivity(intent);
		} else if (requestCode == 713 && resultCode == 6) {
			// a QR code read by the scanner: its text is shown
			CommonUtils.showMessageDialog(this, data.getStringExtra("scan_result"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(shareReceiver);
	}

	@Override
	public void onShare(String type, String platform, String image_url, String url, String content, UMImage mUMimage, String title, String private_password) {
		// Forwards every field of a reader's share unchanged to ShareHelper.shareWebWithCode.
		ShareHelper.shareWebWithCode(this, type, platform, image_url, url, content, mUMimage, title, private_password);
	}

	/**
	 * A passage chosen in the text reader is shared as a card over that reader.
	 */
	@Override
	public void onTxtShare(String title, String content, String format) {
		// The reader that ReaderApp holds as its callback serves both as the host screen and as
		// the last argument of shareCard.
		com.bravizo.doc88lib.BaseActivity reader = ReaderApp.getInstance().callback;
		ShareHelper.shareCard(reader, title, content, format, reader);
	}

	@Override
	public void onGranted2(int requestCode) {
		// Any granted request, whatever its code, initialises the import tab's data.
		ImportDocFragment.getInstance().initData();
	}

	@Override
	public void onDenied2(int requestCode) {
	}
}
