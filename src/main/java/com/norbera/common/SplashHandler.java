/*
 * Runs a splash sequence as a chain of delayed messages on one Handler. startSplash shows the
 * splash; 5.5 s later the logo step loads app data and shows the logo; 3 s after that, login or
 * authentication is checked before the host is told to move on. Each screen action is delegated to
 * the Interface given at construction. handleMessage clears all pending messages before acting, so
 * normally only one scheduled step is alive at a time. Data is reloaded only when the stored
 * confid changes, and a one-shot cancel flag sends the auth check down a restart path.
 */
package com.norbera.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbera.common.Activity.SplashActivity;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

public class SplashHandler extends Handler{

	public SplashHandler(Interface pInterface){
		{
			LogUtil.i(TAG, "Creating SplashHandler " + SettingsHelper.getConfid() + ".");
			mSplashHandlerInterface = pInterface;
		}
	}
	
	// Timeout lengths and splash messages
	private static final String TAG = "SplashHandler";
	/**
	 * Extra wait added each time the host's delayLogo() asks to hold the logo step; TIME_LOGO is
	 * how long the logo shows before the auth check, and TIME_SPLASH how long the splash shows
	 * before the logo step.
	 */
	private static final long TIME_LOGO_DELAY = 1000L;
	private static final long TIME_LOGO       = 3000L;

	private static final long TIME_SPLASH     = 5500L;
	private static final int MSG_SPLASH_START = 10;
	private static final int MSG_LOGO_START   = 11;
	private static final int MSG_LOGO_BUSY    = 12;
	private static final int MSG_LOGO_COMPLETE = 13;
	private static final int MSG_NEXT_ACTIVITY = 14;
	/**
	 * Confid the app data was last loaded for; setupData compares it with the stored setting to
	 * skip needless reloads. It starts empty, so the first logo step always reloads.
	 */
	protected String appConfidReset = "";
	/**
	 * One-shot flag set by appAuthenticationCanceled(); the next checkAuthOrContinue takes the
	 * cancel path and clears it.
	 */
	private boolean appAuthenticationCanceled = false;

	public interface Interface{
		Activity    interfaceActivity();
		void        displaySplash();
		boolean     delayLogo();
		void        displayLogo();
		void        displayLogin();
		boolean     displayAuthenticate();
		void	    startSyncUserProfile();
		void	    continueToNextActivity();
		void        errorLoadingDatabase();
		void        alertNoWifiOnStart();
	}

	private Interface mSplashHandlerInterface;


	public void startSplash(){
		Message msgHandleSplash = Message.obtain(this, MSG_SPLASH_START, 0, 0);
		msgHandleSplash.sendToTarget();
	}

	/**
	 * A zero or negative delay sends at once; the MSG_SPLASH_START case calls this with
	 * TIME_SPLASH.
	 */
	public void startLogo(long pDelay){
		Message msg = new Message();
		msg.what = MSG_LOGO_START;
		if(pDelay <= 0)
			this.sendMessage(msg);
		else
			this.sendMessageDelayed(msg, pDelay);
	}

  	public void delayNextActivity(){
		startNextActivity(1000L);	
	}
	
	public void gotoRepeatComplete() {
		Message msg = new Message();
		msg.what = MSG_LOGO_COMPLETE;
		this.sendMessageDelayed(msg,500);
	}

	/**
	 * Posts MSG_LOGO_START, so it re-enters the logo step with its delay check and data setup;
	 * goDirectToNextActivity is the path that reaches continueToNextActivity.
	 */
	public void startNextActivity(long pDelay) {
		Message msg = new Message();
		msg.what = MSG_LOGO_START;		
		if(pDelay <= 0)
			this.sendMessage(msg);
		else
			this.sendMessageDelayed(msg, pDelay);
	}

	public void goDirectToNextActivity(long pDelay){

				Message msgExecuteNext = new Message();
				msgExecuteNext.what = SplashHandler.MSG_NEXT_ACTIVITY;
				this.sendMessageDelayed(msgExecuteNext, pDelay);
	}

	/**
	 * Runs when the logo time ends. Login takes precedence over authentication. When
	 * displayAuthenticate() returns true, the check runs again 500 ms later through
	 * gotoRepeatComplete. With neither required, the next activity follows after 50 ms.
	 */
	public void checkAuthOrContinue() {
		LogUtil.v(TAG, "checkAuthOrContinue " + SettingsHelper.getConfid()+".");
		Message msgExecuteNext;
		if(!appAuthenticationCanceled) {
			if (App.data().defines().userMustLogin()) {
				mSplashHandlerInterface.displayLogin();
			} else if (App.data().defines().userMustAuthenticate()) {

				if (mSplashHandlerInterface.displayAuthenticate())
					gotoRepeatComplete();
			} else {
				goDirectToNextActivity(50L);
			}
		}
		else{
			appAuthenticationCanceled = false;
			// Event projects clear the stored confid and soft-restart the app; other project types
			// hand off to the password handler.
			if(App.data().getDefine("EP_PROJECT_TYPE").equals("Event")){
				Toast.makeText(App.getAppContext(), EPLocal.getString(342), Toast.LENGTH_SHORT).show();
				SettingsHelper.setMainSettingString("confid", "");
				Activity interfaceActivity = mSplashHandlerInterface.interfaceActivity();
				NorbeRaLaunchFactory.LaunchSoftRestart(interfaceActivity, null, false);
			}
			else{
				Toast.makeText(App.getAppContext(), EPLocal.getString(219), Toast.LENGTH_SHORT).show();	
				msgExecuteNext = new Message();
				// 104 is the password handler's RESET_AND_SHUTDOWN: back to the primary event, and
				// the splash closes.
				msgExecuteNext.what = 104;
				// The cast requires the host activity to be a SplashActivity; any other type
				// throws ClassCastException.
				new AppPasswordHandler((SplashActivity) mSplashHandlerInterface.interfaceActivity())
						.sendMessageDelayed(msgExecuteNext, 1000L);
			}
		}
	}

	@Override
	public void handleMessage(Message pMessage){
		// Drops every other pending message and runnable on this handler. For example, a queued
		// MSG_LOGO_COMPLETE disappears if some other message is dispatched first.
		this.removeCallbacksAndMessages(null);
		switch(pMessage.what){
			case MSG_SPLASH_START:
				LogUtil.v(TAG, "MSG_SPLASH_START" + SettingsHelper.getConfid() + ".");
				mSplashHandlerInterface.displaySplash();
				startLogo(TIME_SPLASH);
				break;

			case MSG_LOGO_START:
				LogUtil.v(TAG, "MSG_LOGO_START" + SettingsHelper.getConfid() + ".");
				// While the host still needs time, retry every TIME_LOGO_DELAY (1 s) without
				// touching data.
				if(mSplashHandlerInterface.delayLogo()) {
					LogUtil.v(TAG, "Splash sto`p delayed");
					startLogo(TIME_LOGO_DELAY);
					break;
				}
				// A failed data load ends the chain here; no further message is scheduled.
				if(!setupData()) {
					LogUtil.v(TAG, "Error initializing app data. App must quit.");

					mSplashHandlerInterface.errorLoadingDatabase();
					break;
				}
				mSplashHandlerInterface.startSyncUserProfile();
				mSplashHandlerInterface.displayLogo();
				Message msg = new Message();
				msg.what = MSG_LOGO_COMPLETE;
				this.sendMessageDelayed(msg, TIME_LOGO);
				break;

			case MSG_LOGO_COMPLETE:
				LogUtil.v(TAG, "MSG_LOGO_COMPLETE" + SettingsHelper.getConfid() + ".");
				checkAuthOrContinue();
				break;

			case MSG_NEXT_ACTIVITY:
				LogUtil.v(TAG, "MSG_NEXT_ACTIVITY" + SettingsHelper.getConfid() + ".");
				mSplashHandlerInterface.continueToNextActivity();
				break;

			default:
				break;
		}
		super.handleMessage(pMessage);
	}

	/**
	 * Returns the result of App.data().init() after a reload, or true when the stored confid
	 * equals the last loaded one and is non-empty. Timings are logged in milliseconds, the
	 * nanosecond difference divided by 1,000,000.
	 */
	private boolean setupData() {
		boolean valid = false;

		if(!appConfidReset.equals(SettingsHelper.getMainSettingString("confid")) || appConfidReset.isEmpty()) {
			appConfidReset = SettingsHelper.getMainSettingString("confid");
			long before = System.nanoTime();
			App.resetData();
			long after = System.nanoTime();
			LogUtil.i(TAG, " resetData(" + (after-before)/1000000 + "ms): ");

			before = System.nanoTime();
			valid = App.data().init();
			after = System.nanoTime();
			LogUtil.i(TAG, " App.data().init(" + (after-before)/1000000 + "ms): ");
		}
		else{
			valid = true;
		}

		return valid;
	}

	public void appAuthenticationCanceled() {
			appAuthenticationCanceled = true;
	}
}
