package com.almevel.util;

public final class R {
    public static final class string {
		public final static int addon_connection_not_authorised       = 2131165184;
    }
}
