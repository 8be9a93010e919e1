/*
 * Abstract activity base that builds a screen with a title bar. A subclass supplies the layout and
 * the header view id. onCreate calls initView right after the superclass has set up, so both
 * abstract getters run during creation. initView inflates the layout, finds the HeadView and tints
 * it with the title bar colour from PageUIInfo, if one is set. The setters that follow all
 * delegate to headView. isFastDoubleClick keeps its own timestamp so repeated taps can be ignored.
 */
package com.quanora.iloanlib.platform.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.quanora.iloanlib.api.PageUIInfo;
import com.quanora.iloanlib.platform.view.HeadView;

/**
 * 有标题栏的基类 所有包含标题栏的Activity需继承本基类
 */
public abstract class BaseHeaderActiivity extends PABaseActivity {

    /**
     * Assigned in initView; every header setter below delegates to it, so they are usable only
     * after onCreate has run initView.
     */
    protected HeadView headView;
    /**
     * Milliseconds of the last click that isFastDoubleClick accepted; it starts at 0, so the first
     * call always counts as a new click.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * A failure in setContentView is only logged, so the findViewById below may then find no
     * header view.
     */
    protected void initView() {
        try {
            setContentView(getLayoutResID());
        } catch (Exception e) {
            e.printStackTrace();
        }

        headView = (HeadView) findViewById(getHeadViewID());

        /** 设置title通用栏的背景颜色，配置了有效的颜色时生效
         */
        try {
            // Color.parseColor throws on strings it does not recognise; the catch then leaves the
            // default background. A value such as "#FF0000" tints the bar red.
            String color = PageUIInfo.getInstance().getTitleBarColor();
            if(!TextUtils.isEmpty(color)){
                int colorInt = Color.parseColor(color);
                headView.setBackgroundColor(colorInt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取Layout视图资源ID
     *
     * @return
     */
    protected abstract int getLayoutResID();

    /**
     * 获取HeadView资源ID
     *
     * @return
     */
    protected abstract int getHeadViewID();

    /**
     * 设置标题文字
     *
     * @param title 标题
     */
    protected void setHeaderTitle(String title) {
        headView.setTitle(title);
    }

    /**
     * 设置标题文字
     *
     * @param resId 标题
     */
    protected void setHeaderTitle(int resId) {
        headView.setTitle(getString(resId));
    }

    /**
     * 设置标题图片
     *
     * @param resImgId 图片标题
     */
    protected void setHeaderTitleImg(int resImgId) {
        headView.setTitleImg(resImgId);
    }

    /**
     * 设置标题栏左边图标
     *
     * @param iconResId 资源id
     */
    public void setHeaderLeftIcon(int iconResId) {
        headView.setLeftIcon(iconResId);
    }

    /**
     * 设置标题栏左边文字
     *
     * @param leftText 文字
     */
    public void setHeaderLeftText(String leftText) {
        headView.setLeftText(leftText);
    }

    /**
     * 设置标题栏左边文字
     *
     * @param resId 资源
     */
    public void setHeaderLeftText(int resId) {
        headView.setLeftText(getString(resId));
    }

    /**
     * 设置标题栏左边不可见
     */
    public void setHeaderLeftInvisiable() {
        headView.setLeftInvisiable();
    }

    /**
     * 设置标题栏右边的图标
     *
     * @param iconResId 图标资源id
     */
    public void setHeaderRightIcon(int iconResId) {
        headView.setRightIcon(iconResId);
    }

    /**
     * 设置标题栏右边文字
     *
     * @param rightText
     */
    public void setHeaderRightText(String rightText) {
        headView.setRightText(rightText);
    }

    /**
     * 设置标题栏右边文字
     *
     * @param resId 文字资源ID
     */
    public void setHeaderRightText(int resId) {
        headView.setRightText(getString(resId));
    }

    /**
     * 设置标题栏右边不可见
     */
    public void setHeaderRightInvisiable() {
        headView.setRightInvisiable();
    }

    /**
     * 设置标题栏点击事件监听
     *
     * @param onTitleBarClickListener 监听
     */
    public void setHeaderClickedListener(HeadView.OnTitleBarClickListener onTitleBarClickListener) {
        headView.setOnTitleBarClickListener(onTitleBarClickListener);
    }

    /**
     * 判断是否快速双击,双击屏蔽
     *
     * @return
     */
    public boolean isFastDoubleClick() {
        // Example: lastClickTime is 10000 and a call comes at 10500, so timeD is 500 and the
        // result is true, with the timestamp kept. A call at 11200 gives 1200, so the result is
        // false and the timestamp becomes 11200. Rejected taps never move the timestamp, so the
        // 1000 ms window counts from the last accepted click. A zero or negative gap, such as a
        // clock set back, counts as a new click.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
