package org.renvolix.railcal.services;

import org.renvolix.railcal.utilities.MyUrlGet;

/** ImgService for images on the web. */
public class ImgService2 extends ImgService {

    public ImgService2() {
        super("ImgService2");
    }

    @Override
    protected byte[] read(String url) throws Exception {
        // getIRBin gives null when the fetch fails
        return new MyUrlGet(url).getIRBin();
    }
}
