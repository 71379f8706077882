/*
 * Exposes one permission name as a compile-time string constant.
 */
package org.renvolix.railcal;

public final class Manifest
{
    public static final class permission
    {
        public static final String iriperm = "iriperm";
    }
}
