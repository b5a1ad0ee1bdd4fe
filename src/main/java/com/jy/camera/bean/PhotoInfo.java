/*
 * Plain bean for one taken photo: signId and signName, the image type and subtype codes each with
 * its display name, and the image's file name and path. Every field starts null and has a getter
 * and setter.
 */
package com.jy.camera.bean;

/**
 * 拍摄照片的信息
 */
public class PhotoInfo {
    /**
     * signId pairs with signName, as imageType with imageTypeName and imageSubtype with
     * imageSubtypeName; the setters do not check that a pair stays consistent.
     */
    private String signId;
    private String signName;
    private String imageType;
    private String imageTypeName;
    private String imageSubtype;
    private String imageSubtypeName;
    private String imageName;
    private String imagePath;

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getImageTypeName() {
        return imageTypeName;
    }

    public void setImageTypeName(String imageTypeName) {
        this.imageTypeName = imageTypeName;
    }

    public String getImageSubtype() {
        return imageSubtype;
    }

    public void setImageSubtype(String imageSubtype) {
        this.imageSubtype = imageSubtype;
    }

    public String getImageSubtypeName() {
        return imageSubtypeName;
    }

    public void setImageSubtypeName(String imageSubtypeName) {
        this.imageSubtypeName = imageSubtypeName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
