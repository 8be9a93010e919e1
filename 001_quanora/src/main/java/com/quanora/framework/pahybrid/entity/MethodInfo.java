/*
 * Holds a method's name, parameter types, return type and Method object, filled through setters,
 * and answers lookups by name and parameter types.
 */
package com.quanora.framework.pahybrid.entity;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 插件对象的一个可调用方法
 */
public class MethodInfo {
    private String name;
    private Class[] parameters;
    private Class returnType;
    private Method method;

    public void setName(String name) {
        this.name = name;
    }

    public void setParameters(Class[] parameters) {
        this.parameters = parameters;
    }

    public void setReturnType(Class returnType) {
        this.returnType = returnType;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * 方法名相同且参数类型逐个相同
     */
    public boolean isSameMethod(String methodName, Class[] parametersType) {
        // A null name never matches. Arrays.equals compares the classes in order and treats two
        // null arrays as equal, so a stored null parameter array matches only a null query.
        return name != null && name.equals(methodName) && Arrays.equals(parameters, parametersType);
    }
}
