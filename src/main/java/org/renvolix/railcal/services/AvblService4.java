/*
 * AvblService0 unchanged, queued separately under the name AvblService4.
 */
package org.renvolix.railcal.services;

public class AvblService4 extends AvblService0 {
    public AvblService4() {
        super("AvblService4");
    }
}
