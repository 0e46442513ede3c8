/*
 * Shows the chat with one partner, picked by the "partner_id" extra as an index into
 * Global.ChatPartners. onCreate wires the header, home, inbox and send buttons, loads the profile
 * bitmaps and replays the cached ChatContents into mMessageLayout. It then starts
 * UpdateMessageThread, which calls loadMessages about once a second. Each reply from
 * get_chat_contents is stored through addChatContent and drawn by addMessageToList. mIsLoading
 * keeps one request in flight at a time, and onDestroy stops the thread through exit().
 * sendMessage uploads text through Global.uploadMessage, gated by Global.IsPurchased and
 * mIsSending.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.ChatPartnerInfo;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.UITouchButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends BaseActivity{

	/**
	 * Read afresh by loadMessages and sendMessage on each call, so the partner entry is looked up
	 * in Global.ChatPartners every time rather than held here.
	 */
	private int			mPartnerIndex				= 0;

	private LinearLayout mMessageLayout;
	private LayoutInflater mLayoutInflater;
	private TextView mChatTextView;
	private ScrollView mScrollView;
	
	private BroadcastReceiver mNotificationReceiver;
	/**
	 * Created and started at the end of onCreate only for a valid index, and stopped in onDestroy.
	 */
	private UpdateMessageThread mUpdateMessageThread;
	
	/**
	 * Both bitmaps are loaded once in onCreate and shared by every message row.
	 */
	private Bitmap mUserBitmap;
	private Bitmap mPartnerBitmap;
	/**
	 * Partner picture size in pixels: 100 times scaledDensity, so a scaledDensity of 1.5 gives
	 * 150.
	 */
	private int     mProfileDimension = 0;
	
	/**
	 * True from the moment a get_chat_contents request is issued until its callback runs, on
	 * success or error, so polling ticks skip while a request is pending.
	 */
	private boolean mIsLoading;
	/**
	 * Blocks a second upload until the onUploadFinished callback clears it.
	 */
	private boolean mIsSending;
	
	public class UpdateMessageThread extends Thread{
		/**
		 * Volatile so that exit(), called from onDestroy, is seen by the loop. The loop ends after
		 * its current sleep.
		 */
		private volatile boolean mIsRunning = true;
		@Override
		public void run(){
			while (mIsRunning)
			{
				try {
					// loadMessages only starts a background call and returns, so each pass lasts
					// about the one second of sleep.
					loadMessages();
					Thread.sleep(1000);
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
        
        setContentView(R.layout.activity_message);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mIsLoading = false;
        mIsSending = false;
        
	    Intent intent = getIntent();
	    String partnerIdString = intent.getStringExtra("partner_id");

		if (partnerIdString != null)
		{
			mPartnerIndex = Global.parseInt(partnerIdString);

			// A negative index leaves the screen empty, and no polling starts.
			if (mPartnerIndex >= 0)
			{
				// ------------ Header -------------
		    	
		    	View txtHeader = findViewById(R.id.txt_header);
				UITouchButton.applyEffect(txtHeader, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
					@Override
					public void run() {
						
						// finish() only schedules the close, so the startActivity call below still
						// runs from this activity.
						finish();
						
						 // close this activity
						 final Intent intent = new Intent(MessageActivity.this, HomeActivity.class);
						 // CLEAR_TOP returns to an existing HomeActivity in the task and drops the
						 // activities above it.
						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 
					     Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
					     startActivity(intent, bndlanimation); 
					}
				});
				
				View btnHome = findViewById(R.id.button_home);
				UITouchButton.applyEffect(btnHome, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
					@Override
					public void run() {
						
						finish();
						
						 // close this activity
						 final Intent intent = new Intent(MessageActivity.this, HomeActivity.class);
						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 
					     Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
					     startActivity(intent, bndlanimation); 
					}
				});				
				
				ImageView btnInbox = (ImageView)findViewById(R.id.button_inbox);
				// The icon reflects Global.HasNewMessage once, at creation.
				if (Global.HasNewMessage)
					 btnInbox.setImageResource(R.drawable.icon_message_new);
				else
					 btnInbox.setImageResource(R.drawable.icon_message);
				
				UITouchButton.applyEffect(btnInbox, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
					@Override
					public void run() {
						
						finish();
						
						 // close this activity
						 final Intent intent = new Intent(MessageActivity.this, InboxActivity.class);
						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 
					     Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left,R.anim.slide_right).toBundle();
					     startActivity(intent, bndlanimation); 
					}
				});				
				
				View btnSend = findViewById(R.id.button_send);
				UITouchButton.applyEffect(btnSend, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable(){
					@Override
					public void run() {
						sendMessage();
					}
				});
				
				mMessageLayout = (LinearLayout)this.findViewById(R.id.layout_main);
				mLayoutInflater = LayoutInflater.from(this);
				mChatTextView = (TextView)this.findViewById(R.id.txt_chat);
				mScrollView   = (ScrollView)this.findViewById(R.id.layout_scroll);
				
				mProfileDimension= (int)(100 * mDisplayMetrics.scaledDensity);
				mUserBitmap       = Global.getUserProfileBitmap(this, "", 0);
				
				// If the list holds null at this index, the partner picture is requested with a
				// null ID.
				if (Global.ChatPartners.get(mPartnerIndex) != null)
				{
					mPartnerBitmap    = Global.getUserProfileBitmap(this, Global.ChatPartners.get(mPartnerIndex).ID, mProfileDimension);
				}
				else
				    mPartnerBitmap    = Global.getUserProfileBitmap(this, null, mProfileDimension);
				
				// Clears the layout before the cached history is replayed into it.
				mMessageLayout.removeAllViews();
				
		        // -------- Add Previous Messages -----
				
				ArrayList<String[]> contents = Global.ChatPartners.get(mPartnerIndex).ChatContents;					
				
				if (contents != null)
				{
					for (int i=0; i<contents.size(); ++i)
					{
						// Each cached entry is a String array read at the CHAT_OWNER and
						// CHAT_CONTENTS positions.
						addMessageToList(contents.get(i)[ChatPartnerInfo.CHAT_OWNER], contents.get(i)[ChatPartnerInfo.CHAT_CONTENTS]);
					}
				}
				
				// Polling starts only after the cached history is drawn, so fetched rows append
				// below it.
				mUpdateMessageThread = new UpdateMessageThread();
				mUpdateMessageThread.start();
		        
			}
		}
	}

	@Override
	public void onBackPressed(){
		 // Yes finishes the activity; No just lets the dialog close.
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

	@Override
	protected void onDestroy() {
		// Null when the partner index was missing or negative.
		if (mUpdateMessageThread != null)
		    mUpdateMessageThread.exit();
		
		super.onDestroy();
	}
	
	private void loadMessages(){
		
		// Skips the tick while an earlier request is still waiting for its callback.
		if (!mIsLoading){
		    mIsLoading = true;
		    
		    HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("type", "all");
		    params.put("partnerId", Global.ChatPartners.get(mPartnerIndex).ObjectID);
		    // The server gets the partner's LastContentIndex as lastIndex, logged just below.
		    params.put("lastIndex", Global.ChatPartners.get(mPartnerIndex).LastContentIndex);
		    
		    Log.d("--- Last Index -----", "" + Global.ChatPartners.get(mPartnerIndex).LastContentIndex);
		    
		    ParseCloud.callFunctionInBackground("get_chat_contents", params, new FunctionCallback<ArrayList>() {
		    	
				@Override
				public void done(ArrayList result, ParseException e) {
					if (e == null) {
						
						Log.d("--- Result Size -----", "" + result.size());
						
						// ----- Show Message ----
						
						ChatPartnerInfo partnerInfo = Global.ChatPartners.get(mPartnerIndex);
						
						// Rows are stored and drawn in the order the server returns them.
						for (int i = 0; i < result.size(); i++) {
			
							ParseObject object = (ParseObject)result.get(i);
							
							String owner = object.getString("owner");
							String contents = object.getString("contents");
							int nIndex = object.getInt("autoIndex");
							
							// Each row goes into the shared partner cache as well as onto the
							// screen, using its autoIndex.
							partnerInfo.addChatContent(owner, contents, nIndex);
							
							addMessageToList(owner, contents);
						}
						
						// The partner's new-message flag is cleared only when the call succeeds.
						Global.ChatPartners.get(mPartnerIndex).HasNewMessage = false;
					}
					
					// Cleared on error too, so the next tick retries.
					mIsLoading = false;
				}
			});
		}
	}
	
	/// owner : 0 - self, 1 - partner
	private void addMessageToList(String owner, String message)
	{
		// Builds one row and appends it. owner must not be null, since equals is called on it.
		// OWNER_MINE gives the left layout with the user picture; any other value gives the right
		// layout with the partner picture.
		View layout;
		if (owner.equals(ChatPartnerInfo.OWNER_MINE))
		    layout = mLayoutInflater.inflate(R.layout.view_left_message, null);
		else
			layout = mLayoutInflater.inflate(R.layout.view_right_message, null);
		
		ImageView imgView = (ImageView)layout.findViewById(R.id.user_photo);
		// A row whose layout lacks the photo or text view is still added, just without that part.
		if (imgView != null)
		{
			if (owner.equals(ChatPartnerInfo.OWNER_MINE))
				imgView.setImageBitmap(mUserBitmap);
			else
				imgView.setImageBitmap(mPartnerBitmap);
		}
		
		TextView  txtView = (TextView)layout.findViewById(R.id.user_message);
		if (txtView != null)
		{
			txtView.setText(message);
		}
		
		
		mMessageLayout.addView(layout);
		
		
		// Scrolls to the bottom as content height minus frame height, clamped at 0. For example,
		// content 1500 and frame 1000 give a scroll of 500. It runs after the next layout, so the
		// height holds the new row.
		mScrollView.post(new Runnable() {
			public void run() {
				int frameHeight =  mScrollView.getHeight();
				int contentHeight =  mMessageLayout.getHeight();
				int scrollHeight = contentHeight - frameHeight; 
				
				if (scrollHeight < 0)
					scrollHeight = 0;
				
				Log.d("", frameHeight + " : " + contentHeight);
				
				mScrollView.setScrollY(scrollHeight);
			}
		});
	}
	
	/**
	 * Send message
	 */
	private void sendMessage(){
		
		
		// Users who have not purchased go to UpgradeActivity instead, and nothing is sent.
		// partner_id is put as an int parsed from the partner's ID.
		if(!Global.IsPurchased){
			
			

        	Intent intent = new Intent(this, UpgradeActivity.class);
        	intent.putExtra("partner_id", Global.parseInt(Global.ChatPartners.get(mPartnerIndex).ID));
        	
        	// animation
	        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
	   
	        startActivity(intent, bndlanimation);
			
			return;
		}
		
		if (!mIsSending){

		    String message    = mChatTextView.getText().toString();	
		    
		    // Empty input is ignored.
		    if (!message.equals("")){
		    
		    	mIsSending = true;
		    	// The input is disabled during the upload so its text can't change before it is
		    	// cleared.
		    	mChatTextView.setEnabled(false);
		    		
		    	Global.hideInputKeyboard(this, false);
			
		    	Log.d("", "Upload Message: " + message);
			// The sent text is not added to the list here; rows appear only from the history and
			// from loadMessages.
			Global.uploadMessage(null, Global.ChatPartners.get(mPartnerIndex).ObjectID, ChatPartnerInfo.OWNER_MINE, message, new Global.onUploadDelegate(){
				public void onUploadFinished(String newId){
					
					// On "Failed" the text stays in the input, so it can be sent again.
					if (!newId.equals("Failed"))
					{
						mChatTextView.setText("");
					}
					
					
					// The input is re-enabled whatever the outcome.
			    	mIsSending = false;
			    	mChatTextView.setEnabled(true);
				}
			});
		    }	
		}
	}
}
