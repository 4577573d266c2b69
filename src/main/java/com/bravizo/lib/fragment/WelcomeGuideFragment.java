/*
 * Shows one page of a welcome guide, where pageIndex picks the image: 0, 1 and 2 show the three
 * guide images, and any other value falls back to the first. Only page 2 responds to clicks.
 * Depending on openHomeOnClick, a click either opens MainActivity with a fade transition and
 * closes the guide, or just closes it. Callers set both values through the setters before display,
 * and they survive recreation through onSaveInstanceState and onCreate.
 */
package com.bravizo.lib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.activity.MainActivity;

public class WelcomeGuideFragment extends PlaceholderFragment {
    private View rootView;
    private int pageIndex;
    private static final String STATE_PAGE_INDEX = "page_index";
    private static final String STATE_OPEN_HOME_ON_CLICK = "open_home_on_click";
    ImageView guideImage;
    /**
     * Defaults to true, so the last page opens home unless the caller turns this off.
     */
    boolean openHomeOnClick = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_welcome_guide_page, null);
        }

        // With no activity the image can't be loaded, so the bare view is returned.
        if (getActivity() == null) {
            return rootView;
        }

        guideImage = (ImageView) findViewSafely(getActivity(), rootView, R.id.welcome_guide_image);
        switch (pageIndex) {
            case 0:
                ImageLoader.load(getActivity(), R.mipmap.welcome_1, guideImage);
                break;
            case 1:
                ImageLoader.load(getActivity(), R.mipmap.welcome_2, guideImage);
                break;
            case 2:
                ImageLoader.load(getActivity(), R.mipmap.welcome_3, guideImage);
                // Only the last page gets a click listener; the other pages just display their
                // image.
                guideImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (openHomeOnClick) {
                            goHome();
                        } else {
                            getActivity().finish();
                        }
                    }
                });
                break;
            default:
                ImageLoader.load(getActivity(), R.mipmap.welcome_1, guideImage);
                break;
        }

        return rootView;
    }

    /**
     * The guide activity is finished right after MainActivity starts, so it is no longer on the
     * back stack, and the transition override applies the fade animations.
     */
    private void goHome() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_move_in, R.anim.fade_move_out);
        getActivity().finish();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setOpenHomeOnClick(boolean openHomeOnClick) {
        this.openHomeOnClick = openHomeOnClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each saved value falls back to the field's current value when its key is absent.
            pageIndex = savedInstanceState.getInt(STATE_PAGE_INDEX, pageIndex);
            openHomeOnClick = savedInstanceState.getBoolean(STATE_OPEN_HOME_ON_CLICK, openHomeOnClick);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE_INDEX, pageIndex);
        outState.putBoolean(STATE_OPEN_HOME_ON_CLICK, openHomeOnClick);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
