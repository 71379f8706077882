package org.renvolix.railcal.services;

import java.io.File;

import org.renvolix.railcal.utilities.MyUrlGet;

/** AudService for sound clips on the web: downloads the clip into the cache folder first. */
public class AudService2 extends AudService {

    public AudService2() {
        super("AudService2");
    }

    @Override
    protected String fetch(String url) throws Exception {
        File f = new File(getCacheDir(), "aud" + url.hashCode() + ".mp4");
        new MyUrlGet(url).getIRIFile(f);
        return super.fetch(f.getAbsolutePath());
    }
}
