package org.renvolix.railcal.ui.mycontrols;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.Host;
import org.renvolix.railcal.R;
import org.renvolix.railcal.db.TrainAvCal;
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.ui.TrainAvCalFragment;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyTrainListViewTest {
    /**
     * Sends an availability reply for row selection 0 and settles so the list's receiver handles
     * it.
     */
    static void reply(int serial, String result) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("abcd").putExtra("func", "trainavcal")
                .putExtra("listSerialNumber", serial).putExtra("indexSelected", 0).putExtra("result", result));
        Host.settle();
    }

    static String row(int i) {
        // The three class cells of date row i, separated by '|'.
        return MyTrainListView.getAvlDet(i, 0, 0) + "|" + MyTrainListView.getAvlDet(i, 0, 1) + "|" + MyTrainListView.getAvlDet(i, 0, 2);
    }

    /** A range of a point list becomes an array of just that range. */
    @Test
    public void pointRangeToArray() {
        // With 1 and 2 the result holds the values at indices 1 and 2.
        assertArrayEquals(new float[]{2f, 3f}, MyOtherUtils.myToArray(Arrays.asList(1f, 2f, 3f, 4f), 1, 2), 0f);
    }

    /** Availability replies: status digit + number per class, 0 keeps a cell, an error toasts, GN results are kept. */
    @Test
    public void availabilityTokensDecodeKeepAndWriteBack() throws Exception {
        Host.boot();
        Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Bundle b = new Bundle();
        b.putInt("trainID", 502);
        b.putInt("fromStationID", 101);
        b.putInt("toStationID", 117);
        b.putInt("initTab", 4);
        Host.start(new Intent(RuntimeEnvironment.getApplication(), TrainActivity.class).putExtras(b));
        // The serial of the list that the current replies must carry.
        int serial = MyTrainListView.sListSerialNumber;
        reply(serial, "{\"error\":0,\"subRows\":[{\"seq\":0,\"classAvl\":\"1023!2005!3045\"},{\"seq\":1,\"classAvl\":\"4-3!4-5!4-6\"},"
                + "{\"seq\":2,\"classAvl\":\"4-4!47!5012\"},{\"seq\":3,\"classAvl\":\"6003!7004!8005\"},"
                + "{\"seq\":4,\"classAvl\":\"3010!3011!3012\"},{\"seq\":122,\"classAvl\":\"3001!3001!3001\"}]}");
        // A 0000 token keeps a cell, so row 4 changes only its middle class, to WL# 5.
        reply(serial, "{\"error\":0,\"subRows\":[{\"seq\":4,\"classAvl\":\"0000!1005!0000\"}]}");
        // An older serial is ignored, so row 0 keeps WL# 23.
        reply(serial - 1, "{\"error\":0,\"subRows\":[{\"seq\":0,\"classAvl\":\"3099!3099!3099\"}]}");
        assertEquals("WL# 23  |RAC 5   |Avl 45  ", row(0));
        assertEquals("regret  |dprtd   |chrt    ", row(1));
        assertEquals("no avbl |N/A 7   |GN# 12  ", row(2));
        assertEquals("RS# 3   |PQ# 4   |RL# 5   ", row(3));
        assertEquals("Avl 10  |WL# 5   |Avl 12  ", row(4));
        // Row 5 had no reply and shows the class labels.
        assertEquals("   3A   |   2A   |   1A   ", row(5));

        // Cleared so the error reply may show its toast.
        MyTrainListView.sToastShown = false;
        reply(serial, "{\"error\":1,\"message\":\"Could not fetch availability.\"}");
        assertEquals("Could not fetch availability.", ShadowToast.getTextOfLatestToast());

        Cursor c = TrainAvCal.runQuery(502, 0, 0, 1);
        c.moveToFirst();
        // The first date row is stored in the train's availability cache.
        assertEquals("123!25!345!", new JSONArray(c.getString(c.getColumnIndex("Path"))).getString(0));
        TrainAvCalFragment.sFragment.getView().findViewById(R.id.btnAddToCal).performClick();
        Host.settle();
        // The click starts a new list with the next serial. Row 4 still shows the merged values.
        assertEquals(serial + 1, MyTrainListView.sListSerialNumber);
        assertEquals("Avl 10  |WL# 5   |Avl 12  ", row(4));
    }
}
