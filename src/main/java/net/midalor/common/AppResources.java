/*
 * Fixed resource IDs grouped by kind, which HelpBubble and DialogUtils use to inflate the help
 * layout, find its views, set bubble backgrounds and label buttons. The values must equal the IDs
 * the packaged resources actually receive, or lookups fail or load the wrong resource.
 */
package net.midalor.common;

/**
 * Identificadores de los recursos usados por la librería.
 * 
 * **/
public final class AppResources {
	
	public static final class LayoutRes {
		public static final int help_layout = 0x7f0a001f;
	}
	
	/**
	 * HelpBubble picks one of the five bocadillo drawables from its placement and the room below
	 * the anchor.
	 */
	public static final class DrawableRes {
		public static final int ic_launcher = 0x7f070092;
		public static final int bocadillo_b_l = 0x7f070056;
		public static final int bocadillo_b_r = 0x7f070057;
		public static final int bocadillo_t_c = 0x7f070058;
		public static final int bocadillo_t_l = 0x7f070059;
		public static final int bocadillo_t_r = 0x7f07005a;
	}
	
	public static final class IdRes {
		public static final int help_layout_root = 0x7f080054;
		public static final int help_tv = 0x7f080055;
	}
	
	public static final class StringRes{
		public static final int txt_No = 0x7f0d009d;
		public static final int txt_Si = 0x7f0d00a0;
		public static final int txt_Aceptar = 0x7f0d009a;
		public static final int txt_Aviso = 0x7f0d009b;
		public static final int app_name = 0x7f0d002e;
	}
}
