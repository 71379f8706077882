/*
 * Same service as AvblService0, queued apart as AvblService7.
 */
package org.renvolix.railcal.services;

public class AvblService7 extends AvblService0 {
    public AvblService7() {
        super("AvblService7");
    }
}
