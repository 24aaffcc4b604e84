/*
 * Copies the library's resource ids from R into nested holder classes grouped by resource type,
 * each constant keeping the name of its R field. The values are read from R when a holder class is
 * first used, so they always equal R's ids. Code can reach a resource by its type and name through
 * these holders.
 */
package net.midalor.sailsafe.library;

/**
 * Identificadores de los recursos usados por la librería, tomados de R.
 */
public final class AppResources {

	public static final class ColorRes {
		public static final int rojo_aviso = R.color.rojo_aviso;
	}

	/**
	 * Drawable ids, read from R like every other holder here.
	 */
	public static final class DrawableRes {
		public static final int alarm = R.drawable.alarm;
		public static final int icon2 = R.drawable.icon2;
		public static final int icon_notif_warning = R.drawable.icon_notif_warning;
		public static final int icon_notification = R.drawable.icon_notification;
	}

	/**
	 * View ids; textoActualiza and btnActualizaOK are the update-notes views that the tests read
	 * and click, through R.id, on UpdateInfoActivity.
	 */
	public static final class IdRes {
		public static final int btnActualizaOK = R.id.btnActualizaOK;
		public static final int btnAdjAnchor = R.id.btnAdjAnchor;
		public static final int btnGoMain = R.id.btnGoMain;
		public static final int btnMapVerSat = R.id.btnMapVerSat;
		public static final int ed_dialog_adj_bearing = R.id.ed_dialog_adj_bearing;
		public static final int ed_dialog_adj_distance = R.id.ed_dialog_adj_distance;
		public static final int lbMetros = R.id.lbMetros;
		public static final int map = R.id.map;
		public static final int textoActualiza = R.id.textoActualiza;
	}

	public static final class LayoutRes {
		public static final int actualizaciones = R.layout.actualizaciones;
		public static final int dialog_adj_anchor = R.layout.dialog_adj_anchor;
		public static final int map2 = R.layout.map2;
	}

	/**
	 * String ids. alarma_FueraMargen, alarma_GPSNoDisponible, alarma_GPSDeshabilitado,
	 * app_ProblemaBateria and main_NoLocation are the texts the tests expect in alarm
	 * notifications, SMS replies and toasts. Renaming one of them in R means renaming it here too,
	 * or this class stops compiling.
	 */
	public static final class StringRes {
		public static final int actualiza_Texto = R.string.actualiza_Texto;
		public static final int alarma_FueraMargen = R.string.alarma_FueraMargen;
		public static final int alarma_GPSDeshabilitado = R.string.alarma_GPSDeshabilitado;
		public static final int alarma_GPSNoDisponible = R.string.alarma_GPSNoDisponible;
		public static final int app_Activo = R.string.app_Activo;
		public static final int app_AlarmaGarreo = R.string.app_AlarmaGarreo;
		public static final int app_BateriaMuyBaja = R.string.app_BateriaMuyBaja;
		public static final int app_Cancelar = R.string.app_Cancelar;
		public static final int app_ConectarCargador = R.string.app_ConectarCargador;
		public static final int app_name = R.string.app_name;
		public static final int app_No = R.string.app_No;
		public static final int app_ProblemaBateria = R.string.app_ProblemaBateria;
		public static final int app_Si = R.string.app_Si;
		public static final int app_SoloPro = R.string.app_SoloPro;
		public static final int err_Datos_Incorrectos = R.string.err_Datos_Incorrectos;
		public static final int main_NoLocation = R.string.main_NoLocation;
		public static final int permisos_explicaSMS = R.string.permisos_explicaSMS;
		public static final int permisos_explicaUsePhone = R.string.permisos_explicaUsePhone;
		public static final int pref_aviso_modoBadGPS = R.string.pref_aviso_modoBadGPS;
		public static final int pref_msg_test_sound = R.string.pref_msg_test_sound;
		public static final int pref_tel_min_char = R.string.pref_tel_min_char;
		public static final int sector_Mapa = R.string.sector_Mapa;
		public static final int sector_Satelite = R.string.sector_Satelite;
		public static final int txt_Aceptar = R.string.txt_Aceptar;
		public static final int txt_Aviso = R.string.txt_Aviso;
	}

	/**
	 * The preferences XML id, the only XML resource named here.
	 */
	public static final class XmlRes {
		public static final int preferencias = R.xml.preferencias;
	}
}
