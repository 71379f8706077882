/*
 * AvblService0 under another name, so its requests queue separately.
 */
package org.renvolix.railcal.services;

public class AvblService8 extends AvblService0 {
    public AvblService8() {
        super("AvblService8");
    }
}
