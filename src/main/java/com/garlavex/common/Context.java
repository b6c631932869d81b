/*
 * Holds one process-wide session in the static self, whose public fields store the user, the REST
 * host and URL templates sent from Dart. refresh overwrites every field from a JSON object. The
 * other methods build resource addresses from those fields, mostly by putting a key in place of
 * the text KEY in a template. CommonPlugin also writes userId and trace on self directly, outside
 * refresh.
 */
package com.garlavex.common;

import com.garlavex.util.StringUtil;

import org.x3.json.JsonObject;

public class Context {
    public String country;
    public String city;
    public String userId;
    public String userName;
    public String cookieId;
    public String restHost;
    public String protocol;
    public String site;

    //-- urls
    public String domain;
    public String faceDomain;
    public String pictureDomain;
    public String imageDomain;
    public String videoDomain;
    public String audioDomain;
    public String assetDomain;
    public String privateImageDomain;
    public String videoSnapshotSchema;
    public String pictureShot;
    public String pictureThumb;

    public boolean trace;

    public static Context self = new Context();

    /**
     *
     * 是否游客
     *
     * */
    public boolean isVisitor(){
        return StringUtil.isEmpty(userId);
    }

    /**
     *
     * 刷新
     * */
    public void refresh(JsonObject values ){
        // Each call replaces every field, so a key absent from the JSON resets its field to the
        // default given here rather than keeping the old value. Protocol alone defaults to https,
        // while site and trace are read without a default.
        this.country = values.getString("country", "");
        this.city = values.getString("city", "");
        this.userId = values.getString("userId", "");
        this.userName = values.getString("userName", "");
        this.cookieId = values.getString("cookieId", "");
        this.restHost = values.getString("restHost", "");
        this.protocol = values.getString("protocol", "https");
        this.site = values.getString("site");

        this.domain = values.getString("domain", "");
        this.faceDomain = values.getString("faceDomain", "");
        this.imageDomain = values.getString("imageDomain", "");
        this.videoDomain = values.getString("videoDomain", "");

        this.pictureDomain = values.getString("pictureDomain", "");
        this.audioDomain = values.getString("audioDomain", "");
        this.assetDomain = values.getString("assetDomain", "");
        this.privateImageDomain = values.getString("privateImageDomain", "");

        this.assetDomain = values.getString("assetDomain", "");
        this.videoSnapshotSchema = values.getString("videoSnapshotSchema", "");

        this.pictureShot = values.getString("pictureShot", "");
        this.pictureThumb = values.getString("pictureThumb", "");

        this.trace = values.getBoolean("trace");
    }

    /**
     *
     * 人脸图片地址
     *
     * */
    public String faceUri(String faceId){
        // Only the domain is checked; the timestamp query makes each call distinct, so domain f
        // and id 7 give f/7.jpg?timestamp= followed by the current milliseconds.
        return StringUtil.isEmpty(this.faceDomain) ? "" : this.faceDomain + "/" + faceId + ".jpg?timestamp=" + System.currentTimeMillis();
    }

    /**
     *
     * 图片地址
     *
     * */
    public String pictureUri(String key){
        // Returns empty if the template or the key is empty; otherwise every KEY is replaced, so
        // template img/KEY/raw with key a1 gives img/a1/raw. The shot, thumb, private image,
        // image, video and audio methods below follow the same rule.
        return (StringUtil.isEmpty(this.pictureDomain) || StringUtil.isEmpty(key))  ? "" : this.pictureDomain.replace("KEY", key);
    }

    public String shotUri(String key){
        return (StringUtil.isEmpty(this.pictureShot) || StringUtil.isEmpty(key))  ? "" : this.pictureShot.replace("KEY", key);
    }

    public String thumbUri(String key){
        return (StringUtil.isEmpty(this.pictureThumb) || StringUtil.isEmpty(key))  ? "" : this.pictureThumb.replace("KEY", key);
    }

    /**
     *
     * 私有图片地址
     *
     * */
    public String privateImageUri(String key){
        return (StringUtil.isEmpty(this.privateImageDomain) || StringUtil.isEmpty(key))  ? "" : this.privateImageDomain.replace("KEY", key);
    }

    public String imageUri(String key){
        return (StringUtil.isEmpty(this.imageDomain) || StringUtil.isEmpty(key))  ? "" : this.imageDomain.replace("KEY", key);
    }

    /**
     *
     * 视频地址
     *
     * */
    public String videoUri(String key){
        return (StringUtil.isEmpty(this.videoDomain) || StringUtil.isEmpty(key))  ? "" : this.videoDomain.replace("KEY", key);
    }

    /**
     *
     * 音频地址
     *
     * */
    public String audioUri(String key){
        return (StringUtil.isEmpty(this.audioDomain) || StringUtil.isEmpty(key))  ? "" : this.audioDomain.replace("KEY", key);
    }

    /**
     *
     * 视频截图
     *
     * */
    public String videoSnapshotUri(String key){
        // No checks here: the schema is appended as a query, so key v.mp4 and schema s give
        // v.mp4?s.
        return key + "?" + this.videoSnapshotSchema;
    }

    /**
     *
     * 资源静态文件
     *
     * */
    public String assetUri(String folderId, String fileName){
        // Joins the parts with slashes, with no empty checks.
        return this.assetDomain + "/" + folderId + "/" + fileName;
    }

    /**
     *
     * REST接口地址
     *
     * */
    public String restHostUri(String url){
        return this.protocol + "://" + this.restHost + "/" + url;
    }
} // class
