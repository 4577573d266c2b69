package com.bravizo.reader.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.reader.adapter.ReaderPagerAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.fragment.IndexFragment;
import com.bravizo.reader.fragment.MarkFragment;
import com.doc88reader.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Catalog and bookmarks of a text book in two tabs. Both fragments take the reader's extras as
 * their arguments, and an entry chosen in either goes back to the reader as result 31.
 */
public class MarkTxtPagerActivity extends BaseReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_txt_pager);
        IndexFragment.getNewInstance().setArguments(getIntent().getExtras());
        MarkFragment.getNewInstance().setArguments(getIntent().getExtras());
        ViewPager pager = (ViewPager) findViewById(R.id.mark_txt_pager);
        pager.setAdapter(new ReaderPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.mark_txt_tabs)).setupWithViewPager(pager);
        findViewById(R.id.mark_txt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
