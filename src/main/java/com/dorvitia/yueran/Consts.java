/*
 * Names the Unity receiver object and method, and the separator between callback tag and result.
 */
package com.dorvitia.yueran;

public class Consts {
    public static String UNITY_RECEIVER_GAMEOBJECT_NAME="MainContextView";//注意大小写
    public static String UNITY_RECEIVER_FUNCTION_NAME="ReceiveNativeMessage";//注意大小写
    public static String RESULT_SPLIT_CHAR="|";//判断是哪个回调函数
}
