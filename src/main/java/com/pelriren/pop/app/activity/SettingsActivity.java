/*
 * Edits the user's display name and profile photo. Tapping the photo opens a gallery pick, whose
 * result goes to CropActivity; the crop result becomes mPhotoBitmap plus its base64 form, and
 * updateAllSettings is called. updateAllSettings uploads the photo as a ParseFile, then calls the
 * update_user cloud function through updateUserInfo. On success, Global.UserInfo is updated and
 * saved with savePreferences. UpdateThread also calls updateAllSettings every two seconds while no
 * update is pending, so a changed name is pushed even without Save.
 */
package com.pelriren.pop.app.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.ImageUtils;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class SettingsActivity extends BaseActivity{
	
	private TextView mTextUserName;
	
	private ImageView    mPhotoView;
	
	private ImageView    mWarningView;
	
	/**
	 * A picked photo not yet accepted by the server. While it is non-null, each updateAllSettings
	 * call tries to upload it again; it is cleared only after update_user succeeds.
	 */
	public Bitmap        mPhotoBitmap;
	/**
	 * Last path segment of a gallery pick, used as the file name handed to CropActivity, or
	 * "Camera_" plus a time count for camera results.
	 */
	public String        mPhotoBitmapName;	
	public static String mPhotoBitmapSrcName;
	
	/**
	 * onActivityResult treats any request code other than PICK_GALLERY and PICK_CROP as a camera
	 * result.
	 */
	public final int PICK_GALLERY = 100;	
	public final int PICK_CAMERA  = 101;
	public final int PICK_CROP  = 102;
	
	/**
	 * Copied into Global.UserInfo[USER_PHOTO] when update_user succeeds, then reset to empty.
	 */
	public String mPhotoBase64Data = "";
	
	private UpdateThread mUpdateThread = null;
	
	/**
	 * Set by updateAllSettings and cleared when its server work ends, so UpdateThread skips ticks
	 * while an update is pending.
	 */
	private boolean mIsUpdating = false;
	
	public class UpdateThread extends Thread{
		
		private boolean mIsRunning = false;
		@Override
		public void run(){
			// When nothing has changed, updateUserInfo makes no request, so idle ticks cost no
			// network call.
			mIsRunning = true;
			while (mIsRunning)
			{
				try {
					// update user info at first.
					if (!mIsUpdating)
					    updateAllSettings();
					
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void exit(){
			mIsRunning = false;
		}
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // ------------ Header -------------
    	
    	View txtHeader = findViewById(R.id.txt_header);
		UITouchButton.applyEffect(txtHeader, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
			@Override
			public void run() {
				 // close this activity
				 final Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
				 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 
			     Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
			     startActivity(intent, bndlanimation); 
			     
			     finish();
			}
		});
		
		View btnHome = findViewById(R.id.button_home);
		UITouchButton.applyEffect(btnHome, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
			@Override
			public void run() {
				// close this activity
			   	final Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
			   	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 
			   	Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
			   	startActivity(intent, bndlanimation); 
			   	
			   	finish();
			}
		});		
		
		ImageView btnInbox = (ImageView)findViewById(R.id.button_inbox);
		if (Global.HasNewMessage)
		     btnInbox.setImageResource(R.drawable.icon_message_new);
		else
		     btnInbox.setImageResource(R.drawable.icon_message);
		 
		UITouchButton.applyEffect(btnInbox, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
			@Override
			public void run() {
				 // close this activity
				 final Intent intent = new Intent(SettingsActivity.this, InboxActivity.class);
					     
				 Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
				 startActivity(intent, bndlanimation); 
					     
				 finish();
			}
		});			
		
		View btnSave = findViewById(R.id.layout_save);
		UITouchButton.applyEffect(btnSave, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
			@Override
			public void run() {
				
				// Save sends only the name, with no photo, so a request is made only if the name
				// differs from the cached one. Home opens without waiting for the result.
				String strUserName = mTextUserName.getText().toString();
				
				updateUserInfo(strUserName, null);
				
				Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});		
		
		// ----------- User Name ------------
		
		mTextUserName = (TextView)findViewById(R.id.username_text_contents);
		mTextUserName.setText(Global.UserInfo[Global.USER_NAME]);
		
		
		mPhotoBitmap = null;
		mPhotoBitmapName = "";
		mPhotoBase64Data = "";
		
		// ---------- User Photo Picture ----------
		
		mPhotoView   = (ImageView)findViewById(R.id.user_photo);
		// Shows the currently cached user picture.
		mPhotoView.setImageBitmap(Global.getUserProfileBitmap(this, "", 0));
		
		UITouchButton.applyEffect(mPhotoView, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
			@Override
			public void run() {
				updateUserPhoto();
			}
		});		
		
		mWarningView = (ImageView)findViewById(R.id.warning_picture);
		
		// The warning shows when the photo slot is null, empty or the literal text "null".
		if ((Global.UserInfo[Global.USER_PHOTO] == null) || Global.UserInfo[Global.USER_PHOTO].equals("") || Global.UserInfo[Global.USER_PHOTO].equals("null")){
			
			mWarningView.setVisibility(View.VISIBLE);
		}else{
			
			mWarningView.setVisibility(View.GONE);
		}
		
		// Starts one polling thread per activity instance.
		if (mUpdateThread == null){
			mUpdateThread = new UpdateThread();
			mUpdateThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		if (mUpdateThread != null)
		{
			// The thread stops after its current two-second sleep.
			mUpdateThread.exit();
			mUpdateThread = null;
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void onBackPressed() {
		 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			            finish();
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};

	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to exit?").setPositiveButton("Yes", dialogClickListener)
			    .setNegativeButton("No", dialogClickListener).show();
	}
	
	
	/**
	 * Uploads a picked photo first, then calls update_user with it. Without a photo, it goes
	 * straight to updateUserInfo. mIsUpdating is set here and cleared in the server callbacks,
	 * or at once when there is nothing to send.
	 */
	private void updateAllSettings(){
		
		final String strUserName = mTextUserName.getText().toString();
		
		
		// Set before either branch, so the polling thread waits until a callback or updateUserInfo
		// clears it.
		mIsUpdating = true;
		
		if (mPhotoBitmap != null){
			final Activity activity = this;
			// The progress dialog is posted to the UI thread because this method also runs on
			// UpdateThread.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	Global.showLoadingProgress(activity);
			    }
			});

			ByteArrayOutputStream bos  = new ByteArrayOutputStream();
			// JPEG at quality 100, named after UserInfo[USER_ID] plus ".jpg".
			mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] scaledData        = bos.toByteArray();
			
			String photoFileName =  Global.UserInfo[Global.USER_ID] + ".jpg";
			final ParseFile photoFile = new ParseFile(photoFileName, scaledData);

			
			photoFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// On upload failure mPhotoBitmap is kept, so the next polling tick tries the
					// upload again.
					if (e!=null){
						
						Log.e("Error", e.getMessage());
						Global.hideLoadingProgress();
						
						mIsUpdating = false;
					}
					else{
						
						updateUserInfo(strUserName, photoFile);
					}
				}
			});
		}
		else
		{
			updateUserInfo(strUserName, null);
		}
	}
	
	private void updateUserInfo(final String userName, final ParseFile photoFile) {
		
		
		// A request is sent when the name differs from the cache or a photo was uploaded. An
		// unchanged name with no photo just clears mIsUpdating.
		if (!userName.equals(Global.UserInfo[Global.USER_NAME]) || (photoFile != null)) {
		    
			HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("type", "update_settings");
		    params.put("userId", Global.UserInfo[Global.USER_ID]);
		    params.put("displayName", userName);
		    // userPhoto is null when only the name changed.
		    params.put("userPhoto", photoFile);
		    
			final Activity activity = this;
		    
			ParseCloud.callFunctionInBackground("update_user", params, new FunctionCallback<String>() {

		            @Override
		            public void done(String success, ParseException error) {

		                if (error == null) {
		                	// The cached UserInfo[USER_PHOTO] takes the new photo's base64 only after the
		                	// server accepts it. The warning check in onCreate reads this slot.
		                	if (!mPhotoBase64Data.equals("")){
		                		Global.UserInfo[Global.USER_PHOTO] = mPhotoBase64Data;
		                	}
		                	
		                	Global.UserInfo[Global.USER_NAME] =  userName;
		                	
		                	Global.savePreferences(activity);
		                	
		                	// Clearing the pending photo stops further upload retries from the
		                	// polling thread.
		                	mPhotoBitmap = null;
				    	    mPhotoBitmapName = "";
				    	    mPhotoBase64Data = "";
		                } else {
		                    Log.d("Error", error.getMessage());
		                }		                
		                
		                // The progress dialog is shown only on the photo path, so only that path
		                // hides it.
		                if (photoFile != null){
		                    Global.hideLoadingProgress();
		                }
		                
		                mIsUpdating = false;
		            }
		        });
		}
		else {
			mIsUpdating = false;
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
		// ------------ Check result error --------------
		
		if (requestCode == PICK_CAMERA || requestCode == PICK_GALLERY){
		
		    if (resultCode != RESULT_OK) {
		        return;
		    }
		}
		
		try {
			
			
			Bitmap tempBitmap = null;

		    if (requestCode == PICK_GALLERY){
		    	
		    	Global.IsPhotoFromCamera = false;
		    	
		        // A gallery path ending in "/media/42" gives the name "42". The bitmap is saved
		        // under that name and cropped, and return skips the squaring below.
		        tempBitmap = Global.getBitmapFromUri(this, data.getData());
		        
		        mPhotoBitmapName = data.getData().getPath();
		        mPhotoBitmapName = mPhotoBitmapName.substring(mPhotoBitmapName.lastIndexOf("/") + 1);	        
		        
		        // The picked picture is cropped first; PICK_CROP takes the result.
		        Intent cropIntent = new Intent(this, CropActivity.class);
		        cropIntent.putExtra(CropActivity.CROP_INPUT_FILENAME, ImageUtils.saveImageToFile(mPhotoBitmapName, tempBitmap, true, true));
		        startActivityForResult(cropIntent, PICK_CROP);
		        return;
		    }
		    else if (requestCode == PICK_CROP){
		    	
		    	// The cropped file is used as it is, with no squaring. IsPhotoFromCamera is false
		    	// on the gallery path.
		    	tempBitmap = ImageUtils.loadImageFromFile(this, Global.CropFileName, true, Global.IsPhotoFromCamera);  
		    	
		    	if (tempBitmap != null){
		    		
		    		// The previous pending bitmap is recycled before it is replaced.
		    		if (mPhotoBitmap != null)
		    		{
		    			mPhotoBitmap.recycle();
		    			mPhotoBitmap = null;
		    		}
		    		
		    		mPhotoBitmap = tempBitmap;
		    		
		    		mPhotoView.setImageBitmap(tempBitmap);
		            
		            mPhotoBase64Data = Global.encodeBitmapToBase64(tempBitmap);
		            
		            mWarningView.setVisibility(View.GONE);
		            
		            updateAllSettings();
		    	}
		    	
		    	return;
		    	
		    }else{
		    		    	
		        // Any other request code is read as a camera shot from Global.getFile.
		        Global.IsPhotoFromCamera = true;
		        
		        tempBitmap = Global.getBitmapFromUri(this, Uri.fromFile(Global.getFile(this)));
		        
		        
		        
		        // The count is milliseconds divided by 3000, so 9000 ms gives "Camera_3".
		        mPhotoBitmapName = "Camera_" + (int)(System.currentTimeMillis() / 3000);
		    }
		    
		    
		    // ----------- make square picture -----------
		    
		    if (tempBitmap != null){
		    	
		    	int bitmap_width  = tempBitmap.getWidth();
		    	int bitmap_height = tempBitmap.getHeight();
		    	
		    	Bitmap squareBitmap = null;
		    	// Takes the centred square. For 600 by 800, the y offset is (800 - 600) / 2 = 100,
		    	// giving a 600 by 600 square; for 1000 by 600, the x offset is 200.
		    	if (bitmap_width < bitmap_height){
		    		
		    		squareBitmap = Bitmap.createBitmap(tempBitmap, 0, (bitmap_height - bitmap_width) / 2, bitmap_width, bitmap_width);
		    	}
		    	else{
		    		
		    		squareBitmap = Bitmap.createBitmap(tempBitmap, (bitmap_width - bitmap_height) / 2, 0, bitmap_height, bitmap_height);
		    	}
		    	
		    	if (squareBitmap != null){
		    		
		    		if (mPhotoBitmap != null)
		    		{
		    			mPhotoBitmap.recycle();
		    			mPhotoBitmap = null;
		    		}
		    		
		    		mPhotoBitmap = squareBitmap;
		    		
		    		mPhotoView.setImageBitmap(squareBitmap);
		            
		            mPhotoBase64Data = Global.encodeBitmapToBase64(squareBitmap);
		            
		            mWarningView.setVisibility(View.GONE);
		            
		            updateAllSettings();
		    	}
	            
		    }
	        
		} catch (Exception e) {
	        e.printStackTrace();
	    }
	}	
	
	private void updateUserPhoto(){
		
        try {
        	
            // Opens a gallery pick for external images. A failure to start it is only printed.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_GALLERY);
            
        } catch (Exception e) {
            e.printStackTrace();
        }		
		
	}
}
