package com.jy.camera.impl;

import java.util.Map;

/**
 * 拍照结果回调(由 CameraPlugin 转给 Flutter)
 */
public interface PhotoSaveListener {

    /**
     * 照片已保存: imageType, imageTypeName, imageSubtype, imageSubtypeName, imageName, imagePath, signId, signName
     */
    void onSavePhoto(Map map);

    /**
     * 人脸识别结果
     */
    void onFaceResult(Map map);
}
