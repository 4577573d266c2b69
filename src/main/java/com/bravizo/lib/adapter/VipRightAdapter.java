/*
 * Binds VipRightItem entries into rows that show an image loaded from the item's URL, plus a title
 * and detail text.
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

public class VipRightAdapter extends BaseQuickAdapter<VipRightItem, BaseViewHolder>
{

    private BaseActivity context;

    public VipRightAdapter(BaseActivity ctx, List<VipRightItem> list)
    {
        super(R.layout.ite_vip_right, list);
        context = ctx;
    }

    @Override
    protected void convert(BaseViewHolder helper, VipRightItem item)
    {
        // The item's URL is loaded straight into the view with a fixed mipmap as fallback; unlike
        // the recent-docs adapter, this code does not check for an empty URL.
        ImageLoader.load(context, item.getImageUrl(), (ImageView)helper.getView(R.id.vip_right_img), R.mipmap.icon_paper_scanner_default_hd);
        helper.setText(R.id.vip_right_title, item.getTitle());
        helper.setText(R.id.vip_right_detail, item.getDetail());

    }


}
