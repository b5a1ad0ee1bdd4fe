package com.jy.sketch.utils;

import com.jy.sketch.R;

/**
 * 各草图标签下的图片资源
 */
public class ResourceDesc {

    /** 道路 (画布背景) */
    public static final int[] DAOLU = {R.mipmap.sketch_daolu1, R.mipmap.sketch_daolu2, R.mipmap.sketch_daolu3,
            R.mipmap.sketch_daolu4};
    /** 车型 */
    public static final int[] CHEXING = {R.mipmap.sketch_chexing1, R.mipmap.sketch_chexing2, R.mipmap.sketch_chexing3,
            R.mipmap.sketch_chexing4};
    /** 类型 */
    public static final int[] LEIXING = {R.mipmap.sketch_leixing1, R.mipmap.sketch_leixing2, R.mipmap.sketch_leixing3};
    /** 人物 */
    public static final int[] RENWU = {R.mipmap.sketch_renwu1, R.mipmap.sketch_renwu2};
    /** 标志 */
    public static final int[] BIAOZHI = {R.mipmap.sketch_biaozhi1, R.mipmap.sketch_biaozhi2, R.mipmap.sketch_biaozhi3};
    /** 物品 */
    public static final int[] WUPING = {R.mipmap.sketch_wupin1, R.mipmap.sketch_wupin2, R.mipmap.sketch_wupin3};
}
