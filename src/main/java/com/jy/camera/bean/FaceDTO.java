/*
 * Read-only holder of a face recognition reply's code, message and two result strings; with no
 * setters, only reflection can fill them.
 */
package com.jy.camera.bean;

/**
 * 人脸识别接口(/user/v1/user/faceId)返回的识别结果
 */
public class FaceDTO {
    private String resCode;
    private String resMsg;
    private String resultFs;
    private String resultFx;

    public String getResCode() {
        return resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    public String getResultFs() {
        return resultFs;
    }

    public String getResultFx() {
        return resultFx;
    }
}
