/*
 * Runs a front-camera face capture screen in one of two modes chosen by the "fromFlag" intent
 * extra. Preview frames land in the volatile data field, and a worker thread started from
 * surfaceChanged converts each one to a Bitmap and feeds it to the shared LiveDector. Mode 0 asks
 * for a random head or mouth action and keeps the best-scoring JPEG. Mode 1 freezes the preview on
 * the first detected face and lets the user confirm or retake it. Workers post numbered messages
 * to handler for all UI work, and saveImageBack writes photoByte to a file and returns its path as
 * the activity result.
 */
package com.jy.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.tp.face.tpaiface.DlibFaceDetector;
import cn.tp.face.tpaiface.LiveDector;
import cn.tp.face.tpaiface.LiveDectorRequest;
import cn.tp.face.tpaiface.LiveDectorResult;

import com.jy.camera.utils.BitmapUtils;
import com.jy.face.view.CircleMaskView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as its own SurfaceHolder callback in initDataAndView, so preview and detection start
 * only once surfaceChanged reports a usable surface.
 */
public class FaceActivity extends Activity implements SurfaceHolder.Callback{

    private final  static  String TAG="FaceActivity";

    SurfaceHolder  holder;

    //摄像头
    Camera camera;
    SurfaceView surfaceView;

    /**
     * Static, so every instance of this activity shares one detector; onCreate reconfigures and
     * re-inits it each time.
     */
    public  static  LiveDector  ld=new LiveDector();
    //预览尺寸
    int PreviewWidth,PreviewHeight;
    //记录活动方式
    HashMap<String,String> action;
    private Dialog dialog;
    int faceDiscernNum=0;
    //预览帧数据
    volatile byte [] data;
    //记录预览尺寸
    Camera.Size size;

    /**
     * Holds a timestamp in milliseconds once handler case 2 runs, or the "time" extra in mode 0.
     */
    double time = 0.0d;
    //提示信息
    private TextView notice_tv;
    ImageView imageView;
    //圆圈View
    CircleMaskView circleMaskView;
    LinearLayout btLayout;

    private ArrayList<HashMap<String, String>> actions;

    /**
     * 0 selects the timed liveness flow (runnable), 1 selects the confirm-a-photo flow
     * (faceRecordRunnable) in landscape.
     */
    private int fromFlag;
    //图片方向
    private int cameraAngle=90;

    /**
     * Built on the main thread, so its callback runs there and the worker threads can change views
     * only by posting message codes to it.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                //提示当前动作
                case 0:
                    notice_tv.setText("请"+action.get("name"));
                    break;
                //设置提示信息
                case 1:
                    notice_tv.setText(message.obj.toString());
                    break;
                //退出
                case 10:
                    finish();
                    break;
                //停止摄像头
                case 11:
                    if(camera != null){
                        camera.stopPreview();
                    }
                    break;
                //显示提交和取消按钮
                case 12:
                    if(camera != null){
                        camera.stopPreview();
                        btLayout.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                    }
                    break;
                case 13:
                    notice_tv.setText(message.obj.toString());
                    btLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    break;
                case 14:
                    goDistinguish(null);
                    break;
                // Sent once by the liveness worker on success; the preview callback is cleared so
                // no new frame overwrites data while the photo is saved.
                case 2:
                    notice_tv.setText("正在验证,请稍后");
                    if(camera != null){
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                    }
                    try {
                        time=new Date().getTime();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //自动提交
                    saveImageBack();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Loop condition for faceRecordRunnable; cleared by the worker itself after asking the user,
     * or by onPause/onStop.
     */
    volatile boolean isNoGo=true;

    /**
     * True once the preview has been stopped to freeze a candidate photo; the worker then sleeps
     * between passes and treats the next frame as the final answer.
     */
    boolean  cameraIsNoStop=false;

    /**
     * Mode 1 worker: always uses the first entry of actions and re-runs from the start each time
     * reCapture launches it.
     */
    Runnable faceRecordRunnable =new Runnable() {
        @Override
        public void run() {

            if(camera==null)
                return;
            isNoGo=true;
            LiveDectorRequest request = new LiveDectorRequest();
            action=actions.get(0);
            request.action_id=Integer.valueOf(action.get("code"));
            FaceActivity.ld.detect_begin(request.action_id);
            //记录当前预览size
            size = camera.getParameters().getPreviewSize();
            int noFaceNum=0;
            // Busy-spins while data is null, for example right after reCapture clears it and
            // before the first new frame arrives.
            while (isNoGo) {
                if(cameraIsNoStop){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(data==null){
                    continue;
                }
                // Reads the volatile field once so the conversion below uses a single array even
                // if the callback swaps in a newer frame meanwhile.
                byte [] frame=data;
                //数据转换
                YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height),80, baos);
                byte []  jpgdatas = baos.toByteArray();
                //转换成bitmap图片
                Bitmap bmp = BitmapFactory.decodeByteArray(jpgdatas, 0, baos.size());
                // Overwritten on every pass, so photoByte always holds the quality-80 JPEG of the
                // most recently processed frame, the one later saved.
                photoByte=new byte[jpgdatas.length];
                System.arraycopy(baos.toByteArray(),0,photoByte,0,baos.size());
                Bitmap bitmap=bmp.copy(bmp.getConfig(), true);
                request.image_rgb=bitmap;

                //detect_begin只需要调用一次;
                //detect_face每接收到一帧的时候需要调用一次;当检测完成以后调用detect_end
                LiveDectorResult result = ld.detect_face(request);

                // Both the copy and the decoded original are recycled right after detection to
                // bound native memory; request.image_rgb is cleared so it does not point at a
                // recycled bitmap.
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
                request.image_rgb=null;

                if(!bmp.isRecycled()){
                    bmp.recycle();
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                result.get_action_result(Integer.valueOf(action.get("code")));
                Message message = new Message();
                //得到face的矩形位置信息
                if(result.get_small_face().width()<=7){
                    if (++noFaceNum>3){
                        message.obj="没有检测到人脸\n请将人脸移入框内";
                        message.what=1;
                        handler.sendMessage(message);
                    }

                    // Preview is already stopped, so this frame is the frozen one; with no face,
                    // the user is offered the buttons and the loop ends at its next check.
                    if(cameraIsNoStop){
                        message.what=13;
                        message.obj="当前照片没有检测到人脸，请选择继续识别";
                        handler.sendMessage(message);
                        isNoGo=false;
                    }
                }else{
                    //显示是否把当前人脸当做底片
                    if(cameraIsNoStop){
                        // Frozen frame has a face: show the confirm buttons and leave at once,
                        // keeping photoByte as that frame.
                        message.what=13;
                        message.obj="请确认是否要将当前照片作为底片";
                        handler.sendMessage(message);
                        isNoGo=false;
                        break;
                    }
                        // First face seen: tell the user to hold still, wait two seconds, then
                        // case 12 stops the preview and the next pass handles the last frame.
                        Message message1 = new Message();
                        message1.obj="已检测到人脸信息，请直视摄像头，将人脸保持在相框内，保持不动...";
                        message1.what=1;
                        handler.sendMessage(message1);
                        try {
                            Thread.sleep(2000);
                            Message message2 = new Message();
                            message2.what=12;
                            handler.sendMessage(message2);
                            cameraIsNoStop=true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        noFaceNum=0;
                }

            }
            // Pairs with detect_begin above; reached on every normal exit of the loop.
            ld.detect_end(request.action_id);

        }
    };
    /**
     * Loop state for runnable: 0 keeps running, 1 means the 15 second timer fired and a new round
     * is started, 2 (from onPause/onStop) stops without restarting.
     */
    volatile int flag=0;
    /**
     * Index of the previous action, so a restarted round always picks a different one; with the
     * two actions built in initDataAndView it alternates between them.
     */
    int upAction=-1;
    /**
     * Mode 0 worker: one round asks for a single random action for up to 15 seconds and, on
     * timeout, starts itself again on a new thread.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            Timer timer;
            time=new Date().getTime();
            if(camera==null)
                return;
            flag=0;
            //随机产生数字
            Random random=new Random();
            int  i;
            do {
                i = random.nextInt(actions.size());
            }while(upAction==i);

            action=actions.get(i);
            upAction=i;
            LiveDectorRequest request = new LiveDectorRequest();
            request.action_id=Integer.valueOf(action.get("code"));
            FaceActivity.ld.detect_begin(request.action_id);
            timer=new Timer();
            // Runs on the Timer's own thread and only sets flag, which the volatile loop condition
            // below sees on its next check.
            TimerTask timerTask =new TimerTask() {
                @Override
                public void run() {
                    flag=1;
                }
            };
            timer.schedule(timerTask, 15000);
            //记录当前预览size
            Camera.Size size = camera.getParameters().getPreviewSize();
            int photoNum=0;
            int noFaceNum=0;//没有人脸
            int roughNum=0;//人脸过远
            int bestPhoto0=0;//最高得分
            boolean actionFlag=false;
            String lastMessage="";
            // Unlike the mode 1 loop, this one never sleeps, so it spins while data is null and
            // otherwise processes frames as fast as detection allows.
            while (flag==0) {
                if(data==null){
                    continue;
                }
                byte [] frame=data;
                //数据转换
                YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height),80, baos);
                byte []  jpgdatas = baos.toByteArray();
                //转换成bitmap图片
                Bitmap bm = BitmapFactory.decodeByteArray(jpgdatas, 0, baos.size());
                Bitmap bitmap=bm.copy(bm.getConfig(), true);
                // Turns the frame 270 degrees before detection, so a 640x480 frame is analysed as
                // 480x640; the saved file gets the same turn in bytesToImageFile.
                bitmap =rotateImageView(270,bitmap);
                request.image_rgb=bitmap;

                //detect_begin只需要调用一次;
                //detect_face每接收到一帧的时候需要调用一次;当检测完成以后调用detect_end
                LiveDectorResult result = ld.detect_face(request);
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
                request.image_rgb=null;
                if(!bm.isRecycled()){
                    bm.recycle();
                }
                result.get_action_result(Integer.valueOf(action.get("code")));
                //保留得分最高的照片
                if(result.points.photo0>300){
                    photoNum++;
                    baos.reset();
                    yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height),100, baos);
                    photoByte= (result.points.photo0>bestPhoto0) ? baos.toByteArray() : photoByte;
                    bestPhoto0=(result.points.photo0>bestPhoto0) ? result.points.photo0 : bestPhoto0;
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //判断当前动作是否完成
                 if("4".equals(action.get("code")) && !actionFlag){
                    actionFlag=result.points.is_yaw();
                }else if("8".equals(action.get("code")) && !actionFlag){
                    actionFlag=result.points.is_pitch();
                }else if("16".equals(action.get("code")) && !actionFlag){
                    actionFlag=result.points.is_mouth_open_close();
                }
                Message message = new Message();
                //得到face的矩形位置信息
                if(result.get_small_face().width()<10){
                    noFaceNum++;
                    roughNum=0;
                    if (noFaceNum>3){
                        message.obj="没有检测到人脸\n请将人脸移入框内";
                        message.what=1;
                    }
                }else if(result.get_small_face().width()>=10 && result.get_small_face().width()<150 ){
                    noFaceNum=0;
                    if (++roughNum>3){
                        message.obj="请再靠近些\n让我看清你的脸";
                        message.what=1;
                    }
                }else if(result.get_small_face().width()>=150){
                    noFaceNum=0;
                    roughNum=0;
                    // With a large face, the action prompt appears only after more than three
                    // good-scoring frames; before that the user is coached on angle and light.
                    if(result.points.photo0<300 && photoNum<=3){
                        message.obj="请保持面部与设备平行\n稍微低头，不要仰头\n注意调整光线";
                        message.what=1;
                    }else if (photoNum>3){
                        message.obj = "请"+action.get("name");
                        message.what=1;
                    }else{
                        message.obj="请保持面部与设备平行\n稍微低头，不要仰头\n注意调整光线\n就是这样请保持";
                        message.what=1;
                    }
                }
                // Posts a hint only when it differs from the previous one, so a stable state does
                // not flood the main thread with identical messages.
                if(message.obj!=null && message.obj.toString()!=null && !lastMessage.equals(message.obj)){
                    lastMessage=message.obj.toString();
                    handler.sendMessage(message);
                }
                System.out.println(Thread.currentThread().getName()+"-----"+result.get_small_face().width()+"---zwt---"+result.points.photo0+"--actionFlag--"+actionFlag);

                // Success needs both more than three frames scoring over 300 and the requested
                // action seen at least once.
                if(photoNum>3 && actionFlag){
                    timer.cancel();
                    timerTask.cancel();
                    handler.sendEmptyMessage(2);
                    // Resetting flag here keeps the restart check below from firing if the timer
                    // happened to set it to 1 just before success.
                    flag=0;
                    break;
                }
            }
            // Cancelled again so a timeout or flag=2 exit also stops the Timer thread before the
            // round ends.
            timer.cancel();
            ld.detect_end(request.action_id);
            if(flag==1){
                new Thread(runnable).start();
            }
        }
    };
    /**
     * The JPEG handed to bytesToImageFile: the best-scoring frame in mode 0, the last processed
     * frame in mode 1.
     */
    byte[]  photoByte;
    String resMsg = null;
    String resultFx = null;
    String facePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "elp"
            + File.separator;
    /**
     * Fixed when the activity is created, so every save in one session targets the same file name.
     */
    String faceName = String.valueOf(System.currentTimeMillis()) + "_face.jpg";

    /**
     * 修改图片的大小和分辨率
     * @param w  bitmap 的宽
     * @param h  bitmap 的高
     * @param bitmap 原始bitmap
     * @return bitmap  尺寸为w*h的
     */
    public Bitmap resizeBitmap(float w, float h, Bitmap bitmap) {
        // Separate x and y factors, e.g. 640x480 to 320x240 gives 0.5 and 0.5; unequal ratios
        // stretch the image.
        Matrix matrix = new Matrix();
        matrix.postScale(w / bitmap.getWidth(), h / bitmap.getHeight());
        Bitmap newBitmap= Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Bitmap.createBitmap can hand back the source itself, so the source is recycled only when
        // a new bitmap was made.
        if (newBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /***
     * 图片的旋转
     **/
    public Bitmap rotateImageView(int angle,Bitmap bitmap) {
        // Returns a new bitmap and leaves the input to the caller; 90 or 270 degrees swaps width
        // and height.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
// 创建新的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return resizedBitmap;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before initCamera and initDataAndView, which both branch on it.
        fromFlag = getIntent().getIntExtra("fromFlag", 0);
        if (fromFlag == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_face);


        try{
            ld.detector.set_config(DlibFaceDetector.DETECT_68_POINTES_KEY, DlibFaceDetector.DETECT_VALUE_ENABLE);
            // Genuine-face checking is on only for the mode 0 liveness flow and off for mode 1.
            ld.detector.set_config(DlibFaceDetector.DETECT_GENUINE_KEY,
                fromFlag == 0 ? DlibFaceDetector.DETECT_VALUE_ENABLE : DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.detector.set_config(DlibFaceDetector.DETECT_GENUINE_USE_SMALL_FACE_KEY, DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.init(FaceActivity.this,"/sdcard/tp/aiface","用户名1","密码1");
        }catch(Exception e){
            e.printStackTrace();
        }
        //初始化相机
        initCamera();
        //初始化数据/view
        initDataAndView();
    }

    //重新开启预览
    public void reCapture(SurfaceHolder holder) {
        // Used by goDistinguish to restart after the preview was stopped for the confirm buttons.
        try {
            // Cleared so the worker started below waits for a fresh frame instead of re-reading
            // the frozen one.
            data=null;
            camera.stopPreview();
            //把当前的surfaceHolder设置到camera预览界面
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    data=bytes;
                }
            });
            camera.startPreview();
            // Mode 1 needs a new worker here because the previous faceRecordRunnable loop has
            // already ended.
            if(fromFlag==1) {
                imageView.setVisibility(View.VISIBLE);
                //开启活动识别
                new Thread(faceRecordRunnable).start();
            }

        } catch (Exception e) {
            Log.e(TAG, "Errorstarting camera preview: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both loop flags are set so either worker leaves its loop; 2 rather than 1 stops runnable
        // from starting another round.
        isNoGo=false;
        flag=2;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flag=2;
        isNoGo=false;
        finish();
    }

    /**
     * Runs after initCamera, whose PreviewWidth and PreviewHeight size the surface view below.
     */
    private void initDataAndView() {

        HashMap<String, String> map = new HashMap<>();
        map.put("code","4");
        map.put("name","缓慢摇头");
        actions = new ArrayList<>();
        actions.add(map);

        map= new HashMap<>();
        map.put("code","16");
        map.put("name","缓慢张嘴");
        actions.add(map);

        surfaceView=findViewById(R.id.surfaceView);
        btLayout=findViewById(R.id.bt_layout);
        notice_tv = findViewById(R.id.tv);
        imageView=findViewById(R.id.imageView3);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        //得到holder
        holder=(holder != null) ? holder : surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //把本类注册为surface回调，surface就绪后在surfaceChanged中开启预览
        holder.addCallback(this);
        btLayout.setVisibility(View.GONE);

        if(fromFlag==0) {
            circleMaskView=findViewById(R.id.id_maskView);
            circleMaskView.setText("");
            circleMaskView.setVisibility(View.VISIBLE);

            // Surface height is half the screen width plus 10 and width keeps the preview's
            // aspect, e.g. 1080 pixels wide gives 550 high and 640*550/480 = 733 wide.
            layoutParams.height = displayMetrics.widthPixels/2+10;
            layoutParams.width = (int) (PreviewWidth * ( (float) layoutParams.height / PreviewHeight));
            try {
                time=getIntent().getDoubleExtra("time",0.0d);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(fromFlag==1){
            imageView.setVisibility(View.VISIBLE);
        }
        surfaceView.setLayoutParams(layoutParams);

    }



    /**
     * Opens camera id 1 and sets preview size, orientation and the frame callback that fills data.
     */
    private void initCamera() {
        //得到camera
        camera = Camera.open(1);
        Camera.Parameters mParameters = camera.getParameters();
        List<Camera.Size> sizeList= mParameters.getSupportedPreviewSizes();
        // Mode 1 takes the first supported preview size; mode 0 fixes 640x480 and ignores this
        // entry.
        Camera.Size size = sizeList.get(0);
        if(fromFlag==0){
            PreviewHeight= 480;
            PreviewWidth= 640;
        }else if(fromFlag==1){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            PreviewWidth = size.width;
            PreviewHeight = size.height;
        }

        mParameters.setPreviewSize(PreviewWidth, PreviewHeight);
        mParameters.set("jpeg-quality", 100);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(1, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Log.e("---------------1",""+degrees);
        int result;
        // Front camera example: sensor orientation 270 with display rotation 0 gives (270+0)%360 =
        // 270, then (360-270)%360 = 90, undoing the mirror.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Turns only the on-screen preview; raw frames in data keep the sensor's orientation,
        // which is why the workers rotate them.
        camera.setDisplayOrientation(result);
        mParameters.setRotation(result);
        camera.setParameters(mParameters);

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                data=bytes;
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Retake button, also reached through handler case 14: leaves the frozen state and restarts
     * preview and detection.
     */
    public void goDistinguish(View view) {
        cameraIsNoStop=false;
        btLayout.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        reCapture(holder);
    }

    public void toComplete(View view) {
        saveImageBack();
    }

    public void saveFilm(View view) {
    }

    /**
     * Null check and reset avoid releasing a camera that surfaceDestroyed already released.
     */
    @Override
    protected void onDestroy() {
        if(camera != null){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to draw on yet; a later surfaceChanged call starts the preview.
        if (holder.getSurface() == null) {
            return;
        }

        // Starts a worker on each call, so each surfaceChanged call with a surface adds another
        // detection thread.
        try {
            camera.setPreviewDisplay(holder);

            camera.startPreview();
            //开启活动识别
            if(fromFlag==0)
                new Thread(runnable).start();
            else if(fromFlag==1)
                new Thread(faceRecordRunnable).start();
        } catch (Exception e) {
            Log.e("MySurface", "Errorstarting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops callbacks before release so no frame arrives for a released camera.
        if(camera != null){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns true only when the target file exists after writing; any exception yields false.
     */
    private boolean bytesToImageFile(byte[] bytes) {
        try {
            File dirFile = new File(facePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File myFile = new File(dirFile, faceName);
            try (FileOutputStream fos = new FileOutputStream(myFile)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // photoByte holds an unrotated frame, so mode 0 applies the same 270 degree turn
                // used for detection; mode 1 saves the frame as captured.
                if(fromFlag==0){
                    bitmap =rotateImageView(270,bitmap);
                }
                BitmapUtils.compressImageQuality(bitmap, myFile.getAbsolutePath());
                fos.flush();
            }
            return myFile.exists(); // compressImageQuality leaves no file when its write fails
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shared by the automatic case 2 path and the toComplete button; on failure the activity
     * closes without setting a result.
     */
    private void saveImageBack(){
        if(!bytesToImageFile(photoByte)){
            finish();
            return;
        }
        //保存
        Intent intent =new Intent();
        Bundle bundle = new Bundle();
        // Caller receives the full file path under the "facePath" key.
        bundle.putString("facePath",facePath+faceName);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
