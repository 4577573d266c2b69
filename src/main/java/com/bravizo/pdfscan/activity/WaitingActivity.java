/*
 * Makes the status bar transparent with dark icons for a light background. It also replaces the
 * inherited waiting overlay with its own full-screen layout, which is added hidden on top of the
 * screen's content.
 */
package com.bravizo.pdfscan.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.pdfscan.R;
import com.bravizo.doc88lib.util.StatusBarUtils;

public class WaitingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.transparencyBar(this);
        StatusBarUtils.setLightStatusBar(this, true);
    }

    @Override
    public void initWaitingView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated with no parent, so the match-parent size comes from the params passed to
        // addContentView rather than from the layout root.
        waitingView = inflater.inflate(R.layout.layout_waiting_daoke, null);
        // Starts hidden; because it is added over the existing content instead of replacing it, it
        // only covers the screen once made visible.
        waitingView.setVisibility(View.GONE);
        addContentView(waitingView, params);
    }
}
