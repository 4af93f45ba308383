/*
 * Starts the MIDlet and checks the screen states in order: 0, then 3 with 1 queued next, then 1.
 */
package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void introGivesWayToLoadingThenMenus() {
        Host.start();
        Host.waitFor(() -> Engine.screenState == 0, 5000);
        Host.waitFor(() -> Engine.screenState == 3, 10000);
        assertEquals(1, Engine.nextState);
        Host.waitFor(() -> Engine.screenState == 1, 5000);
    }
}
