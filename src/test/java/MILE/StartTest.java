package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void introGivesWayToLoadingThenMenus() {
        Host.start();
        Host.waitFor(() -> Z.screenState == 0, 5000);
        Host.waitFor(() -> Z.screenState == 3, 10000);
        assertEquals(1, Z.nextState);
        Host.waitFor(() -> Z.screenState == 1, 5000);
    }
}
