/*
 * Fills a grid of VipRightItem entries by loading each icon into an image view through ImageLoader
 * and setting its title text.
 */
package com.bravizo.lib.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.model.VipRightItem;

import java.util.List;

public class VipRightAdapter2 extends BaseQuickAdapter<VipRightItem, BaseViewHolder> {

    private BaseActivity context;

    public VipRightAdapter2(BaseActivity context, List<VipRightItem> items) {
        super(R.layout.ite_vip_right_grid, items);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, VipRightItem item) {
        // The item's icon value goes to ImageLoader with a default mipmap resource as the last
        // argument, and the activity serves as the load context.
        ImageLoader.load(context, item.getIcon(), (ImageView) baseViewHolder.getView(R.id.vip_right_img),
                R.mipmap.icon_paper_scanner_default_hd);
        baseViewHolder.setText(R.id.vip_right_title, item.getTitle());
    }
}
