/*
 * Binds a name to a module object and a list of MethodInfo entries, and finds a reflective Method
 * among them by name and parameter types. The first entry whose isSameMethod accepts the pair
 * wins; otherwise the lookup gives null.
 */
package com.quanora.framework.pahybrid.entity;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ModuleInjectInfo {
    String name;
    Object moduleObject;
    List<MethodInfo> methodInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getModuleObject() {
        return moduleObject;
    }

    public void setModuleObject(Object moduleObject) {
        this.moduleObject = moduleObject;
    }

    public List<MethodInfo> getMethodInfo() {
        // The list is created on first read, so this getter never returns null and callers can add
        // to it directly.
        if (methodInfo == null) {
            methodInfo = new ArrayList<>();
        }
        return methodInfo;
    }

    public void setMethodInfo(List<MethodInfo> methodInfo) {
        this.methodInfo = methodInfo;
    }

    public Method getMethod(String methodName, Class[] parametersType) {
        // An empty or null name returns null before any entry is scanned.
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }

        List<MethodInfo> methodInfoList = getMethodInfo();

        for (MethodInfo methodInfo : methodInfoList) {
            if (methodInfo.isSameMethod(methodName, parametersType)) {
                return methodInfo.getMethod();
            }
        }

        return null;
    }

}
