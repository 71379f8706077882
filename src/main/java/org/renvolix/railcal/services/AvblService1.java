/*
 * AvblService0's availability fetch, run on its own worker queue.
 */
package org.renvolix.railcal.services;

public class AvblService1 extends AvblService0 {
    public AvblService1() {
        super("AvblService1");
    }
}
