/*
 * Finds views by id and attaches click listeners that fire at most once per throttle window.
 * findView searches a root view first and falls back to an activity. The setOnClick overloads find
 * the view this way, then subscribe to RxView clicks and call the listener with that view for each
 * click that passes the throttle.
 */
package com.bravizo.doc88lib.util;

import android.app.Activity;
import android.view.View;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ViewHelper {

    /**
     * Click listener for the throttled setOnClick helpers.
     */
    public interface OnClickListener extends View.OnClickListener {
    }

    public static  <T extends View> T findView(Activity act, int id){
        return findView(act, null, id);
    }

    public static  <T extends View> T findView(View root, int id){
        return findView(null, root, id);
    }

    /**
     * The cast is unchecked, so a type mismatch shows up as a ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static  <T extends View> T findView(Activity act, View root, int id){
        View view;
        if(root != null){
            view = root.findViewById(id);
            if(view != null){
                return (T) view;
            }
        }
        if(act != null){
            view = act.findViewById(id);
            if(view != null){
                return (T) view;
            }
        }
        return null;
    }

    public static void setOnClick(View root, int id, final View.OnClickListener listener){
        setOnClick(findView(root, id), listener);
    }

    public static void setOnClick(Activity act, int id, final View.OnClickListener listener){
        setOnClick(findView(act, id), listener);
    }

    public static void setOnClick(final View view, final View.OnClickListener listener){
        // If the view was not found, the call does nothing, so a wrong id fails silently.
        if(view != null){
            // ignore repeated clicks within 500 ms
            RxView
                    .clicks(view)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Object o) {
                            // The listener receives the subscribed view, not the emitted event
                            // object.
                            listener.onClick(view);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }
}
