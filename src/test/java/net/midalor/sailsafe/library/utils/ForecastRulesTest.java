/*
 * Checks forecast parsing and two helpers without a server: ForecastList.parseJson on JSON built
 * from hour offsets, the MiscUtils.isInSector bearing test and the ArrowIcons speed steps.
 */
package net.midalor.sailsafe.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.midalor.sailsafe.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {

    /**
     * Each offset becomes one entry: dt is now plus hours times 3600 in seconds, speed is 4.9 and
     * deg is 100 plus hours. The degrees tell entries apart, so offset -1 gives 99.
     */
    private static String json(String cod, long... hoursFromNow) {
        StringBuilder list = new StringBuilder();
        long now = System.currentTimeMillis() / 1000;
        for (long hours : hoursFromNow) {
            list.append(list.length() == 0 ? "" : ",").append("{\"dt\":").append(now + hours * 3600)
                    .append(",\"wind\":{\"speed\":4.9,\"deg\":").append(100 + hours).append("}}");
        }
        return "{\"cod\":\"" + cod + "\",\"city\":{\"name\":\"x\",\"coord\":{\"lat\":1,\"lon\":2}},\"list\":[" + list + "]}";
    }

    @Test
    public void parsingSkipsEntriesOlderThanAnHourAndAHalf() {
        ForecastList list = new ForecastList();
        // Offset -2 is older than an hour and a half and is dropped, so two entries remain, the
        // first being the -1 entry.
        list.parseJson(json("200", -2, -1, 3));

        assertEquals(2, list.size());
        assertEquals(99, list.get(0).getDegrees());
        // 4.9 comes back as 4: the fraction is dropped, not rounded.
        assertEquals(4, list.get(0).getSpeed());
    }

    @Test
    public void aCodOtherThan200LeavesTheListEmptyAndKeepsTheLastJson() {
        ForecastList list = new ForecastList();
        String good = json("200", 3);
        list.parseJson(good);

        // A 404 cod empties the list, yet getJson still returns the last good JSON.
        list.parseJson(json("404", 3));

        assertTrue(list.isEmpty());
        assertEquals(good, list.getJson());
    }

    @Test
    public void badJsonIsRefusedAndEmptiesTheList() {
        ForecastList list = new ForecastList();
        list.parseJson(json("200", 3));
        for (String bad : new String[]{"{\"cod\":\"200\"", ""}) {
            try {
                list.parseJson(bad);
                // fail() throws AssertionError, which the catch below does not take, so a parse
                // that accepts bad input fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(list.isEmpty());
            }
        }
    }

    @Test
    public void theSectorTestTurnsTheBearingAndWrapsPast360() {
        // Bearing 45 is angle 45 (counter-clockwise from east): inside sector 90 from turn 0.
        assertTrue(MiscUtils.isInSector(45, 90, 0));
        assertFalse(MiscUtils.isInSector(225, 90, 0));
        // Sector 100 from turn 300 runs past 360 to 40: bearings 50 to 150.
        assertTrue(MiscUtils.isInSector(100, 100, 300));
        assertTrue(MiscUtils.isInSector(60, 100, 300));
        assertFalse(MiscUtils.isInSector(200, 100, 300));
    }

    @Test
    public void arrowsGoInStepsOfFiveKnots() {
        assertEquals(R.drawable.flecha, ArrowIcons.getArrowIcon(1, MiscUtils.SpeedUnit.mps));
        // 7 m/s is about 13.6 kn and gets flecha_15, while 12 kn gets flecha_10. 31 and 33 m/s,
        // both past 60 kn, share flecha_60.
        assertEquals(R.drawable.flecha_15, ArrowIcons.getArrowIcon(7, MiscUtils.SpeedUnit.mps));
        assertEquals(R.drawable.flecha_60, ArrowIcons.getArrowIcon(31, MiscUtils.SpeedUnit.mps));
        assertEquals(R.drawable.flecha_60, ArrowIcons.getArrowIcon(33, MiscUtils.SpeedUnit.mps));
        assertEquals(R.drawable.flecha_10, ArrowIcons.getArrowIcon(12, MiscUtils.SpeedUnit.kn));
    }
}
