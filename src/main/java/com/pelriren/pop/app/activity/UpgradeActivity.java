/*
 * Runs the account upgrade screen: it shows the chosen partner's photo and "name, age", sets up
 * in-app billing on creation, and lets the upgrade button buy the single item IAP_ID. The billing
 * callbacks are static fields that share static state (Self, IABHelper, PurchasedItemID,
 * IsSetupSuccessed, IsPurchasing), so an instance must have been created before buyItem or any
 * callback runs. A finished purchase, or an owned copy found by the inventory query after setup,
 * is consumed at once. Every outcome ends in nativeactionOnPurchased, whose success dialogs save
 * the purchased flag locally and in the cloud before the screen closes.
 */
package com.pelriren.pop.app.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.pop.app.R;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.UITouchButton;
import com.iap.IabHelper;
import com.iap.IabResult;
import com.iap.Inventory;
import com.iap.Purchase;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class UpgradeActivity extends BaseActivity {

    /**
     * Set in onCreate; the static listeners and dialogs use it as their context, so it refers to
     * the most recently created instance.
     */
    public static UpgradeActivity Self = null;
    
	/**
	 * True from buyItem until nativeactionOnPurchased runs, or until launching the purchase flow
	 * throws.
	 */
	public static boolean IsPurchasing = false;

	/**
	 * Result codes passed to nativeactionOnPurchased; only INIT_BILLING_NO, CONSUMEPURCHASE_YES,
	 * CONSUMEPURCHASE_NO and PURCHASE_ALREADY_PURCHASED get a dialog, and the rest reach the
	 * default branch with no message.
	 */
	public static final int INIT_BILLING_NO = 0;
	public static final int INIT_BILLING_YES = 1;
	public static final int LOADSKUITEMS_ITEMS_NO = 3;
	public static final int LOADSKUITEMS_ITEMS_YES = 2;
	public static final int PURCHASE_FAIL = 6;
	public static final int PURCHASE_SUCCESS = 4;
	public static final int PURCHASE_ALREADY_PURCHASED = 5;
	/** on purchase complete, set when consume process succeeded */
	public static final int CONSUMEPURCHASE_YES = 9;
	/** on purchase complete, set when consume process failed */
	public static final int CONSUMEPURCHASE_NO = 10;
	public static final int CONSUMEPURCHASE_NONCONSUMABLE = 11;

	/**
	 * Replaced on every onCreate; onActivityResult forwards billing results to it.
	 */
	public static IabHelper IABHelper;
	/** the SKU of the inventory item to buy */
    public static String IAP_ID = "com.pelriren.pop.app.newpurchase";
	/**
	 * Set by buyItem; a finished purchase is consumed only when its SKU equals this value.
	 */
	public static String PurchasedItemID;
	
    public static String DEVELOPER_PUBLIC_KEY = "YOUR_PLAY_BILLING_PUBLIC_KEY";

	/**
	 * Written by the setup callback; buyItem checks it before launching the purchase flow.
	 */
	public static boolean IsSetupSuccessed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_upgrade);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent, which leaves the default photo and blank info
		// text.
		int partnerId = intent.getIntExtra("partner_id", -1);

        // Must be set before initIAPObject so that callbacks fired by setup have a context.
        Self = this;
    	
		initIAPObject();

		View headerTxt = this.findViewById(R.id.txt_header);
		// Tapping the header closes this screen and starts HomeActivity with CLEAR_TOP, so
		// activities above an existing HomeActivity are cleared; the back button below only
		// finishes this one.
		UITouchButton.applyEffect(headerTxt, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() { public void run() {
			UpgradeActivity.this.finish();
			
			Intent i = new Intent(UpgradeActivity.this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    Bundle options = ActivityOptions.makeCustomAnimation(UpgradeActivity.this.getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();
			startActivity(i, options);

		}});
		
		View btnHome = this.findViewById(R.id.button_back);
		UITouchButton.applyEffect(btnHome, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() { public void run() {
			UpgradeActivity.this.finish();
			
		}});

		View btnUpgrade = this.findViewById(R.id.button_upgrade);
		UITouchButton.applyEffect(btnUpgrade, 3, Global.BUTTON_NORMAL_ALPHA, Global.BUTTON_FOCUS_ALPHA, new Runnable() { public void run() {
			buyItem();
		}});

		/**
		 * show user info
		 */
		String user_photo = "";
		String user_info = "";
	    ImageView imgV = (ImageView)findViewById(R.id.user_photo);

	    // Partner ids are 1-based: partner_id 3 reads row 2 of USERS_DB.
	    if (partnerId > 0) {
			user_photo = Global.USERS_DB[partnerId - 1][Global.USER_PHOTO];
			
			user_info += Global.USERS_DB[partnerId - 1][Global.USER_NAME];
			user_info += ", ";
			user_info += Global.USERS_DB[partnerId - 1][Global.USER_AGE];
	    } 
	    
	    if (user_photo == null || user_photo.isEmpty()) {
			imgV.setImageResource(R.drawable.default_avata);
	    } else {
        	// Decoded to 160 scaled pixels, e.g. 320 px on a display whose scaled density is 2.
        	Bitmap bitmap = Global.loadBitmapFromAsset(this, user_photo, (int)(160 * mDisplayMetrics.scaledDensity));
	    	imgV.setImageBitmap(bitmap);
		}

		TextView info = (TextView) findViewById(R.id.user_info);
		info.setText(user_info);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs from the OK button of a success dialog. The flag is saved locally before the cloud
	 * call, so it stays set even if that call fails; the screen closes only when the cloud update
	 * returns no error, otherwise the error is logged and the user stays here.
	 */
	private static void savePurchaseSettings() {
		Global.showLoadingProgress(Self);

		Global.IsPurchased = true;
		Global.savePreferences(Self);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("type", "update_purchased");
		params.put("userId", Global.UserInfo[0]);
		params.put("isPurchased", true);
		
		ParseCloud.callFunctionInBackground("update_user", params, new FunctionCallback<String>() {
			@Override
			public void done(String ret, ParseException e) {
				Global.hideLoadingProgress();
		        if (e == null) {
		        	Self.finish();
		        } else {
		        	Log.d("", e.getMessage());
		        }
			}
		});
	}
	
	/**
	 * Setup is asynchronous: IsSetupSuccessed stays false until the callback reports success, so
	 * an upgrade tap before then reports INIT_BILLING_NO. On success the inventory query consumes
	 * any copy of IAP_ID the account still owns.
	 */
	private void initIAPObject() {

		IABHelper = new IabHelper(this, DEVELOPER_PUBLIC_KEY);

		if (IABHelper != null) {
			try {
				IABHelper
						.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									// Oh noes, there was a problem.
									Log.d("~~~", "~~~~setup failed!");
									IsSetupSuccessed = false;
								} else {
									IsSetupSuccessed = true;
									IABHelper
											.queryInventoryAsync(mReceivedInventoryListener);
									Log.d("~~~", "~~~~setup successed!");
								}
							}
						});
			}
			catch (Exception e) {
				// A setup exception is only printed, leaving IsSetupSuccessed false so later
				// purchases report INIT_BILLING_NO.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A failure maps to PURCHASE_ALREADY_PURCHASED when the response is item-already-owned,
	 * otherwise to PURCHASE_FAIL. On success the purchase is consumed, and the consume listener
	 * reports the final outcome.
	 */
	public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			
			if (result.isFailure()) {
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					nativeactionOnPurchased(PURCHASE_ALREADY_PURCHASED, PurchasedItemID);
				} else {
					nativeactionOnPurchased(PURCHASE_FAIL, PurchasedItemID);
				}
				return;
			}

			if (purchase.getSku().equals(PurchasedItemID)) {
				IABHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}

		}
	};

	/**
	 * Static so the upgrade button can call it; it always purchases IAP_ID through Self.
	 */
	public static void buyItem() {

		Log.d("~~~", "~~~~BuyItem");
		
		IsPurchasing = true;
		
		PurchasedItemID = IAP_ID;
		
		if (IsSetupSuccessed) {
			try {
				// The request code 10001 comes back through onActivityResult, which hands it to
				// the helper.
				IABHelper
						.launchPurchaseFlow(
								Self,
								PurchasedItemID,
								10001,
								mPurchaseFinishedListener,
								"");
			} catch (Exception e) {
				// If the launch throws, the user sees the error here and IsPurchasing is cleared
				// directly, because no result code reaches nativeactionOnPurchased.
				new AlertDialog.Builder(Self)
	            .setTitle("Error")
	            .setMessage("Purhcase failed. " + e.getMessage())
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int wchich) {
	                }
	            })
	            .show();

	    		e.printStackTrace();
	    		IsPurchasing = false;
			} 
		} else {
			nativeactionOnPurchased(INIT_BILLING_NO, PurchasedItemID);
		}

	}

	/**
	 * Runs after setup succeeds or from consumeItem; an owned IAP_ID purchase is consumed, which
	 * ends in the success or failure dialog through the consume listener.
	 */
	public static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (IABHelper != null) {
				if (result.isFailure()) {
					Global.popupAlert(Self, "Failed to query inventory: " + result, "Error");
					
				} else {
					Purchase purchase = inv.getPurchase(IAP_ID);
					if (null != purchase) {
						IABHelper.consumeAsync(
								inv.getPurchase(IAP_ID),
								mConsumeFinishedListener);
					}
				}
			}
		}
	};

	/**
	 * Reports CONSUMEPURCHASE_YES or CONSUMEPURCHASE_NO with the purchase's SKU, chosen only by
	 * whether consuming succeeded.
	 */
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (IABHelper != null) {
				if (result.isSuccess()) {
					nativeactionOnPurchased(CONSUMEPURCHASE_YES, purchase.getSku());
				} else {
					// handle error
					nativeactionOnPurchased(CONSUMEPURCHASE_NO, purchase.getSku());
				}
			}
		}
	};

	/**
	 * Requires initIAPObject to have run, since IABHelper is dereferenced without a check.
	 */
	public static void consumeItem() {
		IABHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	private static void nativeactionOnPurchased(int result, String item) {

		switch (result) {
		case INIT_BILLING_NO:
			new AlertDialog.Builder(Self)
            .setTitle("Error")
            .setMessage("In-App-Purhcase was not initialized.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wchich) {
                }
            })
            .show();

			break;
		
		case CONSUMEPURCHASE_YES:
			// Only OK saves the purchase, so dismissing the dialog another way leaves the flag
			// unsaved.
			new AlertDialog.Builder(Self)
            .setTitle("Success")
            .setMessage("Congratulations! You have upgraded your account.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wchich) {
        			savePurchaseSettings();
                }
            })
            .show();
			
			break;
			
		case CONSUMEPURCHASE_NO:
			new AlertDialog.Builder(Self)
            .setTitle("Error")
            .setMessage("Upgrade Failed.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wchich) {
                }
            })
            .show();
			
			break;
			
		case PURCHASE_ALREADY_PURCHASED:
			new AlertDialog.Builder(Self)
            .setTitle("Success")
            .setMessage("You already upgraded your account before.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int wchich) {
        			savePurchaseSettings();
                }
            })
            .show();
			
			break;
			
		default:
			break;
		}

		// Cleared for every code, including those that fall to the default branch.
		IsPurchasing = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the helper first; any it does not claim fall through to the normal
		// activity handling.
		if ( IABHelper == null ) return;

		// Pass on the activity result to the helper for handling
		if (!IABHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
