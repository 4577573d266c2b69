/*
 * Supplies a two-page fragment pager. Position 0 is the download-details fragment, titled 下载管理,
 * and every other position is the doc-upload fragment, titled 上传管理; both come from their
 * getInstance factories.
 */
package com.bravizo.lib.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bravizo.lib.fragment.DocUploadFragment;
import com.bravizo.lib.fragment.DownloadDetailsFragment;

public class ManagePagerAdapter extends FragmentPagerAdapter {


    public ManagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

      if(position==0){
          return DownloadDetailsFragment.getInstance();
      }else{
          return DocUploadFragment.getInstance();
      }

    }

    @Override
    public int getCount() {
        // Fixed at two, to match the two branches in getItem and getPageTitle.
        return 2;
    }


    @Override
    public CharSequence getPageTitle(int position) {


        if(position==0){
           return "下载管理";
        }else{

           return "上传管理";

        }
    }
}
