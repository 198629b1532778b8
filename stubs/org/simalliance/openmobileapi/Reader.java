package org.simalliance.openmobileapi;

import java.io.IOException;

/** Stand-in (see SEService): a reader of the Open Mobile API; the stand-in service lists none. */
public class Reader {

    public boolean isSecureElementPresent() {
        return false;
    }

    public Session openSession() throws IOException {
        throw new IOException("no secure element");
    }
}
