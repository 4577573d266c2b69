/*
 * Lists VIP packages with their time, price and price per day. Each row is drawn with one of two
 * bordered backgrounds, depending on whether it is the single selected package. Tapping a row
 * moves the selection and repaints the whole list.
 */
package com.bravizo.lib.adapter;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ViewHelper;
import com.bravizo.lib.R;
import com.bravizo.lib.model.VipPackage;

import java.util.List;

public class VipPackageAdapter extends BaseQuickAdapter<VipPackage, BaseViewHolder> {
    /**
     * Starts at 0, so the first package is highlighted before any tap; with an empty list,
     * getSelectedItem throws IndexOutOfBoundsException.
     */
    private int                         selectedPosition=0;
    private BaseActivity hostActivity=null;
    public VipPackageAdapter(BaseActivity activity,List<VipPackage> packageList){
        super(R.layout.ite_vip_package,packageList);
        this.hostActivity=activity;
    }
    @Override
    protected void convert(BaseViewHolder helper, VipPackage item) {
        helper.setText(R.id.vip_package_time,item.getTime());
        helper.setText(R.id.vip_package_price,item.getPrice());
        helper.setText(R.id.vip_package_price_day,item.getPriceDay());
        if(selectedPosition==helper.getLayoutPosition()){
            helper.getView(R.id.vip_package_area).setBackground(ContextCompat.getDrawable(this.hostActivity,R.drawable.bg_vip_border1_radius5));
        }else{
            helper.getView(R.id.vip_package_area).setBackground(ContextCompat.getDrawable(this.hostActivity,R.drawable.bg_vip_border1_radius5_gray));
        }
        ViewHelper.setOnClick(helper.itemView,new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Refreshes the whole list so the old row loses its highlight and the tapped row
                // gains it.
                selectedPosition=helper.getLayoutPosition();
                notifyDataSetChanged();
            }
        });
    }
    public  int getSelectedPosition(){
        return  this.selectedPosition;
    }
    public VipPackage getSelectedItem(){
        return  this.getData().get(this.selectedPosition);
    }
}
