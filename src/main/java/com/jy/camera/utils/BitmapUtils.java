/*
 * Turns raw camera JPEG bytes into a watermarked photo file under the external storage root, and
 * offers standalone helpers that encode, downsample, rotate, measure and save bitmaps. The two
 * watermark overloads build a path under /jyds/img/<orgId> named by the current milliseconds, load
 * the launcher icon from assets, take a timestamp to the second, and pass it all to the matching
 * compressBitmap. That method decodes the bytes and either rotates them with
 * rotateBitmapView4Phone or, for local imports, downsamples them with compressImage. It then draws
 * the icon, labels, address and time through makeTextBitMapAccordingToScreen and writes the JPEG
 * with a quality loop that aims for 200 KB. Apart from the listener field and its setter, all
 * members are static and keep no state between calls. The Context given to watermark must be an
 * Activity, because it is cast before the display size is read.
 */
package com.jy.camera.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class BitmapUtils {
    // 图片分辨率
    public static final int PICTURE_WIDTH = 1280;
    /**
     * Together with PICTURE_WIDTH, this is the target size that compressImage(Bitmap) passes to
     * calculateInSampleSize when an oversized photo has to be decoded again at a smaller size.
     */
    public static final int PICTURE_HEIGHT = 720;
    /**
     * Set per instance by addFileSaveCompleteListener; a second call replaces the first listener.
     */
    private SaveFileListener saveFileListener;

    /**
     * Builds the path as a string only and touches no files; for example, fileName "abc" gives
     * <external root>/jyds/img/abc. saveBitmap uses the result as a directory.
     */
    public static String getImagePathEvalInfo(String fileName) {
        String fileNameStr;
        fileNameStr = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/jyds";
        fileNameStr = fileNameStr + "/img" + File.separator + fileName;
        return fileNameStr;
    }

    // 将位图以JPEG格式保存到指定路径
    public static void saveBitmapToPath(Bitmap bitmap, String path) {
        // Writes only when the storage state equals MEDIA_MOUNTED; otherwise it logs a failure and
        // returns with nothing written.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            File file;
            try {
                file = new File(path);
                // A missing file gets its parent directories and an empty file first; an existing
                // file is truncated by FileOutputStream and overwritten.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream fout = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();
            } catch (IOException e) {
                // Returning here skips the success log below, so that log appears only after the
                // stream was flushed and closed.
                Log.e("tag", "saveBitmap: " + e.getMessage());
                return;
            }
            Log.i("tag", "saveBitmap success: " + file.getAbsolutePath());
        } else {
            Log.e("tag", "saveBitmap failure : sdcard not mounted");
        }
    }


    public void addFileSaveCompleteListener(SaveFileListener saveCompleteListener) {
        this.saveFileListener = saveCompleteListener;
    }

    /**
     * Re-encodes the bitmap as JPEG at falling quality until the size in whole kilobytes is at
     * most maxkb, then decodes it back; the pixel dimensions stay the same and only compression
     * loss changes. The kilobyte count uses integer division, so 205,000 bytes counts as 200 KB
     * and already satisfies maxkb 200.
     */
    public static Bitmap compressImage(Bitmap image,int maxkb) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;

        // Quality drops by 10 before each new attempt, so the tries are 100, 90, ... 0; once the
        // quality-0 attempt is made, options > 0 fails and the loop ends even if the data is still
        // larger than maxkb.
        while (baos.toByteArray().length / 1024 > maxkb && options > 0) { // 循环判断如果压缩后图片是否大于maxkb,大于继续压缩(最低质量0)
            baos.reset(); // 重置baos即清空baos
            options -= 10;// 每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // The returned bitmap is decoded from the last compressed bytes and is a new object; the
        // input bitmap is left untouched.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    /**
     * Saves as PNG into getImagePathEvalInfo(dirName), naming the file with the current
     * milliseconds plus ".png". PNG is lossless, so Android ignores the quality value 90. The file
     * path is returned, or "" when any exception is caught.
     */
    public static String saveBitmap(Bitmap bitmap, String dirName) {
        String absolutePath = "";
        try {
            FileOutputStream fos = null;
            String path = "";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String dirPath = getImagePathEvalInfo(dirName);
                File dirFile = new File(dirPath);
                // The directory is created when it is missing, and mkdirs is also called when the
                // path exists but is not a directory.
                if (!dirFile.exists() || !dirFile.isDirectory()) {
                    dirFile.mkdirs();
                }
                // 图片名,当前时间毫秒数
                String imageName = String.valueOf(System.currentTimeMillis())
                        .concat(".png");
                File file = new File(dirFile, imageName);
                fos = new FileOutputStream(file);
                path = file.getPath();
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            // The path is copied into the result only after flush and close succeed, so any
            // exception before this point leaves the return value "".
            absolutePath = path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return absolutePath;
    }

    /**
     * The view must already be laid out, because a width or height of 0 makes createBitmap throw.
     * RGB_565 has no alpha channel, so the white fill is what shows behind any transparent parts
     * of the view.
     */
    public static Bitmap createViewBitmap(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks. try-with-resources closes the input stream,
     * and a missing or unreadable file gives null.
     */
    public static byte[] getBytesByFile(String pathStr) {
        File file = new File(pathStr);
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param bitmap 位图
     * @return 字节数组
     */
    public static byte[] getBytesByBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 100; any exception is printed and turned into a null
            // return.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加水印的方法
     *
     * @param context
     * @param address
     * @param note
     * @param data
     * @return 加上水印之后的图片路径
     */
    public static String watermark(Context context, String orgId, String address, String note, byte[] data, String orgCofm, String workTaskId, String localImport) {
        // Builds <external root>/jyds/img/<orgId>, creating it if needed, and names the file with
        // the current milliseconds plus ".jpg". The path is returned as soon as compressBitmap
        // returns; that method logs its own exceptions, so the path is returned whether or not a
        // file was written.
        String savePath = Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/jyds/img/" + orgId;
        File dirPath = new File(savePath);
        if (!dirPath.isDirectory()) {
            dirPath.mkdirs();
        }
        String fileName = String.valueOf(Calendar.getInstance()
                .getTimeInMillis()).concat(".jpg");

        savePath = savePath.concat("/").concat(fileName);
        Bitmap icon = null;
        InputStream input = null;
        try {
            AssetManager am = context.getAssets();

            // When the asset cannot be opened, icon stays null, and
            // makeTextBitMapAccordingToScreen then skips the icon and starts the labels at x = 6.
            input = am.open("ic_launcher.png");

            icon = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        // Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.fffffffff; the first 19 characters
        // keep the date and time to the second and drop the fraction.
        String timestamp = nowTime.toString().substring(0, 19);
        // The cast throws ClassCastException for any Context that is not an Activity. isWatermark
        // is passed as true, so the overlay branch of compressBitmap is the one that runs.
        compressBitmap((Activity) context, icon, data, savePath, address,
                orgCofm, timestamp, note, orgId, true, workTaskId, localImport);
        return savePath;
    }


    /**
     * 加水印的方法
     *
     * @param context
     * @param address
     * @param note
     * @param data
     * @return 加上水印之后的图片路径
     */
    public static String watermark(Context context, String orgId, String address, String note, byte[] data, String orgCofm, int dir, int currentPostion, String workTaskId) {
        // Same flow as the overload above, except the device rotation dir and camera position are
        // forwarded so the photo is rotated before the overlay is drawn. This overload has no
        // local-import flag.
        String savePath = Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/jyds/img/" + orgId;
        File dirPath = new File(savePath);
        if (!dirPath.isDirectory()) {
            dirPath.mkdirs();
        }
        String fileName = String.valueOf(Calendar.getInstance()
                .getTimeInMillis()).concat(".jpg");

        savePath = savePath.concat("/").concat(fileName);
        Bitmap icon = null;
        InputStream input = null;
        try {
            AssetManager am = context.getAssets();
            input = am.open("ic_launcher.png");
            icon = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        String timestamp = nowTime.toString().substring(0, 19);
        compressBitmap((Activity) context, icon, data, savePath, address,
                orgCofm, timestamp, note, orgId, dir, currentPostion, true, workTaskId);
        return savePath;
    }

    private static void compressBitmap(Activity activity, Bitmap icon, byte[] data, String savePath, String address, String orgCofm, String timestamp, String note, String orgId, boolean isWatermark, String workTaskId, String isNative) {
        // 获得图片的宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
        // no pixels; the flag is cleared again before the real decode.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;

        // The options carry no inSampleSize, so this decodes at full resolution.
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        Bitmap newBmp = null;
        try {
            if (isWatermark) {
                //如果是本地导入  则对图片进行压缩
                if ("1".equals(isNative)) {
                    Bitmap newPhoto = compressImage(photo);
                    newBmp = makeTextBitMapAccordingToScreen(activity, icon,
                            newPhoto.getWidth(), newPhoto.getHeight(), address, timestamp,
                            note, newPhoto, orgCofm, orgId, workTaskId, isNative);
                    saveBitmap2SDCard(newBmp, savePath);
                } else {
                    newBmp = makeTextBitMapAccordingToScreen(activity, icon,
                            photo.getWidth(), photo.getHeight(), address, timestamp,
                            note, photo, orgCofm, orgId, workTaskId, isNative);
                    compressImageQuality(newBmp, savePath);
                }
                // The composite is recycled only after it has been encoded to the file, since
                // recycle frees its pixel memory.
                newBmp.recycle();
            } else {
                // Without a watermark, the decoded photo is written directly as JPEG at quality
                // 90.
                OutputStream outStream = new BufferedOutputStream(
                        new FileOutputStream(
                                savePath));
                photo.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                photo.recycle();
            }
        } catch (Exception e) {
            // Exceptions from decoding, drawing or writing are logged and not rethrown, so callers
            // do not learn of a failure.
            Log.e("a", "a", e);
        }
    }

    /**
     * 时间水印图片
     *
     * @param data
     * @param savePath
     * @param address
     * @param orgCofm
     * @param timestamp
     * @param note
     * @param orgId
     * @param isWatermark
     */
    private static void compressBitmap(Activity activity, Bitmap icon, byte[] data, String savePath, String address, String orgCofm, String timestamp, String note, String orgId, int dir, int currentPostion, boolean isWatermark, String workTaskId) {
        // 获得图片的宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;

        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // createBitmap with the matrix gives a rotated copy, filtered because the last argument is
        // true. For 90 or 270 degrees the width and height swap, and the overlay is then laid out
        // on the rotated size.
        Matrix matrix = rotateBitmapView4Phone(dir, currentPostion);
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        Bitmap newBmp = null;
        OutputStream outStream = null;
        try {
            outStream = new BufferedOutputStream(
                    new FileOutputStream(
                            savePath));
            // null is passed as isNative, so this path never gets the red text colour or the
            // local-import label.
            if (isWatermark) {
                newBmp = makeTextBitMapAccordingToScreen(activity, icon,
                        photo.getWidth(), photo.getHeight(), address, timestamp,
                        note, photo, orgCofm, orgId, workTaskId, null);
                compressImageQuality(newBmp, savePath);
                newBmp.recycle();
            } else {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                photo.recycle();
            }
            outStream.close();
        } catch (Exception e) {
            Log.e("a", "a", e);
        }
    }

    /**
     * @param icon              水印图标
     * @param fitBitmapWidth    需加水印的图片宽度
     * @param fitBitmapHeight   需加水印的图片高度
     * @param address           地点
     * @param timestamp         拍摄时间
     * @param noteOne           备注
     * @param fitBitmap         需加水印的位图
     * @param orgCofm           机构信息
     * @param orgCode           机构编号
     * @param workTaskId        为"1"时为协勘
     * @param isNative          为"1"时为本地导入
     * @return 加上水印的位图
     */
    private static Bitmap makeTextBitMapAccordingToScreen(Activity activity,
                                                          Bitmap icon, int fitBitmapWidth, int fitBitmapHeight,
                                                          String address, String timestamp, String noteOne,
                                                          Bitmap fitBitmap, String orgCofm, String orgCode,
                                                          String workTaskId, String isNative) {
        /**
         * 按照设置的Bitmap生成一个新的对象 参数 width - 位图的宽度 height - 位图的高度 config -
         * 位图的像素点配置信息
         * Bitmap.Config.ALPHA_8：保存一个灰度值（因此不是真正的透明通道）@ 8 bits per pixel
         * Bitmap.Config.ARGB_4444 ：保存每个像素的 ARGB 值，但压缩到 4 bits per pixel
         * Bitmap.Config.ARGB_8888：保存每个像素的 ARGB 值，保持 8 bits per component
         * Bitmap.Config.RGB_565：保存每个像素的 RGB 值，但压缩到 16 bits per pixel
         */
        Bitmap newBitmap = Bitmap.createBitmap(fitBitmapWidth,
                fitBitmapHeight, Bitmap.Config.ARGB_8888);
        // The canvas draws onto a fresh ARGB_8888 bitmap of the requested size. Both callers pass
        // the photo's own width and height, so the drawBitmap below copies it 1:1 without scaling.
        Canvas newCanvas = new Canvas(newBitmap);

        Paint drawBackground = new Paint();
        drawBackground.setDither(true);
        drawBackground.setFilterBitmap(true);
        drawBackground.setAntiAlias(true);


        // 1.添加原图
        newCanvas.drawBitmap(fitBitmap,
                new Rect(0, 0, fitBitmap.getWidth(), fitBitmap.getHeight()),
                new Rect(0, 0, fitBitmapWidth, fitBitmapHeight), drawBackground);// 适应Bitmap.Config格式
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        WindowManager manager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Text size comes from the screen size, not the photo size, so the labels keep the same
        // pixel size whatever the photo resolution.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        int fontSize = adjustFontSize(screenWidth, screenHeight);
        // Shadow blur radius 10, offset 10 px right and 10 px down, in a semi-transparent black.
        textPaint.setShadowLayer(10, 10, 10, 0x99000000);
        textPaint.setTextSize(fontSize);
        Typeface font = Typeface.DEFAULT_BOLD;
        textPaint.setTypeface(font);

        // Default label text; it is replaced when workTaskId is "1".
        String word = "E理赔";

        if ("1".equals(workTaskId)) {
            textPaint.setColor(Color.parseColor("#FE9F00"));// 协勘时字体颜色为橙色
            word = "E理赔-协勘";
        } else {
            textPaint.setColor(Color.parseColor("#FFC2E6"));
        }
        //本地导入字体颜色设置为红色
        if ("1".equals(isNative)) {
            // This check runs after the workTaskId branch, so for local imports red overrides
            // either of the colours chosen above.
            textPaint.setColor(Color.parseColor("#FF0000"));
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        float textHeight = fm.bottom - fm.top; // 获取text的高

        // These hold the icon's width and height, or 0 when there is no icon; the first row of
        // labels starts to the right of the icon.
        int iconX = 0;
        int iconY = 0;
        Paint rectPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint1.setColor(Color.parseColor("#88002344"));// 水印背景色

        //此处判断icon是否为空
        if (icon != null) {
            iconX = icon.getWidth();
            iconY = icon.getHeight();
            newCanvas.drawBitmap(icon, 2, 0, null);
        }
        // 2.添加文字--理赔
        int textWidth = getTextWidth(word, textPaint);
        int textHeight1 = getTextHeight(word, textPaint);
        // 绘制背景
        float rectLeft1 = iconX + 6;
        // The label background is centred on the icon's height. For example, a 72 px tall icon and
        // a 24 px text give top 24 and bottom 48.
        float rectTop1 = (iconY - textHeight1) / 2f;
        // 3 * 2 adds 6 px of padding to the text width.
        float rectRight1 = rectLeft1 + textWidth + 3 * 2;
        float rectBottom1 = rectTop1 + textHeight1;
        float labelLeft1 = iconX + 10;
        // The text baseline sits on the bottom edge of the background, so descenders can reach
        // below the box.
        float labelTop1 = rectBottom1;
        RectF rect = new RectF(rectLeft1, rectTop1, rectRight1, rectBottom1);
        newCanvas.drawRoundRect(rect, 6, 6, rectPaint1);
        newCanvas.drawText(word, labelLeft1, labelTop1, textPaint);
        /*************************************************/
        //在第二个文本框上面添加  机构编号
        int textWidth2 = getTextWidth(orgCode, textPaint);
        // 绘制背景
        float rectLeft2 = rectRight1 + 6;
        // Each box starts 6 px after the right edge of the box before it, while each label's x
        // moves by the previous text width plus 10. With iconX 72 and textWidth 100, box 1 spans
        // 78–184 with its label at 82, and box 2 starts at 190 with its label at 192. A null
        // orgCode or orgCofm throws NullPointerException in getTextWidth.
        float rectRight2 = rectLeft2 + textWidth2 + 3 * 2;
        float labelLeft2 = labelLeft1 + (textWidth + 10);
        RectF rect2 = new RectF(rectLeft2, rectTop1, rectRight2, rectBottom1);
        newCanvas.drawRoundRect(rect2, 6, 6, rectPaint1);
        newCanvas.drawText(orgCode, labelLeft2, labelTop1, textPaint);// 2、3参数是坐标

        /*************************************************/
        //在第三个文本框上面添加  机构信息
        int textWidth3 = getTextWidth(orgCofm, textPaint);
        // 绘制背景
        float rectLeft3 = rectRight2 + 6;
        float rectRight3 = rectLeft3 + textWidth3 + 3 * 2;
        float labelLeft3 = labelLeft2 + (textWidth2 + 10);
        RectF rect3 = new RectF(rectLeft3, rectTop1, rectRight3, rectBottom1);
        newCanvas.drawRoundRect(rect3, 6, 6, rectPaint1);
        newCanvas.drawText(orgCofm, labelLeft3, labelTop1, textPaint);// 2、3参数是坐标

        /*************************************************/
        //本地导入请加本地导入文本框位置
        if ("1".equals(isNative)) {
            String localWord = "本地导入";
            int textNativeWidth = getTextWidth(localWord, textPaint);
            int textNativeHeight = getTextHeight(localWord, textPaint);
            float rectNativeLeft = 2;
            float rectNativeRight;
            float rectNativeBottom;
            float rectNativeTop;
            // 绘制背景
            rectNativeTop = iconY + 40 - textNativeHeight;
            rectNativeRight = textNativeWidth + 6 + 6;
            rectNativeBottom = rectNativeTop + textNativeHeight + 5;
            float labelNativeLeft = 2;
            float labelNativeTop = iconY + 40;

            RectF rectNative = new RectF(rectNativeLeft, rectNativeTop, rectNativeRight, rectNativeBottom);
            newCanvas.drawRoundRect(rectNative, 6, 6, rectPaint1);
            newCanvas.drawText(localWord, labelNativeLeft, labelNativeTop, textPaint);

        }

        /*************************************************/
        // 3.添加地点
        if (address == null || "".equals(address)) {
            // A null address becomes "" so the width and height measurements do not throw;
            // otherwise every occurrence of "中国" is removed.
            address = "";
        } else {
            // 去掉中国
            if (address.contains("中国")) {
                address = address.replace("中国", "");
            }
        }
        int textWidth5 = getTextWidth(address, textPaint);
        int textHeight5 = getTextHeight(address, textPaint);
        // 绘制背景
        float rectTop5 = fitBitmap.getHeight() - 10 - textHeight5;
        RectF rect5 = new RectF(2, rectTop5, textWidth5 + 6, textHeight5 + rectTop5);
        newCanvas.drawRoundRect(rect5, 6, 6, rectPaint1);
        newCanvas.drawText(address, 2, fitBitmap.getHeight() - 10, textPaint);

        /*************************************************/
        // 4.添加当前时间（位于地点上方）
        int textWidth6 = getTextWidth(timestamp, textPaint);
        float textHeight6 = getTextHeight(timestamp, textPaint);
        // 绘制背景
        float rectTop6 = rectTop5 - textHeight6 - 5;
        float rectBottom6 = textHeight6 + rectTop6;
        RectF rect6 = new RectF(2, rectTop6, textWidth6 + 6, rectBottom6);
        newCanvas.drawRoundRect(rect6, 6, 6, rectPaint1);
        newCanvas.drawText(timestamp, 2, rectBottom6, textPaint);

        /*************************************************/
        return newBitmap;
    }

    /**
     * text文字绘图
     *
     * @param word  需要添加的文字
     * @param paint 画笔
     * @return 字符串在画面中的像素值
     */
    private static int getTextWidth(String word, Paint paint) {
        // getTextBounds returns the tight box around the glyphs actually drawn, so this width can
        // differ from the advance width that measureText reports; an empty string gives 0.
        Rect bounds = new Rect();
        paint.getTextBounds(word, 0, word.length(), bounds);
        return bounds.right - bounds.left;
    }

    private static int getTextHeight(String word, Paint paint) {
        // The height covers only the ink of the given characters, so text without descenders or
        // capitals measures shorter, and the background boxes vary in height with their content.
        Rect bounds = new Rect();
        paint.getTextBounds(word, 0, word.length(), bounds);
        return bounds.bottom - bounds.top;
    }

    /**
     * Splits s into lines, counting spanLength pixels per character and breaking when the running
     * width would exceed pix_limit or at a newline. For example, "abcde" with limit 20 and span 8
     * gives "ab", "cd", "e". An empty s gives one empty line.
     */
    public static String[] StringFormat(String s, int pix_limit,
                                        int spanLength) {
        String tempString = s;
        Vector<String> tempVector = new Vector<String>();
        int tempLength = tempString.length();
        int lineStart = 0;
        int lineCount = 0;
        while (true) {
            int i = lineStart;
            int tempPix = 0;
            boolean newLine = false;
            // 按像素宽度或换行符切分一行
            while (i < tempLength) {
                // The newline is consumed (i moves past it) but dropped from the line by the i - 1
                // below. With a trailing "\n", as in "ab\n", i then equals the length, so no empty
                // last line is added.
                if (tempString.charAt(i) == '\n') {
                    i++;
                    newLine = true;
                    break;
                }
                tempPix += spanLength;
                if (tempPix > pix_limit) {
                    break;
                }
                i++;
            }
            // lineCount always matches the number of elements added to the vector, so the array
            // below has exactly the right size.
            lineCount++;
            if (newLine) {
                // 去掉行尾的换行符
                tempVector.addElement(tempString.substring(lineStart, i - 1));
            } else {
                tempVector.addElement(tempString.substring(lineStart, i));
            }
            if (i >= tempLength) {
                String[] tempStringSet = new String[lineCount];
                tempVector.copyInto(tempStringSet);
                return tempStringSet;
            }
            lineStart = i;
        }
    }

    /**
     * Encodes as JPEG at 100, then, while the size in whole kilobytes is over 200 and quality is
     * at least 0, re-encodes at the current quality and lowers it by 5. Because the decrement
     * comes after the compress, the qualities tried are 100, 100, 95, ... 0. The bytes are then
     * written to savePath in 1 KB chunks.
     */
    public static void compressImageQuality(Bitmap image, String savePath) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int options = 100;

            while (baos.toByteArray().length / 1024 > 200 && options >= 0) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩(最低质量0)
                baos.reset(); // 重置baos即清空baos
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                options -= 5;// 每次都减少5
            }

            int buffersize = 1024;
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            byte[] temp = new byte[buffersize];
            int size = 0;
            FileOutputStream fos = new FileOutputStream(savePath);
            while ((size = is.read(temp)) != -1) {
                fos.write(temp, 0, size);
                fos.flush();
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            Log.e("a", "a", e);
            // On any failure the target file is deleted, so a partly written file does not remain
            // at savePath.
            new File(savePath).delete();
        }
    }

    /**
     * Only a bitmap whose full-quality JPEG exceeds 2 MB (2,097,152 bytes) is decoded again at a
     * smaller size; otherwise the same bitmap object is returned. Exceptions are swallowed, and
     * whatever image holds at that point is returned.
     */
    public static Bitmap compressImage(Bitmap image) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            if (baos.toByteArray().length > 1024 * 1024 * 2) {
                byte[] data = baos.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                int sampleSize = calculateInSampleSize(options, PICTURE_WIDTH, PICTURE_HEIGHT);
                // The sample size is capped at 4. BitmapFactory rounds it down to a power of two,
                // so a 4000×3000 photo with ratio 3 is decoded at 2, giving 2000×1500.
                options.inSampleSize = sampleSize > 4 ? 4 : sampleSize;
                image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, 90, baos);// 这里压缩90%，把压缩后的数据存放到baos中
            }
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Returns the smaller of the two rounded size ratios, or 1 when the image is within the
     * requested size in both directions. For 4000×3000 against 1280×720, the ratios are
     * round(3.125) = 3 and round(4.17) = 4, so the result is 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math
                    .round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 取最小的比率值
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 将图片存入ContentResolver
     */
    public static void insertContentResolver(String filePathName, ContentResolver cProvider) {
        // Inserts only a metadata row for an existing file into the external images table. It sets
        // the path, a fixed description, the modified time in seconds (milliseconds / 1000) and
        // image/jpeg whatever the file's extension. The returned Uri is discarded.
        File imageFile = new File(filePathName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imageFile.toString());
        values.put(MediaStore.Images.Media.DESCRIPTION, "ELP");
        Date date = new Date();
        values.put(MediaStore.Images.Media.DATE_MODIFIED, date.getTime() / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cProvider.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Callback pair that can be stored on an instance through addFileSaveCompleteListener, with
     * one method for success and one for an error.
     */
    public interface SaveFileListener {
        void complete();

        void onError();
    }

    /**
     * 翻转图片
     */
    public static Bitmap turnCurrentLayer(Bitmap bmp, float x, float y, int dir) {

        Bitmap temp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);// 获得图层母板，以便在上面作图片图层合成

        int toolsBarWidth = temp.getWidth();// 获得要加载图层的宽
        int toolsBarHeight = temp.getHeight();// 获得要加载图层的高
        Log.e("mmmmmmmmmmmmmmmmm", "" + dir);
        Canvas canvas = new Canvas(temp);// 将要加载的图层放置在画布上
        Matrix m = new Matrix();// 对图片处理的矩阵

        // The rotation is set first and the scale is applied after it, on the output axes.
        // Rotating a 400×300 bitmap by 90 with x = 2 and y = 1 gives 600×400.
        m.setRotate(dir);
        m.postScale(x, y);

        Bitmap result = Bitmap.createBitmap(bmp, 0, 0, toolsBarWidth, toolsBarHeight, m,
                true);// 对图片大小进行处理

        canvas.drawBitmap(result, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                new Rect(0, 0, toolsBarWidth, toolsBarHeight), null);// 将bitmap放置到要加载的位置上
        return result;
    }

    /**
     * Rotation is in degrees and falls into four bands. Above 325 or at most 45 gives 90 for the
     * rear camera (currentPostion 0) and 270 otherwise. Above 45 up to 135 gives 180 for both.
     * Above 135 and below 225 gives 270 for the rear and 90 otherwise. 225 through 325 gives 0 for
     * both. For example, 100 maps to 180.
     */
    public static Matrix rotateBitmapView4Phone(int rotation, int currentPostion) {
        Matrix m = new Matrix();// 对图片处理的矩阵
        if (currentPostion == 0) {//后置摄像头
            if (!(rotation > 325 || rotation <= 45)) {
                if (rotation > 45 && rotation <= 135) {
                    //逆时针 旋转180
                    m.setRotate(180f);
                } else if (rotation > 135 && rotation < 225) {
                    //逆时针 旋转270
                    m.setRotate(270f);
                } else {
                    //逆时针 旋转360
                    m.setRotate(0f);
                }
            } else {
                //逆时针 旋转90
                m.setRotate(90f);
            }
        } else { //前置摄像头
            if (!(rotation > 325 || rotation <= 45)) {
                if (rotation > 45 && rotation <= 135) {
                    m.setRotate(180f);
                } else if (rotation > 135 && rotation < 225) {
                    m.setRotate(90f);
                } else {
                    m.setRotate(0f);
                }
            } else {
                m.setRotate(270f);
            }
        }

        return m;
    }

    /**
     * Uses the same four bands as the phone variant but with different angles. Near 0 gives no
     * rotation, and 135–225 gives 180. For 45–135, currentPostion 1 gets 270 and others 90. For
     * 225–325, currentPostion 1 gets 90 and others 270.
     */
    public static Matrix rotateBitmapView4Pad(int rotation, int currentPostion) {
        Matrix m = new Matrix();// 对图片处理的矩阵
        if (!(rotation > 325 || rotation <= 45)) {
            if (rotation > 45 && rotation <= 135) {
                if (currentPostion == 1) {
                    //逆时针 旋转270
                    m.setRotate(270f);
                } else {
                    //逆时针 旋转90
                    m.setRotate(90f);
                }

            } else if (rotation > 135 && rotation < 225) {
                m.setRotate(180f);
            } else {
                if (currentPostion == 1) {
                    m.setRotate(90f);
                } else {
                    m.setRotate(270f);
                }

            }
        } else {
            m.setRotate(0f);
        }

        return m;
    }

    /**
     * 压缩图片质量后保存到指定文件
     *
     * @param bitmap
     * @param filename
     */
    static void saveBitmap2SDCard(Bitmap bitmap, String filename) {
        // Starts at quality 90. Each loop pass re-encodes at the current quality, then either
        // lowers it by 10 or stops once it is below 20. So the tries are 90, 90, 80, ... 20, 10,
        // and the result can still exceed 200 KB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 90;
        // 把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 200) {

            // 重置baos即清空baos
            baos.reset();
            //每次都减少10
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            if (options < 20) {
                break;
            } else {
                options -= 10;
            }

        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());

        int buffersize = 1024;

        byte[] temp = new byte[buffersize];
        int size = 0;
        // try-with-resources closes the file stream; on any exception the file at filename is
        // deleted.
        try (FileOutputStream fos = new FileOutputStream(filename)) {
            while ((size = isBm.read(temp)) != -1) {
                fos.write(temp, 0, size);
                fos.flush();
            }
            isBm.close();
        } catch (Exception e) {
            Log.e("a", "a", e);
            new File(filename).delete();
        }

    }

    /**
     * Takes the larger screen dimension × 5 / 320 in integer math and clamps it to 20–32. For
     * example, 1920 gives 30, 2400 gives 37 and is clamped to 32, and 1080 gives 16 and is raised
     * to 20.
     */
    private static int adjustFontSize(int screenWidth, int screenHeight) {
        screenWidth = screenWidth > screenHeight ? screenWidth : screenHeight;
        int sizeOffset = (screenWidth * 5 / 320);
        sizeOffset = sizeOffset < 20 ? 20 : sizeOffset;
        sizeOffset = sizeOffset > 32 ? 32 : sizeOffset;

        return sizeOffset;
    }

}
