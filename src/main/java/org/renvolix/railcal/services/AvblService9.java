/*
 * AvblService0's availability fetch on its own worker thread queue.
 */
package org.renvolix.railcal.services;

public class AvblService9 extends AvblService0 {
    public AvblService9() {
        super("AvblService9");
    }
}
