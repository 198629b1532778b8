package org.simalliance.openmobileapi;

import java.io.IOException;

/** Stand-in (see SEService): a session on a reader; no applet answers on it. */
public class Session {

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        throw new IOException("applet not found");
    }

    public void close() {
    }
}
