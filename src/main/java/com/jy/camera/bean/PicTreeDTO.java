/*
 * Node of the two-level photo-type tree: list holds child nodes of the same type, and checkStause
 * is the only field with a setter.
 */
package com.jy.camera.bean;

import java.util.List;

/**
 * 照片类型目录(两级): picTreeDTOStr 由 Gson 解析
 */
public class PicTreeDTO {
    private String signId;
    private String signName;
    private String itemCode;
    private String itemName;
    private List<PicTreeDTO> list;
    /**
     * Starts false when the parsed data does not carry it; PicTreeAdapter reads it to mark the
     * selected row.
     */
    private boolean checkStause;

    public String getSignId() {
        return signId;
    }

    public String getSignName() {
        return signName;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public List<PicTreeDTO> getList() {
        return list;
    }

    public boolean isCheckStause() {
        return checkStause;
    }

    public void setCheckStause(boolean checkStause) {
        this.checkStause = checkStause;
    }
}
