/*
 * Same availability fetch as AvblService0, with its own queue.
 */
package org.renvolix.railcal.services;

public class AvblService3 extends AvblService0 {
    public AvblService3() {
        super("AvblService3");
    }
}
