package com.bravizo.reader.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.reader.adapter.FontChooseAdapter;
import com.bravizo.reader.core.BaseReaderActivity;
import com.bravizo.reader.model.FontConfig;
import com.bravizo.reader.util.FontUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.doc88reader.R;

import java.util.List;

/**
 * Lists the system and saved fonts with the one in use marked. Using another font saves it as
 * the reader's font and returns result 88881, on which the reader lays its pages out again.
 */
public class ChooseFontStyleActivity extends BaseReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_font_style);
        final List<FontConfig> fonts = FontUtil.getSystemFonts(this);
        fonts.addAll(FontUtil.getSavedFonts(this));
        final FontChooseAdapter adapter = new FontChooseAdapter(fonts);
        FontConfig current = FontUtil.getCurrentFontStyle(this);
        for (int i = 0; current != null && i < fonts.size(); i++) {
            if (current.fontName.equalsIgnoreCase(fonts.get(i).fontName)) {
                adapter.setSelectedPosition(i);
            }
        }
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter a, View view, int position) {
                if (view.getId() == R.id.ite_choose_font_use_btn && position != adapter.getSelectedPosition()) {
                    FontUtil.saveCurrentFontStyle(ChooseFontStyleActivity.this, fonts.get(position).fontName);
                    adapter.setSelectedPosition(position);
                    setResult(88881);
                    finish();
                }
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.choose_font_style_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.choose_font_style_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
