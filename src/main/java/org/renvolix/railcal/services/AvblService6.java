/*
 * AvblService0's fetch and parse, run on a queue of its own.
 */
package org.renvolix.railcal.services;

public class AvblService6 extends AvblService0 {
    public AvblService6() {
        super("AvblService6");
    }
}
