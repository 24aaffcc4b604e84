/*
 * Draws a safe zone and wind and boat overlays on a GoogleMap. setSettings must come before
 * drawZone. drawZone builds the zone from WindConfig, either a full ring or a pie slice, and adds
 * an optional inner circle. It can fit the camera to the zone, then stores the centre and calls
 * drawBoat. drawBoat draws only when setVisible(true) has been called and setForecasts has
 * supplied a non-empty list. It places a wind arrow on the margin at the selected forecast's
 * bearing. When boatInfo is visible, it also draws a warning boat, a red line and a name label on
 * the opposite side. The map objects added are kept in holder classes so that redraw(true) can
 * remove them.
 */
package net.midalor.sailsafe.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import net.midalor.sailsafe.alarm.AlarmSettings;
import net.midalor.sailsafe.library.FondeoApplication;
import net.midalor.sailsafe.library.R;

public class MapDrawer {
  private GoogleMap map = null;
  /**
   * Holds the zone shapes from drawZone and the forecast overlays from drawBoat. Only the forecast
   * overlays are removed by drawBoat(true).
   */
  private OverlayLayers layers;
  /**
   * Holds the line and marker from drawHeadingLine. getOverlays exposes them so the caller can
   * remove them.
   */
  private Overlays overlays = null;
  /**
   * The zone centre, set by drawZone or ensurePosition. redraw and drawAtPosition reuse it.
   */
  private LatLng position = null;
  private WindConfig settings = null;
  private boolean visible;
  private Context context = null;
  /**
   * getBoatInfo hands this same object out for callers to change. drawBoat reads its visibility,
   * bearing and name each time it runs.
   */
  private AlarmSettings boatInfo = new AlarmSettings();
  /**
   * A private copy filled by setForecasts. While it is null or empty, drawBoat draws nothing.
   */
  private ForecastList forecasts;
  /**
   * An index into forecasts. It is not range-checked, so it must be below forecasts.size()
   * whenever drawBoat runs.
   */
  private int selectedIndex;

  public MapDrawer(GoogleMap map,
                   Context context) {
    this.map = map;
    this.context = context;
    overlays = new Overlays();
    layers = new OverlayLayers();
  }

  /**
   * Fits the camera to all points with 5 px padding, then zooms out one level around the same
   * centre so the shape does not touch the screen edges. An empty list makes build() throw.
   */
  public static void fitBounds(GoogleMap map,
                                  List<LatLng> points) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    for (LatLng point : points) {
      builder.include(point);
    }
    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
    CameraPosition currentPlace = map.getCameraPosition();
    // This reads the camera after the first move. One zoom level less halves the scale, so the
    // fitted shape takes about half the width.
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlace.target, currentPlace.zoom - 1.0f));
  }

  /**
   * Angles are counter-clockwise from east, since cos gives the east offset. Vertices run every 10
   * degrees from sector + turn up to 360 + turn, then one closing vertex at 360 +
   * turn. E.g. 0 and 0 give 36 vertices (0 to 350) plus 360. The radius is in metres.
   */
  public PolygonOptions buildCircle(LatLng center, double radius,
                                    int sector,
                                    int turn) {
    PolygonOptions polygonOptions = new PolygonOptions();
    // With a non-zero sector the centre comes first, so the polygon is a pie slice. E.g. sector
    // 90, turn 0 gives the centre, then 90 to 350, then 360.
    if (sector != 0) {
      polygonOptions.add(center);
    }
    // The wedge from turn to sector + turn is left out. For example, sector 90 and turn 30 give
    // vertices 120 to 380 and then the closing one at 390 (which is 30), so 30 to 120 is the gap.
    int angle = sector + turn;
    // do-while always adds at least one vertex, even when sector is 360.
    do {
      polygonOptions.add(GeoUtils.offsetLatLng(center,
          radius * Math.cos(Math.toRadians(angle)),
          radius * Math.sin(Math.toRadians(angle))));
      angle += 10;
    } while (angle < 360 + turn);
    // The closing vertex sits exactly at 360 + turn, even when the 10-degree steps stop short of
    // it. For example, sector 5 gives 5, 15 … 355, then 360.
    polygonOptions.add(GeoUtils.offsetLatLng(center,
        radius * Math.cos(Math.toRadians(360 + turn)),
        radius * Math.sin(Math.toRadians(360 + turn))));

    return polygonOptions;
  }

  /**
   * Returns the live object, not a copy, so a caller's changes show up on the next drawBoat.
   */
  public AlarmSettings getBoatInfo() {
    return boatInfo;
  }

  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  /**
   * Adds the forecast overlays without first removing those from an earlier draw.
   */
  public void drawAt(LatLng position) {
    drawBoat(position, false);
  }

  /**
   * Draws a 3 px line from currentPosition to position and a boat marker centred on position. When
   * currentPosition is null, nothing is drawn. The new objects replace the references held in
   * overlays.
   */
  public void drawHeadingLine(LatLng currentPosition,
                               LatLng position,
                               int heading) {
    if (currentPosition == null) {
      return;
    }
    PolylineOptions options = new PolylineOptions()
        .add(currentPosition)
        .add(position);
    options.width(3.0f);
    overlays.setLine(map.addPolyline(options));

    MarkerOptions markerOptions = new MarkerOptions().position(position)
        .anchor(0.5f, 0.5f);
    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.boat_normal));
    // The rotation is the heading minus 90. For example, heading 90 gives rotation 0 and heading 0
    // gives -90.
    markerOptions.rotation(heading - 90);
    overlays.setMarker(map.addMarker(markerOptions));
  }

  /**
   * Needs settings. The inner-margin circle is drawn only for a positive converted inner margin. The
   * centre is stored so that redraw() and drawAtPosition() can reuse it.
   */
  public void drawZone(LatLng position, boolean fitBounds) {
    // With no centre, nothing is drawn and the stored position stays as it was.
    if (position == null) {
      return;
    }
    // The converted margin is in metres, which is the unit buildCircle expects.
    PolygonOptions circle = buildCircle(
        position,
        settings.getMarginConverted(),
        settings.getSector(),
        settings.getTurn());
    circle.strokeWidth(2.0f);
    circle.strokeColor(Color.BLACK);
    // The colours are ARGB. The fill alpha 0x30 is lighter than the inner circle's 0x40, so the
    // inner zone shows darker.
    circle.fillColor(0x3000AA00);

    layers.zone.setPolygon(map.addPolygon(circle));
    if (settings.getInnerMarginConverted() > 0) {
      CircleOptions circleOptions = new CircleOptions()
          .center(position)
          .radius(settings.getInnerMarginConverted())
          .strokeWidth(2.0f)
          .strokeColor(Color.BLACK)
          .fillColor(0x4000AA00);
      layers.zone.setCircle(map.addCircle(circleOptions));
    }
    if (fitBounds) {
      // When sector is non-zero, the points include the centre, so the camera fits the whole
      // slice.
      fitBounds(map, circle.getPoints());
    }
    // The centre is stored before drawAt so that redraw and drawAtPosition can repeat this draw
    // later.
    this.position = position;
    drawAt(position);
  }

  /**
   * Copies the entries into this object's own list, reusing it when it exists, so later changes to
   * the caller's list do not affect drawing. Only the entries are copied, not the raw json.
   * Passing null turns drawBoat off.
   */
  public void setForecasts(ForecastList list) {
    if (list == null) {
      forecasts = null;
    } else {
      if (forecasts == null) {
        forecasts = new ForecastList();
      } else {
        forecasts.clear();
      }
      forecasts.addAll(list);
    }
  }

  public void setSettings(WindConfig settings) {
    this.settings = settings;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * The arrow position and the warning geometry both depend on settings, so setSettings must have
   * been called. The warning placement is worked out in screen pixels, so the result changes with
   * zoom.
   */
  public void drawBoat(LatLng position, boolean redrawAll) {
    if (!isVisible() || forecasts == null || forecasts.size() <= 0) {
      return;
    }
    if (redrawAll) {
      // Removes the previous line, warning marker, arrow and label. The zone polygon and circle
      // stay on the map.
      layers.overlays.clear();
    }

    // An index outside forecasts throws IndexOutOfBoundsException here.
    int windDegrees = forecasts.get(getSelectedIndex())
        .getDegrees();
    // Puts the arrow on the margin, on bearing windDegrees from the centre. 90 - deg turns
    // the bearing into a math angle, e.g. 0 (north) gives 90, so the arrow sits due north.
    LatLng windPosition = GeoUtils.offsetLatLng(position,
        settings.getMarginConverted() *
            Math.cos(Math.toRadians(90 - windDegrees)),

        settings.getMarginConverted() *
            Math.sin(Math.toRadians(90 - windDegrees)));
    // The anchor is the icon's right-middle point, so its right edge sits on the margin point. The
    // rotation is windDegrees + 90; for example, wind 0 gives 90.
    MarkerOptions markerOptions = new MarkerOptions().position(windPosition)
        .anchor(1, 0.5f);
    markerOptions.rotation(windDegrees + 90);
    // The forecast speed is in m/s. ArrowIcons converts it to knots to pick the arrow.
    markerOptions.icon(BitmapDescriptorFactory.fromResource(ArrowIcons.getArrowIcon(forecasts.get(getSelectedIndex()).getSpeed(),
        MiscUtils.SpeedUnit.mps)));
    layers.overlays.setArrow(map.addMarker(markerOptions));

    if (boatInfo.isVisible()) {
      int warningAngle = boatInfo.getDegrees();
      // The extra 180 puts the warning point opposite the getDegrees() bearing, e.g. 0 places it
      // due south on the margin.
      LatLng warningPosition = GeoUtils.offsetLatLng(position,
          settings.getMarginConverted() *
              Math.cos(Math.toRadians(90 - warningAngle + 180)),

          settings.getMarginConverted() *
              Math.sin(Math.toRadians(90 - warningAngle + 180)));
      // The bitmap is decoded only to get its pixel width for spacing; the marker loads its icon
      // separately.
      Bitmap warningIcon = BitmapFactory.decodeResource(context.getResources(),
          R.drawable.boat_warning);

      // Gets the pixel distance from the centre to the warning point on the margin at the current
      // zoom.
      Point a = map.getProjection().toScreenLocation(position);
      Point b = map.getProjection().toScreenLocation(warningPosition);
      long distanceLength = Math.round(Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2)));

      // Only draw the warning boat when there is room for it on screen
      boolean haveDistance = distanceLength > warningIcon.getWidth() * 1.1;
      // These default to the centre. When there is no room, no warning boat is drawn and the line
      // runs all the way to warningPosition.
      LatLng boatPosition = position;
      LatLng lineToPosition = position;
      if (haveDistance) {
        // Steps one icon width from b back toward the centre. Screen y grows downward, hence the +
        // sin. For example, warningAngle 0 gives an angle of 270 with cos 0 and sin -1, so the
        // point is (b.x, b.y - width).
        Point adjustedA = new Point(
            (int)Math.round(b.x - warningIcon.getWidth() * Math.cos(Math.toRadians(90 - warningAngle + 180))),
            (int)Math.round(b.y + warningIcon.getWidth() * Math.sin(Math.toRadians(90 - warningAngle + 180))));
        // Steps half an icon width back from b; the red line ends here.
        Point adjustedB = new Point(
            (int)Math.round(b.x - warningIcon.getWidth() / 2 * Math.cos(Math.toRadians(90 - warningAngle + 180))),
            (int)Math.round(b.y + warningIcon.getWidth() / 2 * Math.sin(Math.toRadians(90 - warningAngle + 180))));
        boatPosition = map.getProjection().fromScreenLocation(adjustedA);
        lineToPosition = map.getProjection().fromScreenLocation(adjustedB);
        // The shortened distance is used below, minus another half width, to place the label.
        distanceLength -= warningIcon.getWidth() / 2;
      }
      if (haveDistance) {
        MarkerOptions warningOptions = new MarkerOptions().position(boatPosition)
        .anchor(1, 0.5f);
        // The rotation is warningAngle + 270; for example, 0 gives 270.
        warningOptions.rotation(warningAngle + 90 + 180);
        warningOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.boat_warning));
        layers.overlays.setMarker(map.addMarker(warningOptions));
      }
      PolylineOptions lineOptions = new PolylineOptions()
        .add(position)
        .add(haveDistance ? lineToPosition : warningPosition);
      lineOptions.width(3.0f);
      lineOptions.color(Color.RED);
      layers.overlays.setLine(map.addPolyline(lineOptions));
      // Measures the name in 40 px bold red text so the label bitmap is exactly that size.
      Rect bounds = new Rect();
      Paint p = new Paint();
      p.setTextSize(40f);
      p.setTypeface(Typeface.DEFAULT_BOLD);
      p.setColor(Color.RED);
      // An empty name gives zero-size bounds; the label is then one blank pixel, because
      // Bitmap.createBitmap throws for a zero width or height.
      p.getTextBounds(boatInfo.getName(), 0, boatInfo.getName().length(), bounds);
      Bitmap.Config conf = Bitmap.Config.ARGB_8888;
      Bitmap bmp = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), conf);
      Canvas canvas = new Canvas(bmp);
      // The text is drawn with its baseline on the bitmap's bottom edge.
      canvas.drawText(boatInfo.getName(), 0, canvas.getHeight(), p);
      // r and r2 are the pixel offsets from the centre along the warning direction, stopping half
      // an icon width short of the shortened distance.
      double r = Math.cos(Math.toRadians(90 - warningAngle + 180)) *
          (distanceLength - warningIcon.getWidth() / 2);
      double r2 = Math.sin(Math.toRadians(90 - warningAngle + 180)) *
          (distanceLength - warningIcon.getWidth() / 2);
      double angleRad = Math.toRadians(90 - warningAngle + 180);
      double cos = Math.cos(angleRad);
      double sin = Math.sin(angleRad);
      // tan is positive in the first and third quadrants; the label is then nudged down, otherwise
      // up. The nudge is 20 px when the direction is more horizontal than vertical and 10 px
      // otherwise. x always moves 20 px right.
      boolean isPositive = Math.tan(angleRad) > 0.0;
      Point textLocation = new Point();
      if (isPositive) {
        textLocation.x = a.x + (int)Math.round(r) + 20;
        textLocation.y = Math.abs(cos) > Math.abs(sin) ? a.y - (int)Math.round(r2) + 20 : a.y - (int)Math.round(r2) + 10;
      } else {
        textLocation.x = a.x + (int)Math.round(r) + 20;
        textLocation.y = Math.abs(cos) > Math.abs(sin) ? a.y - (int)Math.round(r2) - 20 : a.y - (int)Math.round(r2) - 10;
      }

      // Anchor (0, 0) puts the label bitmap's top-left corner at textLocation.
      MarkerOptions textOptions = new MarkerOptions().position(map.getProjection().fromScreenLocation(textLocation))
          .icon(BitmapDescriptorFactory.fromBitmap(bmp))
          .anchor(0, 0);
      layers.overlays.setLabel(map.addMarker(textOptions));
    }
  }

  /**
   * Needs a position stored earlier by drawZone or ensurePosition.
   */
  public void redraw(boolean redrawAll) {
    drawBoat(position, redrawAll);
  }

  public boolean isVisible() {
    return visible;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public Overlays getOverlays() {
    return overlays;
  }

  public LatLng getPosition() {
    return position;
  }

  /**
   * Fills position from the application's last known location only when position is unset. It
   * returns whether a position is now available.
   */
  public boolean ensurePosition() {
    if (position == null) {
      position = GeoUtils.toLatLng(((FondeoApplication)context.getApplicationContext()).getLastLocation());
    }

    return position != null;
  }

  /**
   * Removes every map object, including those still referenced by layers and overlays.
   */
  public void clear() {
    map.clear();
  }

  /**
   * Draws the zone again at the stored centre without moving the camera. A null centre draws
   * nothing.
   */
  public void drawAtPosition() {
    drawZone(position, false);
  }

  /**
   * clear removes the line and marker from the map but keeps the references. The setters replace a
   * reference without removing the old object.
   */
  public class Overlays {
    private Polyline line = null;
    private Marker marker = null;

    public void clear() {
      if (line != null) {
        line.remove();
      }
      if (marker != null) {
        marker.remove();
      }
    }

    public void setMarker(Marker marker) {
      this.marker = marker;
    }

    public void setLine(Polyline line) {
      this.line = line;
    }
  }

  /**
   * Groups the zone shapes from drawZone with the forecast overlays from drawBoat.
   */
  private class OverlayLayers {
    private ZoneLayer zone = new ZoneLayer();
    private ForecastOverlays overlays = new ForecastOverlays();

    /**
     * clear removes each non-null object. The setters overwrite references, so clear only reaches
     * the objects from the most recent draw.
     */
    private class ForecastOverlays {
      private Polyline line;
      private Marker marker;
      private Marker arrow;
      private Marker label;

      public void clear() {
        if (line != null) {
          line.remove();
        }
        if (marker != null) {
          marker.remove();
        }
        if (arrow != null) {
          arrow.remove();
        }
        if (label != null) {
          label.remove();
        }

      }

      public void setMarker(Marker marker) {
        this.marker = marker;
      }

      public void setLine(Polyline line) {
        this.line = line;
      }

      public void setArrow(Marker arrow) {
        this.arrow = arrow;
      }

      public void setLabel(Marker label) {
        this.label = label;
      }
    }

    /**
     * Holds the zone polygon and the inner-margin circle.
     */
    private class ZoneLayer {
      private Polygon polygon;
      private Circle circle;

      public void setCircle(Circle circle) {
        this.circle = circle;
      }

      public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
      }
    }

    public OverlayLayers() {
    }
  }
}
