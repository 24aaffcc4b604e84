package net.midalor.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Positive when c1 is later than c2. The result is rounded to the nearest hour, so 90 minutes
     * gives 2 and 29 minutes gives 0.
     */
    public static int hoursBetween(Calendar c1, Calendar c2) {
        long millis = c1.getTimeInMillis() - c2.getTimeInMillis();
        return Math.round((float) (millis) / (1000f * 3600f));
    }

    /**
     * Formatea la hora de una fecha con el formato
     * de hora del dispositivo.
     * 
     * @param context
     * @param dateTime
     * @return Texto formateado para mostrar por pantalla.
     */
    public static String formatTime(Context context, Date dateTime) {
            return DateFormat.getTimeFormat(context).format(dateTime);
    }
}
