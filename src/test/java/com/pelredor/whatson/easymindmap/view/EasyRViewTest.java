/*
 * The force layout of EasyRView: what it settles to, and that a saved layout comes back.
 */
package com.pelredor.whatson.easymindmap.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasyRViewTest {

    /**
     * Checks two things on one map: once the force layout settles, parent-child pairs lie closer
     * on average than all other pairs, and a position saved after a drag comes back in a new view.
     */
    @Test
    public void connectedNodesSettleNearerAndASavedLayoutIsRestored() {
        Activity ac = Robolectric.setupActivity(Activity.class);
        Utils.getInstance().recoverColorSet(""); // as start-up sets the colours
        EMap map = new EMap();
        map.title = "Root";
        // The test expects allnodes in content order after the root, so index 6 is !!B1.
        map.content = "!A\n!!A1\n!!A2\n!!A3\n!B\n!!B1\n!!B2\n!C\n!!C1";
        EasyRView erv = new EasyRView(ac);
        erv.initView(map);
        for (EasyRView.Node n : erv.allnodes) { // starts from places that ignore the edges
            // Node id 0, which the test treats as the root, keeps its place. The others go on a
            // 400-unit circle, 2.4 radians apart, so id 1 starts near (-295, 270).
            if (n.id > 0) {
                n.x = (float) (400 * Math.cos(n.id * 2.4));
                n.y = (float) (400 * Math.sin(n.id * 2.4));
            }
        }
        // Runs at most 20 batches of 50 steps and stops early once layoutSteps returns false.
        for (int i = 0; i < 20 && erv.layoutSteps(50); i++) {
        }
        assertFalse(erv.layoutSteps(1)); // settled
        float connected = 0, unconnected = 0;
        int nc = 0, nu = 0;
        for (EasyRView.Node a : erv.allnodes) {
            for (EasyRView.Node b : erv.allnodes) {
                // Comparing a.id < b.id takes each unordered pair once.
                if (a.id < b.id) {
                    float d = (float) Math.hypot(a.x - b.x, a.y - b.y);
                    if (b.parentId == a.id) {
                        connected += d;
                        nc++;
                    } else {
                        unconnected += d;
                        nu++;
                    }
                }
            }
        }
        assertTrue(connected / nc < unconnected / nu);

        EasyRView.Node b1 = erv.allnodes.get(6);
        assertEquals("!!B1", b1.rawName);
        b1.x += 300; // as a drag leaves it
        erv.savePosition(map._id);
        // Offsets are taken from node 0, so only the relative position is compared.
        float x = b1.x - erv.allnodes.get(0).x, y = b1.y - erv.allnodes.get(0).y;

        EasyRView again = new EasyRView(ac);
        again.initView(map);
        // The restored offsets must still hold after 100 more layout steps, to within 0.01.
        again.layoutSteps(100);
        EasyRView.Node restored = again.allnodes.get(6);
        assertEquals(x, restored.x - again.allnodes.get(0).x, 0.01);
        assertEquals(y, restored.y - again.allnodes.get(0).y, 0.01);
    }
}
