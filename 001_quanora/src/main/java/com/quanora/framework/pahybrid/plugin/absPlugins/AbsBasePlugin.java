/*
 * Base for plugins that need their hosting page: subclasses read the IWebPage from the protected
 * field set by the constructor.
 */
package com.quanora.framework.pahybrid.plugin.absPlugins;

import com.quanora.framework.pahybrid.plugin.IPlugin;
import com.quanora.framework.pahybrid.webview.IWebPage;

/**
 * 插件基类, 持有插件所在的页面
 */
public abstract class AbsBasePlugin implements IPlugin {
    protected IWebPage mWebPage;

    public AbsBasePlugin(IWebPage webPage) {
        this.mWebPage = webPage;
    }
}
