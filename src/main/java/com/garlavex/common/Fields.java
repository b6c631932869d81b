/*
 * Shared string constants that name the keys of channel argument maps and the method names sent to
 * Dart, so the plugins and the Dart side use the same spelling.
 */
package com.garlavex.common;

public class Fields {
    /**
     * CommonPlugin puts the initContext id under this key.
     */
    public static String ID = "id";
    public static String Message = "message";
    public static String Data = "data";
    public static String Name = "name";
    public static String Size = "size";
    public static String FileName = "fileName";
    public static String Status = "status";
    public static String Duration = "duration";
    public static String Date = "date";
    public static String File = "file";
    public static String Files = "files";
    public static String FileExt = "fileExt";
    public static String FolderId = "folderId";
    public static String FileKey = "fileKey";
    public static String Key = "key";
    public static String Expire = "expire";
    public static String AccessKeyId = "accessKeyId";
    public static String AccessKeySecret = "accessKeySecret";
    public static String SecurityToken = "securityToken";
    public static String EndPoint = "endPoint";
    public static String Bucket = "bucket";
    public static String Snapshot = "snapshot";
    public static String ShotId = "shotId";
    public static String IsSuccess = "isSucess";
    /**
     * socket map
     * */
    public static String Ip = "ip";
    public static String Port = "port";
    /**
     * Method names that SocketPlugin invokes on the background channel for incoming data and
     * heartbeats.
     */
    public static String OnData = "onData";
    public static String OnHeartbeat = "onHeartbeat";
    public static String OnConnectStatus = "onConnectStatus";
    public static String HeartbeatInterval = "heartbeatInterval";
    /**
     * Argument key holding the numeric callback handle that SocketPlugin.init resolves to a Dart
     * entry point.
     */
    public static String BackgroundHandler = "backgroundHandler";
}
