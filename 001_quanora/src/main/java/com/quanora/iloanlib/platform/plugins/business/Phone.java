/*
 * Opens the phone dialer with a number the H5 page supplies, unless the hosting activity is
 * finishing.
 */
package com.quanora.iloanlib.platform.plugins.business;

import android.content.Intent;
import android.net.Uri;

import com.quanora.iloanlib.platform.activity.BaseWebActivity;
import com.quanora.iloanlib.platform.plugins.pahybrid.BusinessBasePlugin;

/**
 * 用于拨打电话功能
 */
public class Phone extends BusinessBasePlugin {

    public Phone(BaseWebActivity activity) {
        super(activity);
    }

    @Override
    public String getPluginName() {
        return "Phone";
    }

    /**
     * @param number 拨打电话号码
     *               描述：拨打电话
     */
    public void call(String number) {
        // Starting an activity from a finishing host is skipped.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        // ACTION_DIAL only fills in the dialer and never places the call itself, so no call
        // permission is involved.
        intent.setAction(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        activity.startActivity(intent);
    }


}
