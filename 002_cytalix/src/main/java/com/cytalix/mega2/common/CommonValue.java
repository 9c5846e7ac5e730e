/*
 * Groups fixed settings into nested static classes by area: mail sending, client types with their
 * display names, license kinds, user lock actions, session-end reason codes, admin levels, upgrade
 * states and the log directory.
 */
package com.cytalix.mega2.common;

public class CommonValue {
	public static class MAIL{
		public static final int QUEUESIZE = 10000;
		public static final boolean SSL = true;
		/**
		 * ALG and AUTH are declared as Object, so any caller that reads them as a String or
		 * boolean needs a cast.
		 */
		public static final Object ALG = "TLSv1.2";
		public static final Object AUTH = true;
	}
	
	public static class CLIENT{
		public static final String MEGA_LINUX = "MEGA_LINUX";
		public static final String MEGA_LINUX_NAME = "Linux Client";
		public static final String MEGA_WINDOW = "MEGA_WINDOW";
		public static final String MEGA_WINDOW_NAME = "Windows Client";
		
	}
	
	public static class LICENSE{
		public static final int NONE = 0;
		public static final int COUSTOM = 1;
		public static final int CLOUD = 2;
		
		public static final int KEYFILELIFE_D = 30;
	}
	
	public static class LOCKUSERMODTYPE{
		public static final int RELEASE = 1;
		public static final int LOCK = 2;
	}
	
	public static class SESSIONENDTYPE{
		/**
		 * Each session-end reason is a four-character code, running from E000 to E004.
		 */
		public static final String TRASHCLEAR = "E000";
		public static final String TIMEOVER = "E001";
		public static final String ANOTHERUSER = "E002";
		public static final String LOGOUT = "E003";
		public static final String CHANGEDAUTH = "E004";
	}
	
	public static class ADMINLEVEL{
		public static final int DEVICE=10;
		public static final int NORMAL=20;
		public static final int SUPER=30;
	}
	
	public static class UPGRADE{
		public static final String DIST = "distribution";
		public static final String WAIT = "wait";
	}
	
	public static final String LOGPATH = "/mega/logs";
}
