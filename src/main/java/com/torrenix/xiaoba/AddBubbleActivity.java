/*
 * Lets the user place a speech bubble on a picture and upload it. The picture is either an
 * existing discover item named by puuid or a new local image file, which is published together
 * with the bubble. onCreate checks the intent extras, sizes the SimpleDraweeView to a display
 * width and height, and loads the image. The bubble picker and BubbleLayout then let the user
 * choose a style and position. send() converts the on-screen bubble rectangle into original-image
 * pixels and runs one of two upload runnables off the main thread, which report loading state back
 * through the handler.
 */
package com.torrenix.xiaoba;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.dto.Size;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.view.BubbleLayout;

import java.io.File;
import java.util.List;

public class AddBubbleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes handled by handler; the upload runnables post them instead of touching views,
	 * because view changes must run on the main thread.
	 */
	private final static int SHOW_LOADING_VIEW=2;
	private final static int HIDE_LOADING_VIEW=3;
    private final static int INVALIDATE_OPTIONS_MENU=4;
    
    private String puuid;
    /**
     * The array index doubles as the style number passed to setBubbleStyle; slot 0 holds -1 so
     * that bubble_1 maps to style 1 and so on.
     */
    private final int[] bubbleChoiceIds={-1,R.id.bubble_1,R.id.bubble_2,R.id.bubble_3};
    private String imagePath;
    private SimpleDraweeView miaoIV;
    /**
     * send() uses the ratio between the original and displayed sizes to scale bubble coordinates.
     */
    private int displayWidth,displayHeight,imageWidth,imageHeight;    //大图显示的宽高，原图的宽高
    private BubbleLayout bubbleLayout;
    private View bubbleSelectorView;
    private View loadingView;
    /**
     * Re-posts itself every second while the activity is running and boundBottom is still -1;
     * initViews starts it only when no puuid is given.
     */
    private Runnable initClipFuncRunnable=new Runnable(){
        @Override
        public void run() {
                    if(isRunning && boundBottom==-1){
                        handler.postDelayed(initClipFuncRunnable,1000);
                    }
                }
            };
    private ScrollView imageScrollerSV;
    private ViewTreeObserver.OnGlobalLayoutListener onScrollerLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() {
    
            @Override
            public void onGlobalLayout() {
                // Skips layout passes made before onCreate has sized the image, which would
                // otherwise clamp the bound to 0.
                if(displayHeight!=0){
                    // Takes the smaller of image height and scroller bottom; for example, a
                    // 1440-high image in a scroller whose bottom is 1200 gives a bound of 1200.
                    boundBottom=Math.min(displayHeight, imageScrollerSV.getBottom());
                    if(bubbleLayout!=null){
                        bubbleLayout.setBoundBottom(boundBottom);
                    }
                }
            }
        };//ScrollView布局完成后确定滚动边界
    /**
     * -1 means the bound has not been computed yet; onClick and initClipFuncRunnable test for it.
     */
    private int boundBottom=-1;  //大图滚动的下边界,不超过图片bottom
    /**
     * Chooses which menu onCreateOptionsMenu inflates.
     */
    private MENU_TYPE menuType=MENU_TYPE.send;
    /**
     * Created on the first send attempt and reused afterwards, so later attempts only overwrite
     * content, style, direction and position.
     */
    private BubbleDTO bubble;
    /**
     * Set while an upload runs; a failed upload clears it so the user can send again.
     */
    private volatile boolean isSending;
    
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler(){
    
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
    
            case SHOW_LOADING_VIEW:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case HIDE_LOADING_VIEW:
                loadingView.setVisibility(View.GONE);
                break;
            case INVALIDATE_OPTIONS_MENU:
                supportInvalidateOptionsMenu();
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Finishing before setContentView means an activity without a usable puuid or image path
        // never builds its views.
        if(!checkParams()){
            finish();
            return;
        }
        
        setContentView(R.layout.add_bubble);
        
        initViews();
        // checkParams sets only one of puuid and imagePath, so exactly one branch runs.
        if(!TextUtils.isEmpty(puuid)){
            List<DiscoverDTO> discoverDTOs=((MiaoApplication)getApplication()).getDiscovers();
            // Searches the application's cached discover list; if no item matches, the sizes stay
            // 0 and no image is loaded.
            for (DiscoverDTO dto : discoverDTOs) {
                if(dto.getPuuid().equals(puuid)){
                    imageWidth=dto.getWidth();
                    imageHeight=dto.getHeight();
                    ViewGroup.LayoutParams params=miaoIV.getLayoutParams();
                    // For discover items the display size comes from the DTO rather than from the
                    // screen.
                    displayWidth=params.width=dto.getDisplayWidth();
                    displayHeight=params.height=dto.getDisplayHeight();
                    miaoIV.setLayoutParams(params);
                    
                    // The full photo URL is preferred, and the thumbnail is the fallback.
                    if(!TextUtils.isEmpty(dto.getPhotoURL())){
                        miaoIV.setImageURI(Uri.parse(dto.getPhotoURL()));
                    }else if(!TextUtils.isEmpty(dto.getThumbURL())){
                        miaoIV.setImageURI(Uri.parse(dto.getThumbURL()));
                    }
                    break;
                }
            }
        }else if(!TextUtils.isEmpty(imagePath)){
            int[] imageDimension=ImageUtils.getImageDimension(imagePath);
            int degree=ImageUtils.readPictureDegree(imagePath);
            // For a 90 or 270 degree orientation, width and height are swapped with three XOR
            // steps, so 4000x3000 becomes 3000x4000.
            if(degree==90||degree==270){
                imageDimension[0]=imageDimension[0]^imageDimension[1];
                imageDimension[1]=imageDimension[0]^imageDimension[1];
                imageDimension[0]=imageDimension[0]^imageDimension[1];
            }
            imageWidth=imageDimension[0];
            imageHeight=imageDimension[1];
            ViewGroup.LayoutParams params=miaoIV.getLayoutParams();
            displayWidth=params.width=getResources().getDisplayMetrics().widthPixels;
            // Keeps the aspect ratio at screen width; with a 1080-pixel screen and a 3000x4000
            // image this gives 1080*4000/3000 = 1440.
            displayHeight=params.height=params.width*imageDimension[1]/imageDimension[0];
            miaoIV.setLayoutParams(params);
            Uri uri=Uri.fromFile(new File(imagePath));
            // Decoding at display size limits bitmap memory, and auto-rotation shows the picture
            // upright to match the swapped dimensions.
            ImageRequest request=ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(params.width,params.height)).setAutoRotateEnabled(true).build();
            PipelineDraweeControllerBuilder builder=Fresco.newDraweeControllerBuilder().setOldController(miaoIV.getController());
            DraweeController controller=builder.setImageRequest(request).build();
            miaoIV.setController(controller);
        }
    }
    
    /**
     * Returns true only when a non-empty puuid or path is found; the puuid extra is checked first,
     * and the path extra is read only when puuid is absent.
     */
    private boolean checkParams(){
        boolean isValid=false;
        Intent intent=getIntent();
        if(intent==null){
            Log.e(LOG_TAG, "非法启动Activity");
        }else if(intent.hasExtra("puuid")){
            puuid=intent.getStringExtra("puuid");
            if(TextUtils.isEmpty(puuid)){
                Log.e(LOG_TAG, "缺少参数：发现项图片uuid");
            }else{
                isValid=true;
            }
        }else if(intent.hasExtra(R.string.activityResultPath + "")){
            imagePath=intent.getStringExtra(R.string.activityResultPath + "");
            if(TextUtils.isEmpty(imagePath)){
                Log.e(LOG_TAG, "缺少参数：图片绝对路径");
            }else{
                isValid=true;
            }
        }else{
            Log.e(LOG_TAG, "缺少参数：发现项图片uuid 或 图片绝对路径");
        }
        return isValid;
    }
    
    private void initViews(){

        if(getSupportActionBar()!=null)
            getSupportActionBar().setTitle(R.string.add_bubble);

        loadingView=findViewById(R.id.add_bubble_loading_view);
        TextView bubbleBtn=(TextView) findViewById(R.id.bubble);
        bubbleBtn.setOnClickListener(this);
        bubbleSelectorView=findViewById(R.id.bubbles_selector);
        miaoIV=(SimpleDraweeView) findViewById(R.id.miao_image);
        miaoIV.setOnClickListener(this);
        // A fallback that sets the bound two seconds later in case no layout pass has done it; the
        // fields it reads are assigned further down in this method, before the runnable runs.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                boundBottom=Math.min(displayHeight, imageScrollerSV.getBottom());
                bubbleLayout.setBoundBottom(boundBottom);
            }
        }, 2000);   //在ScrollView初始化后设置边界
        if(TextUtils.isEmpty(puuid))
            handler.postDelayed(initClipFuncRunnable, 2000);
        bubbleLayout=(BubbleLayout) findViewById(R.id.bubble_layout);
        ImageView[] bubbleChoice={(ImageView)findViewById(R.id.bubble_1),(ImageView)findViewById(R.id.bubble_2),(ImageView)findViewById(R.id.bubble_3)};
        for (ImageView imageView : bubbleChoice) {
            imageView.setOnClickListener(this);
        }
        imageScrollerSV=(ScrollView) findViewById(R.id.image_scroller);
        // The listener fires on every layout pass, so boundBottom is recomputed whenever the
        // scroller's layout changes.
        imageScrollerSV.getViewTreeObserver().addOnGlobalLayoutListener(onScrollerLayoutListener);
    }
    
    private static enum MENU_TYPE{
        send,clip
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        switch (menuType) {
        case send:
            inflater.inflate(R.menu.add_bubble_send, menu);
            // The send button is a custom action view, so its click listener is attached here
            // directly.
            TextView sendBtn=(TextView) MenuItemCompat.getActionView(menu.findItem(R.id.add_bubble_send)).findViewById(R.id.action_send);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    send();
                }
            });
            break;

        case clip:
            inflater.inflate(R.menu.add_bubble_clip, menu);
            break;
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_bubble_confirm:
            break;
        case R.id.add_bubble_cancel:
            // Cancel switches the menu back to the send variant.
            resetForAddBubble();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Changing menuType has no visible effect until the menu is invalidated and rebuilt.
     */
    private void resetForAddBubble(){
        menuType=MENU_TYPE.send;
        supportInvalidateOptionsMenu();
    }

    private void send(){
        
        // A second tap while the upload runs sends nothing: the bubble is in use by the worker.
        if(isSending){
            mToast(R.string.sending);
            return;
        }
        // The bubble is shown only after a style has been picked in onClick, which calls
        // showBubble.
        if(!bubbleLayout.isShown()){
            mToast("先点击下方的泡泡，添加一个旁白才能发送哟");
            return;
        }
        if(bubble==null){
            bubble=new BubbleDTO();
            bubble.setPuuid(puuid);
        }
        bubble.setContent(bubbleLayout.getBubbleContent());
        // Content made only of whitespace counts as empty.
        if(TextUtils.isEmpty(bubble.getContent().trim())){
            mToast("为喵咪配点旁白吧");
            return;
        }
        bubble.setStyle(bubbleLayout.getStyle());
        bubble.setDirection(bubbleLayout.getDirection());
        PointF p=bubbleLayout.getBubblePosition();
        Size size=bubbleLayout.getBubbleSize();
        // Adds the scroller's scroll offset so the y value is measured from the top of the
        // displayed image.
        p.y+=imageScrollerSV.getScrollY();
        // Holds left, top, right and bottom in display pixels.
        float[] location={p.x,p.y,p.x+size.width,p.y+size.height};
        // For example, a 1080-wide original shown 720 wide gives factorX 1.5, so a display x of
        // 100 becomes 150.
        float factorX=imageWidth*1f/displayWidth,factorY=imageHeight*1f/displayHeight;
        int[] position=new int[4];
        //显示坐标按比例换算为原图坐标，偶数下标为x，奇数下标为y
        for(int i=0;i<position.length;i++){
            if((i&1)==0){
                position[i]=(int) (location[i]*factorX);
            }else{
                position[i]=(int) (location[i]*factorY);
            }
        }
        bubble.setPosition(position);
        isSending=true;
        
        // A null puuid means the image came from a local file, so it must be published together
        // with the bubble.
        if(puuid==null){
            MiaoUtils.execute(new publishPhotoRunnable());
        }else{
            MiaoUtils.execute(new addBubbleRunnable());
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bubble:
            if(bubbleSelectorView.getVisibility()==View.GONE){
                bubbleSelectorView.setVisibility(View.VISIBLE);
            }else{
                hideBubbleSelector();
            }
            break;

        case R.id.bubble_1:
        case R.id.bubble_2:
        case R.id.bubble_3:
            resetForAddBubble();
            // The first style pick may come before any layout callback or delayed runnable has set
            // the bound.
            if(boundBottom==-1){
                boundBottom=Math.min(displayHeight, imageScrollerSV.getBottom());
                bubbleLayout.setBoundBottom(boundBottom);
            }
            if(!bubbleLayout.isShown()){
                bubbleLayout.showBubble();
            }
            // Maps the clicked view id to its index, which becomes the style number.
            for(int i=0;i<bubbleChoiceIds.length;i++){
                if(v.getId()==bubbleChoiceIds[i]){
                    bubbleLayout.setBubbleStyle(i);
                    break;
                }
            }
            // The selector closes after every pick, and a tap on the image also closes it.
            hideBubbleSelector();
            break;
        case R.id.miao_image:
            hideBubbleSelector();
            break;
        }
    }
    
    private void hideBubbleSelector(){
        bubbleSelectorView.setVisibility(View.GONE);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An upload still running posts to the handler when its call returns, so the handler
        // stays; only what waits in its queue is dropped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 向已有图片添加旁白
     */
    private class addBubbleRunnable implements Runnable{
    
        @Override
        public void run() {
            // Runs on a worker thread; without a token the upload is not attempted and the user is
            // asked to wait.
            if(TextUtils.isEmpty(loginResult.getToken())){
                Log.e(LOG_TAG, "用户未登录");
                mToast("正在登录，请稍后");
                isSending=false;
                return;
            }
            // The loading view is toggled through handler because this code runs off the main
            // thread.
            handler.sendEmptyMessage(SHOW_LOADING_VIEW);
            BaseResult result=DiscoverUtils.addBubble(loginResult.getToken(),bubble);
            handler.sendEmptyMessage(HIDE_LOADING_VIEW);
            // If the activity stopped running during the network call, the result is dropped.
            if(!isRunning)
                return;
            // A null result is logged as a timeout, and a non-zero error code is logged with the
            // server message.
            if(result==null||result.getErrorCode()!=0){
                Log.e(LOG_TAG, "上传数据失败："+(result==null?"网络超时":result.getMsg()));
                mToast("上传数据失败");
                isSending=false;
            }else{
                if(isRunning){
                    mToast(R.string.send_success);
                    // RESULT_OK tells the caller that the bubble was saved.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
        
    }
    
    //发布新图片及旁白
    private class publishPhotoRunnable implements Runnable{
    
        @Override
        public void run() {
            if(TextUtils.isEmpty(loginResult.getToken())){
                Log.e(LOG_TAG, "用户未登录");
                mToast("正在登录，请稍后");
                isSending=false;
                return;
            }
            handler.sendEmptyMessage(SHOW_LOADING_VIEW);
            // Uploads the local file at imagePath together with the bubble in one request.
            BaseResult result=DiscoverUtils.publishPhoto(loginResult.getToken(),imagePath,bubble);
            handler.sendEmptyMessage(HIDE_LOADING_VIEW);
            // Results that arrive after the activity has stopped running are ignored, as in
            // addBubbleRunnable.
            if(!isRunning)
                return;
            if(result==null||result.getErrorCode()!=0){
                Log.e(LOG_TAG, "上传数据失败："+(result==null?"网络超时":result.getMsg()));
                mToast("上传数据失败");
                isSending=false;
            }else{
                if(isRunning){
                    mToast(R.string.send_success);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
        
    }
}
