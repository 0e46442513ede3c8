/*
 * Holds the app's process-wide state and helpers as static members: session values persisted to
 * SharedPreferences, a built-in user table and chat partner list, canned opening messages, and
 * image, dialog and keyboard utilities. loadPreferences fills the static fields from storage and
 * must run before savePreferences, which writes them back and needs DEFAULT_MESSAGE_USED to exist.
 * getUserProfileBitmap picks a profile picture from one of three sources: a bundled asset for
 * listed users, a Base64 string in UserInfo for the current user, and a drawable fallback.
 * uploadMessage sends a chat line through a Parse Cloud function and shows the shared loading
 * dialog until its callback hides it.
 */
package com.pelriren.pop.app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.pelriren.pop.app.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Global {
	
	/**
	 * Also the name of the private SharedPreferences file opened by loadPreferences and
	 * savePreferences.
	 */
	public static final String APP_NAME = "FLIRTPOP";
	/**
	 * Separator for the list-valued preference strings; savePreferences escapes it inside UserInfo
	 * fields as %23 and appends it after every entry, including the last.
	 */
	public static final String PREF_DELIMITER = "#";
	public static final String PREF_ISSIGNED = "USER_SIGNED";
	public static final String PREF_ISPURCHASED = "USER_PURCHASED";
	public static final String PREF_MESSAGECOUNT = "USER_MESSAGECOUNT";
	public static final String PREF_USERINFO = "USER_INFO";
	public static final String PREF_AMTYPE = "USER_AMTYPE";
	public static final String PREF_AMLASTTIME = "USER_AMLASTTIME";
	public static final String PREF_DMUSED = "USER_DMUSED";
	
	public static final String BROADCAST_NOTIFICATION = "Broadcast_notification";
	
	public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	// The local Parse server of stubs/parse-server, on this machine.
	public static final String PARSE_SERVER_URL = "http://localhost:1337/parse/";

	/**
	 * Opened lazily by whichever of loadPreferences or savePreferences first runs with a non-null
	 * Context; while it stays null, both methods do nothing.
	 */
	public static SharedPreferences Preferences = null;
	
	public static final int BUTTON_NORMAL_ALPHA = 100;
    public static final int BUTTON_FOCUS_ALPHA = 50;

	/**
	 * Must be set before getBitmapFromUri, which divides an image's width by ScreenWidth to pick
	 * its sample size.
	 */
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
    
	public static String CropFileName = "";
    
	//Login values
	public static Boolean IsSigned = false;
	public static Boolean IsPurchased = false;
	public static int MessageCount = 0;
	public static int AMType = 0;
	public static long AMLastTime = 0;
	public static int FailedGPSCount = 0;
	
	/**
	 * Current user's profile, indexed by the USER_* constants below; the forward reference to
	 * USER_INFO_COUNT resolves at compile time, giving length 12. Entries stay null until
	 * loadPreferences or other code fills them.
	 */
	public static String[] UserInfo = new String[Global.USER_INFO_COUNT];
	public static final int USER_ID = 0;
	public static final int USER_GENDER = 1;
	public static final int USER_SEEKING = 2;
	public static final int USER_NAME = 3;
	public static final int USER_AGE = 4;
	public static final int USER_DISTANCE = 5;
	public static final int USER_PHOTO = 6;
	public static final int USER_EMAIL = 7;
	public static final int USER_PASSWORD = 8;
	public static final int USER_ZIPCODE = 9;
	public static final int USER_CITY = 10;
	public static final int USER_AM_STATUS = 11;
	/**
	 * Must stay one past the last index above; it sizes UserInfo and so sets how many fields
	 * savePreferences writes.
	 */
	public static final int USER_INFO_COUNT = 12;
	
	public static final String GENDER_MALE = "0";
	public static final String GENDER_FEMALE = "1";
	
	public final static String[] SEEKING_VALUES = {"guys", "girls"};
	
	/**
	 * Rows are matched on their USER_ID field by getUserIndexFromID; while this is null every
	 * lookup reports not found.
	 */
	public static ArrayList<String[]> UserList = null;	
		
	/**
	 * Each row follows the USER_* order from USER_ID to USER_PHOTO, seven fields, so USER_EMAIL
	 * and higher indices do not exist in these rows; the photo field names a file in the app's
	 * assets, read by loadBitmapFromAsset.
	 */
	public static String[][] USERS_DB = {
		{"1","1","0","PomChick18","18","2","girls_1.jpg"},
		{"2","1","0","KaityS88","26","6","girls_2.jpg"},
		{"3","1","0","AquaFoxy","24","12","girls_3.jpg"},
		{"4","1","0","JustCharolette","23","4","girls_4.jpg"},
		{"5","1","0","MelissaM5","21","7","girls_5.jpg"},
		{"6","1","0","ShaniGirl21","26","5","girls_6.jpg"},
		{"7","1","0","CourtneyS","25","4","girls_7.jpg"},
		{"8","1","0","MiaDiorio90","24","2","girls_8.jpg"},
		{"9","1","0","LuLuPie","23","10","girls_9.jpg"},
		{"10","1","0","SweetLove21","21","3","girls_10.jpg"},
		{"11","1","0","FlashyGirl23","23","7","girls_11.jpg"},
		{"12","1","0","LuaraB","19","10","girls_12.jpg"},
		{"13","1","0","x1letsplay1x","22","2","girls_13.jpg"},
		{"14","1","0","GalaxyGirl90","24","3","girls_14.jpg"},
		{"15","1","0","BrinDream","23","5","girls_15.jpg"},
		{"16","1","0","SheelaBad","22","4","girls_16.jpg"},
		{"17","1","0","JNChic89","25","17","girls_17.jpg"},
		{"18","1","0","Fernanada112","23","3","girls_18.jpg"},
		{"19","1","0","XperiesenseX","22","2","girls_19.jpg"},
		{"20","1","0","MsVega89","25","5","girls_20.jpg"},
		{"21","1","0","Getatme2","26","8","girls_21.jpg"},
		{"22","1","0","Violetsobomb","20","5","girls_22.jpg"},
		{"23","1","0","RatchChick22","22","4","girls_23.jpg"},
		{"24","1","0","AndresH31","19","3","girls_24.jpg"},
		{"25","1","0","DreamGirl415","23","6","girls_25.jpg"},
		{"26","0","1","ChipsAhoyMcCoy","22","2","guys_1.jpg"},
		{"27","0","1","JoeBeast","25","6","guys_2.jpg"},
		{"28","0","1","AguaGuy2","19","12","guys_3.jpg"},
		{"29","0","1","JustDanMan","27","4","guys_4.jpg"},
		{"30","0","1","Broshawn","21","7","guys_5.jpg"},
		{"31","0","1","CraigDude1","22","5","guys_6.jpg"},
		{"32","0","1","XAngelX","25","4","guys_7.jpg"},
		{"33","0","1","BigTeddy101","48","10","guys_9.jpg"},
		{"34","0","1","TaylorB21","20","3","guys_10.jpg"},
		{"35","0","1","ChadAMG","23","7","guys_11.jpg"},
		{"36","0","1","BradBear","28","10","guys_12.jpg"},
		{"37","0","1","RyanGrey2020","31","2","guys_13.jpg"},
		{"38","0","1","ShyGuy90","24","3","guys_14.jpg"},
		{"39","0","1","JeremyH","26","5","guys_15.jpg"},
		{"40","0","1","CrewDude333","37","4","guys_16.jpg"},
		{"41","0","1","ShawnCarley1","31","17","guys_17.jpg"},
		{"42","0","1","DavidK1","26","3","guys_18.jpg"},
		{"43","0","1","Jayman66","61","2","guys_19.jpg"},
		{"44","0","1","SurfDude20","24","5","guys_20.jpg"},
		{"45","0","1","Brotherhood2","27","8","guys_21.jpg"},
		{"46","0","1","JustMike20","20","5","guys_22.jpg"},
		{"47","0","1","MRR12","22","4","guys_23.jpg"},
		{"48","0","1","Jack69","34","3","guys_24.jpg"},
		{"49","0","1","6packbroX","31","6","guys_25.jpg"}
	};
	
	// Chatting values
	public static boolean HasNewMessage = false;
    /**
     * Highest AutoIndex passed to addPartner so far; it only grows.
     */
    public static int LastPartnerIndex = 0;
	/**
	 * Created by addPartner on first use; getPartnerIndexFromID expects it to exist already.
	 */
	public static ArrayList<ChatPartnerInfo> ChatPartners = null;
	
	/**
	 * Parallel to DEFAULT_MESSAGES by index and marks which entries have been used;
	 * loadPreferences rebuilds it with length DEFAULT_MESSAGES.length and savePreferences stores
	 * it.
	 */
	public static boolean[] DEFAULT_MESSAGE_USED = null;
	/**
	 * The first 20 entries of DEFAULT_MESSAGES form the first group and the remaining 20 the
	 * second; changing either group's size means updating this count.
	 */
	public static final int DEFAULT_MESSAGES_GIRL_COUNT = 20;
	
	/**
	 * Entries may contain the {user_city} placeholder. Saved DEFAULT_MESSAGE_USED flags are stored
	 * by position, so reordering entries changes which message each flag applies to.
	 */
	public static String[] DEFAULT_MESSAGES = {
		// for girl
		"Hey there, saw your profile, we should meet up :)",
		"Hey whats up?",
		"I'm feeling really horny right now, what are you up to?",
		"Hey are you there?",
		"Are you in {user_city} we should hook up sometime",
		"I'm looking for a fuckbuddy in {user_city}",
		"I'm new to all this, but I wanted to say that I like your profile",
		"Do you like threesomes with girls?",
		"Are you down?",
		"Hey :)",
		"I like your pic ;)",
		"I'm just looking for friends with benefits",
		"Do you think I'm hot?",
		"I just broke up with my boyfriend, want to come over?",
		"We should hook up some time ;)",
		"Want me to send you some selfies?",
		"Hey hottie, send me your phone number and I'll text you some pics ;)",
		"Hey whats up? btw I'm just hear to meet friends",
		"We should meet up somewhere in {user_city}",
		"Me and some girlfriends are going out in {user_city} tonight, what are you up to?",
		
		// for guy
		"Hey, you're cute",
		"Hey",
		"Whats up",
		"How you doin",
		"What's good",
		"Hey I'm new to this, are you in {user_city}",
		"Lets bang",
		"Looking fine",
		"Hey, you're pretty cute, whats up?",
		"Whats your favorite color",
		"You're dad must have been a drug dealer because you're dope",
		"We should get down",
		"Sup",
		"Hey Girl",
		"Do you like sushi",
		"Hey, I'm new to all this, but saw you're profile and I think you're cute",
		"We should meet up in {user_city} sometime",
		"Hey how do you like {user_city}",
		"Hey, are you there?",
		"Can I buy you a drink?"
	};
	
	/**
	 * With isAlwaysHidden, the window's soft input mode is set so the keyboard stays hidden for
	 * that window. Otherwise only the keyboard now shown is dismissed, and nothing happens when no
	 * view has focus. The work is posted to the UI thread, so callers on any thread may use it.
	 */
	public static void hideInputKeyboard(final Activity activity, final boolean isAlwaysHidden)
	{
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAlwaysHidden)
					{
						activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
					else
					{
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(
					        Activity.INPUT_METHOD_SERVICE);
						View focus = activity.getCurrentFocus();
						if (focus != null)
						{
							imm.hideSoftInputFromWindow(focus.getWindowToken(), 
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Linear search that returns the first row whose USER_ID field equals uid. It returns -1 when
	 * nothing matches or UserList is null, and uid must not be null.
	 */
	public static int getUserIndexFromID(String uid) {
		if (UserList != null)
		{
			for (int i = 0; i < UserList.size(); i ++)
			{
				if (uid.equals(UserList.get(i)[Global.USER_ID]))
					return i;
			}
		}
		return -1;
	} 

	/**
	 * Returns the matching UserList row itself, so changes to the array show in the list; returns
	 * null when getUserIndexFromID finds nothing.
	 */
	public static String[] getUserInfoFromID(String uid) {
		int index = getUserIndexFromID(uid);
		if (index < 0)
			return null;
		return UserList.get(index);
	}
	
	/**
	 * Returns the index of the first partner with this ObjectID, or -1.
	 */
	public static int getPartnerIndexFromID(String objID)
	{
		for (int i = 0; i < ChatPartners.size(); i ++)
		{
		 	if (ChatPartners.get(i).ObjectID.equals(objID))
				return i;
		}
		return -1;
	}
	
	/**
	 * Appends without checking for an existing partner with the same objID, so two calls give two
	 * entries and getPartnerIndexFromID returns the first. LastPartnerIndex keeps the maximum:
	 * adding autoIndex 3 then 1 leaves it at 3.
	 */
	public static void addPartner(String objID, String uid, int autoIndex, boolean hasNew)
	{
		if (ChatPartners == null)
			ChatPartners = new ArrayList<ChatPartnerInfo>();
		
		ChatPartnerInfo partner = new ChatPartnerInfo();

		partner.ObjectID = objID;
		partner.ID = uid;
		partner.AutoIndex = autoIndex;
		partner.HasNewMessage = hasNew;
		if (autoIndex > LastPartnerIndex)
        	LastPartnerIndex = autoIndex;

		ChatPartners.add(partner);
	}
	
	/**
	 * The sender is always the current user's UserInfo[USER_ID]. The delegate receives the
	 * function's response on success, or the literal string Failed on any ParseException, so
	 * callers must compare against that value.
	 */
	public static void uploadMessage(Context context, String partnerID, String owner, final String contents, final onUploadDelegate delegate)
	{
		if (context != null)
			showLoadingProgress(context);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", Global.UserInfo[Global.USER_ID]);
		params.put("partnerId", partnerID);
		params.put("owner", owner);
		params.put("contents", contents);
		ParseCloud.callFunctionInBackground("upload_chat_contents", params, 
			new FunctionCallback<String>() {
				public void done(String responseJSON, ParseException e) {
					if (e == null) {
						if (delegate != null)
							delegate.onUploadFinished(responseJSON);
					}
					else {
						if (delegate != null)
							delegate.onUploadFinished("Failed");
						Log.d("", e.getMessage());
					}
					// Runs on both paths and dismisses whatever dialog showLoadingProgress last
					// opened, even when context was null and this call showed none.
					hideLoadingProgress();
				}
			});
	}
	
	/**
	 * uid selects the source: null gives the default avatar, and an empty string means the current
	 * user, whose Base64 photo in UserInfo is decoded. Any other value looks up UserList and loads
	 * that row's asset scaled to reqSize. Whenever a step yields null, such as an unknown uid or
	 * an undecodable photo, the default avatar is used, so the result is never null.
	 */
	public static Bitmap getUserProfileBitmap(Context context, String uid, int reqSize)
	{
		Bitmap bmp = null;
		if (uid == null)
			bmp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_avata)).getBitmap();
		// current user
		else if (uid.equals(""))
			bmp = decodeBase64ToBitmap(Global.UserInfo[USER_PHOTO]);
		else
		{
			String[] userInfo = getUserInfoFromID(uid);
			if (userInfo != null)
				bmp = loadBitmapFromAsset(context, userInfo[USER_PHOTO], reqSize);
		}
		
		if (bmp == null)
			bmp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_avata)).getBitmap();
		return bmp;
	}
	
	/**
	 * Returns 0 for null, empty or non-numeric input, so "12a" gives 0 and "-7" gives -7; a stored
	 * 0 looks the same as a failed parse.
	 */
	public static int parseInt(String value)
	{
		int result = 0;
		try
		{
			result = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe)
		{
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * The literal text null counts as empty because savePreferences writes null UserInfo entries
	 * as that string, which loadPreferences then reads back.
	 */
	public static boolean isEmptyString(String value)
	{
		return (value == null || value.equals("") || value.equals("null"));
	}
	
	/**
	 * Order is left, top, right, bottom, matching setPaddingOfView; a null view yields all zeros.
	 */
	public static int[] getPaddingOfView(View view)
	{
		int pad[] = new int[4];
		
		if (view != null)
		{
			pad[0] = view.getPaddingLeft();
			pad[1] = view.getPaddingTop();
			pad[2] = view.getPaddingRight();
			pad[3] = view.getPaddingBottom();
		}
			
		return pad;
	}

	/**
	 * pad must have at least four entries, in the order getPaddingOfView produces.
	 */
	public static void setPaddingOfView(View view, int pad[])
	{
		if (view != null)
			view.setPadding(pad[0], pad[1], pad[2], pad[3]);
	}
	
	/**
	 * Takes the part before the first @, or the whole string when there is none, then keeps at
	 * most 10 characters; abcdefghijkl@host gives abcdefghij. strEmail must not be null.
	 */
	public static String getUserNameFromEmail(String strEmail)
	{
		String strUserName = strEmail;
		int idx = strEmail.indexOf("@");
		if (idx >= 0)
		{
			strUserName = strEmail.substring(0, idx);
		}
		if (strUserName.length() > 10)
			strUserName = strUserName.substring(0, 10);
		
		return strUserName;
	}
	
	/**
	 * Copies every persisted value into the static fields; keys not found in storage give their
	 * defaults.
	 */
	public static void loadPreferences(Context context)
	{
		if (Preferences == null && context != null)
			Preferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		
		if (Preferences != null)
		{	
			IsSigned = Preferences.getBoolean(PREF_ISSIGNED, false);
			IsPurchased = Preferences.getBoolean(PREF_ISPURCHASED, false);
			MessageCount = Preferences.getInt(PREF_MESSAGECOUNT, 0);
			AMType = Preferences.getInt(PREF_AMTYPE, 0);
			AMLastTime = Preferences.getLong(PREF_AMLASTTIME, 0);
			
			String userInfo = Preferences.getString(PREF_USERINFO, "");
			// split drops trailing empty strings, so empty fields at the end of the saved list
			// leave their UserInfo entries unchanged. For example, a##b# splits to a, empty, b,
			// and the empty last field is lost.
			String infos[] = userInfo.split(PREF_DELIMITER);
			
			if (!userInfo.equals(""))
			{
				for(int i = 0; i < infos.length; i ++)
				{
					// Undoes the escaping of savePreferences in reverse order, %23 first and then
					// %25. A field holding the text %23 is saved as %2523 and comes back as %23,
					// not as #.
					UserInfo[i] = infos[i].replace("%23", PREF_DELIMITER).replace("%25", "%");
					if (UserInfo[i] == null)
						UserInfo[i] = "";
				}
			}
			
			// load default messages used
			String dmUsed = Preferences.getString(PREF_DMUSED, "");
			String infosDMUsed[] = dmUsed.split(PREF_DELIMITER);
			// A flag is true only when the token at the same position is exactly true. Missing or
			// extra tokens are ignored, so a shorter saved list leaves the remaining flags false.
			DEFAULT_MESSAGE_USED = new boolean[DEFAULT_MESSAGES.length];
			for(int i = 0; i < DEFAULT_MESSAGE_USED.length; i ++)
			{
				DEFAULT_MESSAGE_USED[i] = false;
				if (!dmUsed.equals("") && (i < infosDMUsed.length))
				{
					if (infosDMUsed[i].equals("true"))
						DEFAULT_MESSAGE_USED[i] = true;
				}
			}
		}
    }
	
	/**
	 * DEFAULT_MESSAGE_USED must be non-null, so loadPreferences must have run with storage
	 * available before this is called.
	 */
	public static void savePreferences(Context context)
	{
		if (Preferences == null && context != null)
			Preferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
			
		if (Preferences != null)
		{
			SharedPreferences.Editor editor = Preferences.edit();
			if (editor != null)
			{	
				editor.putBoolean(PREF_ISSIGNED, IsSigned);
				editor.putBoolean(PREF_ISPURCHASED, IsPurchased);
				editor.putInt(PREF_MESSAGECOUNT, MessageCount);
				editor.putInt(PREF_AMTYPE, AMType);
				editor.putLong(PREF_AMLASTTIME, AMLastTime);
				
				StringBuilder sb = new StringBuilder();
				if (sb != null)
				{
					for (int i = 0; i < UserInfo.length; i ++)
					{
						// "%" and the delimiter are escaped, so a field may hold them.
						sb.append(String.valueOf(UserInfo[i]).replace("%", "%25").replace(PREF_DELIMITER, "%23")).append(PREF_DELIMITER);
					}
					editor.putString(PREF_USERINFO, sb.toString());
				}
				
				// save default messages used
				sb = new StringBuilder();
				if (sb != null)
				{
					for (int i = 0; i < DEFAULT_MESSAGE_USED.length; i ++)
					{
						if (DEFAULT_MESSAGE_USED[i])
							sb.append("true").append(PREF_DELIMITER);
						else
							sb.append("false").append(PREF_DELIMITER);
					}
					editor.putString(PREF_DMUSED, sb.toString());
				}
				
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Shows a dialog whose only button just closes it; any exception from building or showing it
	 * is printed and swallowed.
	 */
	public static void popupAlert(Context context, String title, String message)
    {
      try
      {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
            		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {}}).show();
      }
      catch (Exception e)
      {
    	  e.printStackTrace();
      }
	}
	
	/**
	 * Holds only the most recent dialog, so each show should be paired with a hide before the next
	 * show.
	 */
	private static Dialog LoadingDialog = null;
	/**
	 * Full-screen translucent dialog with the view_loading layout; the user cannot cancel it, so
	 * only hideLoadingProgress closes it.
	 */
	public static void showLoadingProgress(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View loadingView = inflater.inflate(R.layout.view_loading, null);

		LoadingDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LoadingDialog.setContentView(loadingView);
		LoadingDialog.setCancelable(false);
		LoadingDialog.show();
	}
	
	public static void hideLoadingProgress()
	{
		if (LoadingDialog != null)
			LoadingDialog.dismiss();
	}
	
	public static final String TEMP_FILE_DIR = "flirtpop";
    public static final String TEMP_FILE_NAME = "imgcam.tmp";
    public static final String TEMP_CROPFILE_NAME = "imgcropcam.tmp";
    public static final String TEMP_LASTFILE_NAME = "last.jpg";
    
	public static boolean IsPhotoFromCamera = false;
    /**
     * Returns the camera temp file in the flirtpop folder on external storage and creates that
     * folder if it is missing; the file itself is not created.
     */
    public static File getFile(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_DIR);
        if (!dir.exists()) {
        	dir.mkdir();
        }

        return new File(dir, TEMP_FILE_NAME);
    }

    /**
     * Uses the same folder as getFile and returns the path for last.jpg.
     */
    public static File getLastFile(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), TEMP_FILE_DIR);
        if (!dir.exists()) {
        	dir.mkdir();
        }

        return new File(dir, TEMP_LASTFILE_NAME);
    }
    
    /**
     * Decodes in two passes: the first reads only the dimensions, then the sample size is the
     * image width divided by ScreenWidth, at least 1. A 3000-wide image on a 1080 screen gives 2,
     * and an 800-wide one gives 1. The stream is reopened because the first pass used it up, and
     * any IOException gives null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri selectedImageURI)
	{
		Bitmap bmp = null;
		try
		{
			InputStream is = context.getContentResolver().openInputStream(selectedImageURI);
			BitmapFactory.Options ops = new BitmapFactory.Options();
        	ops.inJustDecodeBounds = true;
            
            BitmapFactory.decodeStream(is, null, ops);
            
            
            Log.v("", "height : " +ops.outHeight) ; 
	        Log.v("", "width : " +ops.outWidth) ;
	        Log.v("", "mime : " +ops.outMimeType) ;
	        
	        BitmapFactory.Options ops2 = new BitmapFactory.Options();
			float w = ops.outWidth;
	        
	        Log.v("", "display width: " + ScreenWidth + " height: " + ScreenHeight);
	        int scale = (int)(w / ScreenWidth);
	        if (scale < 1)
	        	scale = 1;
	        
	        Log.v("", "scale " + scale);
	        ops2.inSampleSize = scale;

            is.close();
            is = context.getContentResolver().openInputStream(selectedImageURI);
            bmp = BitmapFactory.decodeStream(is, null, ops2);
            is.close();
		}
		catch (IOException e) 
		{
            e.printStackTrace();
            bmp = null;
        }
		
		return bmp;
	}
    
    /**
     * A null or empty filename gives the default avatar, while a missing asset returns null, which
     * getUserProfileBitmap replaces with the default. A non-zero reqSize scales to a reqSize
     * square whatever the aspect ratio, so 120 gives 120 by 120.
     */
    public static Bitmap loadBitmapFromAsset(Context context, String filename, int reqSize)
	{
		if (filename == null || filename.equals(""))
			return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_avata)).getBitmap();
		
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		AssetManager asset = context.getAssets();
		InputStream inStream = null;

		try {
			inStream = asset.open(filename);
			bmp = BitmapFactory.decodeStream(inStream);
			if (reqSize != 0)
				bmp = Bitmap.createScaledBitmap(bmp, reqSize, reqSize, true);
		} catch (IOException e) {
			// Do nothing
		}
		finally {
			// The stream is closed on every path, including after a failed decode.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		return bmp;
	}
    
    /**
     * Encodes as JPEG at quality 100. The Base64.DEFAULT output may contain line breaks, which
     * decodeBase64ToBitmap accepts because it decodes with the same flag. The output has no % or #
     * characters, so the preference escaping leaves it unchanged.
     */
    public static String encodeBitmapToBase64(Bitmap immagex)
    {
    	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	  immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	  byte[] b = baos.toByteArray();
    	  String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

    	  return imageEncoded;
    }
    
    /**
     * Returns null for null or empty input, or when the bytes are not a decodable image; malformed
     * Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static Bitmap decodeBase64ToBitmap(String inputBase64)
    {
    	Bitmap img = null;
    	
    	if (inputBase64 != null && !inputBase64.equals(""))
    	{
	    	byte[] decodedByte = Base64.decode(inputBase64, Base64.DEFAULT);
	    	img = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    	}
    	return img;
    }
	
	/**
	 * Callback for uploadMessage; the argument is the Cloud function's string response, or Failed
	 * when the call errored.
	 */
	public interface onUploadDelegate
	{
		void onUploadFinished(String objectId);
	};
}
