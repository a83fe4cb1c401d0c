/*
 * Shared constants: intent action names prefixed with the app's package, and the notification ID
 * for the foreground service.
 */
package welsavex.chapapp;

	public class Constants {
		public interface ACTION {
			public static String MAIN_ACTION = "welsavex.chapapp.action.main";
			public static String PLAY_ACTION = "welsavex.chapapp.action.play";
			public static String STOP_ACTION = "welsavex.chapapp.action.stop";
			public static String STARTFOREGROUND_ACTION = "welsavex.chapapp.action.startforeground";
			public static String STOPFOREGROUND_ACTION = "welsavex.chapapp.action.stopforeground";
		}

		public interface NOTIFICATION_ID {
			public static int FOREGROUND_SERVICE = 122116120;
		}
	}
