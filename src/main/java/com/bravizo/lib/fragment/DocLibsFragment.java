/*
 * A fragment that inflates its list layout once, looks up the RecyclerView and, on each view
 * creation, runs setup, which calls loadLibs and then shows a toast if no network is available. A
 * static field holds the current instance: getInstance reuses it, getNewInstance always replaces
 * it, and onCreate repoints it at the fragment the framework created.
 */
package com.bravizo.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.lib.R;

import java.util.ArrayList;
import java.util.List;

public class DocLibsFragment extends PlaceholderFragment {
    private static DocLibsFragment instance;

    public static DocLibsFragment getInstance() {
        if(instance == null) {
            instance = new DocLibsFragment();
        }
        return instance;
    }
    /**
     * Unlike getInstance, always builds a new fragment and makes it the shared one.
     */
    public static DocLibsFragment getNewInstance() {
        instance = new DocLibsFragment();
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is inflated only once and reused, while the list lookup and setup run on
        // every onCreateView call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_doc88libs, null);
        }
        recyclerView = (RecyclerView) findViewSafely(getActivity(), rootView, R.id.daokehd_doc88libs_rv);
        setup();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    RecyclerView recyclerView;
    private List<String> libs = new ArrayList<>();

    private void setup() {
        loadLibs();
        // Runs after loading, so a toast appears each time the view is created without a network.
        checkNetwork();
    }

    private void loadLibs() {
        setupLibs();
    }

    private void checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), "请检查网络");
        }
    }

    private void setupLibs() {

    }
}
