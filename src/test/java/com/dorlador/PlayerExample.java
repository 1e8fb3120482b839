package com.dorlador;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches the player screen under Robolectric, lets the playlist load
 * and prints the track titles it shows. Run it with: mvn -B test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample
{
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void start() {
        System.out.println("The player screen shows:");
        for (String title : AndroidHost.titles(host.launch())) {
            System.out.println("  " + title);
        }
    }
}
