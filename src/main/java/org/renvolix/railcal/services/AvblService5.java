/*
 * Availability fetch of AvblService0 on an independent worker queue.
 */
package org.renvolix.railcal.services;

public class AvblService5 extends AvblService0 {
    public AvblService5() {
        super("AvblService5");
    }
}
