/*
 * AvblService0's availability fetch under a second separate queue name.
 */
package org.renvolix.railcal.services;

public class AvblService2 extends AvblService0 {
    public AvblService2() {
        super("AvblService2");
    }
}
