/*
 * Posts a local notification when a broadcast arrives, built from id, title and text extras
 * carried by the broadcast intent. Tapping it relaunches the app's launch activity, which receives
 * the user-info bundle and the game-defined tag and id extras. Before posting, apps targeting Oreo
 * or later make sure a notification channel exists, creating it once with low importance and an
 * app sound when it is absent. Any exception during this work is printed and no notification is
 * shown.
 */
package com.welletec.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ixtenix.talkingtomjetski2.R;

import org.springframework.util.StringUtils;

public class Receiver extends BroadcastReceiver {
	
	/**
	 * These are the keys read from the incoming broadcast. The user-info and game-defined keys are
	 * reused unchanged on the launch intent, so the launched activity reads them under the same
	 * names.
	 */
	public static final String ID_EXTRA = "com.welletec.notifications.Id";
	public static final String TITLE_EXTRA = "com.welletec.notifications.Title";
	public static final String TEXT_EXTRA = "com.welletec.notifications.Text";
	public static final String USERINFO_EXTRA = "com.welletec.notifications.UserInfo";

	public static final String GAME_DEFINED_TAG_EXTRA = "com.welletec.notifications.TagFromGame";
	public static final String GAME_DEFINED_ID_EXTRA = "com.welletec.notifications.IdFromGame";

	/**
	 * This is the only channel this receiver posts to. Its id becomes the visible name "Default"
	 * in createNotificationChannel.
	 */
	public static final String DEFAULT_CHANNEL = "default";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			NotificationManager notifier = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

			Resources myRes = context.getResources();
			PackageManager pm = context.getPackageManager();
			String pkg = context.getPackageName();
			
	        // A missing id extra yields 0, so broadcasts without one share and replace the same
	        // notification slot.
	        int id = intent.getIntExtra( ID_EXTRA, 0 );
	        CharSequence title = intent.getCharSequenceExtra( TITLE_EXTRA );
	        CharSequence text = intent.getCharSequenceExtra( TEXT_EXTRA );
			
			// getLaunchIntentForPackage returns null when the package has no launcher activity.
			// The putExtra calls below would then throw, and the outer catch would skip the
			// notification.
			Intent theIntent = pm.getLaunchIntentForPackage( pkg );
			if( intent.hasExtra( USERINFO_EXTRA ) ) {
				Bundle userInfo = intent.getBundleExtra( USERINFO_EXTRA );
				theIntent.putExtra( USERINFO_EXTRA , userInfo );
			}
			
			if( intent.hasExtra( GAME_DEFINED_TAG_EXTRA ))
			{
				theIntent.putExtra(GAME_DEFINED_TAG_EXTRA, intent.getStringExtra(GAME_DEFINED_TAG_EXTRA));
			}

			if( intent.hasExtra( GAME_DEFINED_ID_EXTRA ))
			{
				theIntent.putExtra(GAME_DEFINED_ID_EXTRA, intent.getIntExtra(GAME_DEFINED_ID_EXTRA, 0));
			}
			// The notification id is the request code, so each notification keeps its own extras.
			PendingIntent pending = PendingIntent.getActivity( context, id, theIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
			
			
			final NotificationManager notificationManager =
				(NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

			//Set Notification channel
			int sdk_version = android.os.Build.VERSION.SDK_INT;
			// The branch depends on the app's target SDK, not the device version. On an older
			// device with a newer target, the channel step does nothing and the builder's channel
			// id has no effect.
			if (context.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
				try {
					checkNewNotificationChannel(notificationManager, context, DEFAULT_CHANNEL, null);
				}
				catch (Exception e) {
					e.printStackTrace();
					// If the channel cannot be set up, nothing is posted rather than posting to a
					// channel that may not exist.
					return;
				}
				androidx.core.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);
				mBuilder.setContentTitle(title);
				mBuilder.setContentText(text);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setContentIntent(pending);
				mBuilder.setAutoCancel(true);
				if (sdk_version < android.os.Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setSmallIcon(R.drawable.icon);
				}
				if (sdk_version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setSmallIcon(R.drawable.icon);
				}
				// If I have the new color then set it up
				if ( myRes.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color ) != Color.parseColor("#000000")){
					mBuilder.setColor(context.getResources().getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color));
				}
				// The large icon is added only below Lollipop. On newer versions only the small
				// icon and the accent color are used.
				if( sdk_version < android.os.Build.VERSION_CODES.LOLLIPOP ) {
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				}
				// Posting with an id that is already shown replaces that notification instead of
				// adding a second one.
				notifier.notify(id, mBuilder.build());
			}
			else
			{
				// This branch is for apps targeting below Oreo, where the builder takes no channel
				// id. Otherwise the notification is built the same way as above.
				androidx.core.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setContentTitle(title);
				mBuilder.setContentText(text);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setContentIntent(pending);
				mBuilder.setAutoCancel(true);
				if (sdk_version < android.os.Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setSmallIcon(R.drawable.icon);
				}
				if (sdk_version >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setSmallIcon(R.drawable.icon);
				}
				// If I have the new color then set it up
				if ( myRes.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color ) != Color.parseColor("#000000")){
					mBuilder.setColor(context.getResources().getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color));
				}
				if( sdk_version < android.os.Build.VERSION_CODES.LOLLIPOP ) {
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
				}
				notifier.notify(id, mBuilder.build());
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the app notification channel exists on Android Oreo and above
	 * and create it if it does not
	 * @param notificationManager the notification manager for handling notifications
	 * @param context the application context
	 * @param channelId the Id for the channel to create
	 * @param songFile the raw sound resource for the channel, or null for the default one
	 */
	private static void checkNewNotificationChannel(NotificationManager notificationManager, Context context, String channelId, String songFile)
	{
		// The device version is checked here because the caller tests only the target SDK, and the
		// channel APIs exist only from Oreo.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Setting push notification settings for Oreo
			if (null == notificationManager.getNotificationChannel(channelId)) {
				NotificationChannel notificationChannel = createNotificationChannel(context, channelId, songFile);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Create and return the Notification channel
	 * @param  context the application context
	 * @return NotificationChannel - the Notification channel
	 */
	private static NotificationChannel createNotificationChannel(Context context, String channelId, String songFile) {
		NotificationChannel defaultChannel = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Create the default channel only on API 26+ devices
			String channelName = StringUtils.capitalize(channelId.replaceAll("_", " "));
			// A caller-supplied sound gets default importance. With no sound, the channel is low
			// importance and falls back to the tf_notification raw resource.
			if (songFile != null) {
				defaultChannel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_DEFAULT);
			} else {
				defaultChannel = new NotificationChannel(channelId, channelName,
						NotificationManager.IMPORTANCE_LOW);
				songFile = "tf_notification";
			}

			// by default, use the application notification sound
			defaultChannel.setSound(
					Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + songFile.replace(".wav", "")),
					new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.build());

			// Configure the notification channel.
			defaultChannel.enableLights(true);
			// Lights use the same color resource as the notification accent, and vibration is
			// explicitly turned off.
			defaultChannel.setLightColor(
					context.getResources().getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color));
			defaultChannel.enableVibration(false);

		}

		// This returns null below Oreo, but the only caller reaches this method inside its own
		// Oreo check.
		return defaultChannel;
	}
	private Notification build_J(Notification.Builder builder) {
	    return builder.build();
	}

	@SuppressWarnings("deprecation")
	private void setOptions_L(Notification.Builder builder, CharSequence text) {
	    // Low priority is combined with a big-text style so that long text can expand in the
	    // shade.
	    builder.setPriority(Notification.PRIORITY_LOW);

	    builder.setStyle(new Notification.BigTextStyle().bigText(text));
	}

	@SuppressWarnings("deprecation")
	private void setNotificationColour_L(Resources resources,Notification.Builder builder) {

		// If I have the new color then set it up
		if ( resources.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color) != Color.parseColor("#000000")){
			builder.setColor(resources.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color));
		}
	}

	@SuppressWarnings("deprecation")
	private void setNotificationColour_M(Resources resources, Notification.Builder builder) {

		// If I have the new color then set it up
		if (resources.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color) != Color.parseColor("#000000")) {
			builder.setColor(resources.getColor(com.ixtenix.o7sdk.R.color.lollipop_notification_color, null));
		}
	}
}
