/*
 * A React Native view group that holds a marker's title and selection state and notifies one
 * listener whenever either is set. The manager's prop setters call setIconTitle and setIsSelect.
 * Each of these stores the value and then calls onMarkerIconRefreshed if a callback is present, so
 * the listener can read the new state through the getters. Measuring and layout are left to
 * ReactViewGroup.
 */
package org.quanoria.reactnative.baidumap.view;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * 百度地图 - Icon图层
 */

public class OverlayMarkerIcon extends ReactViewGroup {

    /**
     * Single listener: setting another replaces it, and while it is null, changes are stored
     * without notice.
     */
    public OverlayMarkerIconInterface callback;

    public interface OverlayMarkerIconInterface{
        void onMarkerIconRefreshed();
    }

    /**
     * Defaults returned by the getters until the first prop arrives.
     */
    private String iconTitle = "";
    private Boolean isSelect = false;

    public OverlayMarkerIcon(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * The field is updated before the callback runs, so the listener sees the new title; the
     * callback fires even when the value is unchanged.
     */
    public void setIconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
        if (null!=callback){
            callback.onMarkerIconRefreshed();
        }
    }

    /**
     * A null argument is stored as it is, so getIsSelect can then return null.
     */
    public void setIsSelect(Boolean isSelect) {
        this.isSelect = isSelect;
        if (null!=callback){
            callback.onMarkerIconRefreshed();
        }
    }

    public String getIconTitle(){
        return iconTitle;
    }

    public Boolean getIsSelect(){
        return isSelect;
    }

    public void setCallback(OverlayMarkerIconInterface callback){
        this.callback = callback;
    }

}
